package com.brivinex.albakaraalkochi;

import android.content.Context;

/** Screen facts that the layout managers size their columns by. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A tablet is a device whose smallest width is 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width of the screen in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
