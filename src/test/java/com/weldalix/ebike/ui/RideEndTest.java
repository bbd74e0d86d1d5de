/*
 * Ends rides in different ways and checks what each leaves behind in MainActivity, the backend and
 * the stored order strings. The riding helper builds a paid user with an open ride on SN, a GPS
 * provider and a first location, then launches MainActivity with the ride panel shown. The
 * heartbeat moves lock closures from the backend into the app: closed outside an area it offers
 * the parking list, closed inside one it ends the order. The Geo shadow gives every reverse
 * geocode the same address, so the problem report's place is known in advance.
 */
package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.R;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.service.HartBeatService;
import com.weldalix.ebike.ui.activity.DialogOutActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.OrderFinishActivity;
import com.weldalix.ebike.ui.activity.ProblemBikeActivity;
import com.weldalix.ebike.ui.activity.StandListActivity;
import com.weldalix.ebike.ui.activity.WebActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The end of a ride (problem report, lock closed outside a parking area), the heartbeat and the bill. */
@Config(shadows = RideEndTest.Geo.class)
public class RideEndTest extends AppTest {
    /**
     * SN is the bike number, and LAT/LON is both where the bike stands and the rider's first
     * location. token is set by each login so that track() and the direct calls act as that user.
     */
    private static final String SN = "100001";
    private static final double LAT = 30.2741, LON = 120.1551;
    private String token;

