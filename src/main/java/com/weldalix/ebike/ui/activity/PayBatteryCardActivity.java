/*
 * Lets the user buy a battery card by picking a priced card option in a two-column grid and paying
 * from the account balance, WeChat Pay or Alipay. On creation it reads the cached balance, then
 * loads the card options from the server, sorts them by ascending price and decides whether the
 * balance option is usable. The adapter shares the same list and updates the balance flag and the
 * pay panels when an item is tapped. The pay button dispatches on payType: a balance charge
 * finishes directly, while WeChat and Alipay first request a server-side order. WeChat results are
 * checked in onResume through a trade number kept in a static MyApplication field, and Alipay
 * results come back through mHandler and are confirmed with a server query.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Context;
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
import com.weldalix.ebike.entity.MonthCardInfo;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;
import com.weldalix.ebike.wxapi.WXPayManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PayBatteryCardActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private TextView tvPay;
    private RecyclerView mRecyclerView;
    private RechargeAdapter adapter;
    private LinearLayout wxPayPanel;
    private LinearLayout zfbPayPanel;
    private LinearLayout erPayPanel;
    private LinearLayout erPayPanelHui;
    private ImageView wxFlag;
    private ImageView zfbFlag;
    private ImageView erFlag;
    private TextView tvEr;
    private TextView tvEr_;
    /**
     * Balance read from preferences once in findView and never refreshed here; every comparison
     * with a card price that sets erGo uses this value.
     */
    private float yuEr;
    private final int PAY_TYPE_ER = 0;
    private final int PAY_TYPE_WX = 1;
    private final int PAY_TYPE_ZFB = 2;
    /**
     * Selected payment method, one of the three constants above; starts as balance and is changed
     * by the panel taps and by the list load.
     */
    private int payType = PAY_TYPE_ER;
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it and then
     * calling notifyDataSetChanged is how new options reach the grid.
     */
    private List<MonthCardInfo.List> mData = new ArrayList<>();
    /**
     * True when the price being checked fits within yuEr; it decides which balance panel is shown
     * and whether the pay button may charge the balance.
     */
    private boolean erGo = true;
    /**
     * Card id sent with a balance payment; the id from the server's type-2 entry replaces this
     * default once the list loads.
     */
    private String cID = "3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_battery_card);
        findView();
    }

    private void findView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvPay = findViewById(R.id.tv_pay);
        tvPay.setOnClickListener(this);
        mRecyclerView = findViewById(R.id.recycler_container);
        // Two columns laid out vertically, so the card options fill the grid two per row.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
        adapter = new RechargeAdapter(this, mData);
        mRecyclerView.setAdapter(adapter);

        wxPayPanel = findViewById(R.id.wxpay_panel);
        wxPayPanel.setOnClickListener(this);
        zfbPayPanel = findViewById(R.id.zfbpay_panel);
        zfbPayPanel.setOnClickListener(this);
        wxFlag = findViewById(R.id.wx_flag);
        zfbFlag = findViewById(R.id.zfb_flag);

        erPayPanel = findViewById(R.id.erpay_panel);
        erPayPanel.setOnClickListener(this);
        erPayPanelHui = findViewById(R.id.erpay_panel_hui);

        erFlag = findViewById(R.id.er_flag);
        tvEr = findViewById(R.id.tv_er);
        tvEr_ = findViewById(R.id.tv_er_);

        yuEr = mPreferences.getUserMoney();
        tvEr.setText("可用余额 ("+yuEr+")元");
        tvEr_.setText("可用余额不足 ("+yuEr+")元");

        // Nothing in this class makes the WeChat panel visible again, so from this screen only the
        // balance and Alipay options can be tapped.
        wxPayPanel.setVisibility(View.GONE);

        payType = PAY_TYPE_ER;
        setPayUI();

        // Runs last because its callback uses adapter and the panel views, which must already be
        // assigned.
        httpGetBatteryCardPayList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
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
            case R.id.tv_pay:
                // select stays -1 until an item is tapped or the list load picks the first one,
                // and a reload can leave an index past the end, so both cases are rejected.
                if(adapter.getSelect()<0 || adapter.getSelect() >= mData.size()){
                    showSnackbar("请选择一个充值商品");
                }else{
                    if(payType == PAY_TYPE_ER){
                        // erGo is false with balance still chosen when the tapped card costs more
                        // than the balance and the user has not switched to Alipay; the user is
                        // then asked to pick a payment method.
                        if(erGo){
                            // Sends type 2, the same type the list load filters on, along with the
                            // price and month count of the selected card.
                            gotoErPay(cID,2,mData.get(adapter.getSelect()).getPrice(),mData.get(adapter.getSelect()).getMonth());
                        }else{
                            showSnackbar("请选择支付方式");
                        }
                    }else  if(payType == PAY_TYPE_WX){
                        gotoWXPay(mData.get(adapter.getSelect()).getPrice());
                    }else  if(payType == PAY_TYPE_ZFB){
                        getAliPreOrderHttp(mData.get(adapter.getSelect()).getPrice());
                    }
                }
                break;
            case R.id.erpay_panel:
                payType = PAY_TYPE_ER;
                setPayUI();
                break;
        }
    }

    /**
     * Shows either the live or the greyed balance panel according to erGo, then checks only the
     * flag that matches payType.
     */
    void setPayUI() {
        if (erGo == true) {
            erPayPanel.setVisibility(View.VISIBLE);
            erPayPanelHui.setVisibility(View.GONE);
        } else {
            erPayPanel.setVisibility(View.GONE);
            erPayPanelHui.setVisibility(View.VISIBLE);
        }

        erFlag.setBackgroundResource(payType == PAY_TYPE_ER ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
        wxFlag.setBackgroundResource(payType == PAY_TYPE_WX ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
        zfbFlag.setBackgroundResource(payType == PAY_TYPE_ZFB ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
    }

    private void httpGetBatteryCardPayList() {
        // With no network nothing loads and the grid stays empty, so the pay button keeps
        // reporting that no item is selected.
        if (!isNetworkAvaliable()) {
            return;
        }

        SubscriberOnNextListener<List<MonthCardInfo>> subscriberOnNextListener = new SubscriberOnNextListener<List<MonthCardInfo>>() {
            @Override
            public void onError(Throwable e) {
                LogUtil.d("MonthCardInfo , onError =  " + e.getMessage());
                showSnackbar(e.getMessage());
            }

            @Override
            public void onNext(List<MonthCardInfo> result) {
                if (result != null) {
                    LogUtil.d("MonthCardInfo , result =  " + result);
                    // Only entries whose type is 2 feed the grid; if several match, the last one
                    // wins, since each clears mData before adding its options.
                    for(MonthCardInfo info : result){
                        if(info.getType() == 2){
                            cID = info.getCID();
                            mData.clear();
                            mData.addAll(info.getPrice().getList());

                            Collections.sort(mData, new Comparator<MonthCardInfo.List>() {
                                @Override
                                public int compare(MonthCardInfo.List lhs, MonthCardInfo.List rhs) {
                                    // Orders by ascending price: with lhs 30 and rhs 50, 50 - 30 =
                                    // 20 > 0 returns -1, so 30 comes first. Equal prices return 1.
                                    return rhs.getPrice() - lhs.getPrice() > 0 ? -1 : 1;
                                }
                            });

                            int curSelect = adapter.getSelect();
                            // A selection that still points inside the new list is kept; otherwise
                            // the first, cheapest card is selected.
                            if(mData.size()>0 && (curSelect<0 || curSelect>=mData.size())){
                                adapter.setSelect(0);
                            }

                            if (mData.size() > 0) {
                                // Because the list is sorted, the first item is the cheapest; if
                                // even it exceeds the balance, e.g. cheapest 30 with balance 20.0,
                                // no card can be paid from the balance and Alipay becomes the
                                // default.
                                if(mData.get(0).getPrice() <= yuEr){
                                    payType = PAY_TYPE_ER;
                                    erGo = true;
                                }else{
                                    payType = PAY_TYPE_ZFB;
                                    erGo = false;
                                }
                            }
                            setPayUI();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        };

        HttpMethods.getInstance().getBatteryCardPayList(new ProgressSubscriber<>(subscriberOnNextListener, this), mPreferences.getToken());
    }

    private void gotoErPay(String cID, int type, float money,int month) {
        if (!isNetworkAvaliable()) {
            return;
        }

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
            @Override
            public void onError(Throwable e) {
                // Maps server code 626 to a low-balance message and 701 to a card-already-owned
                // message; any other code shows a generic failure.
                int errCode = ((ApiException)e).getCode();
                if(errCode == 626){
                    showSnackbar("余额不足");
                }else if(errCode == 701){
                    showSnackbar("月卡已经存在");
                }else{
                    showSnackbar("支付失败，请稍后操作");
                }
            }

            @Override
            public void onNext(Object result) {
                // A balance charge needs no follow-up query, so success closes the screen at once.
                showSnackbar("购买成功！");
                finish();
            }
        };

        HttpMethods.getInstance().reMainPay(new ProgressSubscriber<>(subscriberOnNextListener, this), mPreferences.getToken(), cID, type, money,month);
    }

    private void gotoWXPay(float money) {
        if (!isNetworkAvaliable()) {
            return;
        }

        // Checked before any server order is created, so no order is requested when WeChat cannot
        // take the payment.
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

                    String appid = result.get("appid");
                    String noncestr=result.get("noncestr");
                    String out_trade_no = result.get("out_trade_no");
                    String packageValue=result.get("package");
                    String partnerid=result.get("partnerid");
                    String prepayid=result.get("prepayid");
                    String sign=result.get("sign");
                    String timestamp=result.get("timestamp");

                    // Kept in a static field so that queryOrder, run from onResume when the user
                    // comes back from WeChat, knows which order to check.
                    MyApplication.out_trade_no = out_trade_no;
                    // Hands the server-signed fields to WeChat; the payment outcome is not
                    // reported here, only through the later order query.
                    WXPayManager.getInstance(getApplicationContext()).requestPay(partnerid,prepayid,packageValue,noncestr,timestamp,sign);
                }
            }
        };
        HttpMethods.getInstance().wxPayPreOrder(new ProgressSubscriber<>(subscriberOnNextListener, this), mPreferences.getToken(), money,3);
    }

    public void getAliPreOrderHttp(float money) {
        if (!isNetworkAvaliable()) {
            return;
        }
        SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                showSnackbar("生成订单失败");
            }

            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.i("getAliPreOrderHttp , result = " + result);
                if (result != null) {
                    final String orderStr = result.get("orderStr");
                    // payV2 blocks until the Alipay flow ends, so it runs on a new thread and
                    // posts its result map to mHandler, which handles it on the main thread.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run(){
                            PayTask alipay = new PayTask(PayBatteryCardActivity.this);
                            Map<String, String> result = alipay.payV2(orderStr, true);
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
        };
        HttpMethods.getInstance().zfbPayOrder(new ProgressSubscriber<>(subscriberOnNextListener, this), mPreferences.getToken(), money,3);
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * A Handler built without a Looper binds to the thread that constructs it; fields are
     * initialised while the activity is constructed on the main thread, so handleMessage can touch
     * the UI.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                        // The trade number is parsed from the JSON result and confirmed by a
                        // server query before success is shown to the user.
                        if(payResult.getResult() != null){
                            AliPayResult aliPayResult = new Gson().fromJson(payResult.getResult(),AliPayResult.class);
                            LogUtil.d("out_trade_no === "+aliPayResult.getAlipay_trade_app_pay_response().getOut_trade_no());

                            zfbPayOrderQuery(aliPayResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                        }

                    } else {
                        // Records a PaymentFailure analytics event for every status other than the
                        // success code, then shows the SDK memo when there is one.
                        MobclickAgent.onEvent(PayBatteryCardActivity.this, "PaymentFailure");
                        // 判断resultStatus 为非9000则代表可能支付失败
                        if(payResult.getMemo() !=null){
                            showToast(payResult.getMemo());
                        }else{
                            showToast("支付失败");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on the first show, but queryOrder returns at once while no WeChat
        // trade number is stored.
        queryOrder();
    }

    private void queryOrder() {
        if (TextUtils.isEmpty(MyApplication.out_trade_no)) {
            return;
        }

        // Without network the screen closes and asks the user to check the wallet later; the
        // stored trade number stays set.
        if (!isNetworkAvaliable()) {
            showToast("查询失败，请稍后查询我的钱包");
            finish();
            return;
        }

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
            @Override
            public void onError(Throwable e) {
                showSnackbar(e.getMessage());
                showToast("查询失败，请稍后查询我的钱包");
                // Clearing the stored number on failure as well as success stops the next onResume
                // from querying the same order again.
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

        HttpMethods.getInstance().wxPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken(), MyApplication.out_trade_no);
    }

    /**
     * Unlike the WeChat path, the trade number comes straight from the Alipay result rather than
     * the static field, and the screen closes on every outcome.
     */
    private void zfbPayOrderQuery(String out_trade_no) {
        if (!isNetworkAvaliable()) {
            showToast("查询失败，请稍后查询我的钱包");
            finish();
            return;
        }

        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
            @Override
            public void onError(Throwable e) {
                LogUtil.d("Throwable === " + ((ApiException) e).getCode());
                showToast("查询失败，请稍后查询我的钱包");
                finish();
            }

            @Override
            public void onNext(Object result) {
                showToast("充值成功");
                finish();
            }
        };

        HttpMethods.getInstance().zfbPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken(), out_trade_no);
    }

    /**
     * Grid adapter over the activity's mData; select holds the highlighted index, with -1 meaning
     * nothing chosen yet.
     */
    class RechargeAdapter extends RecyclerView.Adapter<RechargeAdapter.MyViewHolder> {
        Context context;
        List<MonthCardInfo.List> data;
        private  int select = -1;

        public RechargeAdapter(Context context, List<MonthCardInfo.List> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder((LayoutInflater.from(context).inflate(R.layout.item_recharge_detail, parent, false)));
            return holder;
        }

        public int getSelect() {
            return select;
        }

        public void setSelect(int select) {
            this.select = select;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            MonthCardInfo.List info = data.get(position);

            holder.rechargeView.setText("￥" + info.getPrice());
            holder.extraView.setText(info.getMonth() + "月");
            // The selected item gets white text on the selected background; every other item gets
            // red text on the normal background.
            if (position == select) {
                holder.rechargeView.setTextColor(getResources().getColor(R.color.white));
                holder.extraView.setTextColor(getResources().getColor(R.color.white));
                holder.containerView.setBackgroundResource(R.drawable.recharge_item_selectl);
            } else {
                holder.rechargeView.setTextColor(getResources().getColor(R.color.red));
                holder.extraView.setTextColor(getResources().getColor(R.color.red));
                holder.containerView.setBackgroundResource(R.drawable.recharge_item_nomal_);
            }
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an item selects it and rechecks the balance against that card's
                    // price, e.g. price 50 with balance 60.0 sets erGo true; payType is left as it
                    // was.
                    select = position;

                    if(data.get(position).getPrice() <= yuEr){
                        erGo = true;
                    } else  {
                        erGo = false;
                    }
                    setPayUI();
                    // A full refresh is used so the previously highlighted item also redraws in
                    // the unselected style.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
             // Returns 0 for a null list so the grid simply shows nothing.
             return data == null ? 0 : data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            View containerView;
            TextView rechargeView;
            TextView extraView;

            public MyViewHolder(View itemView) {
                super(itemView);
                containerView = itemView;
                rechargeView = itemView.findViewById(R.id.recharge_value);
                extraView = itemView.findViewById(R.id.extra_value);
            }
        }
    }
}
