/*
 * Abstract base for Robolectric tests of the whole app. Before each test it starts a new
 * BackendServer, stores it in the static alipayPayer and points the app's HTTP layer at its
 * address. After each test it stops the server, closes every activity built through controller()
 * and stops HartBeatService threads. Its Runner adds an interceptor that sends every instrumented
 * PayTask.payV2 call to the static alipayPays(), which marks the order paid on the current test's
 * server. The other helpers either drive time (real sleep plus the looper clock) or call the
 * server directly over HTTP to log in and pay without the UI.
 */
package com.weldalix.ebike;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.weldalix.ebike.backend.BackendServer;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.http.EbikeService;
import com.weldalix.ebike.http.HttpMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Base of the job tests: a fresh backend stand-in on 127.0.0.1 for each test, the app pointed at it, and helpers to
 * let the app's threads and main looper run.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    protected BackendServer backend;
    private static BackendServer alipayPayer;

    /**
     * Runs the tests with Alipay's PayTask.payV2 answered by alipayPays wherever a test instruments the app's call site
     * (@Config(instrumentedPackages = "…Activity$")). A shadow of PayTask cannot be used: Robolectric cannot
     * instrument its obfuscated constructor (ASM fails on it).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> list = new ArrayList<>(super.findInterceptors());
            // Added after Robolectric's own interceptors, which are all kept.
            list.add(new PaidAlipay());
            return list;
        }
    }

    /** Public and named: an anonymous interceptor was not applied. */
    public static class PaidAlipay extends Interceptor {
        public PaidAlipay() {
            // The method is named by class and method strings, so PayTask does not have to be
            // loaded to build the interceptor.
            super(new MethodRef("com.alipay.sdk.app.PayTask", "payV2"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature s) {
            // The function receives the class, the PayTask receiver and the call's arguments, so
            // p[0] is the order string and p[1] the boxed showLoading flag.
            return (c, task, p) -> alipayPays(task, (String) p[0], (Boolean) p[1]);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // This is the second route to the same method. The handle is found as (Object, String,
            // boolean) returning Map, and asType() adapts it to the call site's exact type, for
            // example one with a PayTask receiver. Both routes must end in alipayPays() with the
            // same parameter order.
            return MethodHandles.lookup().findStatic(AppTest.class, "alipayPays",
                    MethodType.methodType(Map.class, Object.class, String.class, boolean.class)).asType(type);
        }
    }

    /** Alipay's payer: pays the order of orderStr on the stand-in and answers "9000" as the Alipay app does. */
    public static Map<String, String> alipayPays(Object task, String orderStr, boolean showLoading) {
        // The order is marked paid on the server before the answer is returned, so any lookup of
        // it after payV2 returns finds it paid.
        String no = tradeNo(orderStr);
        alipayPayer.markPaid(no);
        Map<String, String> m = new HashMap<>();
        m.put("resultStatus", "9000");
        m.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"" + no + "\"}}");
        return m;
    }

    private static String tradeNo(String orderStr) {
        // Keeps only the value of out_trade_no: "a=1&out_trade_no=T42&sign=x" gives "T42". A
        // string without that key comes back unchanged, because the pattern does not match.
        return orderStr.replaceAll(".*out_trade_no=([^&]*).*", "$1");
    }

    @Before
    public void startBackend() throws Exception {
        StartApp.loopbackOnly();
        // The address is never assumed; everything below reads it back through baseUrl().
        backend = new BackendServer(0);
        backend.start();
        alipayPayer = backend;
        // Set before switchServer(), so the switch uses this test's address and not the previous
        // test's.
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
        // Each step sleeps 50 ms of real time for background threads, then advances the main
        // looper by the same 50 ms. ms is rounded up to whole steps, so run(120) makes three
        // steps, 150 ms in all.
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
                // idle() first runs what is already due without moving the clock, so a condition
                // that needs no time passes at once.
                shadowOf(getMainLooper()).idle();
                if (condition.call()) return;
                run(50);
            }
            // One last check after the final step, so a condition met during that step still
            // counts.
            if (condition.call()) return;
        } catch (Exception e) {
            // An exception from the condition becomes an AssertionError naming what was awaited.
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start, post-create, resume and visible.
        return controller(cls, intent).setup().get();
    }

    /**
     * Static so the static helpers can record controllers; it is emptied after every test.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** A screen's controller; the screen is closed after the test, so it leaves no receiver or BLE observer behind. */
    protected static <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        screens.add(c);
        return c;
    }

    @After
    public void closeScreens() {
        // Screens are closed newest first. Closing one the test already finished or destroyed may
        // throw, and that is ignored.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).close();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        screens.clear();
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        // Robolectric hands out each recorded start once, so a call consumes the intent it
        // returns.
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
        // A hidden view hides its whole subtree, so its children are not visited; texts are
        // gathered depth first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Logs the phone in over the stand-in's HTTP API (captcha, SMS code, token) and stores the token as the app does. */
    protected String login(String phone) throws Exception {
        // The order matters: captcha first, then the passcode checked with the answer read from
        // backend.captchaText(), then the SMS send, and last the token request with
        // backend.lastSmsCode().
        http("GET", "user/getcaptcha?captchaCode=" + phone, null, null);
        http("POST", "user/passcode", "{\"phone\":\"" + phone + "\",\"captcha\":\"" + backend.captchaText(phone) + "\"}", null);
        http("POST", "user/oauth/send", "{\"phone\":\"" + phone + "\"}", null);
        JsonObject result = call("POST", "user/oauth/token?phone=" + phone + "&cCode=" + backend.lastSmsCode(phone)
                + "&deviceToken=test", null, null).getAsJsonObject();
        String token = result.get("token").getAsString();
        Preferences preferences = Preferences.getInstance(context());
        // Storing the token and phone in Preferences makes screens launched afterwards see a
        // logged-in user.
        preferences.setToken(token);
        preferences.setUserPhone(phone);
        return token;
    }

    /** Calls the stand-in over HTTP with the token and returns the envelope's result (fails on an error code). */
    protected com.google.gson.JsonElement call(String method, String path, String json, String token) throws Exception {
        JsonObject envelope = envelope(method, path, json, token);
        // 600 is the success code; any other code fails the test with the path and the whole
        // envelope.
        if (envelope.get("code").getAsInt() != 600) throw new AssertionError(path + " -> " + envelope);
        return envelope.get("result");
    }

    /** The code of the stand-in's answer to the call (600 for success, else an error code). */
    protected int envelopeCode(String method, String path, String token) throws Exception {
        return envelope(method, path, null, token).get("code").getAsInt();
    }

    private JsonObject envelope(String method, String path, String json, String token) throws Exception {
        return new Gson().fromJson(new String(http(method, path, json, token), StandardCharsets.UTF_8), JsonObject.class);
    }

    protected byte[] http(String method, String path, String json, String token) throws Exception {
        // Paths are joined straight onto baseUrl(), so they are written without a leading slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        // The token is sent as "bearer <token>" in Authorization; a null token sends no header.
        if (token != null) conn.setRequestProperty("Authorization", "bearer " + token);
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status 400 and above is read from the error stream so that error envelopes can still be
        // parsed. That stream may be null, which try-with-resources allows and the loop checks,
        // and the body is then empty.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read() returns -1 at the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            return bytes.toByteArray();
        }
    }

    protected static String encode(String s) throws Exception {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Runs FileDownloader's in-process service once the app has asked for it (startService is only recorded). */
    protected static void runDownloadService() {
        Intent service;
        // Drains every recorded service start. Only FileDownloader's shared main-process service
        // is built and given one start command (flags 0, start id 1); the others are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /** HartBeatService polls on an endless thread: stop it, so that it takes no later test's heartbeat events. */
    @After
    @SuppressWarnings({"deprecation", "removal"})
    public void stopHeartbeatThreads() {
        for (Thread t : heartbeatThreads()) t.stop();
    }

    /** The threads running HartBeatService's polling loop. */
    protected static List<Thread> heartbeatThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // The prefix also matches HartBeatService's inner and anonymous classes, whose
                // names begin with it followed by $, so a thread is found while any of that code
                // is on its stack.
                if (e.getClassName().startsWith("com.weldalix.ebike.service.HartBeatService")) {
                    threads.add(t);
                    break;
                }
            }
        }
        return threads;
    }

    /** The next screen of the app that was started (waits for it; skips system screens such as Bluetooth's). */
    protected static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        // Intents without a component, such as a system request, are consumed and passed over. The
        // one-slot array carries the match out of the lambda.
        waitFor("next screen of " + activity, 5000, () -> (next[0] = nextStarted(activity)) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    /** Runs HartBeatService as the app does (startService is only recorded here); its thread is stopped after the test. */
    protected static com.weldalix.ebike.service.HartBeatService heartBeat() {
        // Only onCreate() runs here; no start command is delivered.
        return Robolectric.buildService(com.weldalix.ebike.service.HartBeatService.class).create().get();
    }

    /** Pays an Alipay order (type 0 recharge, 1 deposit, 3 month card) on the stand-in as earlier; returns its number. */
    protected String payAlipayOrder(String token, int type, int money) throws Exception {
        // Asks the server for an Alipay pre-order, then marks its trade number paid directly,
        // without going through the app or the interceptor.
        String no = tradeNo(call("POST", "pay/ali/preOrder?money=" + money + "&type=" + type, null, token)
                .getAsJsonObject().get("orderStr").getAsString());
        backend.markPaid(no);
        return no;
    }

    /** Pays the 299 deposit on the stand-in (an Alipay order of type 1); returns the order number. */
    protected String payDeposit(String token) throws Exception {
        return payAlipayOrder(token, 1, 299);
    }

    /** The user as the stand-in holds it (user/token/refresh). */
    protected JsonObject storedUser(String token) throws Exception {
        return call("POST", "user/token/refresh", null, token).getAsJsonObject();
    }

    /** The first activity of class cls that a starts within ms, or null; other activities it starts are passed over. */
    protected static Intent started(Activity a, Class<?> cls, long ms) {
        // Checks every 50 ms, and t <= ms makes ms=8000 about 161 rounds. Each pass drains all
        // recorded starts, so non-matching intents are consumed and lost to later helpers.
        for (long t = 0; t <= ms; t += 50) {
            for (Intent i; (i = nextStarted(a)) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
            }
            run(50);
        }
        return null;
    }

    /** The first activity of class cls that a starts within 8 s; fails if it starts none. */
    protected static Intent started(Activity a, Class<?> cls) {
        Intent i = started(a, cls, 8000);
        if (i == null) throw new AssertionError(cls.getSimpleName() + " not started");
        return i;
    }

    /** The next activity a started for result whose action or class name is what; others are passed over. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity a, String what) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            Intent i = r.intent;
            // && binds tighter than ||, so a match is either the action or, for an explicit
            // intent, the class name.
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                return r;
            }
        }
        // Throws at once if nothing matches, without waiting; every intent looked at has been
        // consumed.
        throw new AssertionError("not started: " + what);
    }

    /** Runs the app until the latest toast reads text; fails after 10 s. */
    protected static void waitForToast(String text) {
        // Only the latest toast counts, so a matching toast followed by another one is missed.
        waitFor("toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Whether the activity's window shows the text among its visible texts. */
    protected static boolean showsText(Activity a, String text) {
        // The decor view covers the whole window, so both the title bar and the content are
        // searched, though only their visible texts.
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /** Grants the location permissions the map and the ride need. */
    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The value of a private field of o (the stand-in's or the app's state no accessor shows). */
    protected static Object privateField(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass raises NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Makes the app's next call to the endpoint fail as a dropped connection does (its client gets an interceptor). */
    protected static void dropNextCall(String endpoint) throws Exception {
        AtomicBoolean dropped = new AtomicBoolean();
        // The app's Retrofit is read for its client and settings. Only ebikeService is replaced;
        // the retrofit field is left as it was.
        Retrofit app = (Retrofit) privateField(HttpMethods.getInstance(), "retrofit");
        OkHttpClient client = ((OkHttpClient) app.callFactory()).newBuilder().addInterceptor(chain -> {
            // compareAndSet lets exactly one request fail, the first whose path ends with "/" +
            // endpoint, even when calls run on several threads. All other requests go through.
            if (chain.request().url().encodedPath().endsWith("/" + endpoint) && dropped.compareAndSet(false, true)) {
                throw new IOException("connection dropped");
            }
            return chain.proceed(chain.request());
        }).build();
        Field f = HttpMethods.class.getDeclaredField("ebikeService");
        f.setAccessible(true);
        // From here the app's calls go through the new client, until something replaces
        // ebikeService again.
        f.set(HttpMethods.getInstance(), app.newBuilder().client(client).build().create(EbikeService.class));
    }

    /** The live java.util.Timer threads. */
    protected static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        // java.util.Timer names its threads "Timer-" plus a number by default, so timers given
        // another name are not found.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        return timers;
    }
}
