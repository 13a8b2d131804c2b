/*
 * Popup-window variant of the article actions. The UI event listener is notified in the
 * constructor after the parent is set up. Every action logs one add-to-queue analytics event for
 * each held audio item.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.util.ArrayList;

public class ArticleActionsWindow extends AudioActionsPopupWindow {
    public ArticleActionsWindow(Activity context, ArrayList<AudioItem> theAudioItems) {
        super(context, theAudioItems);

        PugpigAudioPlayer.getUIEventListener().onArticleActionsPopupCreated(this);
    }

    @Override
    protected void onPlayNow() {
        onAudioAdded();
    }

    @Override
    protected void onPlayNext() {
        onAudioAdded();
    }

    @Override
    protected void onAddToQueue() {
        onAudioAdded();
    }

    /**
     * Sends one tracking call for each entry in audioItems, whichever action triggered it.
     */
    public void onAudioAdded() {
        for (AudioItem a : audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(a);
        }
    }
}
