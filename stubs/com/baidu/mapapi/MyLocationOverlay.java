package com.baidu.mapapi;

import android.content.Context;

// Stand-in for the Baidu Map SDK's MyLocationOverlay (draws nothing; there is no compass).
public class MyLocationOverlay extends Overlay {

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableCompass() {
        return true;
    }

    public void disableCompass() {
    }
}
