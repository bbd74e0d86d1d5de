/*
 * Common base for fragments: each subclass supplies a layout id, and onCreateView fetches the
 * shared Preferences instance and then inflates that layout. mPreferences is therefore usable from
 * onViewCreated on, but is null before onCreateView.
 */
package com.weldalix.ebike.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldalix.ebike.database.Preferences;
import com.weldalix.ebike.utils.NetworkUtils;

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
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getContentLayout(), container, false);
    }

    /**
     * Reads the connection state through getContext(), so call it only while the fragment is
     * attached.
     */
    public boolean isNetworkAvaliable() {
        return NetworkUtils.isNetAvailable(getContext());
    }
}
