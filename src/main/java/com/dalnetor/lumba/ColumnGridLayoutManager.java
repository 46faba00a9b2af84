/*
 * Grid layout manager that, in landscape, raises the column count until each column's width comes
 * closest to a reference width divided by the requested count. It keeps the count requested
 * through setSpanCount and recomputes the effective count each time it is attached to a
 * RecyclerView. If the view has no width yet, the computation is deferred to a one-shot global
 * layout listener. The effective count goes through the superclass setter, so the requested base
 * is never overwritten.
 */
package com.dalnetor.lumba;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base count requested by callers. Effective counts are derived from it and never stored here.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it holds null until attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef= new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the base unchanged when detached, not yet measured, or not in landscape.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView= recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view is not laid out yet; the listener reruns this after layout.
        if (recyclerView.getWidth() == 0) {
            // Wait for layout:
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context= recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int width= recyclerView.getWidth();

            final int idealWidth= ScreenUtils.getReferenceWidth(context) / spanCount;

            // Pick the column count whose column width comes closest to the ideal width
            int testSpanCount = spanCount;
            int bestSpanCount= spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = bestDiff;
            // Tries at most nine counts, starting at the base, and stops once the difference
            // grows. Example: width 1000, reference 600 and base 2 give an ideal of 300; 2 columns
            // differ by 200, 3 by 33, and 4 by 50, which exceeds 33, so 3 is chosen.
            for (int i = 0; i < 9; i++, testSpanCount++) {
                final int testWidth = width / testSpanCount;
                final int testDiff = Math.abs(testWidth - idealWidth);
                if (testDiff < bestDiff) {
                    bestSpanCount= testSpanCount;
                    bestDiff = testDiff;
                } else {
                    if (testDiff > prevDiff) {
                        break;
                    }
                }
                prevDiff = testDiff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Callback method to be invoked when the global layout state or the visibility of views
         * within the view tree changes
         */
        @Override
        public final void onGlobalLayout() {
            View view= recyclerView;
            // The listener removes itself first so it fires only once. Before Jelly Bean the
            // method has the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The adjusted count bypasses the override, so the base stays the count given.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef= new WeakReference<>(view);
        // Using the superclass setter keeps spanCount at the base across attach cycles.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Changes the base. The next attach derives a new effective count from it.
        super.setSpanCount(spanCount);
        this.spanCount= spanCount;
    }
}
