package com.Evvador.popsmoke;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, on large screens, picks a span count whose column width stays closest
 * to the width the base count would give across the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * No initializer here: an initializer would overwrite any value setSpanCount stores while the
     * superclass constructor runs.
     */
    protected int spanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener fires once. computeSpanCount adds a new one only if
            // the width is still 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still uses a GridLayoutManager; the cast throws otherwise.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * baseCount is returned unchanged when there is no view, the view is not laid out yet, or the
     * screen is not large.
     */
    protected final int computeSpanCount(int baseCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return baseCount;
        }
        // Width is 0 before the first layout pass, so the real count is set from the listener
        // afterwards.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return baseCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            // Target column width. baseCount must be above 0, or this integer division throws
            // ArithmeticException.
            int targetWidth = DisplayUtils.getScreenWidth(context) / baseCount;
            int bestCount = baseCount;
            int lastDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            // try counts from 1 up to baseCount + 8, stop once the column width moves away from the
            // target
            for (int offset = 1 - baseCount; offset < 9; offset++) {
                // For example, with a 1200 screen and baseCount 3, the target is 400. For a view
                // 1000 wide: 1 column gives 1000 (off by 600), 2 give 500 (off by 100), 3 give 333
                // (off by 67), 4 give 250 (off by 150, worse than before), so the loop stops and
                // returns 3.
                int diff = Math.abs((width / (baseCount + offset)) - targetWidth);
                if (diff < bestDiff) {
                    bestCount = baseCount + offset;
                    bestDiff = diff;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return bestCount;
        }
        return baseCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the manager does not keep a detached view alive.
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrored so the layout listener and the next attach start from the latest count.
        this.spanCount = spanCount;
    }
}
