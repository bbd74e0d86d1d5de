package com.weldalix.ebike.ui.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldalix.ebike.database.Preferences;

/**
 * Base of the app's fragments: inflates getContentLayout() and sets mPreferences before
 * onViewCreated.
 */
public abstract class BaseFragment extends Fragment {

    protected Preferences mPreferences;

    public abstract int getContentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = Preferences.getInstance(getContext());
        return inflater.inflate(getContentLayout(), container, false);
    }

    public boolean isNetworkAvaliable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
