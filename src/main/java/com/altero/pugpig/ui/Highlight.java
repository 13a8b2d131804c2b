/*
 * Highlight holds one text highlight: the string to mark, which occurrence of it, a numeric id and
 * a CSS colour. initWithString fills every field in one call, converting an Android colour int
 * into a semi-transparent CSS rgba() value.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;

import java.util.Locale;

class Highlight {
    protected String string;
    protected String cssColor;
    protected int occurrence;
    protected int idNumber;

    int occurrence() {
        return occurrence;
    }

    void setOccurrence(int theOccurrence) {
        occurrence = theOccurrence;
    }

    int idNumber() {
        return idNumber;
    }

    void setIdNumber(int theIndex) {
        idNumber = theIndex;
    }

    String cssColor() {
        return cssColor;
    }

    void setCssColor(String theColor) {
        cssColor = theColor;
    }

    String string() {
        return string;
    }

    void setString(String theString) {
        string = theString;
    }

    protected Object init() {
        return this;
    }

    protected Object initWithString(String theString, int colour, int theOccurrence, int theIdNumber) {
        setString(theString);
        setCssColor(transparentCssColorFromColor(colour));
        setOccurrence(theOccurrence);
        setIdNumber(theIdNumber);
        return this;
    }

    /**
     * Solves c = a*x + (1-a)*255 for x with a = 0.6, so the result blended over white gives back
     * the input. For example, red 153 gives 255-153 = 102, then 102/0.6 = 170, then 255-170 = 85,
     * and 85*0.6 + 255*0.4 = 153. Any channel at or below 102 clamps to 0. Alpha is printed with
     * %f as 0.600000, and Locale.US keeps the decimal point a dot.
     */
    static String transparentCssColorFromColor(int colour) {
        int r = Color.red(colour);
        int g = Color.green(colour);
        int b = Color.blue(colour);

        // Colour that, drawn with this alpha over white, comes out close to the given colour
        float alpha = 0.6f;
        r = 255 - Math.min((int)((255 - r) / alpha), 255);
        g = 255 - Math.min((int)((255 - g) / alpha), 255);
        b = 255 - Math.min((int)((255 - b) / alpha), 255);

        return String.format(Locale.US, "rgba(%d,%d,%d,%f)", r, g, b, alpha);
    }
}
