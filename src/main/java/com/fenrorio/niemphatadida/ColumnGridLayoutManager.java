package com.fenrorio.niemphatadida;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that can change its column count to fit the width of the attached
 * RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * Returns spanCount unchanged when no view is attached or no width is known yet; with zero
     * width it tries again once the next layout pass is done.
     */
    protected final int calculateSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.hasAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Reference column width is the screen width split into spanCount columns; for example
            // a 1080 px screen with spanCount = 3 gives 360.
            final int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestDifference = Integer.MAX_VALUE;
            // picks the column count whose column width comes closest to the reference column width
            for (int i = 0; i < 9; ++i) {
                final int candidate = spanCount + i;
                final int difference = Math.abs(width / candidate - columnWidth);
                if (difference < bestDifference) {
                    bestSpanCount = candidate;
                    bestDifference = difference;
                }
                else if (difference > bestDifference) {
                    return bestSpanCount;
                }
            }
            return bestSpanCount;
        }
        return spanCount;
    }
    
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The view is held weakly so the layout manager does not keep a detached RecyclerView in
        // memory.
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }
    
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * The count is kept in a field as well so that later recalculations start from the last count
     * set here, not from a count that a recalculation fitted.
     */
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        
        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        /**
         * The listener removes itself first so the recalculation runs only once for each
         * zero-width attempt.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
