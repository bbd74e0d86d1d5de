/*
 * Runs the app's secondary screens against the backend object that AppTest provides. Each test
 * logs a phone number in and seeds the backend through its helpers or raw calls. It then launches
 * activities one after another, each from the intent the previous screen started, so every step
 * depends on the one before having fired its intent. Checks read views, toasts, dialogs, what the
 * activities drew on AMap, and the state the backend keeps for the user.
 */
package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.R;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.ui.activity.AboutActivity;
import com.weldalix.ebike.ui.activity.FeedbackActivity;
import com.weldalix.ebike.ui.activity.FenceActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.StandListActivity;
import com.weldalix.ebike.ui.activity.StepFourthActivity;
import com.weldalix.ebike.ui.activity.StepSecondActivity;
import com.weldalix.ebike.ui.activity.StepThirdActivity;
import com.weldalix.ebike.ui.activity.TripActivity;
import com.weldalix.ebike.ui.activity.TripDetailActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Parking areas, onboarding, trips, about and feedback. */
@Config(instrumentedPackages = "com.weldalix.ebike.ui.activity.StepSecondActivity$") // its payV2 call site (AppTest.Runner)
public class OtherJobsTest extends AppTest {

    @Test
    public void parkingAreasListRetryAndFenceMap() throws Exception {
        // The longitude and latitude extras are the rider's position. Both the list and the fence
        // screen read them, as the second fence marker at 30.0/120.0 shows.
        Intent in = new Intent(context(), StandListActivity.class).putExtra("longitude", 120.0).putExtra("latitude", 30.0);
        StandListActivity list = launch(StandListActivity.class, in); // no token yet: the stand-in answers 401
        View noData = list.findViewById(R.id.no_data_layout);
        // Before login the request fails, and the no-data layout becomes a shown, enabled element
        // carrying this retry text.
        waitFor("error text", 3000, () -> text(list, R.id.tv_no).equals("网络请求失败，点击重试"));
        assertTrue(noData.isShown() && noData.isEnabled());
        login("13800000014");
        // Clicking the layout after login requests again. With no areas the layout stays shown but
        // turns disabled, unlike the failure state above.
        noData.performClick(); // retry: no areas yet
        waitFor("empty text", 3000, () -> text(list, R.id.tv_no).equals("暂无指定停车区域") && !noData.isEnabled());
        assertTrue(noData.isShown());

        // The far area is added first but must be listed second, so the list is ordered by
        // distance from the intent's 30.0/120.0 position: about 0.001 degrees away against 0.2
        // degrees.
        backend.addArea("远处停车点", "余杭区", 30.2, 120.2, 300);
        backend.addArea("文三路停车点", "西湖区文三路", 30.001, 120.001, 150);
        StandListActivity list2 = launch(StandListActivity.class, in);
        RecyclerView rv = list2.findViewById(R.id.recycler_container);
        waitFor("two areas", 3000, () -> rv.getChildCount() == 2);
        assertFalse(list2.findViewById(R.id.no_data_layout).isShown());
        assertEquals("文三路停车点\n西湖区文三路\n", texts(rv.getChildAt(0)));
        assertEquals("远处停车点\n余杭区\n", texts(rv.getChildAt(1)));
        // Clicking the nearest row must start FenceActivity for that area.
        rv.getChildAt(0).performClick();
        Intent fence = nextStarted(list2);
        assertEquals(FenceActivity.class.getName(), fence.getComponent().getClassName());

        // The fence map holds one circle, with the chosen area's center and its 150 m radius, and
        // two markers: the area center first, then the rider's position from the list intent.
        AMap map = ((MapView) launch(FenceActivity.class, fence).findViewById(R.id.mapView)).getMap();
        Circle circle = map.getCircles().get(0);
        assertEquals(30.001, circle.getCenter().latitude, 1e-9);
        assertEquals(120.001, circle.getCenter().longitude, 1e-9);
        assertEquals(150, circle.getRadius(), 0);
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(2, markers.size());
        assertEquals(30.001, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(30.0, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(120.0, markers.get(1).getPosition().longitude, 1e-9);
    }

    @Test
    public void onboardingPaysDepositAndVerifiesIdentity() throws Exception {
        String token = login("13800000020");
        Preferences prefs = Preferences.getInstance(context());
        // The deposit is set before MainActivity starts, because the pay screen reads the amount
        // from Preferences.
        prefs.setDeposit(299f); // the amount owed, as the splash stores it from user/token/refresh
        MainActivity main = launch(MainActivity.class);
        // Nothing is started within 600 ms, yet the step opens within 3000 ms, so MainActivity
        // delays the onboarding instead of opening it on launch.
        assertNull(started(main, StepSecondActivity.class, 600)); // posted 1 s after the first camera settle
        Intent second = started(main, StepSecondActivity.class, 3000);
        assertNotNull(second);

        StepSecondActivity pay = launch(StepSecondActivity.class, second);
        // The float 299f is shown with one decimal and the 元 suffix.
        assertEquals("299.0元", text(pay, R.id.tv_pledge));
        pay.findViewById(R.id.tv_pay).performClick();
        // Paying must store the deposit and a non-empty poID on the backend's user for this token
        // before the identity step opens.
        Intent third = started(pay, StepThirdActivity.class, 5000);
        assertNotNull(third);
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        JsonObject user = storedUser(token);
        assertEquals(299f, user.get("userDeposit").getAsFloat(), 0);
        assertFalse(user.get("poID").getAsString().isEmpty());

        StepThirdActivity auth = launch(StepThirdActivity.class, third);
        EditText name = auth.findViewById(R.id.et_name), proof = auth.findViewById(R.id.et_proof);
        View sure = auth.findViewById(R.id.tv_sure);
        proof.setText("11010519900101123X");
        sure.performClick();
        // The name is checked before the number, so a valid number with an empty name still gets
        // the name prompt.
        assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast());
        name.setText(" 张 三 ");
        // A 16-character, a 19-character and an 18-character number with a wrong last character
        // are all refused. Length alone is not the test, because the same 18 characters ending in
        // X pass below.
        for (String bad : new String[]{"1101051990010112", "11010519900101123Y", "1101051990010112345"}) {
            proof.setText(bad);
            sure.performClick();
            assertEquals(bad, "请输入正确身份证号码！", ShadowToast.getTextOfLatestToast());
        }
        // A 15-digit number also passes. The confirm dialog shows it, and cancelling only closes
        // the dialog without submitting anything.
        proof.setText("110105900101123"); // 15 digits: accepted, then cancelled
        sure.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("110105900101123", ((TextView) dialog.findViewById(R.id.d_proof)).getText().toString());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // All spaces inside the number, as inside the name, are removed before checking and
        // display. " 张 三 " shows as 张三, and the number shows as its 18 characters.
        proof.setText("110105 19900101 123X");
        sure.performClick();
        assertTrue(dialog.isShowing());
        assertEquals("张三", ((TextView) dialog.findViewById(R.id.d_name)).getText().toString());
        assertEquals("11010519900101123X", ((TextView) dialog.findViewById(R.id.d_proof)).getText().toString());
        // Confirming must set auth to 1 both in Preferences and on the backend user, and must then
        // open StepFourthActivity.
        dialog.findViewById(R.id.tv_Ok).performClick();
        assertNotNull(started(auth, StepFourthActivity.class, 3000));
        assertEquals("实名认证成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getUserAuth());
        assertEquals(1, storedUser(token).get("auth").getAsInt());
        // After authentication a fresh MainActivity must not reopen the deposit step, even when
        // the wait is longer than the delay seen above.
        assertNull(started(launch(MainActivity.class), StepSecondActivity.class, 1500)); // only the first run
    }

    @Test
    public void tripsArePagedAndTheDetailDrawsTheTrack() throws Exception {
        String token = login("13800000021");
        backend.addBike("B1001", "AA:BB:CC:DD:EE:01", 30.0, 120.0);
        payDeposit(token);
        String orderId = null;
        // Each pass begins a ride, reads its order id from rent/ping and ends the ride. Sixteen
        // rides fill one page of 15 plus one more, and orderId is left holding the newest ride's
        // id.
        for (int i = 0; i < 16; i++) { // 16 finished rides: two pages of 15
            call("POST", "rent/begin?id=B1001&latitude=30.0&longitude=120.0", null, token);
            orderId = call("POST", "rent/ping?id=B1001", null, token).getAsJsonObject().get("orderId").getAsString();
            if (i == 15) {
                long t = System.currentTimeMillis();
                // Only the last ride gets a track. The points are written as longitude then
                // latitude, and the two points are five seconds apart.
                call("POST", "location/upload/android", "{\"orderId\":\"" + orderId + "\",\"list\":[{\"loc\":\"120.000000,30.000000\",\"time\":"
                        + t + "},{\"loc\":\"120.001000,30.002000\",\"time\":" + (t + 5000) + "}]}", token);
                // The sleep makes the last ride last a little over 1 s, which the detail screen's
                // 00:00:01 or 00:00:02 check relies on.
                Thread.sleep(1100);
            }
            call("POST", "rent/end?sID=B1001&latitude=30.002&longitude=120.001&place=" + encode("文三路"), null, token);
        }

        TripActivity trips = launch(TripActivity.class);
        RecyclerView rv = trips.findViewById(R.id.recycler_container);
        // The first request loads exactly 15 rows. run(300) lets the first page settle before the
        // pull-up loads the 16th row.
        waitFor("first page", 3000, () -> rv.getAdapter().getItemCount() == 15);
        run(300);
        ((SmartRefreshLayout) trips.findViewById(R.id.swip_refresh_charge)).autoLoadmore(); // pull up
        waitFor("second page", 3000, () -> rv.getAdapter().getItemCount() == 16);
        String row = texts(rv.getChildAt(0));
        // The row shows the 0.05 charge and ends with the bike number.
        assertTrue(row, row.contains("\n0.05\n") && row.endsWith("NO.B1001\n"));
        rv.getChildAt(0).performClick();
        Intent detail = nextStarted(trips);
        // Rows come newest first, so the first row's detail intent must carry the last ride's
        // order id under "id".
        assertEquals(orderId, detail.getStringExtra("id"));

        TripDetailActivity d = launch(TripDetailActivity.class, detail);
        assertEquals("0.05元", text(d, R.id.tv_money));
        assertTrue(text(d, R.id.tv_time).matches("00:00:0[12]")); // the ride lasted a little over 1 s
        assertEquals("B1001", text(d, R.id.tv_sid));
        AMap map = ((MapView) d.findViewById(R.id.mapView)).getMap();
        // The track is drawn after its own request, so the test waits for the polyline.
        // "120.001000,30.002000" becomes latitude 30.002 and longitude 120.001.
        waitFor("track", 3000, () -> !map.getPolylines().isEmpty());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        assertEquals(2, points.size());
        assertEquals(30.0, points.get(0).latitude, 1e-9);
        assertEquals(120.0, points.get(0).longitude, 1e-9);
        assertEquals(30.002, points.get(1).latitude, 1e-9);
        assertEquals(120.001, points.get(1).longitude, 1e-9);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aboutShowsVersionSendsFeedbackAndDials() throws Exception {
        login("13800000023");
        AboutActivity about = launch(AboutActivity.class);
        assertEquals("1.0.0", text(about, R.id.version_txt));

        about.findViewById(R.id.ll_feed_back).performClick();
        FeedbackActivity fb = launch(FeedbackActivity.class, nextStarted(about));
        // The backend's feedback list is taken before submitting. Later assertions read this same
        // list, which then holds "phone: text".
        List<String> held = (List<String>) privateField(backend, "feedback");
        ((EditText) fb.findViewById(R.id.et_feedback)).setText("   ");
        fb.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) fb.findViewById(R.id.et_feedback)).setText("车座有点松");
        fb.findViewById(R.id.tv_submit).performClick();
        waitForToast("提交成功");
        // A successful submit shows its toast and also closes the feedback screen.
        assertTrue(fb.isFinishing());
        assertEquals(Arrays.asList("13800000023: 车座有点松"), held);

        String[] perms = {Manifest.permission.CALL_PHONE};
        // Clicking asks for CALL_PHONE with request code 100. The nextStarted call below consumes
        // the system's permission screen, so the later null check proves that the denial started
        // nothing.
        about.findViewById(R.id.call_phpne).performClick();
        assertEquals(100, shadowOf(about).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(perms), Arrays.asList(shadowOf(about).getLastRequestedPermission().requestedPermissions));
        nextStarted(about); // the system's permission screen
        // The permission result is delivered by hand with the same code 100. A denial shows only
        // the settings toast.
        about.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请去设置中允许拨打电话权限，否则不能拨打电话！", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(about));
        // Permission is also granted on the application, so a check made at call time passes. The
        // granted result then shows a dialog whose positive button starts ACTION_CALL after a
        // short run.
        shadowOf(about.getApplication()).grantPermissions(perms);
        about.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        Intent call = nextStarted(about);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }
}
