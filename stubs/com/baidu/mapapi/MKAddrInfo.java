package com.baidu.mapapi;

// Stand-in for the Baidu Map SDK's MKAddrInfo: the point asked about and its address parts.
public class MKAddrInfo {
    public GeoPoint geoPt;
    public MKGeocoderAddressComponent addressComponents;
}
