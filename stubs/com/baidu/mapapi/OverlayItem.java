package com.baidu.mapapi;

// Stand-in for the Baidu Map SDK's OverlayItem: a titled point.
public class OverlayItem {
    private final GeoPoint point;
    private final String title;

    /**
     * The snippet is dropped here, whereas the SDK keeps it for getSnippet.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }
}
