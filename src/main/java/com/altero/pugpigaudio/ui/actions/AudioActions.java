/*
 * Common handle on the four queue buttons and the content view, shared by the bottom sheet and the
 * popup.
 */
package com.altero.pugpigaudio.ui.actions;

import android.view.View;

import com.google.android.material.button.MaterialButton;

public interface AudioActions {
    MaterialButton getPlayNowButton();
    MaterialButton getPlayNextButton();
    MaterialButton getAddToQueueButton();
    MaterialButton getGoToQueueButton();
    View getContentView();
}
