/*
 * Exercises the wallet and payment screens end to end against the test backend. Tests log in and
 * seed recharge packages, card prices, bikes or areas, and some pay orders directly through the
 * backend. They then drive the wallet, the records and the three pay screens, comparing their
 * views with the stored user record. Uninstrumented, the real Alipay SDK answers offline with a
 * busy error; with the pay screens instrumented and WeChat's signature check shadowed, AppTest's
 * runner answers the payment as paid. WeChat is reached through a faked installed package and
 * hand-built response intents.
 */
package com.weldalix.ebike.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.R;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.ui.activity.MyWalletAtivity;
import com.weldalix.ebike.ui.activity.PayBalanceActivity;
import com.weldalix.ebike.ui.activity.PayBatteryCardActivity;
import com.weldalix.ebike.ui.activity.PayPledgeActivity;
import com.weldalix.ebike.ui.activity.PaymentDetailsActivity;
import com.weldalix.ebike.ui.activity.WebActivity;
import com.weldalix.ebike.wxapi.WXEntryActivity;
import com.weldalix.ebike.wxapi.WXPayManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The wallet and records, recharge, deposit, month card and WeChat, through their screens. */
public class MoneyTest extends AppTest {
    /**
     * Every test logs in with this number and reads its stored user record back from the backend.
     */
    static final String PHONE = "13800000015";
    /** Where the pay screens call PayTask.payV2: instrumented, so that AppTest's runner answers it as paid. */
    static final String SCREENS = "com.weldalix.ebike.ui.activity.", BALANCE = SCREENS + "PayBalanceActivity$",
            PLEDGE = SCREENS + "PayPledgeActivity$", CARD = SCREENS + "PayBatteryCardActivity$";

