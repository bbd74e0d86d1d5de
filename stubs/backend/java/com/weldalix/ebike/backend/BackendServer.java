/*
 * Stand-in for the app's backend server, which can't be had. It is a small HTTP server (the JDK's
 * com.sun.net.httpserver and Gson, no framework) on 127.0.0.1 only, under the base path /ebike/,
 * with its state in memory. It answers the endpoints EbikeService and HttpMethods.getCaptcha call
 * and computes every answer from its state and the request. The machines it would command (bike
 * locks, battery docks) and the payment side are played through its Java API (tests and the start
 * command): failLock, slowLock, closeLock, returnBattery, markPaid. SMS codes are kept by a
 * stand-in SMS gateway (logged, and read through lastSmsCode).
 */
package com.weldalix.ebike.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class BackendServer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    // Prices (money is kept in cents; every started minute is charged).
    static final long RIDE_CENTS_PER_MIN = 5;      // bike without a battery order running: 0.05 元/min
    static final long POWERED_CENTS_PER_MIN = 10;  // bike while a battery order runs: 0.10 元/min
    static final long BATTERY_CENTS_PER_MIN = 10;  // battery order: 0.10 元/min, free while a month card runs
    static final int CARD_DAYS_PER_MONTH = 30;
    static final long DEFAULT_DEPOSIT_CENTS = 29900; // deposit owed unless the data file says otherwise
    static final long DAY = 86400000L;
    static final String WX_APP_ID = "wx0000000000000000"; // the WeChat app id the app holds (WXPayManager.APP_ID)
    static final String WX_PARTNER_ID = "1500000001";
    static final String ALI_APP_ID = "2021000000000001";
    static final String SIGN_KEY = "ebike-stand-in-sign-key";
    static final String BASE = "/ebike/";

    static class Fail extends RuntimeException {
        final int code;
        final int http;

        Fail(int code, String msg) {
            this(code, msg, 200);
        }

        Fail(int code, String msg, int http) {
            super(msg);
            this.code = code;
            this.http = http;
        }
    }

    static class Rec {
        int kind; // recharge: method (0 WeChat, 1 Alipay); consume: type (0 ride, 1 battery, 2 month card)
        long time;
        long cents;

        Rec(int kind, long time, long cents) {
            this.kind = kind;
            this.time = time;
            this.cents = cents;
        }
    }

    static class User {
        String id, phone, name = "", avatar = "", poID = "", token;
        Integer sex;
        Long birthday;
        int auth;
        long balance, heldDeposit, cardUntil, created, updated;
        List<Rec> recharges = new ArrayList<Rec>();
        List<Rec> consumes = new ArrayList<Rec>();
        Map<String, String> events = new LinkedHashMap<String, String>();
    }

    /** A bike (lock) or a battery dock: the device the server commands. */
    static class Dev {
        String sn, mac;
        boolean dock, open;
        double lat, lon;
        String cmd;          // pending command: "open", "close", "release"
        boolean cmdFail, failNext;
        int pings, slowNext;
    }

    static class Battery {
        String sn, dock, order;
    }

    static class Area {
        String name, place;
        double lat, lon;
        int radius;
    }

    static class Ride {
        String id, user, sn, place, desc;
        long start, end;
        int lock;
        boolean free;
        double slat, slon, elat, elon;
        long costU, costP;
    }

    static class BatOrder {
        String id, user, bat, startDock, endDock;
        long start, end, cost;
        boolean released;
    }

    static class PayOrder {
        String no, user;
        int type, method, months;
        long cents, credit;
        boolean paid;
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random rnd = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, String> sms = new HashMap<String, String>();
    private final Map<String, Dev> devs = new LinkedHashMap<String, Dev>();
    private final Map<String, Battery> batteries = new LinkedHashMap<String, Battery>();
    private final List<Area> areas = new ArrayList<Area>();
    private final List<long[]> packages = new ArrayList<long[]>();   // {recharge cents, give cents}
    private final List<long[]> cardPrices = new ArrayList<long[]>(); // {price cents, months}
    private final List<Ride> rides = new ArrayList<Ride>();
    private final List<BatOrder> batOrders = new ArrayList<BatOrder>();
    private final Map<String, PayOrder> payOrders = new HashMap<String, PayOrder>();
    private final Map<String, List<Map<String, Object>>> tracks = new HashMap<String, List<Map<String, Object>>>();
    private final List<String> feedback = new ArrayList<String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private String[] appVersion; // version, url, content, must
    private long depositCents = DEFAULT_DEPOSIT_CENTS;
    private int freeDays;
    private int seq;

    public BackendServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext(BASE, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    // ------------------------------------------------------------------ Java API

    public void start() {
        server.start();
        System.out.println("[backend] listening on " + baseUrl());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public synchronized void load(File dataJson) {
        JsonObject o;
        try {
            o = gson.fromJson(new String(Files.readAllBytes(dataJson.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (o.has("deposit")) depositCents = cents(o.get("deposit").getAsFloat());
        if (o.has("freeDays")) freeDays = o.get("freeDays").getAsInt();
        for (JsonElement e : arr(o, "bikes")) {
            JsonObject b = e.getAsJsonObject();
            addBike(b.get("sn").getAsString(), b.get("mac").getAsString(), b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble());
        }
        for (JsonElement e : arr(o, "docks")) {
            JsonObject d = e.getAsJsonObject();
            List<String> sns = new ArrayList<String>();
            for (JsonElement s : arr(d, "batteries")) sns.add(s.getAsString());
            addDock(d.get("sn").getAsString(), d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble(), sns.toArray(new String[0]));
        }
        for (JsonElement e : arr(o, "areas")) {
            JsonObject a = e.getAsJsonObject();
            addArea(a.get("name").getAsString(), a.get("place").getAsString(), a.get("latitude").getAsDouble(),
                    a.get("longitude").getAsDouble(), a.get("radius").getAsInt());
        }
        for (JsonElement e : arr(o, "rechargePackages")) {
            addRechargePackage(e.getAsJsonObject().get("recharge").getAsFloat(), e.getAsJsonObject().get("give").getAsFloat());
        }
        for (JsonElement e : arr(o, "cardPrices")) {
            addCardPrice(e.getAsJsonObject().get("price").getAsFloat(), e.getAsJsonObject().get("month").getAsInt());
        }
        if (o.has("appVersion")) {
            JsonObject v = o.getAsJsonObject("appVersion");
            setAppVersion(v.get("version").getAsString(), v.get("url").getAsString(), v.get("content").getAsString(), v.get("must").getAsString());
        }
    }

    public synchronized void addBike(String sn, String mac, double lat, double lon) {
        Dev d = new Dev();
        d.sn = sn;
        d.mac = mac.replace(":", "").toUpperCase();
        d.lat = lat;
        d.lon = lon;
        devs.put(sn, d);
    }

    public synchronized void addDock(String sn, double lat, double lon, String... batterySns) {
        Dev d = new Dev();
        d.sn = sn;
        d.dock = true;
        d.lat = lat;
        d.lon = lon;
        devs.put(sn, d);
        for (String b : batterySns) {
            Battery bat = new Battery();
            bat.sn = b;
            bat.dock = sn;
            batteries.put(b, bat);
        }
    }

    public synchronized void addArea(String name, String place, double lat, double lon, int radiusMetres) {
        Area a = new Area();
        a.name = name;
        a.place = place;
        a.lat = lat;
        a.lon = lon;
        a.radius = radiusMetres;
        areas.add(a);
    }

    public synchronized void addRechargePackage(float recharge, float give) {
        packages.add(new long[]{cents(recharge), cents(give)});
    }

    public synchronized void addCardPrice(float price, int month) {
        cardPrices.add(new long[]{cents(price), month});
    }

    /** url may be relative to baseUrl() ("files/app.apk"); the stand-in then serves generated bytes for it. */
    public synchronized void setAppVersion(String version, String url, String content, String must) {
        appVersion = new String[]{version, url, content, must};
        if (!url.contains("://") && url.startsWith("files/")) {
            byte[] apk = new byte[256 * 1024];
            new Random(version.hashCode()).nextBytes(apk);
            apk[0] = 'P';
            apk[1] = 'K';
            apk[2] = 3;
            apk[3] = 4;
            files.put(url.substring("files/".length()), apk);
        }
    }

    public synchronized String lastSmsCode(String phone) {
        return sms.get(phone);
    }

    public synchronized String captchaText(String phone) {
        return captchas.get(phone);
    }

    /** The payer's side: the pay order is paid, and the payment is applied to the user at once. */
    public synchronized void markPaid(String outTradeNo) {
        PayOrder p = payOrders.get(outTradeNo);
        if (p == null || p.paid) return;
        p.paid = true;
        User u = users.get(p.user);
        long now = System.currentTimeMillis();
        if (p.type == 0) {
            u.balance += p.credit;
        } else if (p.type == 1) {
            u.heldDeposit = p.cents;
            u.poID = p.no;
        } else {
            u.cardUntil = Math.max(now, u.cardUntil) + p.months * CARD_DAYS_PER_MONTH * DAY;
        }
        u.recharges.add(new Rec(p.method, now, p.cents));
    }

    /** The next command sent to this bike's lock (or dock) fails. */
    public synchronized void failLock(String sn) {
        devs.get(sn).failNext = true;
    }

    /** The next command sent to this bike's lock (or dock) takes this many pings before it is done. */
    public synchronized void slowLock(String sn, int pings) {
        devs.get(sn).slowNext = pings;
    }

    /** The rider closes the lock by hand at a point: inside a parking area the ride ends, outside it is locked. */
    public synchronized void closeLock(String sn, double lat, double lon) {
        Dev b = devs.get(sn);
        b.lat = lat;
        b.lon = lon;
        b.open = false;
        b.cmd = null;
        Ride r = rideOfBike(sn);
        if (r == null) return;
        Area a = areaAt(lat, lon);
        if (a != null) {
            endRide(r, lat, lon, a.place, "");
        } else {
            r.lock = 1;
            users.get(r.user).events.put("ebike_temp_lock", sn);
        }
    }

    /** A battery is put into a dock; a running battery order on it ends. */
    public synchronized void returnBattery(String batterySn, String dockSn) {
        Battery bat = batteries.get(batterySn);
        if (bat == null) {
            bat = new Battery();
            bat.sn = batterySn;
            batteries.put(batterySn, bat);
        }
        bat.dock = dockSn;
        if (bat.order == null) return;
        BatOrder o = batOrder(bat.order);
        bat.order = null;
        User u = users.get(o.user);
        long now = System.currentTimeMillis();
        long secs = (now - o.start) / 1000;
        o.end = now;
        o.endDock = dockSn;
        o.cost = batteryCost(u, secs);
        u.balance -= o.cost;
        if (o.cost > 0) u.consumes.add(new Rec(1, now, o.cost));
        u.events.put("battery_order_end", money(o.cost) + "," + secs);
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            if (path.startsWith("files/")) {
                byte[] f;
                synchronized (this) {
                    f = files.get(path.substring("files/".length()));
                }
                if (f == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", f);
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            Object result;
            try {
                synchronized (this) {
                    result = route(ex.getRequestMethod() + " " + path, q, body, ex);
                }
            } catch (Fail f) {
                if (f.http != 200) {
                    reply(ex, f.http, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
                } else {
                    json(ex, f.code, f.getMessage(), null);
                }
                return;
            }
            if (result instanceof byte[]) reply(ex, 200, "image/png", (byte[]) result);
            else json(ex, 600, null, result);
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 606, "系统错误", null);
        } finally {
            ex.close();
        }
    }

    private Object route(String call, Map<String, String> q, byte[] body, HttpExchange ex) {
        long now = System.currentTimeMillis();
        switch (call) {
            case "GET user/getcaptcha": {
                String text = "";
                String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
                for (int i = 0; i < 4; i++) text += chars.charAt(rnd.nextInt(chars.length()));
                captchas.put(q.get("captchaCode"), text);
                return captchaPng(text);
            }
            case "POST user/passcode": {
                JsonObject b = jsonBody(body);
                String phone = str(b, "phone");
                String text = captchas.get(phone);
                if (text == null || !text.equalsIgnoreCase(str(b, "captcha"))) throw new Fail(602, "验证码错误");
                return phone;
            }
            case "POST user/oauth/send": {
                String phone = str(jsonBody(body), "phone");
                if (phone == null || phone.isEmpty()) throw new Fail(606, "手机号错误");
                String code = String.format("%06d", rnd.nextInt(1000000));
                sms.put(phone, code);
                System.out.println("[backend] SMS to " + phone + ": 验证码 " + code);
                return phone;
            }
            case "POST user/oauth/token": {
                String phone = q.get("phone");
                String code = sms.get(phone);
                if (code == null || !code.equals(q.get("cCode"))) throw new Fail(603, "短信验证码错误");
                User u = users.get(phone);
                if (u == null) {
                    u = new User();
                    u.id = String.valueOf(users.size() + 1);
                    u.phone = phone;
                    u.created = u.updated = now;
                    users.put(phone, u);
                }
                if (u.token != null) tokens.remove(u.token);
                u.token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
                tokens.put(u.token, u);
                Map<String, Object> m = userJson(u);
                m.put("token", u.token);
                return m;
            }
            case "POST hartbeat": {
                User u = tokens.get(token(ex));
                // The app matches an HTTP 401 only by the reason-less status text "HTTP 401 ", which this JDK
                // server cannot send (it always adds "Unauthorized"), so a stale token gets code 401 in the envelope.
                if (u == null) throw new Fail(401, "登录已失效");
                Map<String, String> events = new LinkedHashMap<String, String>(u.events);
                u.events.clear();
                return events;
            }
            case "GET api/app/upgrade": {
                Map<String, String> m = new LinkedHashMap<String, String>();
                if (appVersion == null || compareVersions(q.get("version"), appVersion[0]) >= 0) {
                    m.put("status", "0");
                    return m;
                }
                m.put("status", "1");
                m.put("version", appVersion[0]);
                m.put("url", appVersion[1].contains("://") ? appVersion[1] : baseUrl() + appVersion[1]);
                m.put("content", appVersion[2]);
                m.put("must", appVersion[3]);
                return m;
            }
            case "GET api/bike/mac": {
                Dev b = devs.get(q.get("sn"));
                if (b == null || b.dock) throw new Fail(605, "车辆不存在");
                return b.mac;
            }
            default:
                break;
        }
        User u = auth(ex);
        switch (call) {
            case "POST user/token/refresh":
                return userJson(u);
            case "POST user/update": {
                if (q.get("name") != null) u.name = q.get("name");
                else if (q.get("sex") != null) u.sex = Integer.valueOf(q.get("sex"));
                else if (q.get("birthday") != null) u.birthday = Long.valueOf(q.get("birthday"));
                else throw new Fail(606, "参数错误");
                u.updated = now;
                return userJson(u);
            }
            case "POST user/avatar": {
                String name = "avatar-" + u.id + "-" + (++seq) + ".jpg";
                files.put(name, firstPart(body, ex.getRequestHeaders().getFirst("Content-Type")));
                u.avatar = baseUrl() + "files/" + name;
                u.updated = now;
                return u.avatar;
            }
            case "POST user/logout":
                tokens.remove(u.token);
                u.token = null;
                return u.id;
            case "POST user/realName/auth": {
                String name = q.get("name");
                String idcard = q.get("idcard");
                if (name == null || name.isEmpty() || idcard == null || !idcard.matches("^\\d{15}$|^\\d{17}[0-9Xx]$")) {
                    throw new Fail(606, "身份信息有误");
                }
                u.auth = 1;
                return name;
            }
            case "POST user/feedback": {
                String content = q.get("content");
                if (content == null || content.trim().isEmpty()) throw new Fail(606, "反馈内容不能为空");
                feedback.add(u.phone + ": " + content);
                return String.valueOf(feedback.size());
            }
            case "GET user/free/left": {
                Map<String, Integer> m = new LinkedHashMap<String, Integer>();
                m.put("left", freeLeft(u));
                m.put("term", freeDays);
                return m;
            }
            case "POST nearby":
            case "POST dock/nearby": {
                boolean dock = call.startsWith("POST dock");
                double lat = dbl(q, "latitude"), lon = dbl(q, "longitude"), radius = dbl(q, "radius");
                List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                for (Dev d : devs.values()) {
                    if (d.dock != dock || (!dock && rideOfBike(d.sn) != null) || distance(lat, lon, d.lat, d.lon) > radius) continue;
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("sn", d.sn);
                    m.put("latitude", d.lat);
                    m.put("longitude", d.lon);
                    data.add(m);
                }
                return Collections.singletonMap("data", data);
            }
            case "GET fence": {
                final double lat = dbl(q, "latitude"), lon = dbl(q, "longitude");
                List<Area> sorted = new ArrayList<Area>(areas);
                Collections.sort(sorted, new Comparator<Area>() {
                    @Override
                    public int compare(Area a, Area b) {
                        return Double.compare(distance(lat, lon, a.lat, a.lon), distance(lat, lon, b.lat, b.lon));
                    }
                });
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Area a : sorted) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("name", a.name);
                    m.put("place", a.place);
                    m.put("location", a.lon + "," + a.lat);
                    m.put("radius", a.radius);
                    list.add(m);
                }
                return list;
            }
            // ---------------- bike rides
            case "POST rent/begin": {
                checkCanRent(u);
                if (openRide(u) != null) throw new Fail(631, "您有未结束的订单");
                Dev b = devs.get(q.get("id"));
                if (b == null || b.dock) throw new Fail(605, "车辆不存在");
                if (rideOfBike(b.sn) != null) throw new Fail(632, "车辆已被占用");
                Ride r = new Ride();
                r.id = String.valueOf(++seq);
                r.user = u.phone;
                r.sn = b.sn;
                r.start = now;
                r.free = freeLeft(u) > 0;
                r.slat = dbl(q, "latitude");
                r.slon = dbl(q, "longitude");
                rides.add(r);
                command(b, "open");
                return b.sn;
            }
            case "POST rent/ping": {
                Ride r = openRide(u);
                if (r == null || !r.sn.equals(q.get("id"))) throw new Fail(605, "订单不存在");
                Dev b = devs.get(r.sn);
                try {
                    if (ping(b, "open")) {
                        b.open = true;
                        r.start = now;
                        u.events.put("ebike_order_start", String.valueOf(now));
                    } else if (!b.open && r.lock == 0) {
                        throw new Fail(606, "开锁失败");
                    }
                } catch (Fail f) {
                    if (f.code == 601) rides.remove(r);
                    throw f;
                }
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("orderId", r.id);
                m.put("sID", r.sn);
                return m;
            }
            case "POST rent/using": {
                Ride r = openRide(u);
                if (r == null) throw new Fail(605, "没有进行中的订单");
                long[] c = rideCost(r, now);
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("lock", String.valueOf(r.lock));
                m.put("orderId", r.id);
                m.put("time", String.valueOf(c[1] + c[3]));
                m.put("money", money(c[0] + c[2]));
                m.put("sID", r.sn);
                return m;
            }
            case "POST temp/lock": {
                Ride r = rideOf(u, q.get("sID"));
                command(devs.get(r.sn), "close");
                return r.id;
            }
            case "POST temp/lock/ping": {
                Ride r = rideOf(u, q.get("sID"));
                Dev b = devs.get(r.sn);
                if (ping(b, "close")) {
                    b.open = false;
                    r.lock = 1;
                } else if (r.lock == 0) {
                    throw new Fail(606, "关锁失败");
                }
                return r.id;
            }
            case "POST temp/continue": {
                Ride r = rideOf(u, q.get("sID"));
                if (r.lock == 0) throw new Fail(641, "车锁已打开");
                command(devs.get(r.sn), "open");
                return r.id;
            }
            case "POST temp/unlock/ping": {
                Ride r = rideOf(u, q.get("sID"));
                Dev b = devs.get(r.sn);
                if (ping(b, "open")) {
                    b.open = true;
                    r.lock = 0;
                } else if (r.lock == 1) {
                    throw new Fail(606, "开锁失败");
                }
                return r.id;
            }
            case "POST rent/end": {
                Ride r = rideOf(u, q.get("sID"));
                String desc = q.get("desc");
                endRide(r, dbl(q, "latitude"), dbl(q, "longitude"), q.get("place"), desc == null ? "" : desc);
                return r.id;
            }
            case "POST location/upload/android": {
                JsonObject b = jsonBody(body);
                String orderId = str(b, "orderId");
                Ride r = null;
                for (Ride x : rides) if (x.id.equals(orderId) && x.user.equals(u.phone)) r = x;
                if (r == null) throw new Fail(605, "订单不存在");
                List<Map<String, Object>> t = tracks.get(r.id);
                if (t == null) tracks.put(r.id, t = new ArrayList<Map<String, Object>>());
                for (JsonElement e : arr(b, "list")) {
                    Map<String, Object> p = new LinkedHashMap<String, Object>();
                    p.put("loc", e.getAsJsonObject().get("loc").getAsString());
                    p.put("time", e.getAsJsonObject().get("time").getAsLong());
                    t.add(p);
                }
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("orderId", r.id);
                m.put("count", String.valueOf(t.size()));
                return m;
            }
            case "GET track/list": {
                List<Object> list = new ArrayList<Object>();
                for (int i = rides.size() - 1; i >= 0; i--) {
                    Ride r = rides.get(i);
                    if (r.end == 0 || !r.user.equals(u.phone)) continue;
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("id", r.id);
                    m.put("sID", r.sn);
                    m.put("money", (r.costU + r.costP) / 100f);
                    m.put("slon", r.slon);
                    m.put("slat", r.slat);
                    m.put("elon", r.elon);
                    m.put("elat", r.elat);
                    m.put("time", r.start);
                    m.put("finishTime", r.end);
                    list.add(m);
                }
                return page(list, q);
            }
            case "GET track/detail": {
                String orderId = q.get("orderId");
                for (Ride r : rides) {
                    if (r.id.equals(orderId) && r.user.equals(u.phone)) {
                        List<Map<String, Object>> t = tracks.get(orderId);
                        return t == null ? new ArrayList<Map<String, Object>>() : t;
                    }
                }
                throw new Fail(605, "订单不存在");
            }
            // ---------------- batteries
            case "POST dock/rent/begin": {
                checkCanRent(u);
                if (openBat(u) != null) throw new Fail(631, "您有未结束的订单");
                String sid = q.get("sID");
                Battery bat = batteries.get(sid);
                if (bat == null) {
                    Dev d = devs.get(sid);
                    if (d == null || !d.dock) throw new Fail(605, "电池不存在");
                    for (Battery x : batteries.values()) if (bat == null && sid.equals(x.dock) && x.order == null) bat = x;
                    if (bat == null) throw new Fail(661, "电池无库存");
                }
                if (bat.order != null) throw new Fail(632, "电池已被占用");
                if (bat.dock == null) throw new Fail(660, "电池读取失败");
                BatOrder o = new BatOrder();
                o.id = String.valueOf(++seq);
                o.user = u.phone;
                o.bat = bat.sn;
                o.startDock = bat.dock;
                o.start = now;
                batOrders.add(o);
                bat.order = o.id;
                command(devs.get(bat.dock), "release");
                return bat.sn;
            }
            case "POST dock/rent/ping": {
                BatOrder o = openBat(u);
                if (o == null || !o.bat.equals(q.get("bid"))) throw new Fail(605, "订单不存在");
                try {
                    if (ping(devs.get(o.startDock), "release")) {
                        o.released = true;
                        o.start = now;
                        batteries.get(o.bat).dock = null;
                    } else if (!o.released) {
                        throw new Fail(606, "开仓失败");
                    }
                } catch (Fail f) {
                    if (f.code == 601) {
                        batOrders.remove(o);
                        batteries.get(o.bat).order = null;
                    }
                    throw f;
                }
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("orderId", o.id);
                m.put("bID", o.bat);
                return m;
            }
            case "POST dock/rent/using": {
                BatOrder o = openBat(u);
                if (o == null) throw new Fail(605, "没有进行中的订单");
                long secs = (now - o.start) / 1000;
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("orderId", o.id);
                m.put("time", String.valueOf(secs));
                m.put("money", money(batteryCost(u, secs)));
                m.put("bID", o.bat);
                return m;
            }
            case "GET dock/battery/list": {
                List<Object> list = new ArrayList<Object>();
                for (int i = batOrders.size() - 1; i >= 0; i--) {
                    BatOrder o = batOrders.get(i);
                    if (o.end == 0 || !o.user.equals(u.phone)) continue;
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("id", o.id);
                    m.put("bID", o.bat);
                    m.put("number", o.id);
                    m.put("sPlace", o.startDock);
                    m.put("ePlace", o.endDock);
                    m.put("time", o.start);
                    m.put("finishTime", o.end);
                    m.put("money", o.cost / 100f);
                    m.put("mixMoney", 0f);
                    list.add(m);
                }
                return page(list, q);
            }
            // ---------------- money
            case "GET card/list": {
                List<Object> list = new ArrayList<Object>();
                if (cardPrices.isEmpty()) return list;
                List<Object> prices = new ArrayList<Object>();
                for (long[] p : cardPrices) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("price", p[0] / 100f);
                    m.put("month", p[1]);
                    prices.add(m);
                }
                Map<String, Object> card = new LinkedHashMap<String, Object>();
                card.put("type", 2);
                card.put("CID", "1");
                card.put("price", Collections.singletonMap("list", prices));
                list.add(card);
                return list;
            }
            case "POST card/remain/pay": {
                if (u.cardUntil > now) throw new Fail(701, "月卡已经存在");
                long price = cents(Float.parseFloat(q.get("price")));
                int month = Integer.parseInt(q.get("month"));
                if (!"1".equals(q.get("cID")) || cardMonths(price) != month) throw new Fail(606, "月卡价格错误");
                if (u.balance < price) throw new Fail(626, "余额不足");
                u.balance -= price;
                u.cardUntil = now + month * CARD_DAYS_PER_MONTH * DAY;
                u.consumes.add(new Rec(2, now, price));
                return String.valueOf(cardDays(u));
            }
            case "GET pay/recharge/list": {
                List<Object> list = new ArrayList<Object>();
                for (long[] p : packages) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("recharge", p[0] / 100f);
                    m.put("give", p[1] / 100f);
                    list.add(m);
                }
                return list;
            }
            case "POST pay/wx/preOrder":
            case "POST pay/ali/preOrder": {
                PayOrder p = new PayOrder();
                p.method = call.contains("/wx/") ? 0 : 1;
                p.user = u.phone;
                p.type = Integer.parseInt(q.get("type"));
                p.cents = cents(Float.parseFloat(q.get("money")));
                p.credit = p.cents;
                if (p.cents <= 0) throw new Fail(606, "金额错误");
                if (p.type == 0) {
                    for (long[] k : packages) if (k[0] == p.cents) p.credit = k[1];
                } else if (p.type == 3) {
                    p.months = cardMonths(p.cents);
                    if (p.months == 0) throw new Fail(606, "月卡价格错误");
                } else if (p.type != 1) {
                    throw new Fail(606, "订单类型错误");
                }
                p.no = String.valueOf(now) + (++seq);
                payOrders.put(p.no, p);
                String subject = p.type == 0 ? "余额充值" : p.type == 1 ? "押金" : "电池月卡";
                Map<String, String> m = new LinkedHashMap<String, String>();
                if (p.method == 1) {
                    // This order string is signed with an MD5 over a fixed key and carries
                    // subject, total_amount and out_trade_no as top-level fields with no
                    // sign_type, unlike Alipay's alipay.trade.app.pay, which takes those three
                    // inside a biz_content JSON field and requires an RSA or RSA2 signature named
                    // by sign_type.
                    String s = "app_id=" + ALI_APP_ID + "&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + now
                            + "&subject=" + subject + "&total_amount=" + money(p.cents) + "&out_trade_no=" + p.no;
                    m.put("orderStr", s + "&sign=" + md5(s + SIGN_KEY));
                } else {
                    m.put("appid", WX_APP_ID);
                    m.put("noncestr", Long.toHexString(rnd.nextLong()));
                    m.put("package", "Sign=WXPay");
                    m.put("partnerid", WX_PARTNER_ID);
                    // The prepay id is made up here from the pay order number, unlike WeChat Pay,
                    // where the prepay id must come from WeChat's own unified-order response
                    // before the app can start a payment.
                    m.put("prepayid", "wx" + p.no);
                    m.put("timestamp", String.valueOf(now / 1000));
                    StringBuilder s = new StringBuilder();
                    for (Map.Entry<String, String> e : m.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
                    m.put("sign", md5(s + "key=" + SIGN_KEY).toUpperCase());
                    m.put("out_trade_no", p.no);
                }
                return m;
            }
            case "GET pay/wx/orderQuery":
            case "GET pay/ali/orderQuery": {
                PayOrder p = payOrders.get(q.get("out_trade_no"));
                if (p == null || !p.user.equals(u.phone)) throw new Fail(605, "订单不存在");
                if (!p.paid) throw new Fail(621, "订单未支付");
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("out_trade_no", p.no);
                m.put("money", money(p.cents));
                return m;
            }
            case "POST pay/refund": {
                if (openRide(u) != null) throw new Fail(634, "骑行中不能退押金");
                if (u.balance < 0) throw new Fail(626, "余额不足");
                if (u.heldDeposit <= 0) throw new Fail(606, "未缴纳押金");
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("refund", money(u.heldDeposit));
                u.heldDeposit = 0;
                u.poID = "";
                return m;
            }
            case "GET user/recharge":
            case "GET user/consume": {
                boolean recharge = call.endsWith("recharge");
                List<Rec> recs = recharge ? u.recharges : u.consumes;
                List<Object> list = new ArrayList<Object>();
                for (int i = recs.size() - 1; i >= 0; i--) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put(recharge ? "method" : "type", recs.get(i).kind);
                    m.put("time", recs.get(i).time);
                    m.put("money", recs.get(i).cents / 100f);
                    list.add(m);
                }
                return page(list, q);
            }
            default:
                throw new Fail(404, "接口不存在", 404);
        }
    }

    // ------------------------------------------------------------------ model

    private User auth(HttpExchange ex) {
        User u = tokens.get(token(ex));
        if (u == null) throw new Fail(401, "登录已失效，请重新登录");
        return u;
    }

    private static String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("bearer ") ? h.substring("bearer ".length()) : null;
    }

    private void checkCanRent(User u) {
        if (depositCents > 0 && u.heldDeposit <= 0) throw new Fail(633, "请先缴纳押金");
        if (u.balance < 0) throw new Fail(626, "余额不足");
    }

    private Ride openRide(User u) {
        for (Ride r : rides) if (r.end == 0 && r.user.equals(u.phone)) return r;
        return null;
    }

    private Ride rideOfBike(String sn) {
        for (Ride r : rides) if (r.end == 0 && r.sn.equals(sn)) return r;
        return null;
    }

    /** The user's open ride on this bike; 640 when there is none (the order has ended). */
    private Ride rideOf(User u, String sn) {
        Ride r = openRide(u);
        if (r == null || !r.sn.equals(sn)) throw new Fail(640, "订单已结束");
        return r;
    }

    private BatOrder openBat(User u) {
        for (BatOrder o : batOrders) if (o.end == 0 && o.user.equals(u.phone)) return o;
        return null;
    }

    private BatOrder batOrder(String id) {
        for (BatOrder o : batOrders) if (o.id.equals(id)) return o;
        return null;
    }

    private Area areaAt(double lat, double lon) {
        for (Area a : areas) if (distance(lat, lon, a.lat, a.lon) <= a.radius) return a;
        return null;
    }

    private void command(Dev d, String cmd) {
        d.cmd = cmd;
        d.pings = d.slowNext;
        d.slowNext = 0;
        d.cmdFail = d.failNext;
        d.failNext = false;
    }

    /** True once the pending command is done; 604 while pending, 601 when the device failed; false when none is pending. */
    private boolean ping(Dev d, String cmd) {
        if (!cmd.equals(d.cmd)) return false;
        if (d.cmdFail) {
            d.cmd = null;
            throw new Fail(601, "设备操作失败");
        }
        if (d.pings > 0) {
            d.pings--;
            throw new Fail(604, "设备响应中");
        }
        d.cmd = null;
        return true;
    }

    /** {costUnpowered, secUnpowered, costPowered, secPowered} of a ride up to end. */
    private long[] rideCost(Ride r, long end) {
        long secs = Math.max(0, (end - r.start) / 1000);
        long powered = 0;
        for (BatOrder o : batOrders) {
            if (!o.released || !o.user.equals(r.user)) continue;
            long from = Math.max(r.start, o.start), to = Math.min(end, o.end == 0 ? end : o.end);
            if (to > from) powered += (to - from) / 1000;
        }
        powered = Math.min(powered, secs);
        long unpowered = secs - powered;
        return new long[]{r.free ? 0 : minutes(unpowered) * RIDE_CENTS_PER_MIN, unpowered,
                r.free ? 0 : minutes(powered) * POWERED_CENTS_PER_MIN, powered};
    }

    private void endRide(Ride r, double lat, double lon, String place, String desc) {
        long now = System.currentTimeMillis();
        long[] c = rideCost(r, now);
        r.end = now;
        r.elat = lat;
        r.elon = lon;
        r.place = place;
        r.desc = desc;
        r.costU = c[0];
        r.costP = c[2];
        Dev b = devs.get(r.sn);
        b.open = false;
        b.cmd = null;
        b.lat = lat;
        b.lon = lon;
        User u = users.get(r.user);
        u.balance -= c[0] + c[2];
        if (c[0] + c[2] > 0) u.consumes.add(new Rec(0, now, c[0] + c[2]));
        u.events.put("ebike_order_end", r.id + "," + money(c[0]) + "," + c[1] + "," + money(c[2]) + "," + c[3] + "," + now);
    }

    private long batteryCost(User u, long secs) {
        return u.cardUntil > System.currentTimeMillis() ? 0 : minutes(secs) * BATTERY_CENTS_PER_MIN;
    }

    private int cardMonths(long priceCents) {
        for (long[] p : cardPrices) if (p[0] == priceCents) return (int) p[1];
        return 0;
    }

    private int cardDays(User u) {
        long left = u.cardUntil - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    private int freeLeft(User u) {
        long left = u.created + freeDays * DAY - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    private Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("phone", u.phone);
        m.put("password", null);
        m.put("avatar", u.avatar);
        m.put("poID", u.poID);
        m.put("auth", u.auth);
        m.put("bikeLeft", freeLeft(u));
        m.put("batteryLeft", cardDays(u));
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("money", u.balance / 100f);
        m.put("deposit", depositCents / 100f);
        m.put("userDeposit", u.heldDeposit / 100f);
        m.put("time", u.created);
        m.put("updTime", u.updated);
        return m;
    }

    private static Map<String, Object> page(List<Object> all, Map<String, String> q) {
        int page = q.get("page") == null ? 0 : Integer.parseInt(q.get("page"));
        int size = q.get("size") == null ? 15 : Integer.parseInt(q.get("size"));
        int from = Math.min(all.size(), page * size), to = Math.min(all.size(), from + size);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("first", page == 0);
        m.put("last", to >= all.size());
        m.put("content", new ArrayList<Object>(all.subList(from, to)));
        return m;
    }

    // ------------------------------------------------------------------ helpers

    static long minutes(long secs) {
        return (secs + 59) / 60;
    }

    static long cents(float yuan) {
        return Math.round(yuan * 100.0);
    }

    /** Cents as 元 text: "0", "1.5", "0.15". */
    static String money(long cents) {
        return cents == 0 ? "0" : BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
    }

    /** Geodesic distance in metres (great circle on the mean Earth sphere). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Map<String, String> q, String key) {
        return q.get(key) == null ? 0 : Double.parseDouble(q.get(key));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private JsonObject jsonBody(byte[] body) {
        JsonObject o = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] captchaPng(String text) {
        BufferedImage img = new BufferedImage(100, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 36);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)));
            g.drawLine(rnd.nextInt(100), rnd.nextInt(36), rnd.nextInt(100), rnd.nextInt(36));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(rnd.nextInt(150), rnd.nextInt(150), rnd.nextInt(150)));
            g.drawString(String.valueOf(text.charAt(i)), 8 + i * 22, 27 + rnd.nextInt(5) - 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The bytes of the first part of a multipart/form-data body. */
    private static byte[] firstPart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
        byte[] part = new byte[end - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        throw new Fail(606, "上传内容错误");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void json(HttpExchange ex, int code, String error, Object result) throws IOException {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("error", error);
        m.put("result", result);
        reply(ex, 200, "application/json;charset=utf-8", gson.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
