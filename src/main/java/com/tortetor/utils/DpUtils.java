package com.tortetor.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the context's display.
 */
public final class DpUtils {

    private DpUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
