package com.umeng.analytics;

import android.content.Context;

// Stand-in for Umeng analytics' MobclickAgent: sends nothing, only counts the calls.
public class MobclickAgent {
    public static int resumeCount, pauseCount;

    public static void onResume(Context context) {
        resumeCount++;
    }

    public static void onPause(Context context) {
        pauseCount++;
    }
}
