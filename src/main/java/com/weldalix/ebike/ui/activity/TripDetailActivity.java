/*
 * Shows one finished ride. The cost, duration and bike number come straight from intent extras.
 * The route is fetched by order id and drawn as a polyline. mMapView.onCreate must run before
 * getMap, and the other lifecycle callbacks forward to the MapView the same way so the map keeps
 * working. The track request answers through a ProgressSubscriber, and the camera moves to fit the
 * points only when the request brings some.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.PolylineOptions;
import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.TripDetailInfo;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.DateTimeUtils;
import com.weldalix.ebike.utils.FormatUtil;
import com.weldalix.ebike.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One trip: cost ("money" float), duration ("time" long ms), bike number ("sid") and the ride's
 * track of order "id" drawn on the map.
 */
public class TripDetailActivity extends BaseActivity {
    private MapView mMapView;
    /**
     * Set in onCreate before getTrack starts, because the track callback draws on it.
     */
    private AMap aMap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMapView = findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        // The text views below read extras that default to 0. For example, a "time" of 125000 ms
        // is divided by 1000 into 125 seconds before secLongToTime formats it.
        aMap = mMapView.getMap();

        ((TextView) findViewById(R.id.tv_money)).setText(FormatUtil.getDecimalDouble(getIntent().getFloatExtra("money", 0)) + "元");
        ((TextView) findViewById(R.id.tv_time)).setText(DateTimeUtils.secLongToTime(getIntent().getLongExtra("time", 0) / 1000));
        ((TextView) findViewById(R.id.tv_sid)).setText(getIntent().getStringExtra("sid"));
        getTrack(getIntent().getStringExtra("id"));
    }

    private void getTrack(String id) {
        SubscriberOnNextListener<List<TripDetailInfo>> listener = new SubscriberOnNextListener<List<TripDetailInfo>>() {
            @Override
            public void onNext(List<TripDetailInfo> result) {
                // A null or empty track leaves the map without a line and shows no message.
                if (result == null || result.isEmpty()) {
                    return;
                }
                List<LatLng> points = new ArrayList<>();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (TripDetailInfo info : result) {
                    // Each point's loc is "lon,lat", like FenceActivity's location, so index 1 is
                    // the latitude and index 0 the longitude.
                    String[] loc = info.getLoc().split(",");
                    LatLng point = new LatLng(Double.parseDouble(loc[1]), Double.parseDouble(loc[0]));
                    points.add(point);
                    // Every point goes into the builder so the bounds cover the whole route, not
                    // just its two ends.
                    builder.include(point);
                }
                aMap.addPolyline(new PolylineOptions().addAll(points).width(10)
                        .color(getResources().getColor(R.color.colorPrimary)));
                // The padding of 100 pixels on each side keeps the ends of the route away from the
                // edges of the view.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }

            @Override
            public void onError(Throwable e) {
                // A failure is logged and shown as a toast; the text fields filled from the extras
                // stay as they are.
                LogUtil.d("getTrackDetail , Error =  " + e.getMessage());
                showToast("轨迹获取失败");
            }
        };
        HttpMethods.getInstance().getTrackDetail(new ProgressSubscriber<List<TripDetailInfo>>(listener, this), mPreferences.getToken(), id);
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
