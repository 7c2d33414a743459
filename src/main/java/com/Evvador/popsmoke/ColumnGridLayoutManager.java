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
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference(null);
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
            if (Build.VERSION.SDK_INT < 16) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still uses a GridLayoutManager; the cast throws otherwise.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            ColumnGridLayoutManager columnGridLayoutManager = ColumnGridLayoutManager.this;
            gridLayoutManager.setSpanCount(columnGridLayoutManager.computeSpanCount(columnGridLayoutManager.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int i) {
        super(context, i);
    }

    /**
     * i is the base count. It is returned unchanged when there is no view, the view is not laid
     * out yet, or the screen is not large.
     */
    protected final int computeSpanCount(int i) {
        RecyclerView recyclerView = (RecyclerView) this.recyclerViewRef.get();
        if (recyclerView == null) {
            return i;
        }
        // Width is 0 before the first layout pass, so the real count is set from the listener
        // afterwards.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return i;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            // Target column width. i must be above 0, or this integer division throws
            // ArithmeticException.
            int f = DisplayUtils.getScreenWidth(context) / i;
            int i2 = i;
            int i3 = Integer.MAX_VALUE;
            int i4 = Integer.MAX_VALUE;
            // try column counts from 1 up to i + 8, stop once the column width moves away from the
            // target
            for (int i5 = 1 - i; i5 < 9; i5++) {
                // For example, with a 1200 screen width and i = 3, the target is 400. For a view
                // 1000 wide: 1 column gives 1000 (off by 600), 2 give 500 (off by 100), 3 give 333
                // (off by 67), 4 give 250 (off by 150, worse than before), so the loop stops and
                // returns 3.
                int abs = Math.abs((width / (i + i5)) - f);
                if (abs < i4) {
                    i2 = i + i5;
                    i4 = abs;
                } else if (abs > i3) {
                    break;
                }
                i3 = abs;
            }
            return i2;
        }
        recyclerView.getWidth();
        return i;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the manager does not keep a detached view alive.
        this.recyclerViewRef = new WeakReference(recyclerView);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int i) {
        super.setSpanCount(i);
        // Mirrored so the layout listener and the next attach start from the latest count.
        this.spanCount = i;
    }
}
