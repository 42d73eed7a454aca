/*
 * Checks the span count that ColumnGridLayoutManager settles on once its RecyclerView sits in a
 * visible activity and is laid out. The manager is always built asking for 2 columns. At width
 * 1250, the default configuration must keep 2 and a large-mdpi one must give 3. With no width at
 * first, the count must reach 3 only after the view is measured, laid out and a global layout is
 * dispatched.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a grid of the given width to a visible activity and lays it out. */
    private static ColumnGridLayoutManager attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // With zero, the view is attached unlaid, so its first layout happens later in the test.
        if (width > 0) {
            recyclerView.layout(0, 0, width, 500);
        }
        root.addView(recyclerView, new FrameLayout.LayoutParams(1250, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void normalScreenKeepsTheDefault() {
        assertEquals(2, attach(1250).getSpanCount());
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void largeScreenPicksTheColumnsClosestToTheGridCell() {
        assertEquals(3, attach(1250).getSpanCount());
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void zeroWidthWaitsForTheFirstLayout() {
        ColumnGridLayoutManager manager = attach(0);
        // This is the manager's held reference to its RecyclerView, which the test then lays out
        // by hand.
        View view = manager.recyclerViewRef.get();
        view.measure(View.MeasureSpec.makeMeasureSpec(1250, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1250, 500);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
    }
}
