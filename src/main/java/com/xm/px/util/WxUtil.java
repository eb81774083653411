/*
 * Builds a WeChat webpage message from a URL, title, description and optional thumbnail. It sends
 * the message through an IWXAPI registered under APP_ID, choosing a friend's chat or the timeline
 * by flag.
 */
package com.xm.px.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/** Shares a link to WeChat. */
public class WxUtil {
    /** Placeholder app id. */
    public static String APP_ID = "wx00000000000000px";

    public Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** flag 1: to a friend's chat (微信好友); 0: to the timeline (朋友圈). thumb may be null. */
    public void shareByWXToSpace(Activity context, String url, String title, String desc, Bitmap thumb, int flag) {
        // A new API object is created and registered on every share; no instance is kept between
        // calls.
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        msg.description = desc;
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds makes the transaction tag differ between shares.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // Only flag 1 selects the chat; any other value, not just 0, goes to the timeline.
        req.scene = flag == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
}
