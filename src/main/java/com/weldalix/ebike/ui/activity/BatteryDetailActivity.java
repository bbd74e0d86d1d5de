/*
 * Detail screen for one battery-use record: reads the BatteryItemInfo that BatteryRecordActivity
 * puts under the "battery" extra and writes its number, start and end times and places, duration
 * and total charge into text views.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.BatteryItemInfo;
import com.weldalix.ebike.utils.DateTimeUtils;

import java.text.DecimalFormat;

public class BatteryDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_detail);
        initUIView();
    }

    void initUIView(){
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        BatteryItemInfo batteryItemInfo = (BatteryItemInfo) getIntent().getSerializableExtra("battery");
        // Without the extra, every view keeps what the layout defines.
        if (batteryItemInfo != null){
            ((TextView)findViewById(R.id.order_id)).setText(batteryItemInfo.getNumber());
            ((TextView)findViewById(R.id.start_time)).setText(DateTimeUtils.getDateTimeString("yyyy-MM-dd HH:mm", batteryItemInfo.getTime()));
            ((TextView)findViewById(R.id.start_place)).setText(batteryItemInfo.getsPlace());
            ((TextView)findViewById(R.id.end_time)).setText(DateTimeUtils.getDateTimeString("yyyy-MM-dd HH:mm", batteryItemInfo.getFinishTime()));
            ((TextView)findViewById(R.id.end_place)).setText(batteryItemInfo.getePlace());
            ((TextView)findViewById(R.id.use_time)).setText(DateTimeUtils.secLongToTime((batteryItemInfo.getFinishTime() - batteryItemInfo.getTime())/1000));
            ((TextView)findViewById(R.id.use_money)).setText(new DecimalFormat("##0.00").format(
                    batteryItemInfo.getMoney() + batteryItemInfo.getMixMoney())+"元");
        }
    }
}
