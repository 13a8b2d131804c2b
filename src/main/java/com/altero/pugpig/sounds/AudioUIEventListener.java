/*
 * Callback that receives each audio actions popup, for a section or an edition, once it is
 * created.
 */
package com.altero.pugpig.sounds;

import com.altero.pugpigaudio.ui.actions.AudioActions;

public interface AudioUIEventListener {

    void onSectionActionsPopupCreated(AudioActions sectionActions);

    void onEditionActionsPopupCreated(AudioActions editionActions);

}
