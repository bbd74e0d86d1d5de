package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.zxing.client.android.Intents;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.R;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.ui.activity.BatteryDetailActivity;
import com.weldalix.ebike.ui.activity.BatteryRecordActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.OrderFinishActivity;
import com.weldalix.ebike.ui.activity.PayBalanceActivity;
import com.weldalix.ebike.ui.activity.PayPledgeActivity;
import com.weldalix.ebike.ui.activity.ScanBatteryActivity;
import com.weldalix.ebike.ui.dialog.DeblockingDialog;
import com.weldalix.ebike.utils.DateTimeUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Renting a battery by scanning, its return through the heartbeat, and the battery records. */
public class BatteryTest extends AppTest {

    /** Taps scan on the battery tab and answers the capture screen with the code, as zxing does. */
    private static void scan(MainActivity main, String code) {
        // The tap must start the capture screen for a result with request code 0xc0de and type 1;
        // the result is then answered with a zxing scan intent carrying the code.
        main.findViewById(R.id.tv_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanBatteryActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(0xc0de, scan.requestCode);
        assertEquals(1, scan.intent.getIntExtra("type", -1));
        // Launching the capture screen with the same intent checks that it accepts the intent
        // instead of finishing at once.
        assertFalse(launch(ScanBatteryActivity.class, scan.intent).isFinishing());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code));
    }

    /**
     * Reads the message of the latest alert dialog, checks it and taps the positive button.
     */
    private static void confirm(String message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, texts(d.findViewById(android.R.id.message)).trim());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scanRentsBatteryShowsPanelAndItsReturnEndsTheOrder() throws Exception {
        String token = login("13800000013");
        // Storing the deposit order id that payDeposit returns lets the app treat the user as
        // having paid.
        Preferences.getInstance(context()).setUserPoid(payDeposit(token));
        backend.addDock("D1", 30.25, 120.15, "B1");
        // D1 answers the first pings with 604, so the unlock dialog stays up for a while.
        backend.slowLock("D1", 2);
        // A controller lets the test pause and resume MainActivity later, which makes it ask for
        // the panel again.
        ActivityController<MainActivity> controller = controller(MainActivity.class, null).setup();
        MainActivity main = controller.get();
        run(300);
        main.findViewById(R.id.rl_battery).performClick();
        run(500);
        assertEquals("扫码借电", text(main, R.id.tv_scan));
        scan(main, "B1");

        final View panel = main.findViewById(R.id.rl_battery_use);
        waitFor("unlock dialog", 3000, () -> ShadowDialog.getLatestDialog() instanceof DeblockingDialog);
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals("订单处理中...", texts(unlock.findViewById(R.id.dialog_tv)).trim());
        run(1000); // the dock answers 604 to the first pings: the dialog stays up
        assertTrue(unlock.isShowing());
        assertFalse(panel.isShown());
        waitFor("battery panel", 6000, () -> panel.getVisibility() == View.VISIBLE
                && text(main, R.id.tv_battery_id).contains("B1"));
        waitFor("dialog closed", 2000, () -> !unlock.isShowing());
        assertEquals("电池ID：NO.B1", text(main, R.id.tv_battery_id));

        run(1200); // over a second held: the first minute is charged
        controller.pause().resume(); // the panel is asked for again from dock/rent/using
        // Over a second of use counts as the first minute, so the cost shown is 0.10.
        waitFor("cost", 3000, () -> text(main, R.id.tv_battery_use_money).equals("当前花费   0.10元"));
        run(1100); // the clock goes on from the time the stand-in counted
        assertTrue(text(main, R.id.tv_battery_use_time).matches("00:00:0[1-9]"));
        assertEquals("B1", call("POST", "dock/rent/using", null, token).getAsJsonObject().get("bID").getAsString());

        // The return alone changes nothing in the app until the heartbeat reports it; the app then
        // starts OrderFinishActivity and hides the panel.
        backend.returnBattery("B1", "D1");
        heartBeat();
        started(main, OrderFinishActivity.class);
        assertEquals(View.GONE, panel.getVisibility());
        // The order-end string holds the cost first and the seconds used second, as the finish
        // screen's time line shows.
        String[] end = MyApplication.instance.get_battery_order_end(main).split(",");
        assertEquals("0.1", end[0]);
        OrderFinishActivity finish = launch(OrderFinishActivity.class);
        assertEquals("0.10", text(finish, R.id.tv_money));
        assertEquals("0.10元", text(finish, R.id.tv_battery_total));
        assertEquals("电池使用" + DateTimeUtils.secToConsumeTime(Integer.parseInt(end[1])), text(finish, R.id.tv_battery_price));
        assertEquals(-0.1f, storedUser(token).get("money").getAsFloat(), 0.001);

        // 626: the balance is below zero after the charge, so the next rent asks for a top-up
        scan(main, "B1");
        waitFor("balance dialog", 3000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm("您的余额不足，请充值后继续使用");
        started(main, PayBalanceActivity.class);
    }

    @Test
    public void rentRefusedWithoutDepositAndForABatteryInUse() throws Exception {
        // Another user with a deposit rents B1 first, so B1 is in use when the tested user scans
        // it.
        backend.addDock("D1", 30.25, 120.15, "B1");
        String other = login("13800000014");
        payDeposit(other);
        call("POST", "dock/rent/begin?sID=B1", null, other);
        String token = login("13800000015");
        Preferences.getInstance(context()).setUserPoid("x");
        MainActivity main = launch(MainActivity.class);
        run(300);
        main.findViewById(R.id.rl_battery).performClick();
        run(500);

        scan(main, "B1"); // 633
        waitFor("deposit dialog", 3000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm("请交付押金，才能继续使用");
        started(main, PayPledgeActivity.class);

        Preferences.getInstance(context()).setUserPoid(payDeposit(token));
        // With the deposit paid, B1 is still rented by the other user, which gives the in-use
        // toast and no panel.
        scan(main, "B1"); // 632
        waitForToast("别人正在使用中,请更换其他电池");
        assertEquals(View.GONE, main.findViewById(R.id.rl_battery_use).getVisibility());
        // The using query returns 605 for this token rather than a rent, so nothing was started.
        assertEquals(605, envelopeCode("POST", "dock/rent/using", token));
    }

    @Test
    public void recordsPageFifteenAtATimeAndOpenTheDetail() throws Exception {
        String token = login("13800000022");
        Preferences.getInstance(context()).setUserPoid(payDeposit(token));
        backend.addDock("D1", 30.25, 120.15, "B1");
        backend.addDock("D2", 30.26, 120.16);
        BatteryRecordActivity records = launch(BatteryRecordActivity.class);
        final View noData = records.findViewById(R.id.no_data_layout);
        final SmartRefreshLayout refresh = records.findViewById(R.id.swip_refresh_charge);
        // Opened before any rent exists, the records screen shows the no-data view and hides the
        // refresh layout.
        waitFor("no-data view", 3000, () -> noData.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, refresh.getVisibility());

        // Seventeen finished rents fill one page of 15 and a second page of 2; the last one waits
        // over a second and ends at D2, so the newest record has a duration and a distinct end
        // dock for the detail check.
        for (int i = 0; i < 17; i++) {
            call("POST", "dock/rent/begin?sID=D1", null, token);
            call("POST", "dock/rent/ping?bid=B1", null, token);
            if (i == 16) Thread.sleep(1100);
            backend.returnBattery("B1", i == 16 ? "D2" : "D1");
            // A short pause between rents keeps their times distinct, so their order is fixed.
            Thread.sleep(2);
        }
        final RecyclerView list = records.findViewById(R.id.recycler_container);
        final RecyclerView.Adapter items = ((com.weldalix.ebike.ui.headAndFootRecycler.HeaderAndFooterRecyclerViewAdapter)
                list.getAdapter()).getInnerAdapter();
        // autoRefresh returns true when it starts the first page load.
        assertTrue(refresh.autoRefresh());
        waitFor("first page", 3000, () -> items.getItemCount() == 15);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, noData.getVisibility());
        assertTrue(refresh.autoLoadmore());
        waitFor("second page", 3000, () -> items.getItemCount() == 17);
        // A page of 2, shorter than 15, ends loading more, so a further load-more is refused.
        assertFalse(refresh.autoLoadmore()); // the second page was the last

        run(200);
        // Position 0 is the newest record, the one that ended at D2.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("NO.B1", texts(first.findViewById(R.id.no)).trim());
        assertEquals("0.10", texts(first.findViewById(R.id.money)).trim());
        first.performClick();
        Intent detail = started(records, BatteryDetailActivity.class);
        BatteryDetailActivity d = launch(BatteryDetailActivity.class, detail);
        com.google.gson.JsonObject top = call("GET", "dock/battery/list?page=0&size=15", null, token).getAsJsonObject()
                .getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals(top.get("number").getAsString(), text(d, R.id.order_id));
        assertEquals(DateTimeUtils.getDateTimeString("yyyy-MM-dd HH:mm", top.get("time").getAsLong()), text(d, R.id.start_time));
        assertEquals("D1", text(d, R.id.start_place));
        assertEquals("D2", text(d, R.id.end_place));
        // The time used is finishTime minus time, both in milliseconds, divided by 1000 to get
        // seconds.
        assertEquals(DateTimeUtils.secLongToTime((top.get("finishTime").getAsLong() - top.get("time").getAsLong()) / 1000),
                text(d, R.id.use_time));
        assertEquals("0.10元", text(d, R.id.use_money));
    }
}
