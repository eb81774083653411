package com.baidu.mapapi;

// Stand-in for the Baidu Map SDK's MKGeocoderAddressComponent.
public class MKGeocoderAddressComponent {
    public String city = "";
    public String district = "";
    public String street = "";
}
