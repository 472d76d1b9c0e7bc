/*
 * Converts a dp size to whole pixels by scaling with the display density and rounding to the
 * nearest pixel, e.g. 1dp at 1.5 gives 2px.
 */
package com.lantara.android.shared.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * View measurement helpers.
 */
public class ViewUtils {

    /**
     * 16dp at density 2.0 gives 32px.
     */
    public static int convertDpToPx(DisplayMetrics displayMetrics, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }
}
