package com.baidu.mapapi;

// Stand-in for the Baidu Map SDK's MKGeneralListener (the stand-in manager never calls it back).
public interface MKGeneralListener {
    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
