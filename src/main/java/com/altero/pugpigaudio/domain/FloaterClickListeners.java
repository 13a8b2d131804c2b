/*
 * Holds a single shared click listener that asks the UI event listener to open the audio player
 * from the clicked view's context.
 */
package com.altero.pugpigaudio.domain;

import android.view.View;

final class FloaterClickListeners {
    private FloaterClickListeners() {}

    static final View.OnClickListener OPEN_PLAYER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(v.getContext());
        }
    };
}
