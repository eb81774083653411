package org.androidpn.px.client;

import android.content.Context;

// Stand-in for the androidpn push client's ServiceManager: starts no service, only counts startService calls.
public class ServiceManager {
    public static int startCount;
    public static int notificationIcon;

    public ServiceManager(Context context) {
    }

    public void setNotificationIcon(int iconId) {
        notificationIcon = iconId;
    }

    public void startService() {
        startCount++;
    }
}
