package com.baidu.mapapi;

import android.graphics.Point;

// Stand-in for the Baidu Map SDK's Projection: a flat projection around the view's centre point,
// 100 microdegrees to a pixel.
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint c = mapView.center;
        int lat = c == null ? 0 : c.getLatitudeE6();
        int lon = c == null ? 0 : c.getLongitudeE6();
        out.x = mapView.getWidth() / 2 + (in.getLongitudeE6() - lon) / 100;
        out.y = mapView.getHeight() / 2 - (in.getLatitudeE6() - lat) / 100;
        return out;
    }
}
