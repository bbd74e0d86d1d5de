/*
 * Summarises a finished rental from two comma-separated strings held by MyApplication, one for the
 * bike order and one for the battery order. initView parses each string, shows its row with fee
 * and duration, and adds each fee to the total shown in tvMoney. After reading both strings it
 * calls clearHartbeatInfo. The back arrow closes the screen, and the rule link opens WebActivity
 * with web_type 3.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.R;
import com.weldalix.ebike.utils.DateTimeUtils;
import com.weldalix.ebike.utils.FormatUtil;

public class OrderFinishActivity extends BaseActivity{

    private ImageView ivBack;
    private TextView tvMoney;
    private RelativeLayout llBattery;
    private RelativeLayout llBike;
    private RelativeLayout llMix;
    private TextView tvBikePrice;
    private TextView tvBikeTotal;
    private TextView tvBatteryPrice;
    private TextView tvBatteryTotal;
    private TextView tvMixPrice;
    private TextView tvMixTotal;
    private TextView tvRule;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_finish);

        findView();

        initView();
    }

    private void findView(){
        ivBack = findViewById(R.id.iv_back);
        tvMoney = findViewById(R.id.tv_money);
        tvRule = findViewById(R.id.tv_rule);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderFinishActivity.this, WebActivity.class);
                intent.putExtra("web_type", 3);
                startActivity(intent);
            }
        });

        llBike = findViewById(R.id.ll_bike);
        llBattery = findViewById(R.id.ll_battery);
        llMix = findViewById(R.id.ll_mix);

        tvBikePrice = findViewById(R.id.tv_bike_price);
        tvBikeTotal = findViewById(R.id.tv_bike_total);
        tvBatteryPrice = findViewById(R.id.tv_battery_price);
        tvBatteryTotal = findViewById(R.id.tv_battery_total);
        tvMixPrice = findViewById(R.id.tv_mix_price);
        tvMixTotal = findViewById(R.id.tv_mix_total);
    }

    private void initView(){
        // Order end info is stored as comma-separated fields (money, seconds, ...)
        String info_ebike =  MyApplication.instance.get_ebike_order_end(this);
        String info_battery =  MyApplication.instance.get_battery_order_end(this);
        // Fees are added even when their row stays hidden, so the total is the sum of every parsed
        // fee.
        double total = 0;
        // An empty string skips that order. A non-empty bike string needs at least five fields and
        // a battery string at least two, or the index access throws.
        if(!info_ebike.isEmpty()){
            String[] infos = info_ebike.split(",");
            // The checks compare text, so a fee of "0.00" counts as nonzero and shows the row.
            if(!(infos[2].equals("0")) || !(infos[1].equals("0"))){
                llBike.setVisibility(View.VISIBLE);
                tvBikeTotal.setText(FormatUtil.getDecimalDouble(Double.valueOf(infos[1])) + "元");
                tvBikePrice.setText("无电骑行" + DateTimeUtils.secToConsumeTime(Integer.parseInt(infos[2])));

            }
            // For example, "a,3.5,600,b,120" adds 3.5 to the total and gives a price line with 600
            // seconds of unpowered riding followed by 120 seconds of powered riding.
            total = total + Double.parseDouble(infos[1]);
            if(!infos[4].equals("0")){
                tvBikePrice.setText(tvBikePrice.getText() + "；\n有电骑行" + DateTimeUtils.secToConsumeTime(Integer.parseInt(infos[4])));
            }
        }
        if(!info_battery.isEmpty()){
            String[] infos = info_battery.split(",");
            // Battery fields are fee at index 0 and seconds of use at index 1.
            if(!(infos[1].equals("0")) || !(infos[0].equals("0"))){
                llBattery.setVisibility(View.VISIBLE);
                tvBatteryTotal.setText(FormatUtil.getDecimalDouble(Double.valueOf(infos[0])) + "元");
                tvBatteryPrice.setText("电池使用" + DateTimeUtils.secToConsumeTime(Integer.parseInt(infos[1])));
            }
            total = total + Double.parseDouble(infos[0]);
        }

        tvMoney.setText(""+FormatUtil.getDecimalDouble(total));
        // Called only after both strings are parsed and shown, so the views are filled before it
        // runs.
        MyApplication.instance.clearHartbeatInfo(this);


    }
}
