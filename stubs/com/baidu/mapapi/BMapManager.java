package com.baidu.mapapi;

import android.content.Context;

// Stand-in for the Baidu Map SDK's BMapManager: no key check, no network; hands out the location manager.
public class BMapManager {
    private final MKLocationManager locationManager;

    public BMapManager(Context context) {
        locationManager = new MKLocationManager(context);
    }

    public boolean init(String key, MKGeneralListener listener) {
        return true;
    }

    public boolean start() {
        return true;
    }

    public MKLocationManager getLocationManager() {
        return locationManager;
    }
}
