/*
 * Grid layout manager that moves to more columns on large screens, picking the count whose column
 * width comes closest to the screen width divided by the current count. The count is recomputed
 * each time the manager is attached to a RecyclerView. If the view has not been measured yet, a
 * one-shot global layout listener repeats the computation after the first layout, and detaching
 * removes that listener again.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive; holds null while not attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount and serves as the minimum for the next
     * computation.
     */
    protected int spanCount;
    private SpanRefreshListener pendingListener;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        // Width is 0 before the first layout, so the minimum is used for now and the listener sets
        // the real count later.
        if (recyclerView.getWidth() == 0) {
            pendingListener = new SpanRefreshListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(pendingListener);
            return minSpanCount;
        }

        Context context = recyclerView.getContext();

        // Screens that are not large keep the minimum count.
        if (!DisplayUtils.isLargeScreen(context)) {
            return minSpanCount;
        }

        int width = recyclerView.getWidth();
        int idealColumnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;

        int bestSpanCount = minSpanCount;
        int bestRemainder = Integer.MAX_VALUE;
        int lastRemainder = Integer.MAX_VALUE;

        // Pick the span count whose column width comes closest to the ideal column width
        for (int trySpanCount=minSpanCount; trySpanCount<minSpanCount + 9; trySpanCount++) {
            // Example: screen width 1200 and minimum 3 give an ideal width of 400; a 1000-wide
            // view gives remainder 67 at 3 columns and 150 at 4, so the search stops and returns
            // 3.
            int remainder = Math.abs(width / trySpanCount - idealColumnWidth);
            if (remainder < bestRemainder) {
                bestRemainder = remainder;
                bestSpanCount = trySpanCount;
            } else if (remainder > lastRemainder) {
                return bestSpanCount;
            }
            lastRemainder = remainder;
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // a listener still waiting for the first layout would keep the view and run on later layouts.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(pendingListener);
        pendingListener = null;
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRefreshListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use
            // the older name; removing first makes the listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager manager = (GridLayoutManager)recyclerView.getLayoutManager();
            // Runs after layout, so the view now has a width and the outer manager's current count
            // serves as the minimum.
            manager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }
    }
}
