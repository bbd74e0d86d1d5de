/*
 * Runs the launch sequence: it asks the server whether a newer app version exists, then either
 * shows an update dialog or refreshes the saved login token, and finally routes to the login or
 * main screen. upgrade always runs first from onCreate; its callbacks decide whether refreshToken
 * runs, and refreshToken's outcomes post a message to mHandler, which performs the actual
 * navigation. The profile cache mPreferences comes from BaseActivity and is rewritten during the
 * token refresh. The installed versionName from getVersion is used both in the update request and
 * as part of the preference key read by getUpgrade.
 */
package com.weldalix.ebike.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allenliu.versionchecklib.core.AllenChecker;
import com.allenliu.versionchecklib.core.VersionParams;
import com.weldalix.ebike.R;
import com.weldalix.ebike.entity.RefreshData;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;

import java.util.Map;

public class SplashActivity extends BaseActivity {

    /**
     * Message codes understood by mHandler; the login route is always posted with a 2000 ms delay,
     * while the main route is posted immediately.
     */
    private static final int HANDLER_TO_LOGIN = 0x01;
    private static final int HANDLER_TO_MAIN = 0x02;

    /**
     * Set in onCreate to the most recently created instance, so other classes can reach it
     * statically.
     */
    public static SplashActivity splashActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splashActivity = this;

