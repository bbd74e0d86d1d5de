/*
 * Full-screen prompt that takes a longitude and latitude from its starting intent. "See" starts
 * StandListActivity with both coordinates and closes the prompt, while "cancel" only closes it.
 */
package com.weldalix.ebike.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.weldalix.ebike.R;

public class DialogOutActivity extends Activity {
    private double longitude = 0, latitude = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dialog_out);
        // Missing keys default to 0, which is then passed on unchanged.
        longitude = getIntent().getExtras().getDouble("longitude", 0);
        latitude = getIntent().getExtras().getDouble("latitude", 0);
        findViewById(R.id.tv_see).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DialogOutActivity.this, StandListActivity.class);
                intent.putExtra("longitude", longitude);
                intent.putExtra("latitude", latitude);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back press is consumed, so the prompt can be left only through its two buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //处理返回事件
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
