/*
 * Takes a deposit payment through one of two payment channels and then has the server confirm it.
 * Setup hides the WeChat panel and preselects Alipay, so tapping pay normally runs
 * getAliPreOrderHttp. That method gets a signed order string from the server and hands it to the
 * Alipay SDK on a worker thread, and mHandler then reads the result; on status 9000 it asks the
 * server to confirm the trade number. The WeChat path instead stores the trade number in the
 * shared MyApplication.out_trade_no before handing off to WeChat, and queryOrder confirms and
 * clears it when this screen resumes. Both confirmation queries close the screen whether they
 * succeed or fail.
 */
package com.weldalix.ebike.ui.activity;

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

public class PayPledgeActivity extends BaseActivity implements View.OnClickListener {


    private ImageView ivBack;

    private TextView tvPay;

    private LinearLayout wxPayPanel;    //微信支付按钮
    private LinearLayout zfbPayPanel;   //支付宝支付按钮
    private ImageView wxFlag;   //微信支付标志
    private ImageView zfbFlag;  //支付宝支付标志
    private TextView tvPledge;

    private TextView pledgeProtocol;

    /**
     * Codes for the payment channel; payType starts at WeChat, but findView switches it to Alipay.
     */
    private final int PAY_TYPE_WX = 1;
    private final int PAY_TYPE_ZFB = 2;
    private int payType = PAY_TYPE_WX;

