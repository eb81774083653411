package com.baidu.mapapi;

import android.app.Activity;

// Stand-in for the Baidu Map SDK (old flat com.baidu.mapapi API): the Activity a map screen extends.
public abstract class MapActivity extends Activity {

    protected boolean initMapActivity(BMapManager manager) {
        return true;
    }

    protected abstract boolean isRouteDisplayed();
}
