/*
 * Item decoration that reserves one pixel under each child in getItemOffsets and paints a strip
 * one pixel high in onDraw, using the gray colour resource. The two heights must agree: the offset
 * makes the gap the strip is drawn into, so changing one without the other leaves lines over
 * content or empty gaps.
 */
package com.weldalix.ebike.ui.headAndFootRecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weldalix.ebike.R;

/**
 * Draws a 1px line below every item of a vertical list (the callers pass orientation 1, vertical).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Paint mPaint = new Paint();

    public DividerItemDecoration(Context context, int orientation) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // For a child ending at y=120 with no bottom margin, the strip runs from 120 to 121.
            // It spans the list's width minus its left and right padding.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + 1, mPaint);
        }
    }
}
