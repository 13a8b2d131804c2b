/*
 * Parses theme colour strings into packed ARGB ints and judges whether a colour is light enough to
 * need black text. loadColour reads a key from a theme JSON object and falls back to NO_COLOUR
 * when the value is absent, empty or unparsable. isLightColor treats that sentinel as light.
 */
package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ColourUtils {

    /**
     * Sentinel for no loaded colour, compared by value in isLightColor.
     */
    public static final int NO_COLOUR = 0x00010101;

    public static boolean isLightColor(int color) {
        if (color == NO_COLOUR) {
            // Treat no colour as light
            return true;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Hue is scaled to 0..1, so the band spans about 36 to 198 degrees. A colour is light when
        // its value is at least 0.5 and it is either nearly grey or inside that band: yellow (hue
        // 60, value 1) is light, while pure blue (hue 240, saturation 1) is not.
        float hue = hsv[0] / 360f;
        boolean blueBand = hue > 0.1f && hue < 0.55f;
        return hsv[2] >= 0.5f && (hsv[1] < 0.3f || blueBand);
    }

    public static int textColorForBackgroundColor(int backgroundColor) {
        return isLightColor(backgroundColor) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Matches rgb(r,g,b) or rgba(r,g,b,a) with optional spaces; the alpha group is an optional,
     * possibly negative decimal such as 0.5, which the range checks below then validate.
     */
    private static final Pattern rgbaPattern = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);

    public static int loadColour(JSONObject theme, String key) {
        int colour = NO_COLOUR;
        if (theme != null) {
            String value = theme.optString(key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    colour = colourFromString(key, value);
                } catch (IllegalArgumentException e) {
                    App.getLog().w(e.getLocalizedMessage());
                }
            }
        }

        return colour;
    }

    private static IllegalArgumentException colourException(String theme_key, String colour_string) {
        return new IllegalArgumentException("Colour " + colour_string + " from key " + theme_key + " is invalid");
    }

    public static int colourFromString(String theme_key, String colour_string) throws IllegalArgumentException {
        if (TextUtils.isEmpty(colour_string)) {
            throw colourException(theme_key, colour_string);
        } else {
            String component;
            String original_colour = colour_string;
            colour_string = colour_string.trim().toUpperCase(Locale.US);
            if (colour_string.startsWith("RGB")) {
                // #: rgb(x,y,z) or rgba(x,y,z,a)
                Matcher matcher = rgbaPattern.matcher(colour_string);
                if (!matcher.find()) throw colourException(theme_key, original_colour);
                component = matcher.group(1);
                int r = (component != null ? Integer.parseInt(component) : 0);
                component = matcher.group(2);
                int g = (component != null ? Integer.parseInt(component) : 0);
                component = matcher.group(3);
                int b = (component != null ? Integer.parseInt(component) : 0);
                component = matcher.group(4);
                // Alpha is a 0..1 fraction scaled to 0..255 and rounded, so 0.5 gives 128. Without
                // alpha the colour is opaque, and an alpha of 2 gives 510, which is rejected
                // below.
                int a = (component != null ? Math.round(Float.parseFloat(component) * 255) : 255);
                if (r < 0 || r > 255) throw colourException(theme_key, original_colour);
                if (g < 0 || g > 255) throw colourException(theme_key, original_colour);
                if (b < 0 || b > 255) throw colourException(theme_key, original_colour);
                if (a < 0 || a > 255) throw colourException(theme_key, original_colour);
                return Color.argb(a, r, g, b);
            } else {
                // Hex may use a 0x prefix, so 0xFF8800 becomes #FF8800; the string is already
                // upper-cased by this point.
                if (colour_string.startsWith("0X")) {
                    colour_string = colour_string.replace("0X", "#");
                }
                // The three-digit shorthand doubles each digit, so #ABC becomes #AABBCC before
                // parsing.
                if (colour_string.startsWith("#") && colour_string.length() == 4) {
                    // Expand compact form #RGB to #RRGGBB
                    colour_string = "#" + colour_string.charAt(1) + colour_string.charAt(1) + colour_string.charAt(2) + colour_string.charAt(2) + colour_string.charAt(3) + colour_string.charAt(3);
                }
                try {
                    return Color.parseColor(colour_string);
                } catch (IllegalArgumentException e) {
                    // Rethrown with the key and the untrimmed original string, for the warning
                    // logged in loadColour.
                    throw colourException(theme_key, original_colour);
                }
            }
        }
    }
}
