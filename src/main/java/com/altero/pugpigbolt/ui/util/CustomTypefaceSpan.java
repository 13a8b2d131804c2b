/*
 * Sets one typeface on the text paint for both measuring and drawing, and turns on subpixel text
 * positioning without clearing the paint's other flags.
 */
package com.altero.pugpigbolt.ui.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * CustomTypefaceSpan:  span applying a custom typeface
 *
 */

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;
    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Measuring with the same typeface as drawing keeps line widths and breaks matching the
     * rendered text.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);

        // OR-ing the flag keeps every flag already set on the paint.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(typeface);

        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
