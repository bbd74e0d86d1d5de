/*
 * Shows the parking areas near the coordinates passed in the launching intent and lets the user
 * open one on the fence screen. onCreate reads the coordinates, findView wires up the list and the
 * retry panel, and getStandData fetches the areas from the server using the saved token. The
 * longitude and latitude fields are shared by the first request, the retry click and the item
 * click, so all three use the same position. The no-data panel shows either an error or an empty
 * result, and it is clickable for a retry only after an error.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.adapter.StandAdapter;
import com.weldalix.ebike.entity.StandInfo;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.ui.headAndFootRecycler.WrapContentLinearLayoutManager;
import com.weldalix.ebike.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class StandListActivity extends BaseActivity {
    private double longitude = 0.0;
    private double latitude = 0.0;
    private TextView tvNo;
    private RecyclerView mRecyclerView;
    private LinearLayout mNoDataView;
    private List<StandInfo> mDataList = new ArrayList<>();
    private StandAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_list);
        // Each coordinate falls back to 0.0 when the extra is missing. The values go into fields
        // because the retry and item-click listeners read them later.
        longitude = getIntent().getExtras().getDouble("longitude", 0.0);
        latitude = getIntent().getExtras().getDouble("latitude", 0.0);
        findView();
        getStandData(longitude,latitude);
    }

    private void findView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mNoDataView = findViewById(R.id.no_data_layout);
        tvNo = findViewById(R.id.tv_no);
        mRecyclerView = findViewById(R.id.recycler_container);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        // The adapter starts with the empty list created at field initialisation. getStandData
        // later fills it through setData.
        adapter = new StandAdapter(this, mDataList);
        adapter.setOnItemSelectListener(new StandAdapter.OnItemSelectListener() {
            @Override public void onClick(int position) {
                // This check drops a tap on a position the current list does not hold. For
                // example, position 3 is ignored when the list has three items (indices 0 to 2).
                if (mDataList != null && mDataList.size() > position) {
                    StandInfo info = mDataList.get(position);
                    Intent intent = new Intent(StandListActivity.this, FenceActivity.class);
                    intent.putExtra("location", info.getLocation());
                    intent.putExtra("radius", info.getRadius());
                    // The original query coordinates are forwarded, not the stand's own, together
                    // with the stand's location and radius.
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("latitude", latitude);
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        // Tapping the panel repeats the same request. A disabled view delivers no clicks, so the
        // retry works only while onError has the panel enabled.
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getStandData(longitude, latitude);
            }
        });
    }

    /**
     * Builds a typed result listener, wraps it in a ProgressSubscriber bound to this activity, and
     * sends the request with the token and coordinates. The outcome is handled in onError or
     * onNext.
     */
    private void getStandData(double longitude, double latitude) {
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<List<StandInfo>>() {
            @Override
            public void onError(Throwable e) {
                // An ApiException logs its code; any other error logs its message. Either way the
                // panel becomes a visible, enabled retry prompt.
                if (e instanceof ApiException) {
                    LogUtil.d("getStandData , Error =  " + ((ApiException) e).getCode());
                } else {
                    LogUtil.d("getStandData , Error =  " + e.getMessage());
                }
                tvNo.setText("网络请求失败，点击重试");
                mNoDataView.setVisibility(View.VISIBLE);
                mNoDataView.setEnabled(true);
            }

            @Override
            public void onNext(List<StandInfo> result) {
                // A non-empty list replaces mDataList and is pushed to the adapter. An empty list
                // shows the no-area message and disables the panel, because tapping it would only
                // repeat a request that returned nothing.
                if (result.size() > 0) {
                    mNoDataView.setVisibility(View.GONE);
                    mDataList = result;
                    adapter.setData(mDataList);
                } else {
                    tvNo.setText("暂无指定停车区域");
                    mNoDataView.setVisibility(View.VISIBLE);
                    mNoDataView.setEnabled(false);
                }
                LogUtil.d("getStandData , result =  " + result);
            }
        };
        HttpMethods.getInstance().getStandData(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), longitude, latitude);
    }
}
