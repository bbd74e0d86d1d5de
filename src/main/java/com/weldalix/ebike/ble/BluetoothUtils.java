/*
 * Checks whether the device has Bluetooth and whether it is on, and can ask the user to switch it
 * on. getInstance must be called with the current activity before asking, because the request is
 * started from the stored activity.
 */
package com.weldalix.ebike.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Singleton around the default Bluetooth adapter; enable requests are started from the activity
 * of the latest getInstance call.
 */
public class BluetoothUtils {
    /**
     * The request code the calling activity's onActivityResult receives for the enable prompt.
     */
    public static final int REQUEST_ENABLE_BT = 2001;
    private static BluetoothUtils mBluetoothUtils;
    private Activity mActivity;

    private BluetoothUtils() {
    }

    public static synchronized BluetoothUtils getInstance(Activity activity) {
        if (mBluetoothUtils == null) {
            mBluetoothUtils = new BluetoothUtils();
        }
        // Overwritten on every call. The singleton holds this activity until the next getInstance
        // call replaces it.
        mBluetoothUtils.mActivity = activity;
        return mBluetoothUtils;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // A null adapter means the device has no Bluetooth, which counts as off here.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on (result comes back with request code 2001) when the
     * device has Bluetooth and it is off.
     */
    public void askUserToEnableBluetoothIfNeeded() {
        if (getBluetoothAdapter() != null && !isBluetoothOn()) {
            mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }
}
