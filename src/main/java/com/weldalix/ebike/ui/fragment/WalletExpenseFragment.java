/*
 * Lists the user's wallet expense records in pages of 15, with pull-to-refresh and pull-up
 * loading. The first load and both gestures call getExpenseData, which sends the stored token,
 * page and size to HttpMethods. The response listener uses the first and last flags to replace or
 * append rows, enable or block further pages, and toggle the no-data view. pageIndex is the state
 * shared between the gesture listeners and the network callbacks.
 */
package com.weldalix.ebike.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.weldalix.ebike.R;
import com.weldalix.ebike.adapter.ExpenseRecyViewAdapter;
import com.weldalix.ebike.entity.ExpenseRecordInfo;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class WalletExpenseFragment extends BaseFragment {
    private SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mRecyView;
    private ExpenseRecyViewAdapter mExpenseAdapter;
    private List<ExpenseRecordInfo.Content> mDataList = new ArrayList<>();
    private LinearLayout mNoDataView;
    //数据索引
    private int pageIndex = 0;
    //每页加载数目
    private final int SIZE = 15;

    @Override
    public int getContentLayout() {
        return R.layout.fragment_wallet_expense;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        initAdapter();
        // Listeners are registered before the first request here. autoRefresh below then triggers
        // onRefresh, which requests page 0 a second time.
        initListener();
        //初次打开界面，加载数据
        getExpenseData(pageIndex, SIZE);
        // Blocks pull-up until a response reports that more pages exist.
        mSmartRefreshLayout.setLoadmoreFinished(true);
        mSmartRefreshLayout.autoRefresh();
    }

    private void findView() {
        // Looks up the same ids as the charge screen, so fragment_wallet_expense has to define
        // swip_refresh_charge, recycler_container and no_data_layout.
        mSmartRefreshLayout = getView().findViewById(R.id.swip_refresh_charge);
        //  取消加载更多
        mSmartRefreshLayout.setEnableAutoLoadmore(false);
        mRecyView = getView().findViewById(R.id.recycler_container);
        mRecyView.setLayoutManager(new LinearLayoutManager(getContext()));

        mNoDataView = getView().findViewById(R.id.no_data_layout);
    }

    private void initAdapter() {
        // Rows use the item_charge_recyview layout with the expense adapter, starting from the
        // empty mDataList.
        mExpenseAdapter = new ExpenseRecyViewAdapter(R.layout.item_charge_recyview);
        mRecyView.setAdapter(mExpenseAdapter);
        mExpenseAdapter.replaceData(mDataList);
    }

    private void initListener() {
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh always goes back to page 0, whose response replaces the whole list.
                pageIndex = 0;
                getExpenseData(pageIndex, SIZE);
            }
        });
        mSmartRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Advances before the request; a failed request steps pageIndex back so the same
                // page is asked for again.
                pageIndex++;
                getExpenseData(pageIndex, SIZE);
            }
        });
    }

    private void getExpenseData(int page, int size) {
        //在访问网络前，先判断当前网络是否可用。
        if (!isNetworkAvaliable()) {
            mSmartRefreshLayout.finishRefresh();
            mSmartRefreshLayout.finishLoadmore();
            //下拉或者上啦时，如果因为没有网络没有及时获取数据，下次请求数据时的pageIndex跟当前的数据索引相同值，所以下次访问的时候pageIndex会不正确的。
            this.pageIndex -= 1;
            // Example: pageIndex 3 after a failed pull-up returns to 2, so the next pull-up
            // requests 3 again. A failed refresh goes from 0 to -1 and is clamped back to 0.
            if (this.pageIndex < 0) {
                this.pageIndex = 0;
            }
        } else {
            SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<ExpenseRecordInfo>() {
                @Override
                public void onNext(ExpenseRecordInfo result) {
                    LogUtil.d("getExpenseData , result =  " + result);
                    if (null != result) {
                        // Evaluated on every response, so pull-up loading switches off once the
                        // last page has arrived.
                        if (result.isLast()) {
                            //是否所有加载完毕
                            mSmartRefreshLayout.setLoadmoreFinished(true);
                        } else {
                            mSmartRefreshLayout.setLoadmoreFinished(false);
                        }

                        // isFirst marks page 0. An empty first page ends the refresh and shows the
                        // no-data view; otherwise the list is shown and its rows are replaced.
                        if (result.isFirst()) {
                            if (result.getContent().size() == 0) {
                                mSmartRefreshLayout.setVisibility(View.GONE);
                                mNoDataView.setVisibility(View.VISIBLE);

                                mSmartRefreshLayout.finishRefresh();

                            } else {
                                mSmartRefreshLayout.setVisibility(View.VISIBLE);
                                mNoDataView.setVisibility(View.GONE);

                                mSmartRefreshLayout.finishRefresh();
                                mExpenseAdapter.replaceData(result.getContent());
                            }
                        } else {
                            // Later pages close the load-more indicator and are appended below the
                            // rows already shown.
                            mSmartRefreshLayout.finishLoadmore();
                            mExpenseAdapter.addData(result.getContent());
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Logs the failure and ends both indicators, then rolls pageIndex back as the
                    // offline branch does, so the failed page is fetched on the next gesture.
                    LogUtil.d("getExpenseData , result =  " +  e.getMessage());
                    mSmartRefreshLayout.finishRefresh();
                    mSmartRefreshLayout.finishLoadmore();
                    //下拉或者上啦时，如果因为没有网络没有及时获取数据，下次请求数据时的pageIndex跟当前的数据索引相同值，所以下次访问的时候pageIndex会不正确的。
                    pageIndex -= 1;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                }
            };
            //异步访问网络
            HttpMethods.getInstance().getExpenseData(new
                            ProgressSubscriber<ExpenseRecordInfo>(subscriberOnNextListener, getContext(), null),
                    mPreferences.getToken(), page, size);
        }
    }
}
