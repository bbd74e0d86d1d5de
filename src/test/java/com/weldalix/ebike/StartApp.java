/*
 * Runs the whole app under Robolectric against a local BackendServer. The server starts on a free
 * port, HttpMethods is pointed at its URL, and SplashActivity is built. Each round lets threads
 * and the main looper run for about four seconds, then builds the next started activity from its
 * intent. It stops after eight hops, or when nothing was started or the intent has no component.
 * The screen reached and any dialog still showing are printed by walking their view trees, while
 * loopbackOnly refuses any connection that is not to the local host.
 */
package com.weldalix.ebike;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalix.ebike.backend.BackendServer;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): runs the app under Robolectric against the backend stand-in loaded with
 * stubs/backend/data.json, opens SplashActivity, follows the activities it starts and prints the screen reached.
 * Run with `mvn -q test -Dtest=StartApp`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Installed before the server and any app code start, so every later lookup and connection
        // passes through the guard.
        loopbackOnly();
        // Port 0 lets the server take any free port; baseUrl() reports the one it got.
        BackendServer server = new BackendServer(0);
        server.load(new File("stubs/backend/data.json"));
        server.start();
        try {
            System.setProperty("ebike.server.url", server.baseUrl());
            HttpMethods.getInstance().switchServer();
            System.out.println("Backend stand-in: " + server.baseUrl());
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Eight hops at most, so activities that keep starting one another cannot loop
            // forever.
            for (int i = 0; i < 8; i++) {
                run(4000);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) break;
                // An intent without a component is implicit and aimed outside the app, so there is
                // no class to build.
                if (next.getComponent() == null) {
                    System.out.println("Started outside the app: " + next);
                    break;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                        next.getComponent().getClassName(), true, StartApp.class.getClassLoader());
                System.out.println("-> " + cls.getName());
                // Passing the intent along lets the new activity read its extras as it would on a
                // device.
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
            System.out.println("Screen reached: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
            // check.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog on top:");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the app's threads work and the main looper run for about ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        // The real sleep lets background threads finish their network calls, and idleFor moves the
        // paused main looper on by the same 100 ms so posted and delayed work runs; run(4000)
        // makes 40 such steps.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void print(View v) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Refuses look-ups of and connections to any host but the loopback one (the app's SDKs try their own hosts). */
    @SuppressWarnings("removal")
    static void loopbackOnly() {
        // A security manager that is already installed is left as it is, and no guard is added.
        if (System.getSecurityManager() != null) return;
        try {
            System.setSecurityManager(new SecurityManager() {
                // Both general permission checks allow everything, so only connections are
                // restricted.
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkPermission(java.security.Permission perm, Object context) {
                }

                @Override
                public void checkConnect(String host, int port) {
                    // Loopback is matched by name, any 127.x address and both spellings of IPv6
                    // ::1; every other host is refused, including name lookups, which reach
                    // checkConnect with port -1.
                    if (!host.equals("localhost") && !host.startsWith("127.") && !host.equals("::1")
                            && !host.equals("0:0:0:0:0:0:0:1")) {
                        throw new SecurityException("no outside host in the start command: " + host);
                    }
                }

                @Override
                public void checkConnect(String host, int port, Object context) {
                    checkConnect(host, port);
                }
            });
        } catch (UnsupportedOperationException e) {
            // Newer JDKs throw UnsupportedOperationException from setSecurityManager unless it is
            // enabled; the run then goes on without the guard.
            System.out.println("No connection guard on this JDK: " + e);
        }
    }
}
