// Stand-in for AMap's search SDK Inputtips: place suggestions for a keyword, handed on to
// android.location.Geocoder.getFromLocationName on a background thread; the listener is called on the main looper
// with 1000 (search done, possibly no places) or 1800 (the lookup failed).
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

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
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Tip> tips = new ArrayList<Tip>();
                int code = 1000;
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocationName(query.keyword, 10);
                    if (addresses != null) {
                        for (Address address : addresses) {
                            StringBuilder lines = new StringBuilder();
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                lines.append(address.getAddressLine(i));
                            }
                            String name = address.getFeatureName() != null ? address.getFeatureName() : lines.toString();
                            LatLonPoint point = address.hasLatitude() && address.hasLongitude()
                                    ? new LatLonPoint(address.getLatitude(), address.getLongitude()) : null;
                            tips.add(new Tip(name, lines.toString(), point));
                        }
                    }
                } catch (Exception e) {
                    code = 1800;
                }
                final int rCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGetInputtips(tips, rCode);
                        }
                    }
                });
            }
        }).start();
    }
}
