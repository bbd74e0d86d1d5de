/*
 * Turns a route search result into one map polyline in the primary colour and can fit the camera
 * to it. The constructor flattens the steps' points once. addToMap and removeFromMap keep at most
 * one polyline on the map, and zoomToSpan reuses the same points.
 */
package com.weldalix.ebike.Overlay;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.weldalix.ebike.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a walk route on the map as one line through every step's points (the steps run from
 * start to target).
 */
public class WalkRouteOverlay {
    private Context mContext;
    private AMap mAMap;
    private List<LatLng> mPoints = new ArrayList<>();
    private Polyline mPolyline;

    /**
     * The start and target points are accepted but not stored; only the steps' polylines become
     * mPoints, in step order.
     */
    public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint target) {
        this.mContext = context;
        this.mAMap = aMap;
        for (WalkStep step : walkPath.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                mPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
        }
    }

    public void addToMap() {
        // The earlier line is removed first, so calling this repeatedly still leaves exactly one
        // polyline.
        removeFromMap();
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(mPoints).width(18)
                .color(ContextCompat.getColor(mContext, R.color.colorPrimary)));
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }

    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : mPoints) {
            builder.include(point);
        }
        // The bounds cover every route point, and 100 is the padding in pixels around them.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }
}
