package com.baidu.mapapi;

import android.graphics.Canvas;

// Stand-in for the Baidu Map SDK's Overlay: something MapView draws on top of the map.
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