    /** Geocoder with a known address: Robolectric's own keeps results per instance, and the stand-in makes its own. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Any coordinates give this one address line, so the ride's stored place can be
            // asserted exactly.
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "杭州市西湖区文三路90号");
            return Collections.singletonList(a);
        }
    }

    @Test
    public void problemReportEndsTheRideAndALockOutsideAnAreaOffersTheParkingAreas() throws Exception {
        // No heartbeat is sent before launch, so the lock closure below arrives through
        // heartBeat().
        MainActivity main = riding(false);
        // The area lies 0.01 degrees north, about 1.1 km away, far outside its 100 m radius, so
        // the lock closes outside every area.
        backend.addArea("文三路停车点", "文三路100号", LAT + 0.01, LON, 100);
        backend.closeLock(SN, LAT, LON);
        // The heartbeat reports the closed lock. Because the lock is outside an area, the app
        // starts DialogOutActivity and shows the locked state instead of ending the order.
        heartBeat();
        Intent out = started(main, DialogOutActivity.class);
        assertEquals("锁定中", text(main, R.id.tv));
        assertEquals("继续用车", text(main, R.id.tv_scan));
        DialogOutActivity dialog = launch(DialogOutActivity.class, out);
        // tv_see opens the parking-area list, which must show the seeded area with its name and
        // address.
        dialog.findViewById(R.id.tv_see).performClick();
        StandListActivity stands = launch(StandListActivity.class, started(dialog, StandListActivity.class));
        waitFor("parking areas", 5000, () -> showsText(stands, "文三路停车点\n文三路100号"));

        stopHeartbeatThreads(); // from here only the report's result can reset the panel
        main.findViewById(R.id.tv_bike_use_qustion).performClick();
        // The report screen is started for result with request code 200, and the rider's latitude
        // travels in the extras.
        ShadowActivity.IntentForResult problemFor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, problemFor.requestCode);
        assertEquals(LAT, problemFor.intent.getDoubleExtra("latitude", 0), 1e-9);
        ProblemBikeActivity problem = launch(ProblemBikeActivity.class, problemFor.intent);
        assertEquals("车牌号：NO." + SN, text(problem, R.id.tv_order));
        // Commit stays disabled until a description is typed.
        assertFalse(problem.findViewById(R.id.btn_commit).isEnabled());
        ((EditText) problem.findViewById(R.id.edit_describe)).setText("车锁关不上");
        // Five characters are typed, and the counter must read 135 remaining.
        assertEquals("还可输入135字", text(problem, R.id.tv_number));
        // Commit waits until the geocoded address has filled the private place field, so the
        // stored ride carries the Geo address.
        waitFor("reverse-geocoded place", 3000, () -> !"".equals(privateField(problem, "place")));
        problem.findViewById(R.id.btn_commit).performClick();
        waitFor("report sent", 5000, problem::isFinishing);
        // The report closes with result 200 and a toast. The ride panel stays visible until
        // MainActivity receives that result.
        assertEquals(200, shadowOf(problem).getResultCode());
        assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_bike_use).getVisibility());
        // The backend's first ride now holds the place, the description and the end latitude sent
        // by the report.
        Object ride = ((List<?>) privateField(backend, "rides")).get(0);
        assertEquals("杭州市西湖区文三路90号", privateField(ride, "place"));
        assertEquals("车锁关不上", privateField(ride, "desc"));
        assertEquals(LAT, (double) privateField(ride, "elat"), 1e-9);
        // rent/using answers 605, the code these tests check whenever the user has no ride left
        // open.
        assertEquals(605, envelopeCode("POST", "rent/using", token));

        // Delivering the report's result is what hides the panel and resets the scan button.
        shadowOf(main).receiveResult(problemFor.intent, 200, shadowOf(problem).getResultIntent());
        assertEquals(View.GONE, main.findViewById(R.id.rl_bike_use).getVisibility());
        assertEquals("扫码解锁", text(main, R.id.tv_scan));
    }

    @Test
    public void aLockClosedInAnAreaEndsTheOrderUploadsTheTrackAndShowsTheBill() throws Exception {
        MainActivity main = riding(true);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Each location arrives after 1.6 s of run time. All three end up in the track, which the
        // size check below relies on.
        for (int i = 1; i <= 3; i++) {
            run(1600);
            shadowOf(lm).simulateLocation(fix(LAT + i * 0.001, LON));
        }
        // The area is centered on the last location, and the lock closes there, so the order ends
        // and the bill screen opens.
        backend.addArea("文三路停车点", "文三路100号", LAT + 0.003, LON, 100);
        backend.closeLock(SN, LAT + 0.003, LON);
        Intent bill = started(main, OrderFinishActivity.class);
        String end = MyApplication.instance.get_ebike_order_end(context());
        // The stored order end is comma-separated. f[0] is the order id used for the track, f[2]
        // the seconds used for the cost, and f[4] must be "0".
        String[] f = end.split(",");
        assertEquals("0", f[4]);
        // Integer division rounds up to started minutes. For example, 61 s gives (61+59)/60 = 2,
        // so 0.10; 30 s gives 1, so 0.05.
        String cost = String.format(Locale.US, "%.2f", (Integer.parseInt(f[2]) + 59) / 60 * 0.05); // 0.05 元 a started minute
        // Notification id 1 carries the ride-end title, and its text ends with the same cost.
        Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("骑行已结束", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith(",共花费" + cost + "元"));
        // The track holds the three locations sent during the ride, not the first one from
        // riding(). The third is LAT+0.003 = 30.2771, written as longitude then latitude with six
        // decimals.
        waitFor("track upload", 3000, () -> track(f[0]).size() == 3);
        assertEquals("120.155100,30.277100", track(f[0]).get(2).getAsJsonObject().get("loc").getAsString());
        assertEquals(View.GONE, main.findViewById(R.id.rl_bike_use).getVisibility());
        assertEquals("扫码解锁", text(main, R.id.tv_scan));

        OrderFinishActivity finish = launch(OrderFinishActivity.class, bill);
        assertEquals(cost, text(finish, R.id.tv_money));
        assertEquals(cost + "元", text(finish, R.id.tv_bike_total));
        assertTrue(text(finish, R.id.tv_bike_price).matches("无电骑行(\\d+分钟)?\\d+秒"));
        // Opening the bill clears both stored order-end strings.
        assertEquals("", MyApplication.instance.get_ebike_order_end(context()));
        assertEquals("", MyApplication.instance.get_battery_order_end(context()));
        // The rule link opens WebActivity with web_type 3, titled 计费规则.
        finish.findViewById(R.id.tv_rule).performClick();
        Intent web = started(finish, WebActivity.class);
        assertEquals(3, web.getIntExtra("web_type", 0));
        assertEquals("计费规则", text(launch(WebActivity.class, web), R.id.tv_title));
    }

    @Test
    public void aLostTrackUploadIsSentOnTheNextHeartbeat() throws Exception {
        MainActivity main = riding(true);
        run(1600);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT + 0.001, LON));
        // The one track upload after the order ends is dropped, so the track can only arrive
        // through a later send.
        dropNextCall("location/upload/android");
        backend.addArea("文三路停车点", "文三路100号", LAT + 0.001, LON, 100);
        backend.closeLock(SN, LAT + 0.001, LON);
        started(main, OrderFinishActivity.class);
        String orderId = MyApplication.instance.get_ebike_order_end(context()).split(",")[0];
        // The wait is up to 10 s, because the track is sent again on the next heartbeat rather
        // than at once.
        waitFor("track sent again", 10000, () -> track(orderId).size() == 1);
    }

    @Test
    public void aStoppedHeartbeatServiceStopsPollingAndLocating() throws Exception {
        login("13800000012");
        grantLocation();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // This snapshot is taken before the service exists, so any thread it starts is not in the
        // list.
        List<Thread> before = heartbeatThreads();
        ServiceController<HartBeatService> service = Robolectric.buildService(HartBeatService.class).create();
        // Posting 0, the code MainActivity posts when a ride starts, makes the service register
        // location listeners.
        EventBus.getDefault().post(0);
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        // Destroying the service must remove those listeners. Within 1 s no thread newer than the
        // snapshot may remain.
        service.destroy();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        waitFor("polling ended", 1000, () -> before.containsAll(heartbeatThreads()));
    }

    @Test
    public void failedReportsTellTheRiderAndOnlyAnEndedOrderClosesTheScreen() throws Exception {
        token = login("13800000011");
        // Without a ride the report is answered with the ended-order toast, and the screen closes.
        assertEquals("订单已结束", report(problem()));
        // A stale token makes the upload fail. The failure toast shows, and the screen stays open.
        Preferences.getInstance(context()).setToken("stale");
        assertEquals("上传信息失败，请重试！", report(problem()));
        // The client is pointed at an unreachable loopback port, so the report fails without any
        // server answer and gives the same failure toast.
        System.setProperty("ebike.server.url", "http://127.0.0.1:1/ebike/");
        HttpMethods.getInstance().switchServer();
        assertEquals("上传信息失败，请重试！", report(problem()));
    }

    private ProblemBikeActivity problem() {
        return launch(ProblemBikeActivity.class, new Intent(context(), ProblemBikeActivity.class).putExtra("bikeID", SN));
    }

    /** Sends the report and returns the toast; the screen stays open unless the order has ended. */
    private String report(ProblemBikeActivity problem) {
        // The toast is reset first, so the wait below sees only the toast from this click.
        ShadowToast.reset();
        ((EditText) problem.findViewById(R.id.edit_describe)).setText("刹车失灵");
        problem.findViewById(R.id.btn_commit).performClick();
        waitFor("toast", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
        // No outcome returns 200, and the screen closes exactly when the toast says the order
        // ended.
        assertNotEquals(200, shadowOf(problem).getResultCode());
        assertEquals("订单已结束".equals(ShadowToast.getTextOfLatestToast()), problem.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** A user with the deposit paid, a ride on SN begun over the stand-in, and MainActivity showing the ride panel. */
    private MainActivity riding(boolean heartBeatFirst) throws Exception {
        token = login("13800000010");
        backend.addBike(SN, "C8FD19A0B1C2", LAT, LON);
        payDeposit(token);
        // The ride is begun and pinged directly on the backend before the app starts.
        call("POST", "rent/begin?id=" + SN + "&longitude=" + LON + "&latitude=" + LAT, null, token);
        call("POST", "rent/ping?id=" + SN, null, token);
        call("POST", "hartbeat", null, token); // the start event was delivered before this run of the app
        grantLocation();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and the first location is set at the bike before MainActivity starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(LAT, LON));
        // With heartBeatFirst, a heartbeat runs before the activity exists.
        if (heartBeatFirst) heartBeat();
        MainActivity main = launch(MainActivity.class);
        waitFor("ride panel", 5000, () -> main.findViewById(R.id.rl_bike_use).getVisibility() == View.VISIBLE
                && text(main, R.id.tv_bike_id).equals("车牌号：NO." + SN));
        return main;
    }

    private static Location fix(double lat, double lon) {
        // A GPS location with 5 m accuracy, stamped with the current wall time and elapsed time so
        // it reads as fresh.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private JsonArray track(String orderId) throws Exception {
        // track/detail returns the order's stored points as a JSON array; each point has a "loc"
        // string.
        return call("GET", "track/detail?orderId=" + orderId, null, token).getAsJsonArray();
    }
}
