/*
 * Checks that ColumnGridLayoutManager keeps its base span count of 3 on an ordinary screen, and on
 * an xlarge landscape configuration derives the count from the RecyclerView's laid-out width. Each
 * case builds a fresh activity, sizes a RecyclerView through setContentView, idles the main looper
 * and then reads getSpanCount.
 */
package com.Evvador.popsmoke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Lays out a RecyclerView of the given width in an activity and returns its span count. */
    private static int spanCountAtWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Measuring and layout run from the main looper's queue, so idling it ensures the span
        // count is read only after a layout pass at the requested width.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void normalScreenKeepsTheBaseCount() {
        // Without the xlarge qualifier the width is not taken into account, so even a 2000 px wide
        // list keeps the count given to the constructor.
        assertEquals(3, spanCountAtWidth(2000));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenPicksTheColumnsClosestToTheScreenWideWidth() {
        // The 960 px screen gives a 320 px target column; 2000 / 6 = 333 comes closest, and 700 / 2 = 350.
        assertEquals(6, spanCountAtWidth(2000));
        assertEquals(2, spanCountAtWidth(700));
    }
}