    /** WeChat's signature can't be had here: a package called com.tencent.mm passes as WeChat. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm")
    public static class WeChatSignature {
        @Implementation
        protected static boolean validateAppSignatureForPackage(Context c, String pkg, boolean check) {
            // All three arguments are ignored.
            return true;
        }
    }

    @Test
    public void walletShowsCachedThenServerValuesAndRefundsTheDeposit() throws Exception {
        String token = login(PHONE);
        // A package that is paid 100 and credits 120, used by the 100 order below.
        backend.addRechargePackage(100, 120);
        // Type 0 buys balance (100 credits 120) and type 1 the 299 deposit, as the wallet's
        // figures show later.
        payAlipayOrder(token, 0, 100);
        payAlipayOrder(token, 1, 299);
        backend.addBike("B1", "AA:BB:CC:DD:EE:01", 30, 120);
        backend.addArea("P1", "东门", 30, 120, 100);
        // Starting a ride on B1 inside area P1 leaves the user riding, which blocks the first
        // refund.
        call("POST", "rent/begin?id=B1&latitude=30&longitude=120", null, token);
        // The cached 5 is what the wallet shows after create alone, before any server answer.
        Preferences.getInstance(context()).setUserMoney(5f);
        ActivityController<MyWalletAtivity> c = controller(MyWalletAtivity.class, null).create();
        MyWalletAtivity w = c.get();
        assertEquals("5.00", text(w, R.id.tv_balance));
        assertEquals("充押金", text(w, R.id.tv_pay_pledge));
        // The refresh runs once the activity is started and resumed; the server's 120 then
        // replaces the cached 5.
        c.start().resume().visible();
        waitFor("refresh", 5000, () -> text(w, R.id.tv_balance).equals("120.00"));
        assertEquals("299.00", text(w, R.id.tv_pledge));
        assertEquals("退还押金", text(w, R.id.tv_pay_pledge));

        // The dialog is confirmed, but the server refuses while riding and the stored deposit
        // stays 299.
        refund(w);
        waitForToast("骑车中不能退押金");
        assertEquals(299, storedUser(token).get("userDeposit").getAsFloat(), 0);

        // Closing B1's lock at the same spot ends the ride, so the second refund goes through.
        backend.closeLock("B1", 30, 120);
        refund(w);
        waitForToast("退还押金成功！");
        // A cleared cached poID is the sign that the wallet has reloaded after the refund.
        waitFor("refresh", 5000, () -> Preferences.getInstance(context()).getUserPoid().isEmpty());
        assertEquals("0.00", text(w, R.id.tv_pledge));
        assertEquals("充押金", text(w, R.id.tv_pay_pledge));
        JsonObject u = storedUser(token);
        assertEquals(0, u.get("userDeposit").getAsFloat(), 0);
        assertEquals("", u.get("poID").getAsString());
        // With no deposit the same button opens the deposit screen instead of the refund dialog.
        w.findViewById(R.id.tv_pay_pledge).performClick();
        assertEquals(PayPledgeActivity.class.getName(), nextStarted(w).getComponent().getClassName());
    }

    @Test
    public void detailsPageTheChargeRecordsFifteenAPageAndListTheExpenses() throws Exception {
        String token = login(PHONE);
        backend.addRechargePackage(10, 10);
        // Sixteen charge records: one more than a page of 15.
        for (int i = 0; i < 16; i++) payAlipayOrder(token, 0, 10);
        backend.addCardPrice(30, 1);
        // A 30 card purchase through the backend gives the one expense record.
        call("POST", "card/remain/pay?cID=1&type=2&price=30&month=1", null, token);
        MyWalletAtivity w = launch(MyWalletAtivity.class);
        w.findViewById(R.id.tv_details).performClick();
        PaymentDetailsActivity d = launch(PaymentDetailsActivity.class, nextStarted(w));
        TabLayout tabs = d.findViewById(R.id.tab_layout);
        assertEquals("充值记录", tabs.getTabAt(0).getText());
        assertEquals("消费记录", tabs.getTabAt(1).getText());
        // Fragment 0 is the charge tab.
        View charge = d.getSupportFragmentManager().getFragments().get(0).getView();
        RecyclerView.Adapter<?> records = ((RecyclerView) charge.findViewById(R.id.recycler_container)).getAdapter();
        SmartRefreshLayout refresh = charge.findViewById(R.id.swip_refresh_charge);
        waitFor("first page", 5000, () -> records.getItemCount() == 15);
        run(300); // page 0 is asked twice (on create and by autoRefresh): let both answers land
        // Load-more fetches page 1, which holds the sixteenth record.
        assertTrue(refresh.autoLoadmore());
        waitFor("second page", 5000, () -> records.getItemCount() == 16);
        // Asserted false now that the second and last page is in.
        assertFalse(refresh.autoLoadmore());
        assertTrue(refresh.autoRefresh());
        // Refresh goes back to page 0 alone, so the count falls from 16 to 15.
        waitFor("refreshed", 5000, () -> records.getItemCount() == 15);
        // findViewById finds the first row's views; every charge here is the same 10 Alipay order.
        assertEquals("支付宝支付", ((TextView) charge.findViewById(R.id.wallet_desc_text)).getText());
        assertEquals("+10.00元", ((TextView) charge.findViewById(R.id.wallet_value)).getText());

        tabs.getTabAt(1).select();
        // Fragment 1 is the expense tab.
        View expense = d.getSupportFragmentManager().getFragments().get(1).getView();
        waitFor("expenses", 5000, () -> expense.findViewById(R.id.wallet_value) != null);
        assertEquals("行程消费", ((TextView) expense.findViewById(R.id.wallet_desc_text)).getText());
        assertEquals("-30.00元", ((TextView) expense.findViewById(R.id.wallet_value)).getText());
    }

    /** The recharge screen with two packages listed: 100 (gives 20) and 50 (gives 5). */
    private PayBalanceActivity rechargeScreen() {
        // Packages are added before launch because the screen loads them on opening; waiting for
        // two children means both rows are laid out before the tests read them.
        backend.addRechargePackage(100, 120);
        backend.addRechargePackage(50, 55);
        PayBalanceActivity a = launch(PayBalanceActivity.class);
        waitFor("packages", 5000, () -> ((RecyclerView) a.findViewById(R.id.recycler_container)).getChildCount() == 2);
        return a;
    }

