/*
 * Differs from the other scan screen only in the layout it hands BaseScanActivity through
 * getLayout.
 */
package com.weldalix.ebike.ui.activity;

import com.weldalix.ebike.R;

/**
 * Scans a battery's code for MainActivity (requestCode 49374, RESULT_OK with the zxing result).
 */
public class ScanBatteryActivity extends BaseScanActivity {

    @Override
    int getLayout() {
        return R.layout.activity_scan_battery;
    }
}