    /**
     * Tag on the message posted from the Alipay worker thread, so that mHandler can recognise the
     * SDK result.
     */
    private static final int SDK_PAY_FLAG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pledge);
        findView();
    }

    /**
     * Binds the views and click handlers and shows the stored deposit with a yuan suffix. It then
     * forces Alipay as the choice and hides the WeChat panel, so only Alipay can be picked.
     * setPayUI runs after payType is set so that the check marks match it.
     */
    private void findView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        tvPay = findViewById(R.id.tv_pay);
        tvPay.setOnClickListener(this);

        wxPayPanel = findViewById(R.id.wxpay_panel);
        wxPayPanel.setOnClickListener(this);
        zfbPayPanel = findViewById(R.id.zfbpay_panel);
        zfbPayPanel.setOnClickListener(this);
        wxFlag = findViewById(R.id.wx_flag);
        zfbFlag = findViewById(R.id.zfb_flag);

        tvPledge = findViewById(R.id.tv_pledge);

        tvPledge.setText(mPreferences.getDeposit() + "元");

        pledgeProtocol = findViewById(R.id.pledge_protocol);
        pledgeProtocol.setOnClickListener(this);

        payType = PAY_TYPE_ZFB;
        wxPayPanel.setVisibility(View.GONE);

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
            // Sends the amount stored in preferences to whichever channel payType names; no other
            // value of payType starts a payment.
            case R.id.tv_pay:
                if (payType == PAY_TYPE_WX) {
                    gotoWXPay(mPreferences.getDeposit());
                } else if (payType == PAY_TYPE_ZFB) {
                    getAliPreOrderHttp(mPreferences.getDeposit());
                }
                break;
            case R.id.pledge_protocol:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("web_type", 1);
                startActivity(intent);
                break;
        }
    }

    /**
     * Gives the selected channel's flag the check image and the other flag the uncheck image; both
     * flags use the same image pair.
     */
    void setPayUI() {
        wxFlag.setBackgroundResource(payType == PAY_TYPE_WX ?
                R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
        zfbFlag.setBackgroundResource(payType == PAY_TYPE_ZFB ?
                R.mipmap.wx_button_check : R.mipmap.wx_button_uncheck);
    }

    /**
     * Asks the server for a WeChat prepay order and passes its signed fields to
     * WXPayManager.requestPay. Without a network it returns with no message. Without a usable
     * WeChat install it shows a hint instead. In both cases payType is set back to WeChat.
     */
    private void gotoWXPay(float money) {
        LogUtil.d("money == " + money);
        if (!isNetworkAvaliable()) {
            payType = PAY_TYPE_WX;
        } else if (!WXPayManager.getInstance(getApplicationContext()).isSupport()) {
            showSnackbar("您还没有安装微信或微信版本过低");
            payType = PAY_TYPE_WX;
        } else {
            SubscriberOnNextListener<Map<String, String>> subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
                @Override
                public void onError(Throwable e) {
                    showSnackbar("生成订单失败");
                }

                @Override
                public void onNext(Map<String, String> result) {
                    if (result != null) {
                        LogUtil.d("gotoWXPay result:" + result);
                        String appid = result.get("appid");
                        String noncestr = result.get("noncestr");
                        String out_trade_no = result.get("out_trade_no");
                        String packageValue = result.get("package");
                        String partnerid = result.get("partnerid");
                        String prepayid = result.get("prepayid");
                        String sign = result.get("sign");
                        String timestamp = result.get("timestamp");
                        // Set before requestPay because onResume reads this field to start the
                        // confirmation query when the user returns from WeChat.
                        MyApplication.out_trade_no = out_trade_no;
                        WXPayManager.getInstance(getApplicationContext()).requestPay(partnerid, prepayid, packageValue,
                                noncestr, timestamp, sign);
                    }
                }
            };
            HttpMethods.getInstance().wxPayPreOrder(new ProgressSubscriber(subscriberOnNextListener, this),
                    mPreferences.getToken(), money, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        queryOrder();

    }

    /**
     * Does nothing while out_trade_no is empty, so a visit with no pending WeChat trade stays
     * open. Otherwise it asks the server about that trade and closes the screen on either answer.
     * It clears the number first so that a later resume does not query it again. When offline it
     * closes without clearing the number.
     */
    private void queryOrder() {
        if (!TextUtils.isEmpty(MyApplication.out_trade_no)) {
            if (!isNetworkAvaliable()) {
                showToast("查询失败，请稍后查询我的钱包");
                finish();
            } else {
                SubscriberOnNextListener<Object> subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
                    @Override
                    public void onError(Throwable e) {
                        showSnackbar(e.getMessage());
                        showToast("查询失败，请稍后查询我的钱包");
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
                HttpMethods.getInstance().wxPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this), mPreferences.getToken(), MyApplication.out_trade_no);
            }
        }
    }

    /**
     * Asks the server for a signed Alipay order string for the given amount. payV2 blocks until
     * the user finishes in the Alipay interface, so it runs on a new thread, and its result map is
     * posted to mHandler. Without a network nothing happens and no message is shown.
     */
    public void getAliPreOrderHttp(float money) {
        if (isNetworkAvaliable()) {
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

                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayPledgeActivity.this);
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
            HttpMethods.getInstance().zfbPayOrder(new ProgressSubscriber(subscriberOnNextListener, this),
                    mPreferences.getToken(), money, 1);
        }
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs there and can
     * show toasts and start network calls.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        if (payResult.getResult() != null) {
                            // The raw result is JSON; the trade number inside the app pay response
                            // is what the server confirmation query needs.
                            AliPayResult aliPayResult = new Gson().fromJson(payResult.getResult(), AliPayResult.class);
                            LogUtil.d("out_trade_no === " + aliPayResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                            zfbPayOrderQuery(aliPayResult.getAlipay_trade_app_pay_response().getOut_trade_no());
                        }

                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        MobclickAgent.onEvent(PayPledgeActivity.this, "PaymentFailure");
                        // Shows the SDK's own explanation when there is one; otherwise it falls
                        // back to a generic failure message.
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
     * Asks the server to confirm the Alipay trade, and closes the screen on success, on error and
     * when offline. Unlike queryOrder it keeps no global state, because the trade number comes in
     * as an argument.
     */
    private void zfbPayOrderQuery(String out_trade_no) {
        if (!isNetworkAvaliable()) {
            showToast("查询失败，请稍后查询我的钱包");
            finish();
        } else {
            SubscriberOnNextListener<Object> subscriberOnNextListener = new SubscriberOnNextListener<Object>() {
                @Override
                public void onError(Throwable e) {
                    // Logs the server error code for an ApiException and the message for any other
                    // error.
                    LogUtil.d("Throwable === " + (e instanceof ApiException ? ((ApiException) e).getCode() : e.getMessage()));
                    showToast("查询失败，请稍后查询我的钱包");
                    finish();
                }

                @Override
                public void onNext(Object result) {
                    showToast("充值成功");
                    finish();
                }
            };
            HttpMethods.getInstance().zfbPayOrderQuery(new ProgressSubscriber(subscriberOnNextListener, this, null), mPreferences.getToken(),
                    out_trade_no);
        }
    }

}