    @Test
    public void rechargeListsThePackagesAndTheRealAlipaySdkAnswersOffline() throws Exception {
        String token = login(PHONE);
        PayBalanceActivity a = rechargeScreen();
        RecyclerView list = a.findViewById(R.id.recycler_container);
        // Each row shows the amount paid and the bonus: 120 - 100 = 20 and 55 - 50 = 5.
        assertEquals("充￥100.0\n送￥20.0\n", texts(list.getChildAt(0)));
        assertEquals("充￥50.0\n送￥5.0\n", texts(list.getChildAt(1)));
        // Same top, larger left: the two rows sit side by side.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(1).getTop());
        assertTrue(list.getChildAt(1).getLeft() > list.getChildAt(0).getLeft());
        int white = a.getResources().getColor(R.color.white);
        // The first package starts selected, marked by white text; the second isn't.
        assertEquals(white, ((TextView) list.getChildAt(0).findViewById(R.id.recharge_value)).getCurrentTextColor());
        assertFalse(white == ((TextView) list.getChildAt(1).findViewById(R.id.recharge_value)).getCurrentTextColor());
        // The WeChat panel is hidden, leaving Alipay as the pay method.
        assertEquals(View.GONE, a.findViewById(R.id.wxpay_panel).getVisibility());

        alipayReady();
        // Here the pay screen is not instrumented, so the real SDK answers offline with the busy
        // toast and nothing is credited.
        a.findViewById(R.id.tv_pay).performClick();
        waitForToast("系统繁忙，请稍后再试");
        assertFalse(a.isFinishing());
        assertEquals(0, storedUser(token).get("money").getAsFloat(), 0);

        a.findViewById(R.id.recharge_protocol).performClick();
        // The recharge agreement opens in WebActivity from a bundled page.
        web(nextStarted(a), "充值协议", "recharge");
    }

    @Test
    @Config(shadows = WeChatSignature.class, instrumentedPackages = {BALANCE, PLEDGE, CARD})
    public void paidRechargeIsConfirmedAndCreditsThePackage() throws Exception {
        String token = login(PHONE);
        PayBalanceActivity a = rechargeScreen();
        RecyclerView list = a.findViewById(R.id.recycler_container);
        // Selects the 50 package, whose paid order credits 55.
        list.getChildAt(1).performClick();
        a.findViewById(R.id.tv_pay).performClick();
        waitForToast("充值成功");
        // The screen closes itself after a confirmed payment.
        assertTrue(a.isFinishing());
        assertEquals(55, storedUser(token).get("money").getAsFloat(), 0);
    }

    @Test
    @Config(shadows = WeChatSignature.class, instrumentedPackages = {BALANCE, PLEDGE, CARD})
    public void depositIsPaidByAlipayFromTheWallet() throws Exception {
        String token = login(PHONE);
        MyWalletAtivity w = launch(MyWalletAtivity.class);
        // The wallet's refresh caches the 299 deposit that the deposit screen then shows as
        // 299.0元.
        waitFor("refresh", 5000, () -> Preferences.getInstance(context()).getDeposit() == 299f);
        w.findViewById(R.id.tv_pay_pledge).performClick();
        PayPledgeActivity a = launch(PayPledgeActivity.class, nextStarted(w));
        assertEquals("299.0元", text(a, R.id.tv_pledge));
        // Again only Alipay is offered.
        assertEquals(View.GONE, a.findViewById(R.id.wxpay_panel).getVisibility());
        a.findViewById(R.id.pledge_protocol).performClick();
        web(nextStarted(a), "押金说明", "deposit");

        a.findViewById(R.id.tv_pay).performClick();
        waitForToast("充值成功");
        assertTrue(a.isFinishing());
        JsonObject u = storedUser(token);
        assertEquals(299, u.get("userDeposit").getAsFloat(), 0);
        // A paid deposit leaves a non-empty poID on the user.
        assertFalse(u.get("poID").getAsString().isEmpty());
    }

