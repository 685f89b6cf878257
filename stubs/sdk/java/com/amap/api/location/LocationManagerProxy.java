// Stand-in for the AMap location SDK's LocationManagerProxy. Instead of locating the device it keeps
// the listeners that asked for updates; a fix reaches them only when a test or the start hands one to deliver().
package com.amap.api.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocationManagerProxy {

    private static final Set<AMapLocationListener> LISTENERS = new LinkedHashSet<AMapLocationListener>();

    private final List<AMapLocationListener> own = new ArrayList<AMapLocationListener>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /**
     * Provider, minTime and minDistance are ignored and nothing is located here, while the SDK's
     * proxy starts locating and keeps sending fixes at the asked interval.
     */
    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
        own.add(listener);
    }

    public void removeUpdates(AMapLocationListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
        own.remove(listener);
    }

    /** Drops every listener this proxy registered. */
    public void destroy() {
        synchronized (LISTENERS) {
            LISTENERS.removeAll(own);
        }
        own.clear();
    }

    /** Test/start hook: hands the fix to every kept listener, as the device would. */
    public static void deliver(AMapLocation fix) {
        List<AMapLocationListener> listeners;
        synchronized (LISTENERS) {
            // a copy: listeners remove themselves on their first fix
            listeners = new ArrayList<AMapLocationListener>(LISTENERS);
        }
        for (AMapLocationListener listener : listeners) {
            listener.onLocationChanged(fix);
        }
    }
}
