/*
 * Pairs a typeface with a size, either built from a family name and style or wrapping an existing
 * typeface.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

public class Font {
    public float size;
    public Typeface typeface;

    public Font(String familyName, int textStyle, float size) {
        this.typeface = Typeface.create(familyName, textStyle);
        this.size = size;
    }

    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }
}
