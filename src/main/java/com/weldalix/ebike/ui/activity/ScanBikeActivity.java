/*
 * Uses BaseScanActivity with the bike layout and adds manual entry. Pressing the sure button
 * returns whatever is typed in et_code under "code" with resultCode 321 and closes the screen. The
 * caller can tell that code apart from a scan result, so both ways of giving a bike number arrive
 * through onActivityResult.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weldalix.ebike.R;

/**
 * Scans a bike's code for MainActivity (requestCode 49374, RESULT_OK with the zxing result), or
 * takes the bike number typed in and returns it as resultCode 321 with "code".
 */
public class ScanBikeActivity extends BaseScanActivity {

    @Override
    int getLayout() {
        return R.layout.activity_scan_bike;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText etCode = findViewById(R.id.et_code);
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("code", etCode.getText().toString());
                setResult(321, intent);
                finish();
            }
        });
    }
}
