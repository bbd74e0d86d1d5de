/*
 * Calls app helpers directly, the way their callers use them. Permission checks run against
 * Robolectric's shadow activity, the recycler footer states are driven through
 * RecyclerViewStateUtils, and the progress dialogs come from DialogUtil. MyApplication's stored
 * values, its exit() and the crash handler it chains in front of the earlier default handler are
 * checked as well. Both tests lean on AppTest's context(), launch(), texts() and privateField()
 * helpers. The second test puts back the default uncaught-exception handler so later tests see the
 * chain the application built.
 */
package com.weldalix.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weldalix.ebike.adapter.TripAdapter;
import com.weldalix.ebike.entity.TripItemInfo;
import com.weldalix.ebike.ui.activity.AboutActivity;
import com.weldalix.ebike.ui.headAndFootRecycler.HeaderAndFooterRecyclerViewAdapter;
import com.weldalix.ebike.ui.headAndFootRecycler.HeaderAndFooterRecyclerViewAdapter.State;
import com.weldalix.ebike.ui.headAndFootRecycler.RecyclerViewStateUtils;
import com.weldalix.ebike.utils.CustomCrashHandler;
import com.weldalix.ebike.utils.DialogUtil;
import com.weldalix.ebike.utils.PermissionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The library-style helpers, called as their callers would. */
public class LibraryCallsTest extends AppTest {

    @Test
    public void permissionsFooterStatesAndDialogs() {
        // A bare Activity with no app logic, so the permission calls see only what the shadow
        // application has granted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String camera = Manifest.permission.CAMERA;
        assertFalse(PermissionUtils.hasPermission(activity, camera));
        // A true result means the permission was missing and a request was made, which the shadow
        // records with request code 10 and the camera permission first.
        assertTrue(PermissionUtils.checkPermissionAddRequestIfNecessary(activity, camera));
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once the shadow application grants the permission, hasPermission turns true and the
        // check-and-request call returns false without asking again.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(PermissionUtils.hasPermission(activity, camera));
        assertFalse(PermissionUtils.checkPermissionAddRequestIfNecessary(activity, camera));

        // Nine trips against a page size of 10 leave the list one short of a full page, so the
        // first sized call below adds no footer; the tenth trip added later makes a full page.
        List<TripItemInfo> trips = new ArrayList<>();
        for (int i = 0; i < 9; i++) trips.add(new TripItemInfo());
        RecyclerView rv = new RecyclerView(activity);
        HeaderAndFooterRecyclerViewAdapter adapter = new HeaderAndFooterRecyclerViewAdapter(activity, new TripAdapter(activity, trips));
        rv.setAdapter(adapter);
        // The two-argument setFooterViewState only changes a footer that already exists; with none
        // added, the state read back stays Normal.
        RecyclerViewStateUtils.setFooterViewState(rv, State.Loading); // no footer yet: nothing set
        assertEquals(State.Normal, RecyclerViewStateUtils.getFooterViewState(rv));
        RecyclerViewStateUtils.setFooterViewState(activity, rv, 10, State.Loading, null); // less than a page
        assertEquals(0, adapter.getFooterViewsCount());
        trips.add(new TripItemInfo());
        RecyclerViewStateUtils.setFooterViewState(activity, rv, 10, State.Loading, null);
        assertEquals(1, adapter.getFooterViewsCount());
        // Ten trips plus one footer give 11 items, so position 10 is the footer and its view type
        // builds the footer view whose text is checked next.
        assertEquals(11, adapter.getItemCount());
        View footer = adapter.onCreateViewHolder(rv, adapter.getItemViewType(10)).itemView;
        assertEquals("加载中...\n", AppTest.texts(footer));
        // The footer view built above follows the adapter's state, so its text changes without
        // rebuilding the view.
        RecyclerViewStateUtils.setFooterViewState(rv, State.TheEnd);
        assertEquals(State.TheEnd, RecyclerViewStateUtils.getFooterViewState(rv));
        assertEquals("没有更多了\n", AppTest.texts(footer));
        // The sized call on a list that already has a footer changes its state and adds no second
        // footer.
        RecyclerViewStateUtils.setFooterViewState(activity, rv, 10, State.NetWorkError, null);
        assertEquals("网络错误\n", AppTest.texts(footer));
        assertEquals(1, adapter.getFooterViewsCount());
        RecyclerViewStateUtils.setFooterViewState(rv, State.Normal);
        // Normal hides the footer view but leaves it in the adapter.
        assertEquals(View.GONE, footer.getVisibility());
        activity.finish();
        // While the activity is finishing, the sized call returns without touching the footer, so
        // the state stays Normal.
        RecyclerViewStateUtils.setFooterViewState(activity, rv, 10, State.Loading, null); // finishing: ignored
        assertEquals(State.Normal, adapter.getFooterState());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each of the three progress dialogs shows a single line of text and can be closed neither
        // by back nor by a touch outside.
        Dialog[] dialogs = {DialogUtil.getDeblockingDialog(host), DialogUtil.getDeblockingBattetDialog(host),
                DialogUtil.getWayFindingDialog(host)};
        String[] shown = {"正在解锁...\n", "请取走您的电池\n", "正在规划路线...\n"};
        for (int i = 0; i < 3; i++) {
            dialogs[i].show();
            assertEquals(shown[i], AppTest.texts(dialogs[i].findViewById(android.R.id.content)));
            assertFalse(shadowOf(dialogs[i]).isCancelable());
            assertFalse(shadowOf(dialogs[i]).isCancelableOnTouchOutside());
            dialogs[i].dismiss();
        }
        // ShadowDialog keeps the last dialog shown, which after the loop is the way-finding one.
        assertSame(dialogs[2], ShadowDialog.getLatestDialog());
    }

