/*
 * Reads and updates the footer state of a RecyclerView whose adapter is a
 * HeaderAndFooterRecyclerViewAdapter, and does nothing when any other adapter is attached. The
 * five-argument setter creates the footer if it is missing, but only once the wrapped adapter
 * holds at least one full page of items. The two-argument setter only changes a footer that
 * already exists. The getter returns Normal when no such adapter is found.
 */
package com.weldalix.ebike.ui.headAndFootRecycler;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewStateUtils {

    /**
     * @param activity 上下文
     * @param recyclerView recyclerView
     * @param pageSize 每页size
     * @param state 需要更新的状态
     * @param errorListener 错误状态监听（未使用）
     */
    public static void setFooterViewState(Activity activity, RecyclerView recyclerView,
                                          int pageSize, HeaderAndFooterRecyclerViewAdapter.State state,
                                          View.OnClickListener errorListener) {

        // A missing or finishing activity means the screen is going away, so the footer is left
        // untouched.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();

        if (outerAdapter == null || !(outerAdapter instanceof HeaderAndFooterRecyclerViewAdapter)) {
            //adapter can not be cast
            return;
        }

        HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter =
                (HeaderAndFooterRecyclerViewAdapter) outerAdapter;

        // With fewer inner items than pageSize, for example 7 against 10, the method returns
        // without adding or changing a footer.
        if (headerAndFooterRecyclerViewAdapter.getInnerAdapter().getItemCount() < pageSize) {
            return;
        }

        // The footer is added only when there are no footer views, so repeated calls reuse the
        // existing one instead of adding another.
        if (headerAndFooterRecyclerViewAdapter.getFooterViewsCount() > 0) {
            headerAndFooterRecyclerViewAdapter.setFooterState(state);
        } else {
            headerAndFooterRecyclerViewAdapter.addFooterView();
            headerAndFooterRecyclerViewAdapter.setFooterState(state);
        }
    }

    /**
     * 获得底部状态
     *
     * @param recyclerView
     * @return HeaderAndFooterRecyclerViewAdapter.State
     */
    public static HeaderAndFooterRecyclerViewAdapter.State getFooterViewState(RecyclerView recyclerView) {
        if (null != recyclerView) {
            RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();
            if (null != outerAdapter && outerAdapter instanceof HeaderAndFooterRecyclerViewAdapter) {
                return ((HeaderAndFooterRecyclerViewAdapter) outerAdapter).getFooterState();
            }
        }
        return HeaderAndFooterRecyclerViewAdapter.State.Normal;
    }

    /**
     * 设置对应状态
     *
     * @param recyclerView
     * @param state
     */
    public static void setFooterViewState(RecyclerView recyclerView, HeaderAndFooterRecyclerViewAdapter.State state) {
        RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();
        if (null != outerAdapter && outerAdapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            // Unlike the overload above, this never creates a footer, so with no footer present
            // the call has no effect.
            if (((HeaderAndFooterRecyclerViewAdapter) outerAdapter).getFooterViewsCount() > 0) {
                ((HeaderAndFooterRecyclerViewAdapter) outerAdapter).setFooterState(state);
            }
        }
    }
}
