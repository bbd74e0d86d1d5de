/*
 * Runs a balance recharge screen: it loads recharge packages from the server into a two-column
 * grid, lets the user pick one package and a payment channel, and starts a payment. The list mData
 * is shared with RechargeAdapter, whose select index decides which package the pay button charges.
 * The Alipay path asks the server for an order string, runs the Alipay SDK on a worker thread, and
 * posts the result to mHandler on the main thread, which then asks the server to confirm the
 * trade. The WeChat path stores the trade number in the static MyApplication.out_trade_no, and
 * queryOrder checks that order from onResume once the user comes back. Each confirmation path
 * shows a toast and finishes the activity.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.R;
import com.weldalix.ebike.alipay.AliPayResult;
import com.weldalix.ebike.alipay.PayResult;
import com.weldalix.ebike.entity.RechargeInfo;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;
import com.weldalix.ebike.wxapi.WXPayManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single click listener serves the back button, both payment panels, the protocol link and the
 * pay button, and onClick tells them apart by view id.
 */
public class PayBalanceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvPay;

    private RecyclerView mRecyclerView;
    private LinearLayout wxPayPanel, zfbPayPanel;
    private ImageView wxFlag, zfbFlag;
    private TextView rechargeProtocol;

    /**
     * The two payment-channel codes are compared by onClick and setPayUI, and payType picks which
     * pre-order request the pay button sends.
     */
    private final int PAY_TYPE_WX = 1;
    private final int PAY_TYPE_ZFB = 2;
    /**
     * The WeChat default lasts only until findView, which switches payType to Alipay before the
     * first setPayUI.
     */
    private int payType = PAY_TYPE_WX;


    /**
     * This is the message code that links the worker thread's Alipay result to its case in
     * mHandler.handleMessage.
     */
    private static final int SDK_PAY_FLAG = 1;

    private RechargeAdapter adapter;
    /**
     * The adapter keeps this same list instance, so httpGetPayList changes it in place with clear
     * and addAll. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<RechargeInfo> mData = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_balance);
        // findView must run before httpGetPayList because the network callback uses the adapter
        // that findView creates.
        findView();
        httpGetPayList();
    }


    private void findView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        tvPay = findViewById(R.id.tv_pay);
        tvPay.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.recycler_container);
        // The grid has two columns and scrolls vertically, with each cell sized by its own
        // content.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        adapter = new RechargeAdapter(this, mData);
        mRecyclerView.setAdapter(adapter);

        wxPayPanel = findViewById(R.id.wxpay_panel);
        wxPayPanel.setOnClickListener(this);

        zfbPayPanel = findViewById(R.id.zfbpay_panel);
        zfbPayPanel.setOnClickListener(this);

        wxFlag = findViewById(R.id.wx_flag);
        zfbFlag = findViewById(R.id.zfb_flag);

        rechargeProtocol = findViewById(R.id.recharge_protocol);
        rechargeProtocol.setOnClickListener(this);


        // Alipay is forced here and the WeChat panel is hidden, so the WeChat branch in onClick
        // runs only if that panel is shown again.
        payType = PAY_TYPE_ZFB;
        wxPayPanel.setVisibility(View.GONE);

        // This is called after payType is set so that the check icons match the Alipay choice from
        // the start.
        setPayUI();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.wxpay_panel:
                payType = PAY_TYPE_WX;
                setPayUI();
                break;
            case R.id.zfbpay_panel:
                payType = PAY_TYPE_ZFB;
                setPayUI();
                break;

            case R.id.recharge_protocol:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("web_type", 2);
                startActivity(intent);
                break;
            case R.id.tv_pay:
                // select stays -1 until a package is chosen or a list arrives. The range check
                // keeps the pay button from indexing mData when it is empty or when the index is
                // stale.
                int select = adapter.getSelect();
                if (select >= 0 && select < mData.size()) {
                    if (payType == PAY_TYPE_WX) {
                        // Only the recharge amount of the chosen package goes to the server. The
                        // bonus value is used just for display.
                        gotoWXPay(mData.get(adapter.getSelect()).getRecharge());
                    } else if (payType == PAY_TYPE_ZFB) {
                        getAliPreOrderHttp(mData.get(adapter.getSelect()).getRecharge());
                    }
                } else {
                    showSnackbar("请选择一个充值商品");
                }
                break;
        }

    }

    void setPayUI() {
        // Both flags use the same checked and unchecked images. Since payType holds one of the two
        // codes, exactly one flag shows as checked.
        wxFlag.setBackgroundResource(payType == PAY_TYPE_WX ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
        zfbFlag.setBackgroundResource(payType == PAY_TYPE_ZFB ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
    }

    /**
     * The adapter is an inner class, so it calls the activity's getResources and its adapter field
     * directly.
     */
    class RechargeAdapter extends RecyclerView.Adapter<RechargeAdapter.MyViewHolder> {

        Context context;
        List<RechargeInfo> data;
        /**
         * This is the index of the highlighted package in data, and -1 means none is highlighted.
         */
        private int select = -1;

        public RechargeAdapter(Context context, List<RechargeInfo> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recharge_detail, parent, false));
            return holder;
        }

        public int getSelect() {
            return select;
        }

        public void setSelect(int select) {
            this.select = select;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final RechargeInfo info = data.get(position);
            holder.rechargeView.setText("充￥" + info.getRecharge());
            // The bonus is the difference between getGive and getRecharge. For example, a recharge
            // of 100 with a give of 120 shows "送￥20".
            holder.extraView.setText("送￥" + (info.getGive() - info.getRecharge()));
            // The highlighted cell gets white text on the selected background, and every other
            // cell gets red text on the normal background.
            if (position == select) {
                holder.rechargeView.setTextColor(getResources().getColor(R.color.white));
                holder.extraView.setTextColor(getResources().getColor(R.color.white));
                holder.containerView.setBackgroundResource(R.drawable.recharge_item_selectl);
            } else {
                holder.rechargeView.setTextColor(getResources().getColor(R.color.red));
                holder.extraView.setTextColor(getResources().getColor(R.color.red));
                holder.containerView.setBackgroundResource(R.drawable.recharge_item_nomal_);
            }
            // Each click stores this cell's position and rebinds every item, so the cell that was
            // highlighted before goes back to red.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select = position;
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is 0 when data is null, so the grid stays empty without throwing.
            return data == null ? 0 : data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            View containerView;
            TextView rechargeView, extraView;

            public MyViewHolder(View itemView) {
                super(itemView);
                containerView = itemView;
                rechargeView = itemView.findViewById(R.id.recharge_value);
                extraView = itemView.findViewById(R.id.extra_value);
            }
        }
    }


    private void httpGetPayList() {
        // When there is no network, no request is sent and the grid keeps whatever it showed
        // before.
        if (!isNetworkAvaliable()) {
            return;
        }


        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<List<RechargeInfo>>() {
            @Override
            public void onError(Throwable e) {
                LogUtil.d("RechargeInfo , onError =  " + e.getMessage());
                showSnackbar(e.getMessage());
            }

            @Override
            public void onNext(List<RechargeInfo> result) {
                // A null result leaves the current list and selection unchanged.
                if (result != null) {
                    LogUtil.d("RechargeInfo , resultsize =  " + result.size());
                    mData.clear();
                    mData.addAll(result);
                    int curSelect = adapter.getSelect();
                    // The selection moves to the first package only when it is out of range. For
                    // example, select -1 or 5 with 3 packages becomes 0, while select 1 is kept.
                    if (mData.size() > 0 && (curSelect < 0 || curSelect >= mData.size()))
                        adapter.setSelect(0);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // The request is authorized with the saved user token, and its progress and errors go
        // through ProgressSubscriber.
        HttpMethods.getInstance().chargeAvailable(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken());
    }


    /**
     * 微信预下单
     *
     * @param money
     */
    private void gotoWXPay(float money) {

        if (!isNetworkAvaliable()) {
            return;
        }

        // WeChat support is checked before any order is created, so no server order is made when
        // payment cannot start.
        if (!WXPayManager.getInstance(getApplicationContext()).isSupport()) {
            showSnackbar("您还没有安装微信或微信版本过低");
            return;
        }

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                showSnackbar("生成订单失败");
            }

            @Override
            public void onNext(Map<String, String> result) {

                if (result != null) {
                    LogUtil.d("gotoWXPay result:" + result);

                    String appId = result.get("appid");
                    String noncestr = result.get("noncestr");
                    String out_trade_no = result.get("out_trade_no");
                    String packageValue = result.get("package");
                    String partnerid = result.get("partnerid");
                    String prepayid = result.get("prepayid");
                    String sign = result.get("sign");
                    String timestamp = result.get("timestamp");
                    // The trade number is kept in a static field so that queryOrder, called from
                    // onResume when the user returns from WeChat, can confirm it.
                    MyApplication.out_trade_no = out_trade_no;

                    WXPayManager.getInstance(getApplicationContext()).requestPay(
                            partnerid, prepayid, packageValue, noncestr, timestamp, sign);
                }
            }
        };
        HttpMethods.getInstance().wxPayPreOrder(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), money, 0);
    }

    /**
     * 支付宝预下单
     *
     * @param money
     */
    public void getAliPreOrderHttp(float money) {
        if (!isNetworkAvaliable()) {
            return;
        }
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                showSnackbar("生成订单失败");
            }

            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.i("getAliPreOrderHttp , result = " + result);

                if (result != null) {
                    // The server's signed order string is passed unchanged to the Alipay SDK.
                    String orderStr = result.get("orderStr");

                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(PayBalanceActivity.this);
                            // The result map goes back through mHandler because handleMessage
                            // shows toasts and finishes the activity, which must happen on the
                            // main thread.
                            Map<String, String> result = alipay.payV2(orderStr, true);

                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
        };
        HttpMethods.getInstance().zfbPayOrder(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), money, 0);
    }

    /**
     * Created without a Looper argument, this Handler binds to the looper of the thread that
     * builds the activity, which is the main thread.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        if (payResult.getResult() != null) {
                            // The SDK's result JSON is parsed only to get out_trade_no, which
                            // zfbPayOrderQuery then checks with the server.
                            Gson gson = new Gson();
                            AliPayResult aliResult = gson.fromJson(payResult.getResult(), AliPayResult.class);
                            LogUtil.d("out_trade_no === " + aliResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                            zfbPayOrderQuery(aliResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                        }

                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        MobclickAgent.onEvent(PayBalanceActivity.this, "PaymentFailure");
                        //取消支付友盟统计
                        if (payResult.getMemo() != null)
                            showToast(payResult.getMemo());
                        else
                            showToast("支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // This check runs on every resume, including the first one after onCreate. It does nothing
        // while no WeChat trade number is stored.
        super.onResume();
        // 查询微信支付订单结果
        queryOrder();
    }

    private void queryOrder() {
        if (!TextUtils.isEmpty(MyApplication.out_trade_no)) {
            if (!isNetworkAvaliable()) {
                showToast("查询失败，请稍后查询我的钱包");
                // When offline, the activity closes without querying and points the user to the
                // wallet to check the result later.
                finish();
                return;
            }

            SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
                @Override
                public void onError(Throwable e) {
                    showSnackbar(e.getMessage());
                    showToast("查询失败，请稍后查询我的钱包");
                    // The stored trade number is cleared on failure as well as on success, so
                    // later resumes do not query the same order again.
                    MyApplication.out_trade_no = "";
                    finish();
                }

                @Override
                public void onNext(Object result) {
                    showToast("充值成功");
                    MyApplication.out_trade_no = "";
                    finish();
                }
            };
            HttpMethods.getInstance().wxPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken()
                    , MyApplication.out_trade_no);
        }

    }

    /**
     * 查询支付宝订单支付结果
     *
     * @param out_trade_no
     */
    private void zfbPayOrderQuery(String out_trade_no) {
        // The Alipay query gets its trade number as a parameter rather than from the static field,
        // so there is nothing to clear afterwards.
        if (!isNetworkAvaliable()) {
            showToast("查询失败，请稍后查询我的钱包");
            finish();
            return;
        }

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
            @Override
            public void onError(Throwable e) {
                ApiException apiException = (ApiException) e;
                LogUtil.d("Throwable === " + apiException.getCode());
                showToast("查询失败，请稍后查询我的钱包");
                finish();
            }

            @Override
            public void onNext(Object result) {
                // A successful query toasts and closes the activity, which returns the user to the
                // screen that opened it.
                showToast("充值成功");
                finish();
            }
        };
        HttpMethods.getInstance().zfbPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken()
                , out_trade_no);
    }


}
