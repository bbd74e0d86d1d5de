/*
 * Drives the main map screen through Robolectric against the test backend. Each test seeds bikes,
 * docks or settings and opens MainActivity with a simulated location fix. It then waits for the
 * visible markers, the route polyline and the camera target to reach expected values. Marker
 * positions are compared as three-decimal "lat,lon" strings in sorted sets, so neither order nor
 * tiny float drift matters. The search test carries a result from MapSearchActivity back into
 * MainActivity by hand.
 */
package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.help.Inputtips;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.R;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.MapSearchActivity;
import com.weldalix.ebike.ui.dialog.GuideDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** The map of nearby bikes and docks, and the place search. */
public class MapTest extends AppTest {
    /**
     * Device fix used by every test; bikes and docks are placed at offsets from it in degrees of
     * latitude, e.g. LAT + 0.003 prints as 22.543.
     */
    static final double LAT = 22.54, LON = 114.05;

    /** Logs in, grants location, sets the GPS provider and the device fix, opens the main screen. */
    private MainActivity open(boolean gps) throws Exception {
        // Permission and provider state are set before launch, since the screen reads them as it
        // starts.
        login("13800000006");
        grantLocation();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With gps false the screen shows its GPS prompt; the fix below still arrives because it
        // is reported by the network provider, not GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LON);
        // The fix exists before launch, so the first load already has the centre marker at
        // 22.540,114.050.
        shadowOf(lm).simulateLocation(l);
        return launch(MainActivity.class);
    }

    private static AMap map(MainActivity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    /** Visible markers as "lat,lon" (the centre marker is at the device location). */
    private static Set<String> markers(MainActivity a) {
        // A TreeSet keeps the strings sorted and drops duplicates, so two markers rounding to the
        // same position count once.
        Set<String> out = new TreeSet<>();
        for (Marker m : map(a).getMapScreenMarkers()) if (m.isVisible()) out.add(pos(m.getPosition()));
        return out;
    }

    private static String pos(LatLng p) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the JVM locale; three decimals
        // absorb float noise, e.g. 22.543000001 prints as 22.543.
        return String.format(Locale.ROOT, "%.3f,%.3f", p.latitude, p.longitude);
    }

    private static void waitMarkers(MainActivity a, String... expected) {
        Set<String> want = new TreeSet<>(Arrays.asList(expected));
        // Only the exact set passes, so an extra marker fails as surely as a missing one; the
        // refresh button's animation must also be gone, so a set seen mid-reload isn't accepted.
        // The failure message is built once, from the markers at call time.
        waitFor("markers " + want + ", have " + markers(a), 5000, () -> markers(a).equals(want) && a.findViewById(R.id.btn_fresh).getAnimation() == null);
    }

    private static Marker markerAt(MainActivity a, String p) {
        for (Marker m : map(a).getMapScreenMarkers()) if (pos(m.getPosition()).equals(p)) return m;
        // No marker at that position fails the test, with the position as message.
        throw new AssertionError(p);
    }

    @Test
    public void nearbyBikesAndDocksWalkRouteRefreshAndLocate() throws Exception {
        backend.addBike("B1", "AA:BB:CC:DD:EE:01", LAT + 0.003, LON);  // 333 m north
        backend.addBike("B2", "AA:BB:CC:DD:EE:02", LAT + 0.02, LON);   // 2.2 km
        backend.addDock("D1", LAT + 0.03, LON);                        // 3.3 km
        backend.addDock("D2", LAT + 0.06, LON);                        // 6.7 km
        File data = File.createTempFile("free", ".json");
        Files.write(data.toPath(), "{\"freeDays\":30}".getBytes());
        backend.load(data);
        MainActivity main = open(true);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AlertDialog); // no GPS prompt
        // Only B1 at 333 m joins the centre marker; B2 at 2.2 km is outside the bike search, and
        // docks don't show on the bike tab.
        waitMarkers(main, "22.540,114.050", "22.543,114.050");
        // The free-day banner shows because the loaded data gives 30 free days; the gps-off test,
        // with no such data, expects it gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_prerogative).getVisibility());
        assertEquals("30", text(main, R.id.tv_prerogative_day));
        assertEquals("30", text(main, R.id.tv_prerogative_all_day));

