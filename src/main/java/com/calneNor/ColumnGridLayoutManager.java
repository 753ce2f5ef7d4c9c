/*
 * Chooses the grid's column count once it is attached to a RecyclerView: calculateSpanCount tries
 * counts from the requested one upward and keeps the one whose cell width lies nearest a reference
 * cell width. If the view has no width yet, a one-shot global layout listener reruns the
 * calculation after layout. Results go straight to the superclass, so the requested count kept by
 * setSpanCount stays the starting point.
 */
package com.calneNor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, once the attached RecyclerView has been laid out, picks the span count
 * whose cell width comes closest to a reference cell width derived from the display.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Copy of the last value passed to setSpanCount; each recalculation starts from it, and sets
     * its result on the grid without changing it.
     */
    protected int spanCount;
    /**
     * A weak reference so the manager does not hold a detached view; when it is empty,
     * calculateSpanCount returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        attachedView = new WeakReference<RecyclerView>(recyclerView);
        // Calls the superclass directly so the spanCount field keeps the requested value and later
        // recalculations do not start from an adjusted one.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        attachedView = new WeakReference<RecyclerView>(null);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public SpanCountLayoutListener(RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        final public void onGlobalLayout() {
            // The listener removes itself first, so it runs only once; below Jelly Bean the older
            // method name is used.
            RecyclerView rv = this.rv;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }


    protected final int calculateSpanCount(int targetSpan) {
        RecyclerView rv = attachedView.get();
        if (rv == null) {
            return targetSpan;
        }

        final int rvWidth = rv.getWidth();
        if (rvWidth == 0) {
            // Not laid out yet; recalculate once the layout pass has happened
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
            return targetSpan;
        }
        int tempSpanCount = targetSpan;
        final Context context = rv.getContext();

        if (DisplayUtils.useAdaptiveSpanCount(context)) {
            // Example: reference width 1200 and requested 3 give a target of 400; with a view
            // width of 1800, counts 3, 4, 5 and 6 give 600, 450, 360 and 300, differences 200, 50,
            // 40 and 100, so the loop stops at 6 and returns 5.
            final int targetItemWidth = DisplayUtils.getReferenceWidth(context) / tempSpanCount;
            int workingPrevComparisonResult = Integer.MAX_VALUE;
            int workingBestComparisonResult = Integer.MAX_VALUE;

            int workingSpanCount;
            // Counts only go upward from the requested one, so the result never falls below it and
            // is at most eight above it.
            final int maxAttempts = 9;
            for (int i = 0; i < maxAttempts; i++) {
                workingSpanCount = (targetSpan) + i;
                final int itemWidth = rvWidth / workingSpanCount;
                final int thisComparisonResult = Math.abs(itemWidth - targetItemWidth);
                if (thisComparisonResult < workingBestComparisonResult) {
                    workingBestComparisonResult = thisComparisonResult;
                    tempSpanCount = workingSpanCount;
                } else if (thisComparisonResult > workingPrevComparisonResult) {
                    break;
                }
                workingPrevComparisonResult = thisComparisonResult;
            }
        }

        return tempSpanCount;
    }
}
