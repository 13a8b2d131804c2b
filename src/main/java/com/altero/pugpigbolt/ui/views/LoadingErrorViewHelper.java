/*
 * Wraps an error panel: it looks up the title, message and retry button by id and swallows
 * touches. It also fades the panel in, hides it, and reports whether it is visible.
 */
package com.altero.pugpigbolt.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

public class LoadingErrorViewHelper {

    public View errorView;
    public TextView title;
    public TextView message;
    public Button retryButton;

    public LoadingErrorViewHelper(View view) {
        this.errorView = view;
        // Returning true consumes every touch on the panel.
        this.errorView.setOnTouchListener((touchedView, motionEvent) -> {
            // prevent any touches from going through to other elements
            return true;
        });
        title = (TextView) errorView.findViewById(R.id.loading_error_intro);
        message = (TextView) errorView.findViewById(R.id.loading_error_description);
        retryButton = (Button) errorView.findViewById(R.id.loading_error_retry);
    }


    public void fadeIn() {
        // Alpha is reset to 0 before the 250 ms fade, so each call animates from fully
        // transparent.
        errorView.setAlpha(0f);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate().setDuration(250).alpha(1f).start();
    }

    public void hide() {
        errorView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }
}
