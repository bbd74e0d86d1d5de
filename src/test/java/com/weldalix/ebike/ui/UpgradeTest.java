/*
 * Checks the app's update offer. A newer version is set on the backend, the splash opens the
 * update dialog activity, and the tests press its buttons. An optional update that is declined is
 * recorded and not offered again at the next start, though the about screen's manual check still
 * offers it. A forced update that is declined ends the splash, and accepting it downloads the APK
 * byte for byte.
 */
package com.weldalix.ebike.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.R;
import com.weldalix.ebike.ui.activity.AboutActivity;
import com.weldalix.ebike.ui.activity.CustomVersionDialogActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A newer version on the stand-in opens the update dialog; dismissing, forcing and downloading. */
public class UpgradeTest extends AppTest {

    /**
     * A relative path, so the backend generates and serves the bytes itself. Its last segment is
     * also the file name the download is expected to have.
     */
    private static final String APK = "files/ebike-1.1.0.apk";

    /** Starts the splash screen and opens the update dialog activity it starts; returns the dialog. */
    private AlertDialog versionDialog(SplashActivity[] splash) {
        // The splash is handed back through the one-element array because the method already
        // returns the dialog. Callers later check its finishing state or its next screen.
        splash[0] = launch(SplashActivity.class);
        Intent intent = nextScreen(splash[0]);
        assertEquals(CustomVersionDialogActivity.class.getName(), intent.getComponent().getClassName());
        launch(CustomVersionDialogActivity.class, intent);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionalUpdateDismissedIsRecordedAndSkippedOnTheNextStart() throws Exception {
        // Before any version is set, the manual check on the about screen must report that there
        // is no new version.
        AboutActivity about = launch(AboutActivity.class);
        about.findViewById(R.id.ll_feed_up).performClick();
        waitForToast("没有发现新版本！");

        // "0" as the last argument makes this update optional.
        backend.setAppVersion("1.1.0", APK, "修复问题", "0");
        login("13800000021");
        SplashActivity[] splash = new SplashActivity[1];
        AlertDialog dialog = versionDialog(splash);
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("发现新版本\n版本号：V1.1.0\n更新内容: 修复问题"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        // Declining is counted in the default shared preferences under this key; one press gives
        // 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context()).getInt("1.0.0upgatde", 0));
        assertEquals(MainActivity.class.getName(), nextScreen(splash[0]).getComponent().getClassName());

        // With the dismissal recorded, this start goes straight to main although the newer version
        // is still offered.
        SplashActivity again = launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextScreen(again).getComponent().getClassName());

        // The manual check on the same about screen ignores the record and opens the update dialog
        // again.
        about.findViewById(R.id.ll_feed_up).performClick();
        assertEquals(CustomVersionDialogActivity.class.getName(), nextScreen(about).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateDismissedFinishesTheSplashAndCommitDownloadsTheApk() throws Exception {
        // "1" makes the update forced, so declining it must not lead on to main.
        backend.setAppVersion("1.1.0", APK, "必须更新", "1");
        SplashActivity[] splash = new SplashActivity[1];
        versionDialog(splash).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertTrue(splash[0].isFinishing());
        assertNull(nextStarted(splash[0]));

        AlertDialog dialog = versionDialog(splash);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(context().getExternalFilesDir(null), "ebike-1.1.0.apk");
        // The download service is run repeatedly for up to 10000 ms, and the splash finishing is
        // taken as the sign that the download completed.
        waitFor("download success", 10000, () -> {
            runDownloadService();
            return splash[0].isFinishing();
        });
        // The saved file must match what a direct GET of the same path returns.
        assertArrayEquals(http("GET", APK, null, null), Files.readAllBytes(apk.toPath()));
    }
}
