/*
 * Popup-window form of the same action list: it inflates the shared actions layout, hides its
 * header, wires the four queue buttons in the constructor and hands itself to the host's
 * created-hook last. The queue buttons call AudioPlayerService.addTracks with the same flag pairs
 * as the bottom sheet, then an overridable analytics hook, then dismiss. The getContentView that
 * AudioActions requires is PopupWindow's own.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

public class AudioActionsPopupWindow extends PopupWindow implements AudioActions {
    protected final ArrayList<AudioItem> audioItems;
    private final MaterialButton playNowButton;
    private final MaterialButton playNextButton;
    private final MaterialButton addToQueueButton;
    private final MaterialButton goToQueueButton;

    public AudioActionsPopupWindow(Activity activity, ArrayList<AudioItem> audioItems) {
        // The popup wraps its content and is focusable, so it takes focus; together with
        // setOutsideTouchable below, a touch outside it dismisses it.
        super(activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId("fragment_audio_actions"), null,false),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        final View view = this.getContentView();
        // Measuring with UNSPECIFIED specs gives the content its natural size, so getMeasuredWidth
        // and getMeasuredHeight can be read before the popup is shown.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        this.audioItems = audioItems;
        view.findViewById(ResourceUtil.getId("header_container")).setVisibility(View.GONE); // the sheet's header, unused here

        playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
        // The listeners capture the constructor's activity, which is passed to addTracks and
        // onOpenAudioPlayer when a button is clicked.
        playNowButton.setOnClickListener(v -> {
            AudioPlayerService.addTracks(activity, audioItems, true, true);
            onPlayNow();
            dismiss();
        });

        playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
        playNextButton.setOnClickListener(v -> {
            AudioPlayerService.addTracks(activity, audioItems, true, false);
            onPlayNext();
            dismiss();
        });

        addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
        addToQueueButton.setOnClickListener(v -> {
            AudioPlayerService.addTracks(activity, audioItems, false, false);
            onAddToQueue();
            dismiss();
        });

        goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));
        goToQueueButton.setOnClickListener(v -> {
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(activity);
            dismiss();
        });

        this.setOutsideTouchable(true);
        // setElevation takes pixels, so this is 10 px rather than 10 dp.
        this.setElevation(10);

        // Called last, after every listener is set, so the host can replace listeners or restyle
        // views without being overwritten.
        PugpigAudioPlayer.getUIEventListener().onActionsPopupCreated(this);
    }

    public MaterialButton getPlayNowButton() {
        return playNowButton;
    }

    public MaterialButton getPlayNextButton() {
        return playNextButton;
    }

    public MaterialButton getAddToQueueButton() {
        return addToQueueButton;
    }

    public MaterialButton getGoToQueueButton() {
        return goToQueueButton;
    }

    /**
     * Returns the same view as getContentView.
     */
    public View getView() {
        return super.getContentView();
    }

    /**
     * As in the bottom sheet, each button hook defaults to onAudioAdded, which logs one
     * add-to-queue event per item.
     */
    protected void onAddToQueue() {
        onAudioAdded();
    }

    public void onAudioAdded() {
        for (AudioItem audioItem: audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(audioItem);
        }
    }

    protected void onPlayNext() {
        onAudioAdded();
    }

    protected void onPlayNow() {
        onAudioAdded();
    }
}
