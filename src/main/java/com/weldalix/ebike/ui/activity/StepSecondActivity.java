/*
 * Takes payment of the user's deposit, then moves on to the next sign-up step. findView shows the
 * deposit amount stored in preferences, preselects Alipay and hides the WeChat panel, so only
 * Alipay is offered at first. With WeChat, the server creates a prepay order and its trade number
 * is stored in the static MyApplication.out_trade_no. WXPayManager opens the payment, and when the
 * user returns, onResume calls queryOrder to check that order on the server. With Alipay, the
 * server returns an order string, payV2 runs it on a worker thread, and mHandler receives the
 * result on the main thread before zfbPayOrderQuery checks the order. Every query outcome,
 * including being offline, opens StepThirdActivity when userAuth is 0 and StepFourthActivity
 * otherwise, then finishes this screen.
 */
package com.weldalix.ebike.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.R;
import com.weldalix.ebike.alipay.AliPayResult;
import com.weldalix.ebike.alipay.PayResult;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;
import com.weldalix.ebike.wxapi.WXPayManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class StepSecondActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private ImageView secondItem;
    private TextView tvPay;
    private LinearLayout wxPayPanel;
    private ImageView wxFlag;
    private LinearLayout zfbPayPanel;
    private ImageView zfbFlag;
    private TextView tvPledge;
    private final int PAY_TYPE_WX = 1;
    private final int PAY_TYPE_ZFB = 2;
    private int payType = PAY_TYPE_WX;//支付类型 1：微信支付,2:支付宝支付
    /**
     * This is the Message.what tag set by the Alipay worker thread, so handleMessage can recognise
     * the payment result.
     */
    private static final int SDK_PAY_FLAG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_second);
        findView();
    }

    private void findView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        secondItem = findViewById(R.id.second_item);
        scaleView(secondItem);
        tvPay = findViewById(R.id.tv_pay);
        tvPay.setOnClickListener(this);
        wxPayPanel = findViewById(R.id.wxpay_panel);
        wxPayPanel.setOnClickListener(this);
        zfbPayPanel = findViewById(R.id.zfbpay_panel);
        zfbPayPanel.setOnClickListener(this);
        wxFlag = findViewById(R.id.wx_flag);
        zfbFlag = findViewById(R.id.zfb_flag);
        tvPledge = findViewById(R.id.tv_pledge);
        // Displays the deposit stored in preferences with a currency suffix. The same stored value
        // is later passed as the amount to pay.
        tvPledge.setText(mPreferences.getDeposit() + "元");
        // This overrides the WeChat default set on the field, so Alipay starts out selected and
        // its flag is drawn as checked by setPayUI.
        payType = PAY_TYPE_ZFB;
        wxPayPanel.setVisibility(View.GONE);
        setPayUI();
    }

    /**
     * 可伸缩View
     *
     * @param view
     */
    private void scaleView(View view) {
        // Both axes go from 0.8 to 0.5 over 1000 ms and repeat forever. The default RESTART repeat
        // mode makes the view jump back to 0.8 at the start of each cycle.
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 0.5f);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 0.5f);
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(view, pvhx, pvhy);
        scaleAnim.setDuration(1000);
        scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnim.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
                // The payment method is chosen from payType at the moment of the tap, and the
                // amount is the stored deposit.
                if (payType == PAY_TYPE_WX) {
                    gotoWXPay(mPreferences.getDeposit());
                } else if (payType == PAY_TYPE_ZFB) {
                    getAliPreOrderHttp(mPreferences.getDeposit());
                }
                break;
        }
    }

    /**
     * 支付方式选择
     */
    void setPayUI() {
        // Both flags use the same pair of check images. payType holds only one of the two
        // constants here, so exactly one flag shows as checked.
        wxFlag.setBackgroundResource(payType == PAY_TYPE_WX ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
        zfbFlag.setBackgroundResource(payType == PAY_TYPE_ZFB ? R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
    }

    private void gotoWXPay(float money) {
        LogUtil.d("money == " + money);
        // When offline the method returns before any order is created, so nothing is charged and
        // no trade number is stored.
        if (!isNetworkAvaliable()) {
            payType = PAY_TYPE_WX;
            return;
        }
        // The WeChat app must be installed and recent enough for WXPayManager to start a payment.
        // Without it, the user gets a message and no order is requested.
        if (!WXPayManager.getInstance(getApplicationContext()).isSupport()) {
            showSnackbar("您还没有安装微信或微信版本过低");
            payType = PAY_TYPE_WX;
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
                    String nonceStr = result.get("noncestr");
                    String outTradeNo = result.get("out_trade_no");
                    String packageValue = result.get("package");
                    String partnerId = result.get("partnerid");
                    String prepayId = result.get("prepayid");
                    String sign = result.get("sign");
                    String timestamp = result.get("timestamp");
                    // The trade number goes into a static field so that queryOrder, which runs
                    // when this activity resumes after WeChat, knows which order to check. A
                    // non-empty value is what triggers that query.
                    MyApplication.out_trade_no = outTradeNo;
                    // Only these six server values reach the WeChat request, in this order. The
                    // payment result itself is not read here; it is confirmed by the server query
                    // on resume.
                    WXPayManager.getInstance(getApplicationContext()).requestPay(partnerId
                            , prepayId
                            , packageValue
                            , nonceStr
                            , timestamp
                            , sign);
                }
            }
        };
        HttpMethods.getInstance().wxPayPreOrder(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), money, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one. queryOrder does nothing until a
        // WeChat order has stored a trade number.
        queryOrder();
    }

    private void queryOrder() {
        if (!TextUtils.isEmpty(MyApplication.out_trade_no)) {
            // When offline, the trade number is cleared so a later resume does not query again.
            // The user is still sent on to the next step.
            if (!isNetworkAvaliable()) {
                showToast("查询失败，请稍后查询我的钱包");
                MyApplication.out_trade_no = "";
                // userAuth 0 means real-name verification is still needed, so StepThirdActivity
                // comes next. StepThirdActivity sets the value to 1 once verification succeeds.
                if (mPreferences.getUserAuth() == 0) {
                    startActivity(new Intent(this, StepThirdActivity.class));
                } else {
                    startActivity(new Intent(this, StepFourthActivity.class));
                }
                finish();
                return;
            }
            // Success and failure both clear the trade number and route the user the same way;
            // only the message shown differs.
            SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener() {
                @Override
                public void onError(Throwable e) {
                    showSnackbar(e.getMessage());
                    showToast("查询失败，请稍后查询我的钱包");
                    MyApplication.out_trade_no = "";
                    if (mPreferences.getUserAuth() == 0) {
                        startActivity(new Intent(StepSecondActivity.this, StepThirdActivity.class));
                    } else {
                        startActivity(new Intent(StepSecondActivity.this, StepFourthActivity.class));
                    }
                    finish();
                }

                @Override
                public void onNext(Object result) {
                    showToast("充值成功");
                    MyApplication.out_trade_no = "";
                    if (mPreferences.getUserAuth() == 0) {
                        startActivity(new Intent(StepSecondActivity.this, StepThirdActivity.class));
                    } else {
                        startActivity(new Intent(StepSecondActivity.this, StepFourthActivity.class));
                    }
                    finish();
                }
            };
            HttpMethods.getInstance().wxPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken(), MyApplication.out_trade_no);
        }
    }


    /**
     * The field is initialised while the activity is constructed on the main thread, so
     * handleMessage runs there. This lets the Alipay result from the worker thread safely update
     * the UI.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the Map that payV2 returned, sent by the worker thread in
                    // getAliPreOrderHttp.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        if (payResult.getResult() != null) {
                            Gson gson = new Gson();
                            // The result string is JSON. Gson maps it onto AliPayResult so the
                            // trade number can be read from its app-pay response and checked with
                            // the server.
                            AliPayResult aliPayResult = gson.fromJson(payResult.getResult(), AliPayResult.class);
                            LogUtil.d("out_trade_no === " + aliPayResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                            zfbPayOrderQuery(aliPayResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                        }
                    } else {
                        // Any status other than the success code records an analytics event. The
                        // user sees the SDK's memo when there is one, otherwise a generic failure
                        // message.
                        MobclickAgent.onEvent(StepSecondActivity.this, "PaymentFailure");
                        if (payResult.getMemo() != null) {
                            showToast(payResult.getMemo());
                        } else {
                            showToast("支付失败");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 生成支付订单信息
     *
     * @param money 付款金额
     */
    public void getAliPreOrderHttp(final float money) {
        // When offline the method returns silently, with no order and no message.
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
                    // The server's order string is handed to the Alipay SDK unchanged.
                    final String orderStr = result.get("orderStr");
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the payment flow ends, which is why it runs on a
                            // new thread and not the main thread. Its result comes back to the UI
                            // only through mHandler.
                            PayTask alipay = new PayTask(StepSecondActivity.this);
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
        HttpMethods.getInstance().zfbPayOrder(new ProgressSubscriber(subscriberOnNextListener, StepSecondActivity.this), mPreferences.getToken(), money, 1);
    }

    /**
     * 支付宝支付订单查询
     *
     * @param outTradeNo 交易订单号
     */
    private void zfbPayOrderQuery(String outTradeNo) {
        // Unlike queryOrder, there is no stored trade number to clear here. The user is simply
        // routed onward with a "check the wallet later" message.
        if (!isNetworkAvaliable()) {
            showToast("查询失败，请稍后查询我的钱包");
            if (mPreferences.getUserAuth() == 0) {
                startActivity(new Intent(this, StepThirdActivity.class));
            } else {
                startActivity(new Intent(this, StepFourthActivity.class));
            }
            finish();
            return;
        }
        // Both outcomes route the user the same way as queryOrder. Errors also log either the
        // ApiException code or the message.
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof ApiException) {
                    LogUtil.d("Throwable === " + ((ApiException) e).getCode());
                } else {
                    LogUtil.d("Throwable === " + e.getMessage());
                }
                showToast("查询失败，请稍后查询我的钱包");
                if (mPreferences.getUserAuth() == 0) {
                    startActivity(new Intent(StepSecondActivity.this, StepThirdActivity.class));
                } else {
                    startActivity(new Intent(StepSecondActivity.this, StepFourthActivity.class));
                }
                finish();
            }

            @Override
            public void onNext(Object result) {
                showToast("充值成功");
                if (mPreferences.getUserAuth() == 0) {
                    startActivity(new Intent(StepSecondActivity.this, StepThirdActivity.class));
                } else {
                    startActivity(new Intent(StepSecondActivity.this, StepFourthActivity.class));
                }
                finish();
            }
        };
        HttpMethods.getInstance().zfbPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken(), outTradeNo);
    }
}
