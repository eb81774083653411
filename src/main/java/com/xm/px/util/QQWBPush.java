/*
 * Shares a link through the QQ SDK, either as a plain QQ share or as a Qzone share selected by the
 * cflag value. Both paths build the same Bundle and differ only in the summary text and cflag. The
 * QQAuth instance is the one QQLoginHelper keeps, created here if no sign-in has made it yet.
 */
package com.xm.px.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** Shares a link to Tencent Weibo (share) or to Qzone (shareQzone) through QQ. */
public class QQWBPush {
    private Activity activity;
    private String text, title, targetUrl, summary, imageUrl, appName, link;

    /** Both shares send title, targetUrl and imageUrl; the Weibo post's text is text + link, Qzone's is summary. */
    public QQWBPush(Activity activity, String text, String title, String targetUrl, String summary,
            String imageUrl, String appName, String link) {
        this.activity = activity;
        this.text = text;
        this.title = title;
        this.targetUrl = targetUrl;
        this.summary = summary;
        this.imageUrl = imageUrl;
        this.appName = appName;
        this.link = link;
    }

    public void share() {
        // The shared text is text and link joined by one space; the summary field is not used on
        // this path.
        send(text + " " + link, 0);
    }

    public void shareQzone() {
        send(summary, 1);
    }

    /** cflag 1 asks QQ to open its Qzone share. */
    private void send(String summary, int cflag) {
        Bundle params = new Bundle();
        // req_type 1 with targetUrl selects a link share with title, summary and image in the QQ
        // SDK.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("targetUrl", targetUrl);
        params.putString("summary", summary);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", appName);
        params.putInt("cflag", cflag);
        // Creating the shared instance here lets sharing work before any QQ sign-in.
        if (QQLoginHelper.mQQAuth == null) {
            QQLoginHelper.mQQAuth = QQAuth.createInstance(QQLoginHelper.mAppid, activity.getApplicationContext());
        }
        new QQShare(activity, QQLoginHelper.mQQAuth.getQQToken()).shareToQQ(activity, params, new IUiListener() {
            public void onComplete(Object response) {
                // Success and error are shown as toasts; a cancel shows nothing.
                MessageBox.toast(activity, "分享成功。");
            }

            public void onError(UiError error) {
                MessageBox.toast(activity, error.errorMessage);
            }

            public void onCancel() {
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
