/*
 * Receives WeChat SDK callbacks. onCreate passes the launching intent to the API obtained from
 * WXPayManager, which reports the result to onReq or onResp on this activity. onResp turns the
 * result code, and on success the response type, into a toast and then closes the activity.
 */
package com.weldalix.ebike.wxapi;

import android.os.Bundle;

import com.weldalix.ebike.R;
import com.weldalix.ebike.ui.activity.BaseActivity;
import com.weldalix.ebike.utils.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final int RETURN_MSG_TYPE_LOGIN = 1;    //登录
    private static final int RETURN_MSG_TYPE_SHARE = 2;    //分享

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // The activity itself is passed as the event handler, so results arrive in onResp below.
        WXPayManager.getInstance(this).getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Type 1 is the SDK's auth command and type 2 its send-message command, which is
                // why the login branch can cast to SendAuth.Resp.
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        String code = ((SendAuth.Resp) baseResp).code;
                        // the auth code itself is not logged
                        LogUtil.i("code received = " + (code != null));
                        showToast("登录成功");
                        finish();
                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        showToast("分享成功");
                        finish();
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                showToast("取消操作");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showToast("请求被拒绝");
                finish();
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                //不支持错误
                showToast("不支持错误");
                finish();
                break;
            // Any other error code closes the activity without a toast.
            default:
                finish();
                break;
        }
    }
}
