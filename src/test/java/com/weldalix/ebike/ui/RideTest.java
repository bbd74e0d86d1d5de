/*
 * Drives MainActivity's ride panel through renting, the temporary stop and the Bluetooth lock.
 * Scan results and activity results are delivered by hand through Robolectric shadows, and waits
 * poll until the UI or the backend reaches the expected state. riding() prepares a user whose ride
 * is already open before launch. Some tests snapshot timer threads and compare them afterwards, so
 * closed dialogs must not leave timers behind. In the BLE test, fake GATT connections record every
 * written command, and exchange() checks that a command is resent until the bike answers.
 */
package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.R;
import com.weldalix.ebike.ble.BLEScanner;
import com.weldalix.ebike.ble.DeviceDataService;
import com.weldalix.ebike.service.HartBeatService;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.PayPledgeActivity;
import com.weldalix.ebike.ui.activity.ProblemBikeActivity;
import com.weldalix.ebike.ui.activity.ScanBikeActivity;
import com.weldalix.ebike.ui.dialog.DeblockingDialog;
import com.weldalix.ebike.ui.dialog.StopBikeDialog;
import com.weldalix.ebike.ui.dialog.StopBikeLoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Renting, the temporary stop and the BLE lock: MainActivity's ride panel against the stand-in. */
public class RideTest extends AppTest {
    /**
     * The bike number and its address with colons. The backend gets the colon form, except in the
     * BLE test.
     */
    private static final String SN = "B1001", MAC = "A1:B2:C3:D4:E5:F6";
    /**
     * The controller is kept so a test can later pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Records what MainActivity posts on EventBus for HartBeatService. */
    public static class Events {
        /**
         * Holds every Integer MainActivity posted while registered, in order.
         */
        public final List<Integer> posted = new ArrayList<>();

        @Subscribe
        public void onEvent(Integer code) {
            posted.add(code);
        }
    }

