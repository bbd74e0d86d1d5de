// Stand-in for AMap's location SDK AMapLocationClient: reads Android's LocationManager (GPS and network providers, at
// the option's interval, on the main looper) and hands each fix to its listeners.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AMapLocation aMapLocation = new AMapLocation(location);
            for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(listeners)) {
                listener.onLocationChanged(aMapLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Fixes come from Android's GPS and network providers as raw WGS-84 coordinates, not from
     * AMap's positioning, which gives GCJ-02, so inside mainland China they sit offset from points
     * placed in AMap's coordinates.
     */
    public void startLocation() {
        locationManager.removeUpdates(locationListener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, locationListener,
                    Looper.getMainLooper());
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.interval, 0,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // No location permission: no fixes arrive, as with the real client.
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(locationListener);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }
}
