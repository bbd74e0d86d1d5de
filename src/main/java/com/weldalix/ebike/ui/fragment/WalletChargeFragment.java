/*
 * Lists the user's wallet charge records page by page, 15 per page, with pull-to-refresh and
 * pull-up loading. The initial load and both gestures go through getChargeData, which sends the
 * stored token, page and size to HttpMethods. Its listener uses the result's first and last flags
 * to choose between replacing and appending adapter rows, to allow or block further pages, and to
 * show the empty view. pageIndex is the state shared between the gestures and the callbacks.
 */
package com.weldalix.ebike.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.weldalix.ebike.R;
import com.weldalix.ebike.adapter.ChargeRecyViewAdapter;
import com.weldalix.ebike.entity.ChargeRecordInfo;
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

public class WalletChargeFragment extends BaseFragment implements View.OnClickListener {
    private SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mRecyView;
    private ChargeRecyViewAdapter mChargeAdapter;
    private List<ChargeRecordInfo.Content> mDataList = new ArrayList<>();
    private LinearLayout mNoDataView;
    //数据索引
    private int pageIndex = 0;
    //每页加载数目
    private final int SIZE = 15;

    @Override
    public int getContentLayout() {
        return R.layout.fragment_wallet_charge;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        initAdapter();
        //初次打开界面，加载数据
        getChargeData(pageIndex, SIZE);
        // Listeners are attached after the first request. autoRefresh below then runs onRefresh,
        // which requests page 0 again and shows the refresh header.
        initListener();
        // Pull-up stays blocked until a response reports isLast() false, so page 1 cannot be
        // requested before page 0 arrives.
        mSmartRefreshLayout.setLoadmoreFinished(true);
        mSmartRefreshLayout.autoRefresh();
    }

    private void findView() {
        mSmartRefreshLayout = getView().findViewById(R.id.swip_refresh_charge);
        //  取消加载更多
        mSmartRefreshLayout.setEnableAutoLoadmore(false);
        mRecyView = getView().findViewById(R.id.recycler_container);
        mRecyView.setLayoutManager(new LinearLayoutManager(getContext()));

        mNoDataView = getView().findViewById(R.id.no_data_layout);
    }

    private void initAdapter() {
        mChargeAdapter = new ChargeRecyViewAdapter(R.layout.item_charge_recyview);
        mRecyView.setAdapter(mChargeAdapter);
        // The adapter starts from the empty mDataList; responses later go through replaceData or
        // addData.
        mChargeAdapter.replaceData(mDataList);
    }

    private void initListener() {
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh always restarts at page 0, and that page's response replaces every row
                // instead of appending.
                pageIndex = 0;
                getChargeData(pageIndex, SIZE);
            }
        });
        mSmartRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Advances before requesting; on failure getChargeData steps pageIndex back so the
                // next pull-up retries the same page.
                pageIndex++;
                getChargeData(pageIndex, SIZE);
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    private void getChargeData(int page, int size) {
        //在访问网络前，先判断当前网络是否可用。
        if (!isNetworkAvaliable()) {
            mSmartRefreshLayout.finishRefresh();
            mSmartRefreshLayout.finishLoadmore();
            //下拉或者上啦时，如果因为没有网络没有及时获取数据，下次请求数据时的pageIndex跟当前的数据索引相同值，所以下次访问的时候pageIndex会不正确的。
            this.pageIndex -= 1;
            // Example: after two load-mores pageIndex is 2, and a failure drops it to 1, so the
            // next pull-up asks for 2 again. A failed refresh takes 0 to -1, which this clamps
            // back to 0.
            if (this.pageIndex < 0) {
                this.pageIndex = 0;
            }
        } else {
            SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<ChargeRecordInfo>() {
                @Override
                public void onNext(ChargeRecordInfo result) {
                    LogUtil.d("getChargeData , result =  " + result);
                    if (null != result) {
                        // Rechecked on every page, so pull-up loading turns off once the server
                        // reports the last page.
                        if (result.isLast()) {
                            //是否所有加载完毕
                            mSmartRefreshLayout.setLoadmoreFinished(true);
                        } else {
                            mSmartRefreshLayout.setLoadmoreFinished(false);
                        }

                        // isFirst marks page 0: an empty first page swaps the list for the no-data
                        // view, and a non-empty one replaces all rows.
                        if (result.isFirst()) {
                            if (result.getContent().size() == 0) {
                                mSmartRefreshLayout.setVisibility(View.GONE);
                                mNoDataView.setVisibility(View.VISIBLE);
                            } else {
                                mSmartRefreshLayout.setVisibility(View.VISIBLE);
                                mNoDataView.setVisibility(View.GONE);

                                mSmartRefreshLayout.finishRefresh();
                                mChargeAdapter.replaceData(result.getContent());
                            }
                        } else {
                            mSmartRefreshLayout.finishLoadmore();
                            mChargeAdapter.addData(result.getContent());
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Server or transport failures roll back the increment as the offline branch
                    // does, keeping pageIndex on the last page actually shown.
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
            HttpMethods.getInstance().getChargeData(new ProgressSubscriber<ChargeRecordInfo>(subscriberOnNextListener,
                    getContext(), null), mPreferences.getToken(), page, size);
        }
    }
}