    @Test
    @Config(shadows = WeChatSignature.class, instrumentedPackages = {BALANCE, PLEDGE, CARD})
    public void monthCardPaysFromTheBalanceWhenItCoversThePriceElseByAlipay() throws Exception {
        String token = login(PHONE);
        // Prices are added out of order; the screen lists them by month: 30, 60, 90.
        backend.addCardPrice(90, 3);
        backend.addCardPrice(30, 1);
        backend.addCardPrice(60, 2);
        backend.addRechargePackage(50, 50);
        // This 50 is the server balance, while the cache is set to 100 below.
        payAlipayOrder(token, 0, 50);
        Preferences.getInstance(context()).setUserMoney(100f); // cached before 50 was spent elsewhere
        PayBatteryCardActivity a = cardScreen();
        RecyclerView list = a.findViewById(R.id.recycler_container);
        assertEquals("￥30.0\n1月\n￥60.0\n2月\n￥90.0\n3月\n", texts(list));
        // The available balance shown is the cached 100, not the server's 50.
        assertEquals("可用余额 (100.0)元", text(a, R.id.tv_er));
        // The 60 card: the cached 100 covers it, so the screen pays from the balance, and the
        // server, holding 50, answers 626 with the balance-short message.
        list.getChildAt(1).performClick();
        a.findViewById(R.id.tv_pay).performClick();
        waitFor("626", 5000, () -> showsText(a, "余额不足"));
        // The 30 card fits in the server's 50, leaving 50 - 30 = 20.
        list.getChildAt(0).performClick();
        a.findViewById(R.id.tv_pay).performClick();
        waitFor("bought", 5000, () -> showsText(a, "购买成功！"));
        assertTrue(a.isFinishing());
        JsonObject u = storedUser(token);
        assertEquals(20, u.get("money").getAsFloat(), 0);
        // The one-month card sets batteryLeft to 30.
        assertEquals(30, u.get("batteryLeft").getAsInt());

        // A second balance purchase while a card is held is refused with code 701.
        PayBatteryCardActivity again = cardScreen();
        again.findViewById(R.id.tv_pay).performClick();
        waitFor("701", 5000, () -> showsText(again, "月卡已经存在"));

        // With the cache at 20, below the first price of 30, the balance option shows greyed out
        // and payment goes through Alipay.
        Preferences.getInstance(context()).setUserMoney(20f);
        PayBatteryCardActivity ali = cardScreen();
        assertEquals(View.GONE, ali.findViewById(R.id.erpay_panel).getVisibility());
        assertEquals(View.VISIBLE, ali.findViewById(R.id.erpay_panel_hui).getVisibility());
        ali.findViewById(R.id.tv_pay).performClick();
        waitForToast("充值成功");
        // The Alipay route adds another 30 to batteryLeft (30 to 60) and leaves the balance at 20,
        // so nothing was taken from it.
        assertEquals(60, storedUser(token).get("batteryLeft").getAsInt());
        assertEquals(20, storedUser(token).get("money").getAsFloat(), 0);
    }

