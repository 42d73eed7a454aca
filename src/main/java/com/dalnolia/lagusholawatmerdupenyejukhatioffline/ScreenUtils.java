package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers for the grid layouts.
 */
final class ScreenUtils {

    /**
     * The width, in dp, that the default number of grid columns is designed to fill.
     */
    private static final int GRID_WIDTH_DP = 800;

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The grid width in pixels, to compare with the width of a view: 800 on a medium-density screen.
     */
    static int getGridWidth(Context context) {
        return Math.round(GRID_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