    @Test
    public void applicationValuesExitAndCrashFile() throws Exception {
        MyApplication app = MyApplication.instance;
        assertSame(context(), app);
        app.saveFirstIndex(context(), 1);
        app.saveGuideIndex(context(), 1);
        app.save_ebike_order_end(context(), "7,0.05,60,0,0,1700000000000");
        app.save_battery_order_end(context(), "0.1,60");
        app.save_ebike_temp_lock(context(), "B1001");
        assertEquals(1, app.getFirstIndex(context()));
        assertEquals(1, app.getGuideIndex(context()));
        assertEquals("7,0.05,60,0,0,1700000000000", app.get_ebike_order_end(context()));
        assertEquals("0.1,60", app.get_battery_order_end(context()));
        // clearHartbeatInfo empties both order-end strings and leaves the temporary lock value in
        // place.
        app.clearHartbeatInfo(context());
        assertEquals("", app.get_ebike_order_end(context()));
        assertEquals("", app.get_battery_order_end(context()));
        assertEquals("B1001", app.get_ebike_temp_lock(context()));

        AboutActivity a = launch(AboutActivity.class), b = launch(AboutActivity.class);
        // Both launched activities end up finishing, so exit() reaches every activity the
        // application has running.
        MyApplication.getInstance().exit();
        assertTrue(a.isFinishing() && b.isFinishing());

        // MyApplication.onCreate installed the crash handler; it writes the crash, then the handler before it runs.
        CustomCrashHandler handler = CustomCrashHandler.getInstance();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        // The handler that was default before the app's own, read from its private field so the
        // finally block can restore it.
        Thread.UncaughtExceptionHandler before = (Thread.UncaughtExceptionHandler) privateField(handler, "mDefaultHandler");
        File dir = new File(context().getFilesDir(), "crash");
        List<String> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e.getMessage() + " " + dir.list().length));
        try {
            // Installing again makes the app's handler take the recording lambda as the handler it
            // passes the crash on to.
            handler.setCustomCrashHanler(context()); // as MyApplication.onCreate calls it
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // join returns only after the uncaught exception has been handled on the dying thread.
            thread.join();
            assertEquals("[boom 1]", seen.toString());
            String written = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
            assertTrue(written, written.startsWith("java.lang.IllegalStateException: boom"));
            // The file holds the stack trace, which names this test class because the throwing
            // lambda was defined here.
            assertTrue(written, written.contains("LibraryCallsTest"));
        } finally {
            // Restoring the earlier default and then installing again leaves the app's handler as
            // default, chained to the same handler as before the test.
            Thread.setDefaultUncaughtExceptionHandler(before); // back to the chain the app made
            handler.setCustomCrashHanler(context());
        }
    }
}
