package com.altero.pugpig.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * This class intercepts link clicks in a TextView.
 * Extend this class and override the onLinkClick() function to provide your own handler.
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    /**
     * This method gets called when a link is clicked in the TextView
     * @param url the URL of the clicked link
     */
    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        // Only the finger lift is handled here. Down and move events go to the default movement
        // method.
        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts the touch point into layout coordinates by removing the padding and adding the
        // scroll offset.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);

        int off = layout.getOffsetForHorizontal(line, x);

        URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);

        if (spans.length != 0) {
            // Only the first link at the tapped offset is reported.
            onLinkClick(spans[0].getURL());
        }
        // The lift is always consumed, so the default link handling never runs on it, even when no
        // link was hit.
        return true;
    }
}
