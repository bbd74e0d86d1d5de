/*
 * Binds spending records to rows through BaseQuickAdapter, which calls convert for each item using
 * the layout given to the constructor. Each row shows a label, the time, and the amount as "-"
 * followed by the formatted value and "元".
 */
package com.weldalix.ebike.adapter;

import android.support.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.ExpenseRecordInfo;
import com.weldalix.ebike.utils.DateTimeUtils;
import com.weldalix.ebike.utils.FormatUtil;

public class ExpenseRecyViewAdapter extends BaseQuickAdapter<ExpenseRecordInfo.Content, BaseViewHolder> {
    public ExpenseRecyViewAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, ExpenseRecordInfo.Content item) {
        helper.setText(R.id.wallet_desc_text, getChargeWay(item.getType()))
                .setText(R.id.wallet_date, DateTimeUtils.getDateTimeString(null, item.getTime()))
                .setText(R.id.wallet_value, "-" + FormatUtil.getDecimalDouble(item.getMoney()) + "元");
    }
    /**
     * Every type value, including values outside 0 to 2, yields the same trip-spending label.
     */
    private String getChargeWay(int type) {
        String chargeWay = "行程消费";
        if (type == 0) {
            chargeWay = "行程消费";
        } else if (type == 1) {
            chargeWay = "行程消费";
        } else if (type == 2) {
            chargeWay = "行程消费";
        }
        return chargeWay;
    }
}
