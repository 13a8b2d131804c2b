/*
 * TextView that, whenever its size changes, sets its line count to the number of whole lines its
 * height fits.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ExactLineTextView extends AppCompatTextView
{
    public ExactLineTextView(Context context) {
        super(context);
    }

    public ExactLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExactLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w,h, oldw, oldh);

        // Integer division drops a partial line: a height of 100 with a line height of 24 gives 4
        // lines. Heights below one line give 0, which the guard skips.
        int lines = h / getLineHeight();

        if (lines > 0 && lines != getLineCount())
        {
            setLines(lines);
            setText(getText());
        }
    }
}
