package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class Display {
    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     * @param dp A value in dp (density independent pixels) unit.
     * @return A value in px (pixels) unit
     */
    public static int dpToPixels(int dp) {
        Resources r = Resources.getSystem();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * This method converts sp unit to equivalent pixels, depending on device density and the user's font scale.
     * @param sp A value in sp (scale independent pixels) unit.
     * @return A value in px (pixels) unit
     */
    public static float spToPixels(int sp) {
        Resources r = Resources.getSystem();
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }
}
