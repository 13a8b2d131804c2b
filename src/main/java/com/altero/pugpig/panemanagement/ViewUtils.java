/*
 * Positions a view inside an AbsoluteLayout from a Rect, casting its origin and size to int layout
 * parameters.
 */
package com.altero.pugpig.panemanagement;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.ui.Rect;

class ViewUtils {

    static void setViewFrame(View view, Rect rect) {
        AbsoluteLayout.LayoutParams newParms = new AbsoluteLayout.LayoutParams((int)rect.size.width, (int)rect.size.height, (int)rect.origin.x, (int)rect.origin.y);
        AbsoluteLayout.LayoutParams curParms = (AbsoluteLayout.LayoutParams) view.getLayoutParams();

        //Only assign new layout params if the frame has changed
        if (curParms == null || newParms.x != curParms.x || newParms.y != curParms.y || newParms.width != curParms.width || newParms.height != curParms.height) {
            view.setLayoutParams(newParms);
        }
    }
}
