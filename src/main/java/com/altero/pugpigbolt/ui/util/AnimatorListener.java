package com.altero.pugpigbolt.ui.util;

import android.animation.Animator;

/**
 * AnimatorListener: helper class to have a simpler API for Animator.AnimatorListener
 */

public class AnimatorListener implements Animator.AnimatorListener {
    public void onAnimationStart(Animator animation) {
        // Do nothing in this default implementation
    }

    public void onAnimationEnd(Animator animation) {
        onAnimationFinish();
    }

    /**
     * Android reports end after a cancel as well.
     */
    public void onAnimationCancel(Animator animation) {
        onAnimationFinish();
    }

    public void onAnimationRepeat(Animator animation) {
        // Do nothing in this default implementation
    }

    /**
     * Called on both end and cancel, so it runs twice when an animation is cancelled. Overrides
     * must tolerate a repeat.
     */
    public void onAnimationFinish() {
        // Do nothing in this default implementation
    }
}
