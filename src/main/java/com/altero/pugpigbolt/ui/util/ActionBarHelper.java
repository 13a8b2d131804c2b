/*
 * Places a brand logo into an action bar, either as the only child of a FrameLayout that stands in
 * for the bar or as the custom view of an AppCompat ActionBar. Both paths build the same centred,
 * unscaled ImageView and stretch it across the bar. A small interface is also declared for screens
 * that restyle their toolbar.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

/**
 * ActionBarHelper:  helper to set the action bar
 *
 */

public class ActionBarHelper {
    /**
     * Always clears the container first, so a null logo leaves the bar empty and repeated calls
     * never stack logos.
     */
    public static void setLogoForActionBarView(Context context, FrameLayout actionBar, Drawable logo) {
        actionBar.removeAllViews();

        if (logo != null)
        {
            int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            // Wider screens get more side margin: a smallest width of 360dp gives 64dp on each
            // side, while 320dp or less gives 32dp.
            int margins = smallestWidth > 320 ? 64 : 32;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            layoutParams.setMargins(Display.dpToPixels(margins), 0, Display.dpToPixels(margins), 0);
            actionBar.addView(logoFromDrawable(context, logo), layoutParams);
        }
    }

    /**
     * Unlike the FrameLayout variant there is no null check or margin, and custom views are
     * switched on so the logo is shown.
     */
    public static void setLogoForActionBar(Context context, ActionBar actionBar, Drawable logo) {

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        layoutParams.setMargins(0, 0, 0, 0);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(logoFromDrawable(context, logo), layoutParams);
    }

    /**
     * CENTER scaling draws the drawable at its own size in the middle of the bar without scaling
     * it to fit.
     */
    private static ImageView logoFromDrawable(Context context, Drawable drawable) {
        ImageView logoImage = new ImageView(context,null);
        logoImage.setScaleType(ImageView.ScaleType.CENTER);
        logoImage.setImageDrawable(drawable);
        logoImage.setAdjustViewBounds(true);
        return logoImage;
    }

    public interface AppearanceUpdater {
        void applyDynamicActionBar(String title, String paramset);
        void updateToolbarAppearance(String theme, Typeface typeface, int textColour, int backgroundColour);
    }
}
