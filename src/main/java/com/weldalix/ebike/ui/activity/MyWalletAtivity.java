/*
 * Shows the rider's wallet (balance, deposit and battery-card state), first from values cached in
 * mPreferences and then from the server each time the screen resumes. In onCreate, findView draws
 * the cached values. onResume then calls refreshData, whose callback writes the returned
 * RefreshData into mPreferences and redraws the same views from it. The deposit button either
 * opens the payment screen or, when a poid is stored, shows a confirm dialog whose confirm button
 * calls refund. A successful refund clears the shown deposit and starts another refresh.
 */
package com.weldalix.ebike.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.RefreshData;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.FormatUtil;
import com.weldalix.ebike.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class MyWalletAtivity extends BaseActivity implements View.OnClickListener{

    private ImageView ivBack;
    private TextView tvDetails;
    private TextView tvBalance;
    private TextView tvPayBalance;
    private TextView tvPledge;
    private TextView tvPayPledge;
    private TextView tvBatteryCard;
    private TextView tvPayBatteryCard;
    private TextView tvResidueDay;
    private LinearLayout llResidue;
    /**
     * A second battery-card button, separate from tvPayBatteryCard; it stays visible and switches
     * between a buy state and a disabled in-use state.
     */
    private TextView tvPayBatteryCard_;
    /**
     * Built once in initDialog during onCreate, so it exists before any click on tvPayPledge can
     * reach onClick.
     */
    private Dialog dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet_ativity);

        findView();

        initDialog();

    }

    private void findView(){
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvDetails = findViewById(R.id.tv_details);
        tvDetails.setOnClickListener(this);
        tvBalance = findViewById(R.id.tv_balance);
        // The "" + turns the formatted number into text; these are cached values, and refreshData
        // replaces them once the server answers.
        tvBalance.setText(""+(FormatUtil.getDecimalDouble(mPreferences.getUserMoney())));
        tvPayBalance = findViewById(R.id.tv_pay_balance);
        tvPayBalance.setOnClickListener(this);
        tvPledge = findViewById(R.id.tv_pledge);
        tvPledge.setText(""+(FormatUtil.getDecimalDouble(mPreferences.getUserDeposit())));
        tvPayPledge = findViewById(R.id.tv_pay_pledge);
        tvPayPledge.setOnClickListener(this);
        // A non-empty poid is taken to mean a deposit is held, so the button is relabelled to
        // refund it; otherwise the layout's own label stays.
        if(!mPreferences.getUserPoid().isEmpty()){
            tvPayPledge.setText("退还押金");
        }

        tvBatteryCard = findViewById(R.id.tv_battery_card);
        tvPayBatteryCard = findViewById(R.id.tv_pay_battery_card);
        tvPayBatteryCard.setOnClickListener(this);
        tvResidueDay = findViewById(R.id.tv_residue_day);
        llResidue = findViewById(R.id.ll_residue);

        tvPayBatteryCard_ = findViewById(R.id.tv_pay_battery_card_);
        tvPayBatteryCard_.setOnClickListener(this);

        // A battery-left value of zero or less gives the buy state: card count "0", no
        // remaining-days row, second button enabled. For example, a value of 15 shows count "1",
        // days "15" and a disabled button. The same block is repeated in refreshData, so both must
        // change together.
        if(mPreferences.getUserBatteryLeft() <= 0 ){
            tvPayBatteryCard.setVisibility(View.VISIBLE);
            llResidue.setVisibility(View.GONE);
            tvBatteryCard.setText("0");

            tvPayBatteryCard_.setText("去购买");
            tvPayBatteryCard_.setBackgroundResource(R.drawable.wallet_btn_background_bai);
            tvPayBatteryCard_.setEnabled(true);
        }else {
            tvPayBatteryCard.setVisibility(View.GONE);
            llResidue.setVisibility(View.VISIBLE);
            tvBatteryCard.setText("1");
            tvResidueDay.setText(""+mPreferences.getUserBatteryLeft());
            tvPayBatteryCard_.setText("使用中");
            tvPayBatteryCard_.setBackgroundResource(R.color.transparent);
            tvPayBatteryCard_.setEnabled(false);
        }
        LogUtil.d("refreshData ==  "+mPreferences.getUserBatteryLeft());

    }

    private void initDialog(){
        dialog = new Dialog(this, R.style.loading_dialog);
        View v = View.inflate(this, R.layout.dialog_back_pledge_hint, null);
        dialog.setContentView(v);
        // Touching outside cannot close the dialog, so only the cancel or confirm button dismisses
        // it.
        dialog.setCanceledOnTouchOutside(false);
        v.findViewById(R.id.dl_comment_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.dl_comment_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the refund request starts, so it is no longer on
                // screen while the request runs.
                dialog.dismiss();
                refund();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_details:
                startActivity(new Intent(this,PaymentDetailsActivity.class));
                break;
            // Both battery-card buttons open PayBatteryCardActivity. tv_pay_battery_card_ is
            // disabled in the in-use state, so its clicks arrive only in the buy state.
            case R.id.tv_pay_battery_card_:
                startActivity(new Intent(this,PayBatteryCardActivity.class));
                break;
            case R.id.tv_pay_battery_card:

                startActivity(new Intent(this,PayBatteryCardActivity.class));
                break;
            case R.id.tv_pay_balance:
                startActivity(new Intent(this,PayBalanceActivity.class));
                break;
            case R.id.tv_pay_pledge:
                // The same poid check as in findView picks the action: an empty poid opens
                // PayPledgeActivity, and a stored one asks for confirmation, which leads to
                // refund.
                if(mPreferences.getUserPoid().isEmpty()){
                    startActivity(new Intent(this, PayPledgeActivity.class));
                }else {
                    dialog.show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from any of the payment screens shows fresh server
        // values.
        refreshData();
    }

    private void refreshData() {
        SubscriberOnNextListener<RefreshData> subscriberOnNextListener = new SubscriberOnNextListener<RefreshData>() {
            @Override
            public void onNext(RefreshData refreshData) {
                LogUtil.d("refreshData ===   "+refreshData);
                // Every field is stored first and the views are then redrawn from mPreferences, so
                // screen and cache stay equal. A null money, deposit or user deposit is stored as
                // 0f.
                mPreferences.setUserPoid(refreshData.getPoID());
                mPreferences.setUserBikeLeft(refreshData.getBikeLeft());
                mPreferences.setUserBatteryLeft(refreshData.getBatteryLeft());
                if (refreshData.getMoney() != null)
                    mPreferences.setUserMoney(refreshData.getMoney());
                else
                    mPreferences.setUserMoney(0f);
                if (refreshData.getDeposit() != null)
                    mPreferences.setDeposit(refreshData.getDeposit());
                else
                    mPreferences.setDeposit(0f);
                if (refreshData.getUserDeposit() != null)
                    mPreferences.setUserDeposit(refreshData.getUserDeposit());
                else
                    mPreferences.setUserDeposit(0f);

                tvBalance.setText(""+(FormatUtil.getDecimalDouble(mPreferences.getUserMoney())));
                // The deposit row shows the user deposit; the value saved through setDeposit is
                // stored but not displayed here.
                tvPledge.setText(""+(FormatUtil.getDecimalDouble(mPreferences.getUserDeposit())));
                // Unlike findView, this sets both labels, so a deposit paid or refunded since the
                // last resume flips the button text.
                if(!mPreferences.getUserPoid().isEmpty()){
                    tvPayPledge.setText("退还押金");
                }else {
                    tvPayPledge.setText("充押金");
                }
                if(mPreferences.getUserBatteryLeft() <= 0 ){
                    tvPayBatteryCard.setVisibility(View.VISIBLE);
                    llResidue.setVisibility(View.GONE);
                    tvBatteryCard.setText("0");

                    tvPayBatteryCard_.setText("去购买");
                    tvPayBatteryCard_.setBackgroundResource(R.drawable.wallet_btn_background_bai);
                    tvPayBatteryCard_.setEnabled(true);
                }else {
                    tvPayBatteryCard.setVisibility(View.GONE);
                    llResidue.setVisibility(View.VISIBLE);
                    tvBatteryCard.setText("1");
                    tvResidueDay.setText(""+mPreferences.getUserBatteryLeft());
                    tvPayBatteryCard_.setText("使用中");
                    tvPayBatteryCard_.setBackgroundResource(R.color.transparent);
                    tvPayBatteryCard_.setEnabled(false);
                }
            }

            // A failed refresh leaves the cached values on screen unchanged.
            @Override
            public void onError(Throwable e) {

            }
        };
        // The wallet data comes back from the refreshToken call, made with the stored token.
        HttpMethods.getInstance().refreshToken(new ProgressSubscriber<RefreshData>(subscriberOnNextListener, this), mPreferences.getToken());

    }

    private void refund(){
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("result 成功");
                showToast("退还押金成功！");
                MobclickAgent.onEvent(MyWalletAtivity.this,"RefundDepositAction");
                // The deposit, its text and its label are cleared at once; the refreshData call
                // just below then overwrites them with whatever the server returns.
                mPreferences.setUserDeposit(0f);
                tvPledge.setText("0.00");
                tvPayPledge.setText("充押金");
                refreshData();
            }

            @Override
            public void onError(Throwable e) {
                // Only an ApiException logs the failure event and is mapped by code. 606 and 623
                // share one generic message, and any unlisted code shows nothing. Other errors
                // show a snackbar and log no event.
                if(e instanceof ApiException) {
                    int errCode = ((ApiException) e).getCode();
                    MobclickAgent.onEvent(MyWalletAtivity.this, "RefundDepositFailure");
                    switch (errCode) {
                        case 606:
                            showToast("操作异常，请稍后操作");
                            break;
                        case 623:
                            showToast("操作异常，请稍后操作");
                            break;
                        case 634:
                            showToast("骑车中不能退押金");
                            break;
                        case 626:
                            showToast("余额不足，不能退押金");
                            break;
                        default:
                            break;
                    }
                }else {
                    showSnackbar("操作异常，请稍后操作");
                }
            }
        };

        HttpMethods.getInstance().refund(new ProgressSubscriber<Map<String, String>>(subscriberOnNextListener, this), mPreferences.getToken());
    }
}
