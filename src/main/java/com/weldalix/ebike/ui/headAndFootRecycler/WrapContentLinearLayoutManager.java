/*
 * Linear layout manager that runs the normal layout but catches an IndexOutOfBoundsException
 * thrown during onLayoutChildren, logs its message and returns. That pass then lays out only what
 * it reached, and the app does not crash.
 */
package com.weldalix.ebike.ui.headAndFootRecycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.weldalix.ebike.utils.LogUtil;

/**
 * LinearLayoutManager that swallows the "Inconsistency detected" IndexOutOfBoundsException raised
 * when a list's data changes under a pending layout.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.d("WrapContentLinearLayoutManager " + e.getMessage());
        }
    }
}
