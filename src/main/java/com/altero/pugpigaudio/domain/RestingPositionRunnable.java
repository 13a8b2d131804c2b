/*
 * Deferred task, posted to a floater's message queue, that snaps the floater to its resting
 * position once the layout pass has run; a null touch handler makes it a no-op.
 */
package com.altero.pugpigaudio.domain;

import com.altero.pugpigaudio.ui.control.FloatingTouchHandler;

import android.view.View;

class RestingPositionRunnable implements Runnable {
    private final FloatingTouchHandler touchHandler;
    private final View floater;

    RestingPositionRunnable(FloatingTouchHandler touchHandler, View floater) {
        this.touchHandler = touchHandler;
        this.floater = floater;
    }

    @Override
    public void run() {
        if (touchHandler != null) {
            touchHandler.moveToRestingPosition(floater);
        }
    }
}
