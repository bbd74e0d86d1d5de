// Stand-in for AMap's search SDK GeocodeSearch: reverse geocoding handed on to android.location.Geocoder on a
// background thread; the listener is called on the main looper with 1000 (found) or 1800 (nothing found or failure).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "amap";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(
                            query.point.getLatitude(), query.point.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address found = addresses.get(0);
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i <= found.getMaxAddressLineIndex(); i++) {
                            // Address lines are joined with no separator, so lines "A" and "B"
                            // give "AB", whereas AMap returns a formatted address from its own
                            // service.
                            builder.append(found.getAddressLine(i));
                        }
                        address = builder.toString();
                    }
                } catch (Exception e) {
                    address = null;
                }
                final RegeocodeResult result = new RegeocodeResult(address == null ? null : new RegeocodeAddress(address));
                final int code = address == null ? 1800 : 1000;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(result, code);
                        }
                    }
                });
            }
        }).start();
    }
}
