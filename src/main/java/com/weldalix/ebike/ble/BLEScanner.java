/*
 * Singleton that runs a legacy Bluetooth LE scan for one device whose MAC address matches a target
 * built from a colon-less hex string. scanLeDevice stores the target, asks the user to turn
 * Bluetooth on if it is off, and otherwise starts the scan. The scan callback stops the scan on
 * the first matching address and hands that device to the registered listener. mScanning is shared
 * by all three paths, so a second scan cannot start while one is running.
 */
package com.weldalix.ebike.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.util.Log;

import com.weldalix.ebike.utils.LogUtil;

public class BLEScanner {
    private boolean mScanning = false;
    private boolean isScooterDiscover = false;
    private static final long SCAN_PERIOD = 2000;
    private Activity mActivity;

    private String goalMacAddress = "";
    private static BLEScanner mBLEScanner;

    private BluetoothUtils mBluetoothUtils;
    private static long askOpenBLETime = 0;

    private BLEScanner() {
    }

    /**
     * Each call rebinds the shared instance to the given activity, so Bluetooth enable prompts go
     * through whichever activity called last.
     */
    public static synchronized BLEScanner getInstance(Activity activity) {
        if (mBLEScanner == null) {
            mBLEScanner = new BLEScanner();
        }
        mBLEScanner.init(activity);

        return mBLEScanner;
    }

    private void init(Activity activity) {
        this.mActivity = activity;

        mBluetoothUtils = BluetoothUtils.getInstance(activity);
    }

    //扫描回调
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
                             byte[] scanRecord) {
            Log.d("####", "name=" + bluetoothDevice.getName() + ", " + bluetoothDevice.getAddress());
            if (bluetoothDevice.getAddress() == null) {
                return;
            }

            // The match is exact and case-sensitive. stopScan runs first, so the listener gets
            // onStopScanListener before onDiscoverScooterListener.
            if (bluetoothDevice.getAddress().equals(goalMacAddress)) {
                stopScan();

                if (mBLEScanListener != null) {
                    mBLEScanListener.onDiscoverScooterListener(bluetoothDevice);
                }
            }

        }
    };

    private BLEScanListener mBLEScanListener;

    public void setBLEScanListener(BLEScanListener mBLEScanListener) {
        this.mBLEScanListener = mBLEScanListener;
    }

    public interface BLEScanListener {
        void onDiscoverScooterListener(BluetoothDevice device);
        void onStopScanListener();
    }

    /**
     * 把mac地址以两位一个冒号的方式重新组合.
     *
     * @param str mac地址
     * @return mac地址
     */
    private String toMacAddress(String str) {
        // Empty input returns an empty string.
        String mac = "";
        for (int i = 0; i < str.length(); i++) {
            mac = mac + str.charAt(i);
            // A colon follows every odd index except the last. For example, "AABBCCDDEEFF" becomes
            // "AA:BB:CC:DD:EE:FF", and an odd-length input leaves a single character in the last
            // group.
            if ((i != str.length() - 1) && i % 2 == 1) {
                mac = mac + ":";
            }
        }
        return mac;
    }

    public void scanLeDevice(Activity activity, String address) {
        goalMacAddress = toMacAddress(address);
        LogUtil.i("########### goalMacAddress    " + goalMacAddress);
        // The target is updated before this check, so a scan already running starts matching
        // against the new address.
        if (mScanning) {
            return;
        }

        if (!BluetoothUtils.getInstance(activity).isBluetoothOn()) {
            //开启蓝牙
            isScooterDiscover = false;
            if (mBLEScanListener != null) {
                mBLEScanListener.onStopScanListener();
            }

            askOpenBLETime = System.currentTimeMillis();
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 returns the user's answer to the activity's result handler; no scan
            // is started from this path.
            mActivity.startActivityForResult(mIntent, 1);
        } else {
            isScooterDiscover = false;
            BluetoothAdapter bluetoothAdapter = mBluetoothUtils.getBluetoothAdapter();
            if (bluetoothAdapter == null) {
                Log.d("", "ble scan bluetooth adapter is null return");
                return;
            }

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null scanner is treated as Bluetooth being unavailable, so the enable prompt is
            // shown instead. When a scanner exists, the legacy adapter call is used to scan.
            if (bluetoothLeScanner != null) {
                bluetoothAdapter.startLeScan(mLeScanCallback);
                mScanning = true;
            } else {
                Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(mIntent, 1);
            }
        }
    }

    public void stopScan() {
        // The guard makes repeated calls do nothing and prevents duplicate stop notifications.
        if (mScanning) {
            mScanning = false;
            mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);

            if (mBLEScanListener != null) {
                mBLEScanListener.onStopScanListener();
            }
        }
    }

    public boolean isScanning() {
        return mScanning;
    }
}
