package com.baidu.mapapi;

// Stand-in for the Baidu Map SDK's MKSearchListener (only the reverse-geocode answer is used).
public interface MKSearchListener {
    void onGetAddrResult(MKAddrInfo result, int iError);
}
