/*
 * Popup of queue actions for a section's audio items; it labels itself with section wording and
 * records an analytics event naming the section when audio is added.
 */
package com.altero.pugpig.sounds;

import android.app.Activity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;

import java.util.ArrayList;

public class SectionActionWindow extends AudioActionsPopupWindow {

    // Source section.
    private final String sectionName;

    public SectionActionWindow(Activity context, String sectionName, ArrayList<AudioItem> items) {
        super(context, items);
        this.sectionName = sectionName;

        // Section wording is applied only when the registered listener is this app's
        // PPAudioUIEventListener; any other listener leaves the base labels.
        UIEventListener uiEventListener = PugpigAudioPlayer.getUIEventListener();
        if (uiEventListener instanceof PPAudioUIEventListener) {
            ((PPAudioUIEventListener) uiEventListener).onSectionActionsPopupCreated(this);
        }
    }

    @Override
    public void onAudioAdded() {
        // The base behaviour runs first, and then the section name is reported.
        super.onAudioAdded();

        KGAnalyticsManager.sharedInstance().trackAudioAddSectionToQueue(sectionName);
    }
}
