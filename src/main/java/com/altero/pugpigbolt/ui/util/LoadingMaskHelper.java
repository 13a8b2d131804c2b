package com.altero.pugpigbolt.ui.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import com.altero.pugpigbolt.R;

/**
 * Helper class to show an overlay layer on top of any screen contents
 * with a progress bar, e.g., for loading a URL in a WebView.
 * The overlay can be shown/hidden with a gradual animation.
 *
 * The overlay layer is a View subtree containing a ProgressBar
 * with the id R.id.loading_indicator.
 */

public class LoadingMaskHelper {

    private View view;
    private ProgressBar progressBar;

    /**
     * The view must contain R.id.loading_indicator. Otherwise progressBar is null and the tint
     * call throws.
     */
    @SuppressWarnings("ConstantConditions")
    public LoadingMaskHelper(View view, int backgroundColor) {
        this.view = view;
        this.view.setBackgroundColor(backgroundColor);
        progressBar = view.findViewById(R.id.loading_indicator);
        // Pick a contrasting indicator colour for the background
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(
                ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE));
    }

    public void show()
    {
        // A previous hide() fades alpha to 0. Without this reset, the mask would be shown fully
        // transparent.
        view.setAlpha(1.0f);
        progressBar.setIndeterminate(true);
        view.setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        // Avoids starting a fade on a mask that is already gone.
        if (view.getVisibility() == View.GONE) {
            // Already hidden
            return;
        }
        view.animate()
            .alpha(0)
            .setListener(new AnimatorListener() {
                @Override
                public void onAnimationFinish() {
                    // Guard against view destroyed while the animation was in progress
                    if (view != null) {
                        // Stops the indeterminate animation while the mask is hidden.
                        progressBar.setIndeterminate(false);
                        view.setVisibility(View.GONE);
                    }
                }
            })
            .start();
    }

    /**
     * After this, show() and hide() throw. A fade still running finishes without touching the
     * view.
     */
    public void destroy() {
        this.view = null;
        this.progressBar = null;
    }

}