    @Test
    @Config(shadows = WeChatSignature.class, instrumentedPackages = {BALANCE, PLEDGE, CARD})
    public void weChatPayIsRefusedWithoutWeChatAndItsResponsesAreAnswered() throws Exception {
        String token = login(PHONE);
        backend.addRechargePackage(100, 100);
        WXPayManager wx = WXPayManager.getInstance(context());
        // No package named com.tencent.mm is installed yet, so WeChat is reported as unsupported.
        assertFalse(wx.isSupport());
        PayBalanceActivity a = launch(PayBalanceActivity.class);
        waitFor("packages", 5000, () -> ((RecyclerView) a.findViewById(R.id.recycler_container)).getChildCount() == 1);
        a.findViewById(R.id.wxpay_panel).performClick(); // hidden on the screen; the WeChat branch as coded
        a.findViewById(R.id.tv_pay).performClick();
        // The WeChat branch refuses with the not-installed message.
        waitFor("refused", 3000, () -> showsText(a, "您还没有安装微信或微信版本过低"));

        // WeChat as far as the SDK can tell (its pay entry named in its meta-data): requestPay reaches it
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        // Once installed, requestPay starts the activity whose class is named in this meta-data.
        shadowOf(context().getPackageManager()).installPackage(weChat);
        // The server's pre-order fields are passed to requestPay unchanged.
        JsonObject o = call("POST", "pay/wx/preOrder?money=100&type=0", null, token).getAsJsonObject();
        wx.requestPay(s(o, "partnerid"), s(o, "prepayid"), s(o, "package"), s(o, "noncestr"), s(o, "timestamp"),
                s(o, "sign"));
        // The SDK starts the activity through the application, so it is read from the
        // application's shadow.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm.Pay", sent.getComponent().getClassName());
        PayReq r = new PayReq();
        r.fromBundle(sent.getExtras());
        // Every field reaches the request unchanged; appId is not an argument of requestPay, yet
        // must equal the server's appid.
        assertEquals(s(o, "appid") + s(o, "partnerid") + s(o, "prepayid") + s(o, "package") + s(o, "noncestr")
                + s(o, "timestamp") + s(o, "sign"), r.appId + r.partnerId + r.prepayId + r.packageValue + r.nonceStr
                + r.timeStamp + r.sign);

        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "c1";
        // A login response with code c1 and errCode 0.
        assertEquals("登录成功", answer(login, 0));
        assertEquals("分享成功", answer(new SendMessageToWX.Resp(), 0));
        assertEquals("取消操作", answer(new PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("请求被拒绝", answer(new PayResp(), BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("不支持错误", answer(new PayResp(), BaseResp.ErrCode.ERR_UNSUPPORT));
        // ERR_COMM maps to no message: no toast is shown.
        assertNull(answer(new PayResp(), BaseResp.ErrCode.ERR_COMM));
    }

    /** WeChat's response intent as the SDK's handleIntent reads it; the toast shown, after checking it finished. */
    private String answer(BaseResp resp, int errCode) {
        // errCode is set before toBundle so that it is written into the extras.
        resp.errCode = errCode;
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The checksum extra is computed from the same content string, version number and package
        // as the three extras above it, so all four must change together.
        Intent i = new Intent(context(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", "weixin://sendresp")
                .putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.a.a("weixin://sendresp", 0x28000000, "com.tencent.mm"));
        // Cleared so that a null result means this response showed no toast, rather than an old
        // toast being read.
        ShadowToast.reset();
        // The entry activity must finish after handling any response.
        assertTrue(launch(WXEntryActivity.class, i).isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The real PayTask refuses a call within 3 s of its last one by SystemClock (a stamp that outlives earlier tests
     * in this JVM).
     */
    private static void alipayReady() {
        // Resets the stamp described above; idling the looper for 4 s then clears the 3 s window.
        com.alipay.sdk.m.u.b.b = 0;
        shadowOf(getMainLooper()).idleFor(4, TimeUnit.SECONDS);
    }

    private PayBatteryCardActivity cardScreen() {
        PayBatteryCardActivity a = launch(PayBatteryCardActivity.class);
        // Waits for all three price rows; the month-card test taps rows 0 and 1.
        waitFor("prices", 5000, () -> ((RecyclerView) a.findViewById(R.id.recycler_container)).getChildCount() == 3);
        return a;
    }

    private void refund(Activity w) {
        w.findViewById(R.id.tv_pay_pledge).performClick();
        // The latest dialog is taken as the refund confirmation and checked by its text before
        // being confirmed.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("确定要退还押金吗？"));
        dialog.findViewById(R.id.dl_comment_sure).performClick();
    }

    private void web(Intent intent, String title, String page) throws Exception {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = launch(WebActivity.class, intent);
        assertEquals(title, text(web, R.id.tv_title));
        // The page must be loaded from the bundled assets, under web/ and named after the page.
        assertEquals("file:///android_asset/web/" + page + ".html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // That asset must also exist and be non-empty.
        assertTrue(context().getAssets().open("web/" + page + ".html").available() > 0);
    }

    private static String s(JsonObject o, String key) {
        // A missing key ends in an exception, since Gson's get returns null for it.
        return o.get(key).getAsString();
    }
}
