/*
 * Popup of audio actions for one edition's items. On creation it hands itself to the player's UI
 * event listener when that listener is a PPAudioUIEventListener. Each added audio is then reported
 * to analytics under the edition name.
 */
package com.altero.pugpig.sounds;

import android.app.Activity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;

import java.util.ArrayList;

public class EditionActionWindow extends AudioActionsPopupWindow {

    /**
     * Kept only to label the analytics event.
     */
    private final String editionName;

    public EditionActionWindow(Activity activity, String editionName, ArrayList<AudioItem> audioItems) {
        super(activity, audioItems);
        this.editionName = editionName;

        UIEventListener uiEventListener = PugpigAudioPlayer.getUIEventListener();
        // Listeners of any other type are not told about the popup.
        if (uiEventListener instanceof PPAudioUIEventListener) {
            ((PPAudioUIEventListener) uiEventListener).onEditionActionsPopupCreated(this);
        }
    }

    @Override
    public void onAudioAdded() {
        KGAnalyticsManager.sharedInstance().trackAudioAddEditionToQueue(editionName);
    }
}
