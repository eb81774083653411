package com.baidu.mapapi;

// Stand-in for the Baidu Map SDK's MapController: moves the map's centre.
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }
}
