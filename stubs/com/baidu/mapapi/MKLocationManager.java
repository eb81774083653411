package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the Baidu Map SDK's MKLocationManager: hands the listener the device's newest last known
// location from android.location.LocationManager, once, on the main thread, unless it was removed by then;
// nothing if there is none.
public class MKLocationManager {
    private final Context context;
    private final Set<LocationListener> listeners = new HashSet<LocationListener>();

    MKLocationManager(Context context) {
        this.context = context;
    }

    public void requestLocationUpdates(final LocationListener listener) {
        listeners.add(listener);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last == null) {
            return;
        }
        final Location fix = last;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(fix);
                }
            }
        });
    }

    public void removeUpdates(LocationListener listener) {
        listeners.remove(listener);
    }
}
