/*
 * Version-update dialog for the version-check library, registered as its own download, confirm and
 * dismiss listener. The static isForceUpdate, set by the caller before the check starts, decides
 * what closing the dialog does. When forced, the splash activity is finished. Otherwise 1 is
 * stored under a key built from the current version name, and the splash activity is asked to
 * refresh its token. A finished download also finishes the splash activity.
 */
package com.weldalix.ebike.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.callback.CommitClickListener;
import com.allenliu.versionchecklib.callback.DialogDismissListener;
import com.allenliu.versionchecklib.core.VersionDialogActivity;

import java.io.File;

public class CustomVersionDialogActivity extends VersionDialogActivity implements CommitClickListener, DialogDismissListener, APKDownloadListener {
    /**
     * Static so the starting activity can set it before the library creates this one; it keeps the
     * last value set.
     */
    public static boolean isForceUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("CustomVersionDialogActi", "onCreate");
        setApkDownloadListener(this);
        setCommitClickListener(this);
        setDialogDimissListener(this);
    }

    @Override
    public void onDownloadSuccess(File file) {
        // do something after download successfully
        SplashActivity.splashActivity.finish();
        Log.e("CustomVersionDialogActi", "文件下载成功回调");
    }

    @Override
    public void onDownloadFail() {


    }

    @Override
    public void onDownloading(int progress) {

    }

    @Override
    public void onCommitClick() {
        Log.e("CustomVersionDialogActi", "确认按钮点击回调");
    }

    @Override
    public void showVersionDialog() {
        super.showVersionDialog();
    }

    @Override
    public void showFailDialog() {
        super.showFailDialog();
        // The base failure dialog is still shown, and the toast ("update failed") is added to it.
        Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoadingDialog(int currentProgress) {
        super.showLoadingDialog(currentProgress);
    }

    @Override
    public void dialogDismiss(DialogInterface dialog) {
        // if version dialog disappear, do something
        Log.e("CustomVersionDialogActi", "dialog dismiss 回调");
        forceCloseApp();
    }

    private void forceCloseApp() {
        //是否强制更新
        if (isForceUpdate) {
            SplashActivity.splashActivity.finish();
        } else {
            saveUpgrade(this, 1);
            SplashActivity.splashActivity.refreshToken();
        }
    }

    /**
     * The key is the version name followed by the literal "upgatde", so each app version has its
     * own stored value; commit writes synchronously before refreshToken runs.
     */
    public void saveUpgrade(Context context, int times) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(getVersion() + "upgatde", times).commit();
    }

    private String getVersion() {
        String version = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to "1.0.0", so a read failure still yields a key of the usual form.
            version = "1.0.0";
        }
        return version;
    }
}
