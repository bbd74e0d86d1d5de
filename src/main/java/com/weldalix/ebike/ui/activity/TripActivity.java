/*
 * Shows the stored user's trips as a paged list with pull-to-refresh and pull-up loading, and
 * opens a detail screen when a row is tapped. onCreate builds the views and listeners, then
 * requests page 0. Refresh resets pageIndex to 0 and load-more raises it, and both go through
 * requestListData, which calls HttpMethods.getTrackList with the saved token. Its callback either
 * replaces mDataList with a first page or appends a later page after skipping rows that overlap
 * the last shown trip, then hands the list to TripAdapter. pageIndex is shared state: a skipped or
 * failed request steps it back so the same page is asked for again.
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
import com.weldalix.ebike.adapter.TripAdapter;
import com.weldalix.ebike.entity.TripItemInfo;
import com.weldalix.ebike.entity.TripListInfo;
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

public class TripActivity extends BaseActivity {
    /**
     * Number of trips asked for in each request.
     */
    private static final int pageSize = 15;
    /**
     * Zero-based page last requested; refresh sets it to 0, load-more adds one, and a skipped or
     * failed request lowers it again, never below 0.
     */
    private int pageIndex = 0;
    private RecyclerView mRecyclerView;
    private TripAdapter mAdapter;
    private List<TripItemInfo> mDataList = new ArrayList<>();
    private LinearLayout mNoDataView;
    private SmartRefreshLayout mSmartRefreshLayout;
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        initUIView();
        initListener();
        requestListData(pageIndex);
        // Load-more stays off until a response says its page is not the last. autoRefresh then
        // shows the refresh indicator, which runs the refresh listener and asks for page 0.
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
        // Turns off the library's automatic load-more, so the next page is fetched only through
        // the user's pull-up gesture and the load-more listener.
        mSmartRefreshLayout.setEnableAutoLoadmore(false);
        mRecyclerView = findViewById(R.id.recycler_container);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        mAdapter = new TripAdapter(this, mDataList);
        mAdapter.setOnItemSelectListener(new TripAdapter.OnItemSelectListener() {
            @Override
            public void onClick(int position) {
                if (mDataList != null && mDataList.size() > position) {
                    TripItemInfo data = mDataList.get(position);
                    Intent intent = new Intent(TripActivity.this, TripDetailActivity.class);
                    intent.putExtra("money", data.getMoney().floatValue());
                    // The detail screen gets the trip duration, finish time minus start time,
                    // rather than either timestamp.
                    intent.putExtra("time", data.getFinishTime() - data.getTime());
                    intent.putExtra("sid", data.getsID());
                    intent.putExtra("id", data.getId());
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.swapAdapter(mAdapter, true);
        // Wraps TripAdapter so header and footer views can be added; this wrapper is the adapter
        // the RecyclerView is left with.
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(this, mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);
    }

    private void initListener() {
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener(){
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                //网络请求，更新ui
                pageIndex = 0;
                requestListData(pageIndex);
            }
        });

        mSmartRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                //网络请求，更新ui
                pageIndex += 1;
                requestListData(pageIndex);
            }
        });
    }

    // Compares two trip times by value, treating two nulls as equal
    private static boolean isSameTime(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    private void requestListData(int curPage) {
        if (!isNetworkAvaliable()) {
            mSmartRefreshLayout.finishRefresh();
            mSmartRefreshLayout.finishLoadmore();
            // Undoes the load-more increment. Example: a pull-up from page 0 makes pageIndex 1,
            // and with no network it goes back to 0, so the next pull asks for page 1 again. On
            // refresh, 0 becomes -1 and is clamped to 0.
            --pageIndex;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            return;
        }

        String token = mPreferences.getToken();
        LogUtil.d("token =  " + token);
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<TripListInfo>() {
            @Override
            public void onError(Throwable e) {
                mSmartRefreshLayout.finishRefresh();
                mSmartRefreshLayout.finishLoadmore();
                // Same rollback as the offline path. A failed request for page 2 leaves pageIndex
                // at 1, so the next pull-up asks for page 2 again.
                --pageIndex;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }

            @Override
            public void onNext(TripListInfo result) {
                LogUtil.d("TripListInfo =  " + pageIndex + " ,==== " + result);
                if (result != null) {
                    synchronized (mDataList) {
                        // A last page disables further pull-up loading, and any other page turns
                        // it back on.
                        if (result.isLast()) {
                            mSmartRefreshLayout.setLoadmoreFinished(true);
                        } else {
                            mSmartRefreshLayout.setLoadmoreFinished(false);
                        }

                        if (result.isFirst()) {
                            // An empty first page means the user has no trips, so the list is
                            // hidden and the no-data layout is shown instead.
                            if (result.getContent().size() == 0) {
                                mSmartRefreshLayout.setVisibility(View.GONE);
                                mNoDataView.setVisibility(View.VISIBLE);
                                mSmartRefreshLayout.finishRefresh();
                            } else {
                                mSmartRefreshLayout.setVisibility(View.VISIBLE);
                                mNoDataView.setVisibility(View.GONE);
                                mSmartRefreshLayout.finishRefresh();
                                // A non-empty first page replaces every row shown before, so a
                                // refresh drops stale trips.
                                mDataList.clear();
                                List<TripItemInfo> newElemList = result.getContent();
                                if (mDataList.size() > 0) {
                                    TripItemInfo topItem = mDataList.get(0);
                                    if (newElemList.size() > 0) {
                                        int i;
                                        for (i = 0; i < newElemList.size()
                                                && !isSameTime(topItem.getTime(), newElemList.get(i).getTime()); ++i) {
                                        }
                                        if (i > 0) {
                                            mDataList.addAll(0, newElemList.subList(0, i));
                                        }
                                    }
                                } else {
                                    mDataList.addAll(newElemList);
                                }
                                mAdapter.setData(mDataList);
                            }
                        } else {
                            mSmartRefreshLayout.finishLoadmore();
                            List<TripItemInfo> newElemList = result.getContent();
                            // Needs at least one row already shown. Each new trip's time is
                            // compared with this last row to find where the new page overlaps the
                            // previous one.
                            TripItemInfo lastItem = mDataList.get(mDataList.size() - 1);
                            int i = 0, len = newElemList.size();
                            for (i = 0; i < len; ++i) {
                                if (isSameTime(lastItem.getTime(), newElemList.get(i).getTime())) {
                                    break;
                                }
                            }
                            // Example: the last shown time is T and the new page's times are [S,
                            // T, U, V]. Then i = 1, and only U and V are appended. With no match,
                            // i equals len and the whole page is appended. A match at the final
                            // index appends nothing.
                            if (i == len) {
                                mDataList.addAll(newElemList);
                            } else if (i < len - 1) {
                                mDataList.addAll(newElemList.subList(++i, len));
                            }
                            mAdapter.setData(mDataList);
                        }
                    }
                }
            }
        };

        // The ProgressSubscriber passes the parsed TripListInfo to onNext above, or a failure to
        // onError.
        HttpMethods.getInstance().getTrackList(new ProgressSubscriber(subscriberOnNextListener, this, null), token, curPage, pageSize);
    }
}
