/*
 * Shows the installed version name and wires up four actions: back, feedback, a support call and
 * an update check. The call path checks CALL_PHONE first. If the permission is missing it asks
 * with request code 100, and onRequestPermissionsResult continues into callPhone only when that
 * code comes back granted, so both routes end in the same confirmation dialog. The update path
 * sends the current version to the server. When the reply reports an update, it hands the download
 * to the version-check library with CustomVersionDialogActivity as the dialog.
 */
package com.weldalix.ebike.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.allenliu.versionchecklib.core.AllenChecker;
import com.allenliu.versionchecklib.core.VersionParams;
import com.weldalix.ebike.R;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.utils.LogUtil;

import java.util.Map;

public class AboutActivity extends BaseActivity {

    private TextView mVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findView();
    }

    private void findView() {
        mVersion = findViewById(R.id.version_txt);
        mVersion.setText(getVersion());
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

        findViewById(R.id.ll_feed_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, FeedbackActivity.class));
            }
        });

        findViewById(R.id.call_phpne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each click, so the grant state at that moment decides between asking
                // and dialing.
                if (ActivityCompat.checkSelfPermission(AboutActivity.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // The 100 must match the code tested in onRequestPermissionsResult; the answer
                    // arrives there later, after the user responds.
                    ActivityCompat.requestPermissions(AboutActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE}, 100);
                } else {
                    callPhone();
                }
            }
        });

        findViewById(R.id.ll_feed_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade();
            }
        });
    }

    private void upgrade() {
        SubscriberOnNextListener subscriberOnNextListener = new SubscriberOnNextListener<Map<String, String>>() {
            @Override
            public void onError(Throwable e) {
                LogUtil.d("upgrade , Error =  " + e.getMessage());
                AboutActivity.this.showToast("请求失败！");
            }

            @Override
            public void onNext(Map<String, String> result) {
                LogUtil.d("upgrade , result =  " + result);
                if (result != null) {
                    // Status "0" means no update, and any other value is treated as one. Version
                    // and content then become the dialog text: version 2.1 with content "fixes"
                    // shows "版本号：V2.1" and, on the next line, "更新内容: fixes".
                    if (result.get("status").equals("0")) {
                        AboutActivity.this.showToast("没有发现新版本！");
                    } else {
                        String content = result.get("content");
                        String url = result.get("url");
                        String version = result.get("version");
                        String must = result.get("must");
                        String msg = "版本号：V" + version + "\n更新内容: " + content;
                        VersionParams.Builder builder = new VersionParams.Builder();
                        // The library downloads straight from the url supplied here, and downloads
                        // again even when an earlier file exists.
                        builder.setOnlyDownload(true);
                        builder.setForceRedownload(true);
                        builder.setDownloadUrl(url)
                                .setTitle("发现新版本")
                                .setUpdateMsg(msg);
                        // Reset because the flag is static and shared: CustomVersionDialogActivity
                        // reads it when its dialog closes, and a leftover true would send it down
                        // the branch that finishes the splash activity.
                        CustomVersionDialogActivity.isForceUpdate = false;
                        builder.setCustomDownloadActivityClass(CustomVersionDialogActivity.class);
                        AllenChecker.startVersionCheck(AboutActivity.this, builder.build());
                    }
                }
            }
        };
        HttpMethods.getInstance().upgrade(new ProgressSubscriber(subscriberOnNextListener,
                this), getVersion(), "0");
    }

    /**
     * Reads versionName for this app's own package. On any failure it returns a readable
     * placeholder instead of throwing, and that placeholder is then what the update request sends.
     */
    public String getVersion() {
        String version = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = "未获取到版本号";
        }
        return version;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 100) {
            // An empty result array, as after an interrupted request, is handled like a denial,
            // and the user is told to allow calls in settings.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone();
            } else {
                showToast("请去设置中允许拨打电话权限，否则不能拨打电话！");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through its two buttons.
     */
    private void callPhone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
        builder.setMessage("如果不能拨打电话，请去设置里面允许拨打电话权限。\n\n4000000000");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //直接拨打电话
                Intent intent = new Intent();
                // ACTION_CALL dials at once rather than opening the dialer, which is why
                // CALL_PHONE had to be granted before this point.
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
