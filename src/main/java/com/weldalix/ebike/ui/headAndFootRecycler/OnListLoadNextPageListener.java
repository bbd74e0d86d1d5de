/*
 * Callback interface for asking a list to load its next page, given a View.
 */
package com.weldalix.ebike.ui.headAndFootRecycler;

import android.view.View;

public interface OnListLoadNextPageListener {
    void onLoadNextPage(View view);
}
