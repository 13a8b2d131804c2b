/*
 * Picks black or white text for a background colour by comparing contrast ratios, treating the
 * background as fully opaque.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

public class ColorUtils {
    
    public static final int NO_COLOR_PROVIDED = 0x00010101;

    public static int textColorForBackgroundColor(int argb) {
        if ((argb == 0) || (argb == NO_COLOR_PROVIDED)) {
            // missing or invalid color values - default to text color of black
            return Color.BLACK;
        }
        
        // Alpha is forced to opaque because calculateContrast rejects translucent backgrounds.
        // When the two ratios are equal, black wins.
        int alpha = androidx.core.graphics.ColorUtils.setAlphaComponent(argb, 0xFF);
        double whiteLuminance = androidx.core.graphics.ColorUtils.calculateContrast(Color.WHITE, alpha);
        double blackLuminance = androidx.core.graphics.ColorUtils.calculateContrast(Color.BLACK, alpha);

        return (blackLuminance >= whiteLuminance) ? Color.BLACK : Color.WHITE;

    }

}
