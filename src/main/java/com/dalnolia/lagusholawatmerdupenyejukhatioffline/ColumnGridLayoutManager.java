/*
 * Chooses a grid's column count from the attached RecyclerView's width on large screens. When
 * attached to a window it recomputes the span count straight away, but if the view has no width
 * yet it registers a one-shot global-layout listener that recomputes after the first layout. The
 * view is held weakly and cleared on detach, and spanCount mirrors the last value passed to
 * setSpanCount, which becomes the starting count for the next calculation.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its number of columns to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * It has no initializer, so the value stored when the GridLayoutManager constructor calls the
     * overridden setSpanCount is not reset afterwards.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * On large screens the target cell width is ScreenUtils.getGridWidth divided by the default
     * count, and counts from the default upward (at most nine) are tried until the error grows.
     * Example: default 2, grid width 600 gives a target of 300, and with a view width of 1000, c=2
     * gives cell 500 (diff 200), c=3 gives 333 (diff 33) and c=4 gives 250 (diff 50 > 33), which
     * stops the loop with 3. Other screens keep the default.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int spanCount = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // the width is not known before the first layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                int targetCellWidth = ScreenUtils.getGridWidth(context) / defaultSpanCount;
                int prevDifference = Integer.MAX_VALUE;
                int leastDifference = prevDifference;
                int maxCellsPerPage = defaultSpanCount + 9;
                for (int c = defaultSpanCount; c < maxCellsPerPage; c++) {
                    int cellWidth = recyclerView.getWidth() / c;
                    int difference = Math.abs(cellWidth - targetCellWidth);
                    if (difference < leastDifference) {
                        leastDifference = difference;
                        spanCount = c;
                    } else if (difference > prevDifference) {
                        break;
                    }
                    prevDifference = difference;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // layout is done, remove the listener
            // removeOnGlobalLayoutListener only exists from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Casts whatever layout manager the view holds now, not necessarily this instance.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
