/*
 * Runs a phone-number login in steps. Typing a valid number loads an image captcha for it. The
 * get-code button checks the typed captcha through getPassCode and only then asks for an SMS code.
 * The login button sends the phone, the SMS code and a device token. Every button first passes
 * checkPhone, so no request goes out with a malformed number. On success the returned LoginData is
 * copied field by field into mPreferences, with nulls replaced by zero, before MainActivity opens
 * and this screen finishes.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.LoginData;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone login: image captcha (keyed by the phone number), captcha check, SMS code, then login.
 * Success stores the token and the user the way SplashActivity.refreshToken does and opens MainActivity.
 */
public class LoginActivity extends BaseActivity {
    private EditText etPhone, etCaptcha, etCode;
    private ImageView ivCaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etPhone = findViewById(R.id.et_phone);
        etCaptcha = findViewById(R.id.et_captcha);
        etCode = findViewById(R.id.et_code);
        ivCaptcha = findViewById(R.id.iv_captcha);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so a captcha loads each time the text becomes exactly 11
                // digits, including a later edit that still leaves 11 digits.
                if (isPhone()) {
                    loadCaptcha();
                }
            }
        });
        ivCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image asks for a fresh captcha, but only with a valid number, since
                // the request is sent with the phone number.
                if (checkPhone()) {
                    loadCaptcha();
                }
            }
        });
        findViewById(R.id.tv_get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPhone()) {
                    passCode();
                }
            }
        });
        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPhone()) {
                    login();
                }
            }
        });
    }

    /**
     * Trimmed so leading or trailing spaces neither fail the digit check nor reach the server.
     */
    private String getPhone() {
        return etPhone.getText().toString().trim();
    }

    private boolean isPhone() {
        // matches needs the whole string to fit, so only exactly eleven digits pass; "1381234567"
        // (ten digits) fails, and so does anything containing a plus sign, space or dash.
        return getPhone().matches("\\d{11}");
    }

    /**
     * Same test as isPhone, but it also tells the user with a toast. Button taps use this one; the
     * text watcher uses the silent isPhone.
     */
    private boolean checkPhone() {
        if (!isPhone()) {
            showToast("请输入正确的手机号");
            return false;
        }
        return true;
    }

    /**
     * getCaptcha answers on its own thread, so the image is decoded and shown on the main thread.
     */
    private void loadCaptcha() {
        HttpMethods.getInstance().getCaptcha(new HttpMethods.IHttpStreamReceiver() {
            @Override
            public void receiveData(final byte[] bytes) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null array is treated as failure and only shows a toast, leaving any
                        // earlier captcha image on screen.
                        if (bytes == null) {
                            showToast("图片验证码获取失败");
                        } else {
                            ivCaptcha.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        }
                    }
                });
            }
        }, getPhone());
    }

    private void passCode() {
        // The phone is captured once here, so the SMS code goes to the number the captcha was
        // checked with, even if the field is edited while the request runs.
        final String phone = getPhone();
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("captcha", etCaptcha.getText().toString().trim());
        HttpMethods.getInstance().getPassCode(new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object o) {
                // The SMS code is requested only after the captcha check succeeds; the two calls
                // run one after the other, never in parallel.
                sendLoginCode(phone);
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
                // A failed check loads a new captcha, so the user retries against a fresh image.
                loadCaptcha();
            }
        }, this), params);
    }

    private void sendLoginCode(String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        HttpMethods.getInstance().getLoginCode(new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object o) {
                showToast("验证码已发送");
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
            }
        }, this), params);
    }

    private void login() {
        // No push service exists, so the device token is the Android id.
        String deviceToken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When getString returns null, an empty string is sent as the device token instead.
        HttpMethods.getInstance().login(new ProgressSubscriber<LoginData>(new SubscriberOnNextListener<LoginData>() {
            @Override
            public void onNext(LoginData data) {
                // The nullable values (sex, birthday, money and both deposits) fall back to 0
                // because each conditional unboxes its value, and a null would throw before
                // anything was stored.
                mPreferences.setToken(data.getToken());
                mPreferences.setUserId(data.getId());
                mPreferences.setUserName(data.getName());
                mPreferences.setUserPhone(data.getPhone());
                mPreferences.setUserPassword(data.getPassword());
                mPreferences.setUserAuth(data.getAuth());
                mPreferences.setUserBikeLeft(data.getBikeLeft());
                mPreferences.setUserBatteryLeft(data.getBatteryLeft());
                mPreferences.setUserSex(data.getSex() == null ? 0 : data.getSex());
                mPreferences.setUserAvatar(data.getAvatar());
                mPreferences.setUserBirthday(data.getBirthday() == null ? 0L : data.getBirthday());
                mPreferences.setUserMoney(data.getMoney() == null ? 0.0f : data.getMoney());
                mPreferences.setUserPoid(data.getPoID());
                mPreferences.setUserCreateTime(data.getTime());
                mPreferences.setUserUpdateTime(data.getUpdTime());
                mPreferences.setDeposit(data.getDeposit() == null ? 0.0f : data.getDeposit());
                mPreferences.setUserDeposit(data.getUserDeposit() == null ? 0.0f : data.getUserDeposit());
                // Starting MainActivity and then finishing takes login off the back stack, so back
                // from the main screen does not return here.
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
            }
        }, this), getPhone(), etCode.getText().toString().trim(), deviceToken == null ? "" : deviceToken);
    }
}