        // Starts the launch chain; nothing navigates until a callback from this request either
        // calls refreshToken or opens the version dialog.
        upgrade();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_TO_LOGIN:
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                    break;
                case HANDLER_TO_MAIN:
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    private void upgrade() {
        SubscriberOnNextListener upgradeOnNext = new SubscriberOnNextListener<Map<String,String>>() {
            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("upgrade , result =  " + result);
                if (result != null) {
                    // Status "0" skips the dialog and goes straight to refreshToken; any other
                    // status is treated as an update being offered.
                    if (result.get("status").equals("0")) {
                        refreshToken();
                    } else {
                        String content = result.get("content");
                        String url = result.get("url");
                        String version = result.get("version");
                        String must = result.get("must");

                        // Combines the version, prefixed with V, and the change notes; for
                        // example, version "2.1.0" produces a line starting "V2.1.0".
                        String msg = "版本号：V" + version + "\n更新内容: " + content;

                        VersionParams.Builder builder = new VersionParams.Builder();
                        builder.setOnlyDownload(true);
                        builder.setForceRedownload(true);
                        builder.setDownloadUrl(url)
                                .setTitle("发现新版本")
                                .setUpdateMsg(msg);

                        // A must value of "0" marks the update as optional, so the dialog appears
                        // only while the stored flag for this version is 0; otherwise the token
                        // refresh continues. Any other value forces the dialog, and refreshToken
                        // is not called from this branch.
                        if (must.equals("0")) {
                            // The static flag is set before startVersionCheck so the dialog
                            // activity can read it when it opens.
                            CustomVersionDialogActivity.isForceUpdate = false;
                            LogUtil.d("upgrade , getUpgrade =  " + getUpgrade(SplashActivity.this));
                            if (getUpgrade(SplashActivity.this) == 0) {
                                builder.setCustomDownloadActivityClass(CustomVersionDialogActivity.class);
                                AllenChecker.startVersionCheck(SplashActivity.this, builder.build());
                            } else {
                                refreshToken();
                            }
                        } else {
                            CustomVersionDialogActivity.isForceUpdate = true;
                            builder.setCustomDownloadActivityClass(CustomVersionDialogActivity.class);
                            AllenChecker.startVersionCheck(SplashActivity.this, builder.build());
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed update check does not block startup; the flow continues to the token
                // refresh.
                LogUtil.d("upgrade , Error =  " + e.getMessage());
                refreshToken();
            }
        };
        // Sends the installed versionName plus the fixed argument "0"; ProgressSubscriber forwards
        // the result or error to upgradeOnNext.
        HttpMethods.getInstance().upgrade(new ProgressSubscriber(upgradeOnNext, this, null), getVersion(), "0");
    }

    public int getUpgrade(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the version followed by "upgatde", so each version has its own flag; for
        // version "2.1.0" it reads "2.1.0upgatde", defaulting to 0 when the key has never been
        // written.
        return sp.getInt((getVersion() + "upgatde"), 0);
    }

    private String getVersion() {
        String version;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to "1.0.0" if the package lookup throws, so the request and the
            // preference key always get a non-null version.
            version = "1.0.0";
        }
        return version;
    }


    public void refreshToken() {
        String token = mPreferences.getToken();
        // A null or empty token skips the network and goes to login after 2000 ms.
        if (!TextUtils.isEmpty(token)) {
            if (!isNetworkAvaliable()) {
                // Offline with a saved token goes straight to the main screen using the profile
                // already cached.
                mHandler.sendEmptyMessage(HANDLER_TO_MAIN);
            } else {
                SubscriberOnNextListener refreshTokenOnNext = new SubscriberOnNextListener<RefreshData>() {

                    @Override
                    public void onNext(RefreshData refreshData) {
                        mPreferences.setUserId(refreshData.getId());
                        mPreferences.setUserName(refreshData.getName());
                        mPreferences.setUserPhone(refreshData.getPhone());
                        mPreferences.setUserPassword(refreshData.getPassword());
                        mPreferences.setUserAuth(refreshData.getAuth());
                        mPreferences.setUserBikeLeft(refreshData.getBikeLeft());
                        mPreferences.setUserBatteryLeft(refreshData.getBatteryLeft());
                        // Sex, birthday, money, deposit and user deposit can be null and are
                        // stored as zero instead.
                        if (refreshData.getSex() == null) {
                            mPreferences.setUserSex(0);
                        } else {
                            mPreferences.setUserSex(refreshData.getSex());
                        }

                        mPreferences.setUserAvatar(refreshData.getAvatar());
                        if (refreshData.getBirthday() == null) {
                            mPreferences.setUserBirthday(0L);
                        } else {
                            mPreferences.setUserBirthday(refreshData.getBirthday());
                        }
                        if (refreshData.getMoney() != null) {
                            mPreferences.setUserMoney(refreshData.getMoney());
                        } else {
                            mPreferences.setUserMoney(0.0f);
                        }
                        mPreferences.setUserPoid(refreshData.getPoID());
                        mPreferences.setUserCreateTime(refreshData.getTime());
                        mPreferences.setUserUpdateTime(refreshData.getUpdTime());

                        if (refreshData.getDeposit() != null) {
                            mPreferences.setDeposit(refreshData.getDeposit());
                        } else {
                            mPreferences.setDeposit(0.0f);
                        }
                        if (refreshData.getUserDeposit() != null) {
                            mPreferences.setUserDeposit(refreshData.getUserDeposit());
                        } else {
                            mPreferences.setUserDeposit(0.0f);
                        }

                        // Posted only after every field has been saved, so the main screen reads
                        // the refreshed profile.
                        mHandler.sendEmptyMessage(HANDLER_TO_MAIN);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An ApiException sends the user to login after 2000 ms; any other error
                        // still opens the main screen with the cached profile and shows a toast
                        // asking the user to check the network.
                        if (e instanceof ApiException) {
                            mHandler.sendEmptyMessageDelayed(HANDLER_TO_LOGIN, 2000);
                        } else {
                            mHandler.sendEmptyMessage(HANDLER_TO_MAIN);
                            showToast("网络似乎错误，请检查网络！");
                        }
                    }
                };
                HttpMethods.getInstance().refreshToken(
                        new ProgressSubscriber(refreshTokenOnNext, this), token);
            }
        } else {
            mHandler.sendEmptyMessageDelayed(HANDLER_TO_LOGIN, 2000);
        }
    }

}
