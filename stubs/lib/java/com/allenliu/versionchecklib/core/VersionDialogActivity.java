// Stand-in for versionchecklib V1's VersionDialogActivity: shows the update dialog for the VersionParams in its intent;
// "立即更新" downloads the APK with FileDownloader into the app's external files dir (progress dialog, then success,
// or the fail dialog); "取消" or any other dismissal calls the dismiss listener and closes the activity.
package com.allenliu.versionchecklib.core;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.callback.CommitClickListener;
import com.allenliu.versionchecklib.callback.DialogDismissListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class VersionDialogActivity extends AppCompatActivity {
    static final String PARAMS_KEY = "version_params";

    private VersionParams versionParams;
    private APKDownloadListener apkDownloadListener;
    private CommitClickListener commitClickListener;
    private DialogDismissListener dialogDismissListener;
    private AlertDialog loadingDialog;
    private boolean committed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionParams = (VersionParams) getIntent().getSerializableExtra(PARAMS_KEY);
        showVersionDialog();
    }

    public void setApkDownloadListener(APKDownloadListener listener) {
        apkDownloadListener = listener;
    }

    public void setCommitClickListener(CommitClickListener listener) {
        commitClickListener = listener;
    }

    public void setDialogDimissListener(DialogDismissListener listener) {
        dialogDismissListener = listener;
    }

    public void showVersionDialog() {
        committed = false;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(versionParams.title)
                .setMessage(versionParams.updateMsg)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        committed = true;
                        if (commitClickListener != null) {
                            commitClickListener.onCommitClick();
                        }
                        downloadApk();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!committed) {
                    onDialogDismissed(dialog);
                }
            }
        });
        dialog.show();
    }

    public void showLoadingDialog(int currentProgress) {
        if (loadingDialog == null) {
            loadingDialog = new AlertDialog.Builder(this)
                    .setTitle("正在下载")
                    .setCancelable(false)
                    .create();
        }
        loadingDialog.setMessage("已下载" + currentProgress + "%");
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void showFailDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(versionParams.title)
                .setMessage("下载失败")
                .setPositiveButton("确定", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismissed(dialog);
            }
        });
        dialog.show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        if (dialogDismissListener != null) {
            dialogDismissListener.dialogDismiss(dialog);
        }
        finish();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void downloadApk() {
        String name = Uri.parse(versionParams.downloadUrl).getLastPathSegment();
        final File file = new File(getExternalFilesDir(null), name != null ? name : "update.apk");
        showLoadingDialog(0);
        FileDownloader.getImpl()
                .create(versionParams.downloadUrl)
                .setPath(file.getAbsolutePath())
                .setForceReDownload(versionParams.forceRedownload)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        int progress = totalBytes > 0 ? (int) (soFarBytes * 100L / totalBytes) : 0;
                        showLoadingDialog(progress);
                        if (apkDownloadListener != null) {
                            apkDownloadListener.onDownloading(progress);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        dismissLoadingDialog();
                        if (apkDownloadListener != null) {
                            apkDownloadListener.onDownloadSuccess(file);
                        }
                        finish();
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        dismissLoadingDialog();
                        if (apkDownloadListener != null) {
                            apkDownloadListener.onDownloadFail();
                        }
                        showFailDialog();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                })
                .start();
    }
}
