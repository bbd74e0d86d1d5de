/*
 * Decorating adapter that shows all items of an inner adapter at their own positions and, once
 * addFooterView() has been called, one extra footer row after them. The footer is a single view
 * instance whose text, spinner and visibility are set by showState() from the paging State, so
 * callers change it through setFooterState() and not by rebinding. Changes the inner adapter
 * reports are relayed through a registered observer with unchanged positions; this holds because
 * no rows come before the inner items.
 */
package com.weldalix.ebike.ui.headAndFootRecycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldalix.ebike.R;

/**
 * Wraps an inner adapter and shows, once added, the load-more footer after its items; the footer
 * shows the list's paging state.
 */
public class HeaderAndFooterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Footer rows use this view type, so the inner adapter's own view types must differ from it,
     * or its rows would be given the footer view.
     */
    private static final int TYPE_FOOTER_VIEW = Integer.MIN_VALUE + 1000;

    public enum State {
        Normal, Loading, TheEnd, NetWorkError
    }

    private Context mContext;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mInnerAdapter;
    /**
     * Normal hides the footer; Loading shows the spinner and a loading text; TheEnd and
     * NetWorkError show their texts without the spinner.
     */
    private State mState = State.Normal;
    private View mLoadMoreView;

    /**
     * Keeps this adapter's rows in step with the inner adapter; without it, changes notified on
     * the inner adapter would never reach the RecyclerView.
     */
    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move is reported as a full change, since itemCount may be more than one and
            // notifyItemMoved moves only a single item.
            notifyDataSetChanged();
        }
    };

    @SuppressWarnings("unchecked")
    public HeaderAndFooterRecyclerViewAdapter(Context context, RecyclerView.Adapter innerAdapter) {
        this.mContext = context;
        this.mInnerAdapter = innerAdapter;
        mInnerAdapter.registerAdapterDataObserver(mDataObserver);
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return mInnerAdapter;
    }

    public int getFooterViewsCount() {
        // Either 0 or 1, since the single load-more view is the only footer.
        return mLoadMoreView == null ? 0 : 1;
    }

    /**
     * Adds the load-more footer view.
     */
    public void addFooterView() {
        // A second call does nothing, so the footer is inflated and inserted at most once.
        if (mLoadMoreView == null) {
            mLoadMoreView = LayoutInflater.from(mContext).inflate(R.layout.layout_recycler_footer, null);
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The state is applied before the insert, so a state set earlier, such as Loading, is
            // already shown when the row appears.
            showState();
            // getItemCount() already counts the new footer here, so the inserted position is the
            // inner count: with 5 inner items the footer goes in at position 5.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void setFooterState(State state) {
        mState = state;
        // Before addFooterView() only the state is stored; showState() returns early, and the
        // stored value is applied when the footer is created.
        showState();
    }

    public State getFooterState() {
        return mState;
    }

    private void showState() {
        if (mLoadMoreView == null) {
            return;
        }
        TextView tvText = mLoadMoreView.findViewById(R.id.tv_footer_text);
        ProgressBar pbLoading = mLoadMoreView.findViewById(R.id.pb_footer_loading);
        pbLoading.setVisibility(mState == State.Loading ? View.VISIBLE : View.GONE);
        switch (mState) {
            case Loading:
                tvText.setText("加载中...");
                break;
            case TheEnd:
                tvText.setText("没有更多了");
                break;
            case NetWorkError:
                tvText.setText("网络错误");
                break;
            default:
                tvText.setText("");
        }
        // The row stays counted in getItemCount(); in Normal only its view is hidden.
        mLoadMoreView.setVisibility(mState == State.Normal ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mInnerAdapter.getItemCount() + getFooterViewsCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the inner count is the footer, and with the footer added that is
        // exactly one position: an inner count of 5 makes position 5 the footer.
        if (position >= mInnerAdapter.getItemCount()) {
            return TYPE_FOOTER_VIEW;
        }
        return mInnerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER_VIEW) {
            // The same footer view is handed out each time a footer holder is created. It is first
            // detached from any parent still holding it, since a view can have only one parent.
            if (mLoadMoreView.getParent() != null) {
                ((ViewGroup) mLoadMoreView.getParent()).removeView(mLoadMoreView);
            }
            return new ViewHolder(mLoadMoreView);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer positions are skipped because their content comes from showState(), not from
        // binding.
        if (position < mInnerAdapter.getItemCount()) {
            mInnerAdapter.onBindViewHolder(holder, position);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
