package com.weldalix.ebike;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldalix.ebike.backend.BackendServer;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.http.HttpMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base of the job tests: a fresh backend stand-in on 127.0.0.1 for each test, the app pointed at it, and helpers to
 * let the app's threads and main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        StartApp.loopbackOnly();
        backend = new BackendServer(0);
        backend.start();
        System.setProperty("ebike.server.url", backend.baseUrl());
        HttpMethods.getInstance().switchServer();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app's threads work and the main looper run for about ms milliseconds of both clocks. */
    protected static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the app until the condition holds; fails after ms milliseconds. */
    protected static void waitFor(String what, long ms, Callable<Boolean> condition) {
        try {
            for (long t = 0; t < ms; t += 50) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) return;
                run(50);
            }
            if (condition.call()) return;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, joined by new lines. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Logs the phone in over the stand-in's HTTP API (captcha, SMS code, token) and stores the token as the app does. */
    protected String login(String phone) throws Exception {
        http("GET", "user/getcaptcha?captchaCode=" + phone, null, null);
        http("POST", "user/passcode", "{\"phone\":\"" + phone + "\",\"captcha\":\"" + backend.captchaText(phone) + "\"}", null);
        http("POST", "user/oauth/send", "{\"phone\":\"" + phone + "\"}", null);
        JsonObject result = call("POST", "user/oauth/token?phone=" + phone + "&cCode=" + backend.lastSmsCode(phone)
                + "&deviceToken=test", null, null).getAsJsonObject();
        String token = result.get("token").getAsString();
        Preferences preferences = Preferences.getInstance(context());
        preferences.setToken(token);
        preferences.setUserPhone(phone);
        return token;
    }

    /** Calls the stand-in over HTTP with the token and returns the envelope's result (fails on an error code). */
    protected com.google.gson.JsonElement call(String method, String path, String json, String token) throws Exception {
        JsonObject envelope = new Gson().fromJson(new String(http(method, path, json, token), StandardCharsets.UTF_8),
                JsonObject.class);
        if (envelope.get("code").getAsInt() != 600) throw new AssertionError(path + " -> " + envelope);
        return envelope.get("result");
    }

    protected byte[] http(String method, String path, String json, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        if (token != null) conn.setRequestProperty("Authorization", "bearer " + token);
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            return bytes.toByteArray();
        }
    }

    protected static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Ends the polling loops HartBeatService starts: they never stop by themselves and would take later tests' events. */
    @After
    @SuppressWarnings("deprecation")
    public void stopHeartbeatLoops() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("com.weldalix.ebike.service.HartBeatService")) {
                    t.stop();
                    break;
                }
            }
        }
    }
}
