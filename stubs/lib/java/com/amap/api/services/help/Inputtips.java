// Stand-in for AMap's search SDK Inputtips: place suggestions for a keyword, handed on to the app's one
// android.location.Geocoder (getFromLocationName) on a background thread; the listener is called on the main looper
// with 1000 (search done, possibly no places) or 1800 (the lookup failed).
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private static Geocoder geocoder;
    private static Context geocoderContext;
    private final Context context;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context;
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Geocoder geocoder = getGeocoder(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 33) {
                    // The listener form: the blocking one waits on the platform's geocoding service.
                    geocoder.getFromLocationName(query.keyword, 10, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            deliver(handler, addresses, 1000);
                        }

                        @Override
                        public void onError(String message) {
                            deliver(handler, null, 1800);
                        }
                    });
                    return;
                }
                try {
                    deliver(handler, geocoder.getFromLocationName(query.keyword, 10), 1000);
                } catch (Exception e) {
                    deliver(handler, null, 1800);
                }
            }
        }).start();
    }

    /** The app's one Geocoder (under Robolectric its results are set with ShadowGeocoder.setFromLocation). */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext();
        if (geocoder == null || geocoderContext != app) {
            geocoderContext = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }

    private void deliver(Handler handler, List<Address> addresses, final int rCode) {
        final List<Tip> tips = new ArrayList<Tip>();
        if (addresses != null) {
            for (Address address : addresses) {
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    lines.append(address.getAddressLine(i));
                }
                // The tip's name falls back to the joined address lines when the Geocoder gives no
                // feature name, whereas AMap's tips carry the place name from its own search.
                String name = address.getFeatureName() != null ? address.getFeatureName() : lines.toString();
                LatLonPoint point = address.hasLatitude() && address.hasLongitude()
                        ? new LatLonPoint(address.getLatitude(), address.getLongitude()) : null;
                tips.add(new Tip(name, lines.toString(), point));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetInputtips(tips, rCode);
                }
            }
        });
    }
}
