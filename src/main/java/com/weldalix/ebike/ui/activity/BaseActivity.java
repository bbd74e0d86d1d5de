/*
 * Every screen gets the shared Preferences instance and is registered with the application in
 * onCreate. Subclasses must therefore call super.onCreate before touching mPreferences. The other
 * methods are thin helpers that subclasses call for feedback and status bar colour.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.weldalix.ebike.MyApplication;
import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.http.ApiException;
import com.weldalix.ebike.utils.NetworkUtils;

/**
 * Base of the app's screens: registers the activity with MyApplication (for exit) and gives
 * subclasses the preferences, toast (also for request errors) and snackbar helpers and a network
 * check.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Preferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = Preferences.getInstance(this);
        MyApplication.getInstance().addActivity(this);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast of a request error: the server's message, or the network hint for any other error.
     */
    public void showError(Throwable e) {
        // Only an ApiException carries text worth showing. Timeouts, parse failures and IO errors
        // all fall through to the same fixed network message.
        showToast(e instanceof ApiException ? e.getMessage() : "网络似乎错误，请检查网络！");
    }

    public void showSnackbar(String msg) {
        // android.R.id.content is the root of the activity's content, so the snackbar attaches to
        // whatever layout the subclass set.
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
    }

    public boolean isNetworkAvaliable() {
        return NetworkUtils.isNetAvailable(this);
    }

    /**
     * Colours the status bar (API 21 and up; older versions keep theirs).
     */
    public void setWindowStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag must be cleared and the draws-system-bar flag set for
            // setStatusBarColor to take effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
