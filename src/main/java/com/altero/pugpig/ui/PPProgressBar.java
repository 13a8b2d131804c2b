/*
 * A progress bar that applies theme styling from its XML attributes and, in development mode or
 * automated testing, swaps its indeterminate animation for a still spinner image tinted with the
 * theme's primary colour.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPDispatchUtils;

public class PPProgressBar extends ProgressBar {
    public PPProgressBar(Context context) {
        super(context);
        init(this, context, null);
    }

    public PPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this, context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this, context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(this, context, attrs);
    }

    /**
     * Every constructor ends here, passing null attributes when none were given.
     */
    private void init(View view, Context context, AttributeSet attrs) {
        PPTheme.styleViewFromAttributeSet(view, context, attrs);

        if (PPConfig.isDevelopmentMode()) {
            // Asks PPDispatchUtils to run stopSpinner, named as a string, after a delay of 10.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "stopSpinner", null, 10);
        }
    }

    /**
     * Does nothing for a determinate bar.
     */
    private void stopSpinner() {
        if (isIndeterminate()) {
            // A transparent indeterminate drawable hides the animation, and the still image is
            // shown as the background instead.
            super.setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT));
            Drawable spinner = DeprecatedUtils.getDrawable(getResources(), R.drawable.spinner_stopped, null);
            // SRC_ATOP keeps the image's shape and paints it in the theme's primary colour.
            spinner.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(PPTheme.currentTheme().colorForKey("PrimaryColor"), BlendModeCompat.SRC_ATOP));
            setBackground(spinner);
        }
    }

    public void setVisibility(int visibility) {
        // Under automated testing the spinner is frozen on every visibility change, before the
        // change is applied.
        if (AppDelegate.isAutomatedTesting) {
            stopSpinner();
        }
        super.setVisibility(visibility);
    }
}
