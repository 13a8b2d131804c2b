/*
 * Bottom sheet of queue and play actions for an article's audio items, built on
 * AudioActionsBottomSheet. Each of the three action overrides logs an add-to-queue analytics event
 * for every held item, and creating the view also notifies the player's UI event listener with
 * this sheet.
 */
package com.altero.pugpigaudio.ui.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.util.ArrayList;

public class ArticleActionsBottomSheet extends AudioActionsBottomSheet {
    public ArticleActionsBottomSheet() {
        super();
    }

    public ArticleActionsBottomSheet(ArrayList<AudioItem> audioItems) {
        super(audioItems);
    }

    @Override
    protected void onAddToQueue() {
        onAudioAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is called only after the parent has inflated the layout.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        PugpigAudioPlayer.getUIEventListener().onArticleActionsPopupCreated(this);

        return root;
    }

    @Override
    protected void onPlayNext() {
        // Playing next is tracked the same way as adding to the queue.
        onAudioAdded();
    }

    @Override
    protected void onPlayNow() {
        onAudioAdded();
    }

    public void onAudioAdded() {
        // Each item gets its own event, so a sheet holding three items logs three events and an
        // empty list logs none.
        for (AudioItem a : audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(a);
        }
    }
}
