/*
 * Gathers small device helpers: display size and density, network state, opening files and the SMS
 * screen, plus static flags for whether the app is in front. The flags and the session cookie are
 * plain public statics that other code reads and writes directly.
 */
package com.xm.px.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import org.apache.http.cookie.Cookie;

import java.io.File;
import java.util.List;

public class PhoneUtils {
    /** 应用是否在前台 */
    public static boolean isActive = false;
    /** 是否切到了别的应用 */
    public static boolean isOtherApp = false;
    /** 会话 cookie，由 http 请求写入 */
    public static Cookie cookie;

    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int DpToPix(Context context, int dp) {
        // Adding 0.5 rounds to nearest instead of truncating: 3 dp at density 1.5 gives 4.5 + 0.5,
        // so 5 pixels.
        return (int) (dp * getScale(context) + 0.5f);
    }

    /** @return {宽, 高}，单位像素 */
    public static int[] getDisplyer(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static boolean isConnectInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** 界面停止时，若应用已不在前台则记为切到了别的应用 */
    public static void onStop(Activity context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null, treated here the same as finding no foreground
        // process.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // Only a process named exactly like the package counts, so one foreground match
                // leaves both flags untouched.
                if (context.getPackageName().equals(p.processName)
                        && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return;
                }
            }
        }
        isActive = false;
        isOtherApp = true;
    }

    /** 用系统中能打开该类型的应用打开文件 */
    public static void openFile(Activity context, File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MessageBox.toast(context, "没有可以打开该文件的应用");
        }
    }

    /** 打开发短信界面 */
    public static void sms(Activity context, String body) {
        sms(context, body, "");
    }

    /** Opens the SMS screen with the text, to the number (may be empty). */
    public static void sms(Activity context, String body, String phone) {
        // "smsto:" with an empty number opens the SMS screen with no recipient filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }
}
