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
    
    public ColumnGridLayoutManager(final Context context, final int n) {
        super(context, n);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * Returns n unchanged when no view is attached or no width is known yet; with zero width it
     * tries again once the next layout pass is done.
     */
    protected final int calculateSpanCount(final int n) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return n;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return n;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.hasAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Reference column width is the screen width split into n columns; for example a 1080
            // px screen with n = 3 gives 360.
            final int n2 = DisplayUtils.getScreenWidth(context) / n;
            int n3 = n;
            int n4 = Integer.MAX_VALUE;
            int abs2;
            // picks the column count whose column width comes closest to the reference column width
            for (int i = 0; i < 9; ++i, n4 = abs2) {
                final int n5 = n + i;
                final int abs = Math.abs(width / n5 - n2);
                if (abs < n4) {
                    n3 = n5;
                    abs2 = abs;
                }
                else {
                    abs2 = n4;
                    if (abs > n4) {
                        return n3;
                    }
                }
            }
            return n3;
        }
        recyclerView.getWidth();
        return n;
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
    public void setSpanCount(final int n) {
        super.setSpanCount(n);
        this.spanCount = n;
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
            if (Build.VERSION.SDK_INT < 16) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
