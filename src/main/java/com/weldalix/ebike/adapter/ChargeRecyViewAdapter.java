/*
 * Binds recharge records to rows through BaseQuickAdapter, which calls convert for each item using
 * the layout passed to the constructor. Each row shows the payment-method label, the time, and the
 * amount as "+" followed by the formatted value and "元".
 */
package com.weldalix.ebike.adapter;

import android.support.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.ChargeRecordInfo;
import com.weldalix.ebike.utils.DateTimeUtils;
import com.weldalix.ebike.utils.FormatUtil;

public class ChargeRecyViewAdapter extends BaseQuickAdapter<ChargeRecordInfo.Content, BaseViewHolder> {
    public ChargeRecyViewAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }
    @Override
    protected void convert(BaseViewHolder helper, ChargeRecordInfo.Content item) {
        helper.setText(R.id.wallet_desc_text, getChargeWay(item.getMethod()))
                .setText(R.id.wallet_date, DateTimeUtils.getDateTimeString(null, item.getTime()))
                .setText(R.id.wallet_value, "+" + FormatUtil.getDecimalDouble(item.getMoney()) + "元");
    }
    /**
     * Method 0 maps to the WeChat Pay label and 1 to the Alipay label; any other value falls back
     * to the WeChat Pay label.
     */
    private String getChargeWay(int type) {
        String chargeWay = "微信支付";
        if (type == 0) {
            chargeWay = "微信支付";
        } else if (type == 1) {
            chargeWay = "支付宝支付";
        }
        return chargeWay;
    }
}
