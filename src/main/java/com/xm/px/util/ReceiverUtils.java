/*
 * Sends the app's named broadcasts, which other screens register for by action string. Only
 * sendMainUpdate carries data, four long extras.
 */
package com.xm.px.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * App broadcasts. MainActivity listens for "main_updated" and reads the long extras chatTime,
 * sysMsgTime, hTime and replyTime (0 = nothing new).
 */
public class ReceiverUtils {
    /** The first time has no extra: no receiver reads it, and every caller passes 0. */
    public static void sendMainUpdate(Context context, long time, long chatTime, long sysMsgTime,
            long hTime, long replyTime) {
        // Actions are bare strings, so the receiver's filter must use exactly the same text.
        Intent intent = new Intent("main_updated");
        intent.putExtra("chatTime", chatTime);
        intent.putExtra("sysMsgTime", sysMsgTime);
        intent.putExtra("hTime", hTime);
        intent.putExtra("replyTime", replyTime);
        context.sendBroadcast(intent);
    }

    /** Tells the chat screen to refresh. */
    public static void sendChatUpdate(Context context) {
        // No extras: the receiver only learns that something changed.
        context.sendBroadcast(new Intent("chat_updated"));
    }

    /** Tells the home/message screen to refresh. */
    public static void sendHomeUpdate(Context context) {
        context.sendBroadcast(new Intent("home_updated"));
    }

    /** Sent when the app is left by a double back press. */
    public static void sendExplain(Activity activity) {
        // Any activity registered for "ExitApp" receives this and can finish itself.
        activity.sendBroadcast(new Intent("ExitApp"));
    }
}
