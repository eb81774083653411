package com.baidu.mapapi;

import android.location.Location;

// Stand-in for the Baidu Map SDK's LocationListener.
public interface LocationListener {
    void onLocationChanged(Location location);
}
