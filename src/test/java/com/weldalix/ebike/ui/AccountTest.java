package com.weldalix.ebike.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.weldalix.ebike.AppTest;
import com.weldalix.ebike.MyConfiguration;
import com.weldalix.ebike.R;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.ui.activity.LoginActivity;
import com.weldalix.ebike.ui.activity.MainActivity;
import com.weldalix.ebike.ui.activity.ProfileActivity;
import com.weldalix.ebike.ui.activity.SplashActivity;
import com.weldalix.ebike.ui.activity.StepThirdActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** Login, the session and the profile. */
public class AccountTest extends AppTest {

    /**
     * The app's preference store, fetched again before each test once AppTest has set up the
     * context.
     */
    private Preferences prefs;

    @Before
    public void preferences() {
        prefs = Preferences.getInstance(context());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if there is
     * none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void loginNeedsAPhoneTheCaptchaAndTheSmsCode() throws Exception {
        // With no token stored, the login screen starts without a session.
        prefs.setToken(null);
        String phone = "13800000031";
        LoginActivity login = launch(LoginActivity.class);
        EditText etPhone = login.findViewById(R.id.et_phone), etCaptcha = login.findViewById(R.id.et_captcha);
        ImageView captcha = login.findViewById(R.id.iv_captcha);
        // Ten digits are rejected on the device with a toast, before any request is sent.
        etPhone.setText("1380000003");
        click(login, R.id.tv_get_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        etPhone.setText(phone);
        // The captcha image is loaded over the network, so the test polls until it appears.
        waitFor("captcha image", 5000, () -> captcha.getDrawable() != null);
        Drawable first = captcha.getDrawable();
        etCaptcha.setText("XXXXX");
        click(login, R.id.tv_get_code);
        waitForToast("验证码错误");
        waitFor("new captcha image", 5000, () -> captcha.getDrawable() != first);
        assertNull(backend.lastSmsCode(phone));

        etCaptcha.setText(backend.captchaText(phone));
        click(login, R.id.tv_get_code);
        waitForToast("验证码已发送");
        String code = backend.lastSmsCode(phone);
        ((EditText) login.findViewById(R.id.et_code)).setText(code.equals("000000") ? "111111" : "000000");
        click(login, R.id.tv_login);
        waitForToast("短信验证码错误");
        // A failed SMS check leaves the token empty and starts no screen.
        assertEquals("", prefs.getToken());
        assertNull(nextStarted(login));

        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        click(login, R.id.tv_login);
        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals(phone, prefs.getUserPhone());
        assertEquals(phone, storedUser(prefs.getToken()).get("phone").getAsString());
        // a password the server sends is stored only as its digest
        prefs.setUserPassword("Secret123");
        // Searches every stored preference value for the plain password.
        assertFalse(((SharedPreferences) privateField(prefs, "prefs")).getAll().containsValue("Secret123"));
    }

    @Test
    public void aSecondLoginElsewhereEndsTheSessionAndLogoutClearsTheToken() throws Exception {
        String phone = "13800000041";
        String first = login(phone);
        MainActivity main = launch(MainActivity.class);
        login(phone);
        // With the replaced token put back, the next heartbeat reports the session as taken by
        // another device.
        prefs.setToken(first);
        heartBeat();
        waitFor("登录异常 dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("登录异常\n账号在另一台设备上登录"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The app clears its token when it shows the session-error dialog.
        assertEquals("", prefs.getToken());
        context().sendBroadcast(new Intent("com.weldalix.ebike.service.HartBeatService").putExtra("code", 401));
        run(100);
        // A second 401 broadcast while the dialog is up opens no new dialog, so the latest one is
        // still the same object.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        String token = login(phone);
        ProfileActivity profile = launch(ProfileActivity.class);
        click(profile, R.id.tv_logout);
        assertEquals(LoginActivity.class.getName(), nextScreen(profile).getComponent().getClassName());
        assertEquals("", prefs.getToken());
        assertEquals(401, envelopeCode("POST", "user/token/refresh", token));
    }

    @Test
    public void profileSavesAvatarNameSexBirthdayAndOpensRealName() throws Exception {
        String token = login("13800000051");
        // Blanking the cached profile values means later screens have to get them from the server.
        prefs.setUserName(null);
        prefs.setUserAvatar(null);
        prefs.setUserAuth(0);
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.avatar_bg_layout);
        assertEquals(ProfileActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        ProfileActivity profile = launch(ProfileActivity.class);

        byte[] png = http("GET", "user/getcaptcha?captchaCode=avatar", null, null);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns these bytes for the picked URI, as a gallery provider
        // would.
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        click(profile, R.id.ll_avatar);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with the URI starts the upload, and the URL it returns is saved to
        // preferences.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor("avatar url", 5000, () -> !prefs.getUserAvatar().isEmpty());
        String avatar = storedUser(token).get("avatar").getAsString();
        assertEquals(avatar, prefs.getUserAvatar());
        // The part of the URL after the base address fetches the uploaded file back unchanged.
        assertArrayEquals(png, http("GET", avatar.substring(backend.baseUrl().length()), null, null));

        click(profile, R.id.ll_nickname);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(name.getWindow().getDecorView()).setText("小明");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("nickname", 5000, () -> text(profile, R.id.tv_nickname).equals("小明"));
        click(profile, R.id.ll_sex);
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the sex list is shown as the second choice and stored by the server as 2.
        shadowOf(sex.getListView()).performItemClick(1);
        waitFor("sex", 5000, () -> text(profile, R.id.tv_sex).equals("女"));
        click(profile, R.id.ll_birthday);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May and the screen shows 1990-05-20.
        birthday.updateDate(1990, 4, 20);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("birthday", 5000, () -> text(profile, R.id.tv_birthday).equals("1990-05-20"));
        JsonObject held = storedUser(token);
        assertEquals("小明", held.get("name").getAsString());
        assertEquals(2, held.get("sex").getAsInt());
        assertEquals(prefs.getUserBirthDay(), held.get("birthday").getAsLong());

        assertEquals("未认证", text(profile, R.id.tv_auth));
        click(profile, R.id.ll_auth);
        Intent auth = nextStarted(profile);
        assertEquals(StepThirdActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(1, auth.getIntExtra("comeFrom", 0));

        // Blanking the local values and then passing through the splash screen checks that splash
        // reloads the profile from the server before opening MainActivity.
        prefs.setUserName(null);
        prefs.setUserSex(0);
        prefs.setUserBirthday(0L);
        assertEquals(MainActivity.class.getName(), nextScreen(launch(SplashActivity.class)).getComponent().getClassName());
        ProfileActivity again = launch(ProfileActivity.class);
        assertEquals("小明\n女\n1990-05-20", text(again, R.id.tv_nickname) + "\n" + text(again, R.id.tv_sex)
                + "\n" + text(again, R.id.tv_birthday));

        MainActivity drawer = launch(MainActivity.class);
        ImageView header = drawer.findViewById(R.id.avatar_view);
        assertEquals("小明", text(drawer, R.id.nickname_view));
        // The downloaded avatar is saved under AVATAR_PATH, named after the last path segment of
        // its URL.
        File file = new File(MyConfiguration.AVATAR_PATH, avatar.substring(avatar.lastIndexOf('/') + 1));
        waitFor("avatar in the drawer", 10000, () -> {
            // Running the download service on each poll lets it fetch the file; the drawer counts
            // as updated only once its drawable is no longer the default avatar resource.
            runDownloadService();
            return header.getDrawable() != null
                    && shadowOf(header.getDrawable()).getCreatedFromResId() != R.mipmap.ic_avatar_default;
        });
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
    }
}