    private void launchMain() {
        // Location is granted first, because setup() runs create, start and resume at once.
        grantLocation();
        controller = controller(MainActivity.class, null).setup();
        main = controller.get();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /** Clicks "扫码解锁" and returns the request for ScanBikeActivity. */
    private ShadowActivity.IntentForResult scan() {
        view(R.id.tv_scan).performClick();
        // The click must start ScanBikeActivity for result; the returned request is reused to
        // deliver results.
        return startedForResult(main, ScanBikeActivity.class.getName());
    }

    private void deliverScan(String text) {
        // RESULT_OK with SCAN_RESULT is the shape of a scanned result. A typed number comes back
        // instead as result 321 with a "code" extra.
        Intent data = new Intent().putExtra("SCAN_RESULT", text);
        shadowOf(main).receiveResult(scan().intent, Activity.RESULT_OK, data);
    }

    private JsonObject using(String token) throws Exception {
        return call("POST", "rent/using", null, token).getAsJsonObject();
    }

    @Test
    public void typedBikeNumberUnlocksTheBikeAndShowsTheRidePanel() throws Exception {
        String token = login("13800000001");
        payDeposit(token);
        backend.addBike(SN, MAC, 30.0, 120.0);
        // The lock answers slowly, so the unlock dialog can be seen before the ride panel appears.
        backend.slowLock(SN, 2);
        Events events = new Events();
        EventBus.getDefault().register(events);
        launchMain();
        // Launching MainActivity must start HartBeatService.
        assertEquals(HartBeatService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        ShadowActivity.IntentForResult request = scan();
        assertEquals(0xc0de, request.requestCode);
        ScanBikeActivity scan = controller(ScanBikeActivity.class, request.intent).setup().get();
        ((EditText) scan.findViewById(R.id.et_code)).setText(" " + SN + " ");
        scan.findViewById(R.id.tv_sure).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(321, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(request.intent, 321, shadowOf(scan).getResultIntent());

        // While unlocking, the dialog shows its text and the ride panel is still hidden.
        waitFor("unlock dialog", 3000, () -> ShadowDialog.getLatestDialog() instanceof DeblockingDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("正在解锁..."));
        assertEquals(View.GONE, view(R.id.rl_bike_use).getVisibility());

        // The wait allows up to 8 s because the lock is slow. It ends when the bike number is
        // shown and the dialog has closed.
        waitFor("ride panel", 8000, () -> text(main, R.id.tv_bike_id).equals("车牌号：NO." + SN) && !dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.rl_bike_use).getVisibility());
        assertEquals("当前花费   0.00元", text(main, R.id.tv_bike_use_money));
        // The time starts at 00:00:0x and must change within 3 s, which shows the ride clock is
        // running.
        String time = text(main, R.id.tv_bike_use_time);
        assertTrue(time.matches("00:00:0\\d"));
        waitFor("running time", 3000, () -> !time.equals(text(main, R.id.tv_bike_use_time)));
        assertEquals("用车中", text(main, R.id.tv));
        assertEquals("临时停车", text(main, R.id.tv_scan));
        // Starting the ride posted 0 on EventBus for HartBeatService.
        assertTrue(events.posted.contains(0));
        EventBus.getDefault().unregister(events);
        // The backend's open ride is on SN, and its lock value is "0".
        JsonObject ride = using(token);
        assertEquals(SN, ride.get("sID").getAsString());
        assertEquals("0", ride.get("lock").getAsString());
        // Bluetooth was not enabled through request 2001: nothing went over BLE
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void scannedTextIsCutAfterSnAndRentErrorsAreShown() throws Exception {
        backend.addBike(SN, MAC, 30.0, 120.0);
        // Another user has already begun a ride on SN, so this user's scan is refused later on.
        String other = login("13900000002");
        payDeposit(other);
        call("POST", "rent/begin?id=" + SN + "&longitude=120&latitude=30", null, other);
        String token = login("13800000001");
        launchMain();

        // The scanned text is cut after "sn=", giving B1001. The user has no deposit yet, so a
        // deposit dialog appears first.
        deliverScan("http://qr.example/b?sn=" + SN);
        waitFor("deposit dialog", 3000, () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("请交付押金，才能继续使用"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(main, PayPledgeActivity.class);

        payDeposit(token);
        // With the deposit paid, the same scan now reaches the bike that is already taken.
        deliverScan("http://qr.example/b?sn=" + SN);
        waitForToast("该车已被占用，请更换其他车辆");

        // An unknown code is refused with a toast, and no ride opens.
        shadowOf(main).receiveResult(scan().intent, 321, new Intent().putExtra("code", "X9"));
        waitForToast("无法识别此单车,请更换其他车辆");
        assertEquals(View.GONE, view(R.id.rl_bike_use).getVisibility());
        assertEquals(605, envelopeCode("POST", "rent/using", token));

        backend.addBike("B1002", "A1B2C3D4E5F7", 30.0, 120.0);
        // A failing lock gives a toast, the dialog closes, and the user still has no ride.
        backend.failLock("B1002");
        shadowOf(main).receiveResult(scan().intent, 321, new Intent().putExtra("code", "B1002"));
        waitForToast("开锁失败，请重新操作");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, view(R.id.rl_bike_use).getVisibility());
        assertEquals(605, envelopeCode("POST", "rent/using", token));
    }

    /**
     * Logs in, pays, and opens a ride on SN before launch, so MainActivity restores the panel; the
     * wait ends when the scan button offers the temporary stop.
     */
    private String riding() throws Exception {
        String token = login("13800000001");
        payDeposit(token);
        backend.addBike(SN, MAC, 30.0, 120.0);
        call("POST", "rent/begin?id=" + SN + "&longitude=120&latitude=30", null, token);
        call("POST", "rent/ping?id=" + SN, null, token);
        launchMain();
        waitFor("ride panel", 5000, () -> "临时停车".equals(text(main, R.id.tv_scan)));
        return token;
    }

    @Test
    public void temporaryStopLocksAndContinueUnlocks() throws Exception {
        String token = riding();
        // With a slow lock, the countdown dialog can be seen before the locked state arrives.
        backend.slowLock(SN, 2);
        view(R.id.tv_scan).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof StopBikeDialog && ask.isShowing());
        // Confirming the stop dialog opens the countdown. Once locked, the countdown closes, the
        // button offers to continue, and the backend lock is "1".
        ask.findViewById(R.id.tv_stop_bike_ok).performClick();
        waitFor("countdown", 3000, () -> ShadowDialog.getLatestDialog() instanceof StopBikeLoadingDialog);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        waitFor("locked", 6000, () -> "锁定中".equals(text(main, R.id.tv)));
        assertFalse(countdown.isShowing());
        assertEquals("继续用车", text(main, R.id.tv_scan));
        assertEquals("1", using(token).get("lock").getAsString());

        // Continuing shows the unlock dialog, then the riding state, and the backend lock goes
        // back to "0".
        backend.slowLock(SN, 1);
        view(R.id.tv_scan).performClick();
        waitFor("unlock dialog", 3000, () -> ShadowDialog.getLatestDialog() instanceof DeblockingDialog);
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());
        waitFor("riding", 5000, () -> "用车中".equals(text(main, R.id.tv)));
        assertFalse(unlock.isShowing());
        assertEquals("临时停车", text(main, R.id.tv_scan));
        assertEquals("0", using(token).get("lock").getAsString());
    }

    @Test
    public void lostPingsAreSentAgainAndAClosedScreenStopsItsClocks() throws Exception {
        riding();
        // The snapshot of timer threads is taken before any stop dialog exists.
        Set<Thread> timers = timerThreads();
        // The first lock ping is dropped, yet the lock is still reached, so the ping is sent
        // again.
        dropNextCall("temp/lock/ping");
        view(R.id.tv_scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_stop_bike_ok).performClick();
        waitFor("locked", 6000, () -> "锁定中".equals(text(main, R.id.tv)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The dropped unlock ping is also sent again, and riding resumes.
        dropNextCall("temp/unlock/ping");
        view(R.id.tv_scan).performClick();
        waitFor("riding", 6000, () -> "用车中".equals(text(main, R.id.tv)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the closed countdown and progress dialogs left no timer running
        assertTrue(timers.containsAll(timerThreads()));

        // After destroy, 2.1 s passes without the time text changing, so the ride clock stopped
        // with the activity.
        controller.pause().stop().destroy();
        String time = text(main, R.id.tv_bike_use_time);
        run(2100);
        assertEquals(time, text(main, R.id.tv_bike_use_time));
    }

    @Test
    public void temporaryStopCodesFollowTheStandIn() throws Exception {
        // This test drives the temporary-stop codes by changing the ride on the backend directly
        // between app clicks.
        String token = riding();
        view(R.id.tv_scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_stop_bike_ok).performClick();
        waitFor("locked", 5000, () -> "继续用车".equals(text(main, R.id.tv_scan)));
        // the lock opened elsewhere: continue answers 641 and the app shows riding without a dialog
        call("POST", "temp/continue?sID=" + SN, null, token);
        call("POST", "temp/unlock/ping?sID=" + SN, null, token);
        view(R.id.tv_scan).performClick();
        waitFor("riding", 3000, () -> "临时停车".equals(text(main, R.id.tv_scan)));
        assertEquals("用车中", text(main, R.id.tv));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DeblockingDialog);
        // the order ended elsewhere: temp/lock answers 640, the toast shows and the panel resets
        call("POST", "rent/end?sID=" + SN + "&longitude=120&latitude=30&place=x&desc=y", null, token);
        // The order already ended, so asking for a stop gives the ended toast, and the panel
        // resets to its unrented state.
        view(R.id.tv_scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_stop_bike_ok).performClick();
        waitForToast("您的订单已结束！");
        waitFor("reset", 3000, () -> view(R.id.rl_bike_use).getVisibility() == View.GONE);
        assertEquals("扫码解锁", text(main, R.id.tv_scan));
    }

    @Test
    public void withBluetoothOnUnlockAndLockAlsoGoOverBle() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so launching asks to enable it with request code 2001.
        shadowOf(adapter).setEnabled(false);
        String token = login("13800000001");
        payDeposit(token);
        // The backend gets the address without colons, while the GATT clients are looked up by the
        // colon form. The app must therefore reach the colon form to connect.
        backend.addBike(SN, MAC.replace(":", ""), 30.0, 120.0);
        BluetoothDevice bike = adapter.getRemoteDevice(MAC);
        // The fake GATT service offers DeviceDataService's service and write UUIDs, with write and
        // notify properties and one descriptor.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DeviceDataService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        BluetoothGattService service = new BluetoothGattService(DeviceDataService.SERVICE_UUID, 0);
        service.addCharacteristic(ch);
        // Every connection to the bike finds the service when it is discovered.
        shadowOf(bike).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        launchMain();
        ShadowActivity.IntentForResult enable = startedForResult(main, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertEquals(2001, enable.requestCode);
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before the result arrives, as the real enabling screen would
        // leave it.
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);

        shadowOf(main).receiveResult(scan().intent, 321, new Intent().putExtra("code", SN));
        waitFor("ride panel", 5000, () -> "临时停车".equals(text(main, R.id.tv_scan)));
        // This timer snapshot is taken after the ride starts, before any BLE command is checked.
        Set<Thread> timers = timerThreads();
        // The first GATT client gets a command that is resent but never answered, and then the
        // link drops.
        exchange(bike, 0, new byte[]{0x0E, 0x04, 0x00, 0x00}, false);

        view(R.id.tv_bike_use_qustion).performClick();
        ShadowActivity.IntentForResult problem = startedForResult(main, ProblemBikeActivity.class.getName());
        assertEquals(200, problem.requestCode);
        // The order is ended directly, then the report's result 200 comes back without data. The
        // app then sends a command over a second GATT client, and the bike answers it.
        call("POST", "rent/end?sID=" + SN + "&longitude=120&latitude=30&place=x&desc=y", null, token);
        shadowOf(main).receiveResult(problem.intent, 200, null);
        exchange(bike, 1, new byte[]{0x0E, 0x04, 0x01, 0x01}, true);
        // the unanswered unlock's resend timer ended when the lock's began
        assertTrue(timers.containsAll(timerThreads()));

        // The scan looks for the colon-less address. Another device is ignored, while the bike is
        // reported once, after which scanning stops and its callback is removed.
        BLEScanner scanner = BLEScanner.getInstance(main);
        List<BluetoothDevice> found = new ArrayList<>();
        scanner.setBLEScanListener(new BLEScanner.BLEScanListener() {
            @Override
            public void onDiscoverScooterListener(BluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onStopScanListener() {
            }
        });
        scanner.scanLeDevice(main, MAC.replace(":", ""));
        assertTrue(scanner.isScanning());
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:66"), -60, new byte[0]);
        assertTrue(found.isEmpty());
        callback.onLeScan(bike, -50, new byte[0]);
        assertEquals(1, found.size());
        assertSame(bike, found.get(0));
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** Connects the n-th GATT client of the bike, checks the command is resent until the bike answers 0x0E or the link drops. */
    private void exchange(BluetoothDevice bike, int n, byte[] command, boolean answered) {
        // The test waits until at least n+1 GATT clients exist, then takes the n-th client and
        // connects it.
        waitFor("gatt " + n, 5000, () -> shadowOf(bike).getBluetoothGatts().size() > n);
        BluetoothGatt gatt = shadowOf(bike).getBluetoothGatts().get(n);
        shadowOf(gatt).notifyConnection(MAC);
        // A one-element array lets the lambda keep the first written array for the comparison that
        // follows.
        byte[][] first = new byte[1][];
        waitFor("command", 3000, () -> Arrays.equals(command, first[0] = shadowOf(gatt).getLatestWrittenBytes()));
        // each 200 ms tick writes a new array: a different array with the same bytes is a resend
        waitFor("resent", 3000, () -> {
            byte[] b = shadowOf(gatt).getLatestWrittenBytes();
            return b != first[0] && Arrays.equals(command, b);
        });
        if (!answered) {
            shadowOf(gatt).notifyDisconnection(MAC);
            return;
        }
        // The answer arrives on the notify characteristic through the GATT callback.
        BluetoothGattCharacteristic ch = gatt.getService(DeviceDataService.SERVICE_UUID)
                .getCharacteristic(DeviceDataService.NOTIFY_UUID);
        ch.setValue(new byte[]{0x0E, 0x04, 0x00});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        // After the answer and 300 ms, the latest written array is captured. It must still be the
        // same array 500 ms later, so resending stopped, and the device service must be
        // disconnected.
        run(300);
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        run(500);
        assertSame(last, shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(DeviceDataService.getInstance(main).isConnected());
    }
}
