/*
 * Keeps one GATT connection at a time and fans its events out to registered DeviceInterface
 * observers. connect tears down any earlier link, opens a new one and arms a timeout. The callback
 * then discovers services and enables notifications through the client config descriptor, and only
 * after that reports deviceConnected. Notifications come back as DATA, and sendDataToDevice writes
 * through the same characteristic. State is shared between the caller's thread, the Bluetooth
 * callback thread and the main-thread handler, which is why the link fields are volatile and the
 * observer list is locked.
 */
package com.weldalix.ebike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldalix.ebike.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT client to the bike lock (a plain singleton, not an Android Service). The lock is taken to
 * be a serial-over-BLE module: service 0000ffe0, one characteristic 0000ffe1 that is both written
 * and notified. Observers are called on the main thread.
 */
public class DeviceDataService {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Equal to WRITE_UUID, so both lookups return the same characteristic object.
     */
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor. Writing it tells the peripheral
     * to start sending notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * In milliseconds.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    private static DeviceDataService mInstance;
    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<DeviceInterface> mObservers = new ArrayList<>();
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCharacteristic mWriteCharacteristic;
    private volatile boolean isConnected;
    /**
     * isConnected turns true when the link comes up. isReady turns true only after notifications
     * are set up. disconnect clears both.
     */
    private volatile boolean isReady;

    private DeviceDataService(Context context) {
        // The application context is kept because this singleton lives longer than any activity
        // that passes itself in.
        mContext = context.getApplicationContext();
    }

    public static synchronized DeviceDataService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceDataService(context);
        }
        return mInstance;
    }

    public void addObserver(DeviceInterface observer) {
        synchronized (mObservers) {
            // A repeated add is ignored, so an observer is never called twice per event.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void delObserver(DeviceInterface observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Connects to the device with the given colon-separated MAC; deviceTimeout follows when it is
     * not ready within 10 s.
     */
    public void connect(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        // Any earlier GATT and its pending timeout go first, so only one connection and one timer
        // exist.
        disconnect();
        LogUtil.d("DeviceDataService connect " + mac);
        // getRemoteDevice throws IllegalArgumentException for a malformed address. autoConnect
        // false asks for a direct connection attempt.
        mGatt = adapter.getRemoteDevice(mac).connectGatt(mContext, false, mGattCallback);
        mHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        isConnected = false;
        isReady = false;
        mWriteCharacteristic = null;
        // cleared before disconnect(): a disconnect callback delivered at once re-enters here
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void sendDataToDevice(byte[] data) {
        // Both fields are read once into locals, so a disconnect on another thread cannot null
        // them between the check and the write.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        if (gatt == null || characteristic == null) {
            return;
        }
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because onReady runs on the callback thread and may set isReady after
            // this runnable was already queued.
            if (!isReady) {
                disconnect();
                notifyObservers(TIMEOUT, null);
            }
        }
    };

    /**
     * Event codes used only to choose the observer method in notifyObservers.
     */
    private static final int CONNECTED = 0;
    private static final int CONNECT_LOST = 1;
    private static final int TIMEOUT = 2;
    private static final int DATA = 3;

    private void notifyObservers(final int what, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DeviceInterface> observers;
                synchronized (mObservers) {
                    // The list is copied under the lock, so observers may add or remove themselves
                    // inside a callback.
                    observers = new ArrayList<>(mObservers);
                }
                for (DeviceInterface observer : observers) {
                    switch (what) {
                        case CONNECTED:
                            observer.deviceConnected();
                            break;
                        case CONNECT_LOST:
                            observer.deviceConnectLost();
                            break;
                        case TIMEOUT:
                            observer.deviceTimeout();
                            break;
                        default:
                            // Reached for DATA, the only code posted with a non-null array.
                            observer.getDataFromService(data, data.length);
                    }
                }
            }
        });
    }

    private void onReady() {
        isReady = true;
        // Stops the pending timeout before announcing success.
        mHandler.removeCallbacks(mTimeoutRunnable);
        notifyObservers(CONNECTED, null);
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.d("DeviceDataService state " + status + " -> " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The handle is stored here too, so sendDataToDevice and the gatt == mGatt check
                // use the connection this callback reports.
                mGatt = gatt;
                isConnected = true;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                // a closed earlier connection reports too; only the current one is lost
                disconnect();
                notifyObservers(CONNECT_LOST, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A failed discovery, or a device without the expected service, is treated as a lost
            // connection.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                disconnect();
                notifyObservers(CONNECT_LOST, null);
                return;
            }
            mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            if (notify != null) {
                // setCharacteristicNotification only enables delivery on the phone side. The
                // descriptor write below is what makes the device send.
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        // deviceConnected follows in onDescriptorWrite
                        return;
                    }
                }
            }
            // Reached when there is no notify characteristic or descriptor, or when the write
            // could not be started. The link is then reported ready without notifications.
            onReady();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked. The guard keeps a later descriptor write from announcing
            // the connection again.
            if (!isReady) {
                onReady();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) {
                // Copied because sendDataToDevice calls setValue on this same characteristic
                // object, so observers get their own array.
                notifyObservers(DATA, value.clone());
            }
        }
    };
}