        // Tapping the bike plans the walk route from the map centre: drawn as a line, minutes and metres shown.
        main.onMarkerClick(markerAt(main, "22.543,114.050"));
        // tv_mark_time exists only while a route is shown, so its appearance signals that planning
        // has finished.
        waitFor("route", 3000, () -> main.findViewById(R.id.tv_mark_time) != null);
        assertEquals("5", text(main, R.id.tv_mark_time));
        // Minutes and metres are shown as bare numbers, without units.
        assertEquals("332", text(main, R.id.tv_mark_distance));
        assertEquals(1, map(main).getPolylines().size());
        // The line runs from the centre marker as its first point to the bike as its second.
        assertEquals(Arrays.asList("22.540,114.050", "22.543,114.050"), Arrays.asList(
                pos(map(main).getPolylines().get(0).getPoints().get(0)), pos(map(main).getPolylines().get(0).getPoints().get(1))));

        // Refresh drops the route and reloads: a bike added meanwhile appears.
        backend.addBike("B3", "AA:BB:CC:DD:EE:03", LAT - 0.004, LON);
        // B3 at LAT - 0.004 prints as 22.536; it was added after the first load, so only the
        // reload can show it.
        main.findViewById(R.id.btn_fresh).performClick();
        waitMarkers(main, "22.540,114.050", "22.543,114.050", "22.536,114.050");
        // No polyline and no tv_mark_time view: the route panel is removed, not merely hidden.
        assertTrue(map(main).getPolylines().isEmpty());
        assertEquals(null, main.findViewById(R.id.tv_mark_time));

        // Battery tab: docks within 5 km instead of bikes.
        main.findViewById(R.id.rl_battery).performClick();
        // D1 at 3.3 km lies within 5 km and shows as 22.570; D2 at 6.7 km stays off the map.
        waitMarkers(main, "22.540,114.050", "22.570,114.050");

