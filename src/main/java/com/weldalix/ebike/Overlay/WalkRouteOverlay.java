package com.weldalix.ebike.Overlay;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.weldalix.ebike.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a walk route on the map: one line through the start, every step's points and the
 * target, plus a start and an end marker.
 */
public class WalkRouteOverlay {
    private Context mContext;
    private AMap mAMap;
    private WalkPath mWalkPath;
    private LatLng mStart;
    private LatLng mTarget;
    private Polyline mPolyline;
    private Marker mStartMarker;
    private Marker mEndMarker;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint target) {
        this.mContext = context;
        this.mAMap = aMap;
        this.mWalkPath = walkPath;
        this.mStart = toLatLng(start);
        this.mTarget = toLatLng(target);
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    private List<LatLng> getPoints() {
        List<LatLng> points = new ArrayList<>();
        addPoint(points, mStart);
        if (mWalkPath.getSteps() != null) {
            for (WalkStep step : mWalkPath.getSteps()) {
                for (LatLonPoint point : step.getPolyline()) {
                    addPoint(points, toLatLng(point));
                }
            }
        }
        addPoint(points, mTarget);
        return points;
    }

    // Skips a point equal to the one before it (a step repeats the start or target).
    private static void addPoint(List<LatLng> points, LatLng point) {
        if (!points.isEmpty()) {
            LatLng last = points.get(points.size() - 1);
            if (last.latitude == point.latitude && last.longitude == point.longitude) {
                return;
            }
        }
        points.add(point);
    }

    public void addToMap() {
        removeFromMap();
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(getPoints()).width(18)
                .color(ContextCompat.getColor(mContext, R.color.colorPrimary)));
        mStartMarker = mAMap.addMarker(new MarkerOptions().position(mStart).title("起点"));
        mEndMarker = mAMap.addMarker(new MarkerOptions().position(mTarget).title("终点"));
        // The end point already has the tapped marker; these only mark the route's ends.
        mStartMarker.setClickable(false);
        mEndMarker.setClickable(false);
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
        if (mStartMarker != null) {
            mStartMarker.remove();
            mStartMarker = null;
        }
        if (mEndMarker != null) {
            mEndMarker.remove();
            mEndMarker = null;
        }
    }

    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : getPoints()) {
            builder.include(point);
        }
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }
}
