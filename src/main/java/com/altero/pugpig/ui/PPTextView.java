/*
 * A themed text view that, once autoFit(true) is called, trims its maximum line count to the lines
 * that fit in its laid-out height. It hides itself when not even one line fits.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class PPTextView extends AppCompatTextView {
    private boolean autoFitMaxLines = false;
    /**
     * Last content height handled by autoFitToHeight; a repeat layout with the same height skips
     * the work.
     */
    private int autoFitMaxLinesHeight = 0;

    public PPTextView(Context context) {
        super(context);
        PPTheme.styleViewFromAttributeSet(this, context, null);
    }

    public PPTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        PPTheme.styleViewFromAttributeSet(this, context, attributeSet);
    }

    public PPTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        PPTheme.styleViewFromAttributeSet(this, context, attributeSet);
    }

    private void autoFitToHeight(int height) {
        if (autoFitMaxLinesHeight != height) {
            autoFitMaxLinesHeight = height;
            // Integer division keeps only whole lines: a height of 100 with a line height of 24
            // allows 4 lines.
            int maxLines = height / getLineHeight();
            if (maxLines > 0) {
                setMaxLines(maxLines);
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    public void autoFit(boolean autoFit) {
        autoFitMaxLines = autoFit;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (autoFitMaxLines) {
            // This is the height inside the vertical padding. Posting defers the line-count and
            // visibility changes until after this layout pass.
            final int height = b - t - getPaddingTop() - getPaddingBottom();
            this.post(new Runnable() {
                @Override
                public void run() {
                    autoFitToHeight(height);
                }
            });
        }
    }

    public void setFont(Font font) {
        setTypeface(font.typeface);
        setFontSize(font.size);
    }

    /**
     * The size is taken in raw pixels, not scaled pixels.
     */
    public void setFontSize(float size) {
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
    }
}