        // The user pans 22 km away (no dock there); locate brings the camera back and the dock back.
        map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT + 0.2, LON)));
        // 22.54 + 0.2 = 22.740: the only marker left is at the new camera target, with no dock
        // within 5 km of it.
        waitMarkers(main, "22.740,114.050");
        main.findViewById(R.id.btn_location).performClick();
        waitMarkers(main, "22.540,114.050", "22.570,114.050");
        // Locate moves the camera target back onto the device fix.
        assertEquals("22.540,114.050", pos(map(main).getCameraPosition().target));
    }

    @Test
    public void aTapBeforeTheFirstFixAndLocateAfterARouteLeaveTheMapWorking() throws Exception {
        backend.addBike("B1", "AA:BB:CC:DD:EE:01", LAT + 0.003, LON);
        login("13800000007");
        grantLocation();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Launched without any simulated fix, unlike open(), so the map starts with no device
        // location.
        MainActivity main = launch(MainActivity.class);
        // The camera is placed by hand so the first load looks around the future fix; B1 appears,
        // the centre marker does not.
        map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LON)));
        waitMarkers(main, "22.543,114.050");
        main.onMarkerClick(markerAt(main, "22.543,114.050")); // no centre marker yet: no route
        assertTrue(map(main).getPolylines().isEmpty());

        // The first fix now arrives, from the GPS provider this time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LON);
        shadowOf(lm).simulateLocation(l);
        // The centre marker appears next to B1, so a tap can now plan a route.
        waitMarkers(main, "22.540,114.050", "22.543,114.050");
        main.onMarkerClick(markerAt(main, "22.543,114.050"));
        waitFor("route", 3000, () -> map(main).getPolylines().size() == 1);
        // after locate, a pan loads the stations again, which drops the route
        main.findViewById(R.id.btn_location).performClick();
        map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT + 0.2, LON)));
        // The cleared polylines show that the map still reloads on a pan after locate was used
        // with a route showing.
        waitFor("stations reloaded", 3000, () -> map(main).getPolylines().isEmpty());
    }

    @Test
    public void gpsOffPromptGuideOnceNoBannerWithoutFreeDaysBackTwiceExits() throws Exception {
        // GPS off: both the guide dialog and the GPS AlertDialog appear on the first open.
        MainActivity main = open(false);
        int guides = 0;
        AlertDialog gps = null;
        // Counts guide dialogs and keeps the last AlertDialog shown, which is taken as the GPS
        // prompt.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof GuideDialog) guides++;
            if (d instanceof AlertDialog) gps = (AlertDialog) d;
        }
        assertEquals(1, guides);
        assertEquals("为了更好的为您服务，请您打开您的GPS!",
                ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system location settings for a result.
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        startedForResult(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // No bikes are seeded, so only the centre marker loads.
        waitMarkers(main, "22.540,114.050");
        assertEquals(View.GONE, main.findViewById(R.id.ll_prerogative).getVisibility());

        // Dialogs shown so far are counted so that only those from the second launch are checked
        // below.
        int shown = ShadowDialog.getShownDialogs().size();
        launch(MainActivity.class);
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            // The guide is not shown again on a second launch.
            assertFalse(d instanceof GuideDialog);
        }

        // Back twice within 2 s exits; presses more than 2 s apart (the clock is real) only warn.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A first press only warns with a toast.
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the 2 s window, so the next press counts as a first press again and only
        // warns.
        run(2100);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        // This press follows the last one at once, inside 2 s, so the activity finishes.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void placeSearchMovesTheMap() throws Exception {
        // B9 sits beside the searched place (22.534,113.973), far from the device fix, so it can
        // only appear once the map moves there.
        backend.addBike("B9", "AA:BB:CC:DD:EE:09", 22.535, 113.975);
        MainActivity main = open(true);
        main.findViewById(R.id.home_actionbar_search).performClick();
        // The search is started for a result with request code 100.
        ShadowActivity.IntentForResult started = startedForResult(main, MapSearchActivity.class.getName());
        assertEquals(100, started.requestCode);
        // The search activity is built from the very intent MainActivity started, so it sees the
        // same extras.
        MapSearchActivity search = controller(MapSearchActivity.class, started.intent).setup().get();

        Address place = new Address(Locale.CHINA);
        place.setFeatureName("世界之窗");
        place.setAddressLine(0, "深圳市南山区深南大道9037号");
        place.setLatitude(22.534);
        place.setLongitude(113.973);
        Address vague = new Address(Locale.CHINA);
        vague.setFeatureName("世界之窗地铁站");
        // The geocoder behind the input tips returns the coordinate-less entry first and the full
        // place second; they become the two tip rows in that order.
        shadowOf(Inputtips.getGeocoder(search)).setFromLocation(Arrays.asList(vague, place));
        ((EditText) search.findViewById(R.id.et_search)).setText("世界之窗");
        ListView tips = search.findViewById(R.id.lv_tips);
        waitFor("tips", 3000, () -> tips.getAdapter().getCount() == 2);
        // Row 1 shows its feature name, then its address line, each followed by a newline in the
        // texts() join.
        assertEquals("世界之窗\n深圳市南山区深南大道9037号\n", texts(tips.getAdapter().getView(1, null, tips)));

        // A place without coordinates is not taken; the other returns 100 with its position.
        tips.performItemClick(null, 0, 0);
        // Row 0 has no latitude or longitude set, so the tap is ignored and the search stays open.
        assertFalse(search.isFinishing());
        tips.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        // The result code is 100, the same number as the request code, with the position in
        // Latitude and Longitude extras.
        assertEquals(100, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(22.534, result.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(113.973, result.getDoubleExtra("Longitude", 0), 1e-9);

        // Delivered by hand to MainActivity, which centres the camera on 22.534,113.973 and loads
        // the stations around it.
        shadowOf(main).receiveResult(started.intent, 100, result);
        assertEquals("22.534,113.973", pos(map(main).getCameraPosition().target));
        // Other markers may also be present; only B9's position is required.
        waitFor("bike near the place", 5000, () -> markers(main).contains("22.535,113.975"));
    }
}
