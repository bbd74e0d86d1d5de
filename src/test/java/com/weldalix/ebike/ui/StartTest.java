package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.ui.activity.LoginActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J1: the splash screen checks the version, refreshes the token and opens the main or the login screen. */
public class StartTest extends AppTest {

    @Test
    public void withoutTokenTheSplashOpensLoginAfterTwoSeconds() {
        SplashActivity splash = launch(SplashActivity.class);
        run(1500);
        assertNull(nextStarted(splash));
        run(1500);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withValidTokenTheSplashStoresTheUserAndOpensMain() throws Exception {
        login("13800000001");
        SplashActivity splash = launch(SplashActivity.class);
        Intent[] next = new Intent[1];
        waitFor("next screen", 5000, () -> (next[0] = nextStarted(splash)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        Preferences preferences = Preferences.getInstance(context());
        assertEquals("13800000001", preferences.getUserPhone());
    }

    @Test
    public void staleTokenOpensLoginAndNetworkErrorOpensMainWithToast() {
        Preferences.getInstance(context()).setToken("stale");
        SplashActivity splash = launch(SplashActivity.class);
        run(1500);
        assertNull(nextStarted(splash));
        Intent[] next = new Intent[1];
        waitFor("login screen", 3000, () -> (next[0] = nextStarted(splash)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());

        backend.stop();
        SplashActivity offline = launch(SplashActivity.class);
        waitFor("main screen", 5000, () -> (next[0] = nextStarted(offline)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("网络似乎错误，请检查网络！", ShadowToast.getTextOfLatestToast());
    }
}
