/*
 * Paged list of battery-use records inside a pull-to-refresh layout; tapping a row opens
 * BatteryDetailActivity with that record. Refresh resets pageIndex to 0 and load-more increments
 * it, and both go through requestListData, which asks the server for one page of pageSize records
 * using the stored token. Each reply's first and last flags decide whether it replaces the list or
 * is appended, and whether load-more stays enabled. Every failure rolls pageIndex back, so the
 * next attempt asks for the same page. mDataList is the list shared with BatteryAdapter, and this
 * activity changes it only inside a block synchronized on it.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.weldalix.ebike.R;
import com.weldalix.ebike.adapter.BatteryAdapter;
import com.weldalix.ebike.entity.BatteryItemInfo;
import com.weldalix.ebike.entity.BatteryListInfo;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.ui.headAndFootRecycler.DividerItemDecoration;
import com.weldalix.ebike.ui.headAndFootRecycler.HeaderAndFooterRecyclerViewAdapter;
import com.weldalix.ebike.ui.headAndFootRecycler.WrapContentLinearLayoutManager;
import com.weldalix.ebike.utils.LogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class BatteryRecordActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private BatteryAdapter mAdapter;
    private SmartRefreshLayout mSmartRefreshLayout;
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
    private LinearLayout mNoDataView;
    /**
     * Zero-based page of the latest request; it moves before each request is sent and is stepped
     * back when that request fails.
     */
    private int pageIndex = 0;
    private static final int pageSize = 15;
    private List<BatteryItemInfo> mDataList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_record);
        initUIView();
        initListener();
        requestListData(pageIndex);
        // Load-more stays off until a reply reports a page that is not the last. autoRefresh then
        // starts the refresh header, whose listener requests page 0.
        mSmartRefreshLayout.setLoadmoreFinished(true);
        mSmartRefreshLayout.autoRefresh();
    }

    void initUIView(){
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNoDataView = findViewById(R.id.no_data_layout);
        mSmartRefreshLayout = findViewById(R.id.swip_refresh_charge);
        mSmartRefreshLayout.setEnableAutoLoadmore(false);
        mRecyclerView = findViewById(R.id.recycler_container);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));

        mAdapter = new BatteryAdapter(this, mDataList);
        mAdapter.setOnItemSelectListener(new BatteryAdapter.OnItemSelectListener() {
            @Override
            public void onClick(int position) {
                // Positions outside the current list are ignored instead of throwing from get.
                if (mDataList == null || mDataList.size() <= position)return;
                BatteryItemInfo batteryItemInfo = mDataList.get(position);
                Intent intent = new Intent(BatteryRecordActivity.this, BatteryDetailActivity.class);
                intent.putExtra("battery",batteryItemInfo);
                startActivity(intent);
            }
        });
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.swapAdapter(mAdapter, true);
        // The wrapper, built around mAdapter, becomes the RecyclerView's adapter, while data
        // changes still go through mAdapter.setData.
        mHeaderAndFooterRecyclerViewAdapter =
                new HeaderAndFooterRecyclerViewAdapter(this, mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);
    }

    private void initListener() {
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                pageIndex = 0;
                requestListData(pageIndex);
            }
        });
        mSmartRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Incremented before the request; the error paths in requestListData decrement it
                // again.
                pageIndex++;
                requestListData(pageIndex);
            }
        });
    }

    private void requestListData(int curPage) {
        // Offline, both indicators are stopped so neither spinner stays up, and the page step is
        // undone, clamped at 0: a load-more that moved 2 to 3 returns to 2, and a refresh at 0
        // stays 0.
        if (!isNetworkAvaliable()) {
            mSmartRefreshLayout.finishRefresh();
            mSmartRefreshLayout.finishLoadmore();
            pageIndex--;
            if (pageIndex < 0)
                pageIndex = 0;
            return;
        }
        String token = mPreferences.getToken();
        SubscriberOnNextListener subscriberOnNext = new SubscriberOnNextListener<BatteryListInfo>() {
            @Override
            public void onError(Throwable e) {
                showSnackbar(e.getMessage());
                mSmartRefreshLayout.finishRefresh();
                mSmartRefreshLayout.finishLoadmore();
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }

            @Override
            public void onNext(BatteryListInfo result) {
                LogUtil.d("BatteryListInfo =  " + pageIndex + " ,==== " + result);
                if (result == null) return;
                synchronized(mDataList) {
                    // A last page turns load-more off and any other page turns it back on, so the
                    // footer follows the server's paging.
                    if (result.isLast()) {
                        mSmartRefreshLayout.setLoadmoreFinished(true);
                    } else {
                        mSmartRefreshLayout.setLoadmoreFinished(false);
                    }
                    if (result.isFirst()) {
                        // An empty first page hides the list and shows the no-data view; the held
                        // records are left as they were.
                        if (result.getContent().size() == 0){
                            mSmartRefreshLayout.setVisibility(View.GONE);
                            mNoDataView.setVisibility(View.VISIBLE);
                            mSmartRefreshLayout.finishRefresh();
                        } else {
                            mSmartRefreshLayout.setVisibility(View.VISIBLE);
                            mNoDataView.setVisibility(View.GONE);
                            mSmartRefreshLayout.finishRefresh();
                            // Clearing first makes a refresh replace all earlier pages with the
                            // new first page alone.
                            mDataList.clear();
                            List<BatteryItemInfo> list = result.getContent();
                            if (mDataList.size() > 0) {
                                BatteryItemInfo topItem = mDataList.get(0);
                                int index = 0;
                                if (list.size() > 0) {
                                    while (index < list.size()) {
                                        if (topItem.getTime() == list.get(index).getTime()) {
                                            break;
                                        } else {
                                            index++;
                                        }
                                    }
                                    if (index > 0) {
                                        mDataList.addAll(0, list.subList(0, index));
                                    }
                                }
                            } else {
                                mDataList.addAll(list);
                            }
                            mAdapter.setData(mDataList);
                        }
                    } else {
                        mSmartRefreshLayout.finishLoadmore();
                        List<BatteryItemInfo> list = result.getContent();
                        // Needs at least one held record, which a non-empty first page provides.
                        BatteryItemInfo lastItem = mDataList.get(mDataList.size() - 1);
                        int index = 0;
                        // Skips overlap by looking for the last held record's time in the new
                        // page. If it is not found (index equals the size), the whole page is
                        // appended. If it is found at index i, only the later records are
                        // appended: with times [A,B,C] and last held B, just C is added. If it is
                        // found at the final position, nothing is added.
                        while (index < list.size()) {
                            if (lastItem.getTime() == list.get(index).getTime()) {
                                break;
                            } else {
                                index++;
                            }
                        }
                        if (index == list.size()) {
                            mDataList.addAll(list);
                        } else if (index < list.size() - 1) {
                            mDataList.addAll(list.subList(index + 1, list.size()));
                        }
                        mAdapter.setData(mDataList);
                    }
                }
            }
        };
        HttpMethods.getInstance().getBatteryList(
                new ProgressSubscriber(subscriberOnNext, this, null),
                token,
                curPage,
                pageSize);
    }
}
