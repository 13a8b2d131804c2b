/*
 * Builds ARGB color ints from float components, from existing colors or from text, and derives
 * disabled, highlight and text colors from a base color. colorFromString accepts rgb()/rgba()
 * notation, hex with a "0x" or "#" prefix (including three-digit shorthand) and whatever
 * Color.parseColor accepts. Empty text, an rgb form that doesn't match, or text that parseColor
 * rejects all give 0x010101.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPColorUtils
{
    /**
     * Components run from 0 to 1 and are truncated rather than rounded, so 0.5 becomes 127.
     */
    public static int colorWith(float red, float green, float blue, float alpha)
    {
        return Color.argb((int)(alpha * 255.0f), (int)(red * 255.0f), (int)(green * 255.0f), (int)(blue * 255.0f));
    }

    public static int colorWithAlpha(int color, int alpha) {
        // When the alpha already matches, the same int is returned without rebuilding the color.
        if (Color.alpha(color) == alpha) {
            return color;
        } else {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    public static int disabledColorForColor(int color) {
        // An alpha of 64 out of 255 keeps the color at about a quarter opacity.
        return colorWithAlpha(color, 64);
    }

    public static int colorFromString(String colorString) {
        if (colorString.equals("")) {
            return 0x010101;
        }

        // Uppercasing lets the prefix checks below match "rgb", "0x" and hex digits written in any
        // case.
        String prepared = colorString.trim().toUpperCase(Locale.getDefault());

        if (prepared.startsWith("RGB")) {
            // Alpha is optional, and a trailing comma with no value is also accepted. find() needs
            // only a match somewhere in the text, so anything after the closing parenthesis is
            // ignored.
            Pattern pattern = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);
            Matcher m = pattern.matcher(prepared);
            if (!m.find()) {
                return 0x010101;
            }
            String rs = m.group(1);
            String gs = m.group(2);
            String bs = m.group(3);
            String ars = m.group(4); // 0.0 - 1.0
            int r = 0;
            int g = 0;
            int b = 0;
            int ar = 0xff;
            if (rs != null) {
                r = Integer.parseInt(rs);
            }
            if (gs != null) {
                g = Integer.parseInt(gs);
            }
            if (bs != null) {
                b = Integer.parseInt(bs);
            }
            if (ars != null) {
                // Alpha is a fraction from 0 to 1: "rgba(10,20,30,0.5)" gives round(127.5) = 128.
                ar = Math.round(Float.parseFloat(ars) * 255f);
            }

            // Out-of-range values are clamped, so rgb(300,0,0) becomes full red.
            ar = rangeCheck(ar);
            r = rangeCheck(r);
            g = rangeCheck(g);
            b = rangeCheck(b);

            return Color.argb(ar, r, g, b);
        } else if (prepared.startsWith("0X")) {
            // "0XFF8800" becomes "#FF8800", so both prefixes go through parseColor.
            prepared = prepared.replace("0X", "#");
        }

        // If we have a short hand colour convert
        if (prepared.startsWith("#") && prepared.length() == 4) {
            // "#ABC" expands to "#AABBCC"; strings of any other length are passed on unchanged.
            prepared =  "#" + prepared.charAt(1) + prepared.charAt(1) +
                       prepared.charAt(2)+ prepared.charAt(2) +
                       prepared.charAt(3) + prepared.charAt(3);
        }

        try {
            return Color.parseColor(prepared);
        } catch (IllegalArgumentException e) {
            return 0x010101;
        }
    }

    public static int highlightColorForColor(int color) {
        int result;
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);

        // Colors with a value above 0.5 get darker by 0.2 and the rest get lighter: a value of 0.8
        // becomes 0.6, and 0.3 becomes 0.5.
        if (hsv[2] > 0.5f) {
            hsv[2] -= 0.2f;
        } else {
            hsv[2] += 0.2f;
        }

        result = Color.HSVToColor(hsv);
        return result;
    }

    public static int textColorForBackgroundColor(int color) {
        return ColorUtils.textColorForBackgroundColor(color);
    }

    private static int rangeCheck(int value) {
        int result = value;
        if (result < 0) {
            result = 0;
        } else if (result > 255) {
            result = 255;
        }
        return result;
    }
}
