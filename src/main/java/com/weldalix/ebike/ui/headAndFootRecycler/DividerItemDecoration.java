package com.weldalix.ebike.ui.headAndFootRecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weldalix.ebike.R;

/**
 * Draws a 1px line after every item, below it for a vertical list (orientation 1) and to its right
 * for a horizontal one (orientation 0).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int mOrientation;
    private Paint mPaint = new Paint();

    public DividerItemDecoration(Context context, int orientation) {
        this.mOrientation = orientation;
        mPaint.setColor(ContextCompat.getColor(context, R.color.gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + 1, mPaint);
            } else {
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + 1, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
