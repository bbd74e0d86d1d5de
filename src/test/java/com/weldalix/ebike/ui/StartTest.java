/*
 * Runs the splash screen through its start paths, using the launch, run, nextStarted, nextScreen,
 * login and backend helpers that AppTest provides. With no saved token it opens login after a
 * delay. With a token the backend accepts it opens main and keeps the user's phone. With a
 * rejected token it opens login, and with the backend unreachable it opens main with a
 * network-error toast.
 */
package com.weldalix.ebike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.ui.activity.LoginActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The splash screen checks the version, refreshes the token and opens the main or the login screen. */
public class StartTest extends AppTest {

    @Test
    public void withoutTokenTheSplashOpensLoginAfterTwoSeconds() {
        SplashActivity splash = launch(SplashActivity.class);
        // Nothing may be started at 1500 ms, and login must be open by 3000 ms, so the splash
        // delay falls between the two.
        run(1500);
        assertNull(nextStarted(splash));
        run(1500);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withValidTokenTheSplashStoresTheUserAndOpensMain() throws Exception {
        // This login gives the splash a token to check, and the phone asserted below comes from
        // that check.
        login("13800000001");
        SplashActivity splash = launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        Preferences preferences = Preferences.getInstance(context());
        assertEquals("13800000001", preferences.getUserPhone());
    }

    @Test
    public void staleTokenOpensLoginAndNetworkErrorOpensMainWithToast() {
        // The backend knows no such token and rejects it, so the splash must turn to login rather
        // than main.
        Preferences.getInstance(context()).setToken("stale");
        SplashActivity splash = launch(SplashActivity.class);
        run(1500);
        assertNull(nextStarted(splash));
        assertEquals(LoginActivity.class.getName(), nextScreen(splash).getComponent().getClassName());

        // With the backend stopped the same stale token can't be checked, and the splash treats
        // this as a network error: main opens, not login.
        backend.stop();
        SplashActivity offline = launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextScreen(offline).getComponent().getClassName());
        assertEquals("网络似乎错误，请检查网络！", ShadowToast.getTextOfLatestToast());
    }
}
