/*
 * Subclasses supply only the layout, which must contain views with the ids iv_back and
 * zxing_barcode_scanner. onCreate wires the back button to finish and starts a single decode.
 * Every lifecycle, state and permission callback is passed on to the CaptureManager, so the camera
 * opens, pauses and closes with the activity.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.weldalix.ebike.R;

/**
 * zxing capture screen shared by ScanBikeActivity and ScanBatteryActivity. CaptureManager decodes
 * one code and returns it with RESULT_OK, in the form IntentIntegrator.parseActivityResult reads.
 */
abstract class BaseScanActivity extends BaseActivity {
    private CaptureManager capture;

    /**
     * Must return a layout holding both views looked up in onCreate, or findViewById returns null
     * there.
     */
    abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        capture = new CaptureManager(this, (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner));
        // Reads the scan options from the launching intent and restores any saved state before
        // decoding begins.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Decodes one code, then the manager returns the result and finishes the activity.
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passed on so the CaptureManager learns the outcome of its camera permission request.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
