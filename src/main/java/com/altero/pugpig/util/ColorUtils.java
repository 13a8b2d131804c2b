package com.altero.pugpig.util;

import android.graphics.Color;

import b.h.i.d_2;

public class ColorUtils {
    
    public static final int NO_COLOR_PROVIDED = 0x00010101;

    public static int textColorForBackgroundColor(int argb) {
        if ((argb == 0) || (argb == NO_COLOR_PROVIDED)) {
            // missing or invalid color values - default to text color of black
            return Color.BLACK;
        }
        
        int alpha = d_2.i(argb, 0xFF);
        double whiteLuminance = d_2.b(Color.WHITE, alpha);
        double blackLuminance = d_2.b(Color.BLACK, alpha);

        return (blackLuminance >= whiteLuminance) ? Color.BLACK : Color.WHITE;

    }

}
