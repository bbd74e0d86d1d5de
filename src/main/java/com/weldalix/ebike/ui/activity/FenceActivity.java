/*
 * Draws one parking area on a map from intent extras. onCreate parses the centre, adds a circle
 * with the given radius, puts a marker on the centre and one on the user, and moves the camera to
 * the centre at zoom 15. The MapView must get every lifecycle callback the activity gets, so
 * onResume, onPause, onDestroy and onSaveInstanceState each forward to it after the superclass
 * call.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.weldalix.ebike.R;

/**
 * Shows one parking area on the map: its centre ("location" as "lon,lat"), its "radius" in metres
 * as a circle, and the user's position ("longitude"/"latitude").
 */
public class FenceActivity extends BaseActivity {
    private MapView mMapView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMapView = findViewById(R.id.mapView);
        // The map view needs its own onCreate with the saved state before getMap is called on the
        // next lines.
        mMapView.onCreate(savedInstanceState);
        AMap aMap = mMapView.getMap();

        String[] loc = getIntent().getStringExtra("location").split(",");
        // "location" puts longitude first, so index 1 becomes the latitude and index 0 the
        // longitude; for example "120.1,30.2" gives LatLng(30.2, 120.1).
        LatLng center = new LatLng(Double.parseDouble(loc[1]), Double.parseDouble(loc[0]));
        // Missing extras default to 0.0, which puts the user marker at latitude 0, longitude 0.
        LatLng user = new LatLng(getIntent().getDoubleExtra("latitude", 0.0), getIntent().getDoubleExtra("longitude", 0.0));
        // A missing "radius" extra gives 0, so the circle has no size and only the centre marker
        // shows.
        aMap.addCircle(new CircleOptions().center(center).radius(getIntent().getIntExtra("radius", 0))
                .fillColor(getResources().getColor(R.color.screens_b_fence_fill))
                .strokeColor(getResources().getColor(R.color.colorPrimary)).strokeWidth(4));
        aMap.addMarker(new MarkerOptions().position(center).title("停车区域"));
        aMap.addMarker(new MarkerOptions().position(user).title("我的位置"));
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
}
