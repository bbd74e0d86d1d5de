/*
 * Lazily created singleton around the WeChat SDK's IWXAPI. The first getInstance() call creates
 * the API with the application context and registers the app id; later calls return the same
 * object whatever context they pass. isSupport() should gate requestPay(), which only hands WeChat
 * a PayReq built from the server's order fields; the payment outcome does not come back through
 * this class.
 */
package com.weldalix.ebike.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the WeChat API object of the app and starts WeChat payments.
 */
public class WXPayManager {

    // Placeholder: the app's real WeChat app id is not known; replace it with the registered one.
    public static final String APP_ID = "wx0000000000000000";

    private static WXPayManager instance;
    private IWXAPI api;

    private WXPayManager(Context context) {
        // The application context is used so the singleton never holds an activity.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * synchronized so that two first calls from different threads cannot create two instances.
     */
    public static synchronized WXPayManager getInstance(Context context) {
        if (instance == null) {
            instance = new WXPayManager(context);
        }
        return instance;
    }

    public IWXAPI getApi() {
        return api;
    }

    /**
     * True when WeChat is installed and its version supports payment.
     */
    public boolean isSupport() {
        // False both when WeChat is missing and when its supported API level is below the payment
        // level.
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * Opens WeChat to pay the prepaid order the server made.
     */
    public void requestPay(String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign) {
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        api.sendReq(req);
    }
}
