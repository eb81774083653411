package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

// Stand-in for the Baidu Map SDK's MKSearch. There is no address service here: reverseGeocode answers
// the listener, on the main thread, with the point itself and empty city/district/street.
public class MKSearch {
    private MKSearchListener listener;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    public int reverseGeocode(GeoPoint pt) {
        final MKAddrInfo info = new MKAddrInfo();
        info.geoPt = pt;
        info.addressComponents = new MKGeocoderAddressComponent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }
}
