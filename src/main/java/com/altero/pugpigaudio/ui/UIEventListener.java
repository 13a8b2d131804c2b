/*
 * Declares the hooks a host implements to supply images, text, URL handling and navigation for the
 * audio UI. The action sheet and the popup each pass themselves to their created-hook once their
 * buttons are looked up, and call handleUrl and onOpenAudioPlayer from button clicks. Only
 * onArticleActionsPopupCreated and getAudioFloater have defaults, so an implementor must write
 * every other method.
 */
package com.altero.pugpigaudio.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;

public interface UIEventListener {
    Drawable getFallbackAudioViewHolderImage();
    Drawable getFallbackNowPlayingImage();
    Drawable getFallbackNowPlayingMiniImage();
    PendingIntent getAudioNotificationPendingIntent();
    String getQueuedHeaderSubtitle(int n, String entry);

    /**
     * Each created-hook receives the component after its views are found. The bottom sheet calls
     * its hook before it fills the header and sets click listeners, so text, visibility or
     * listeners set there on those views get overwritten; the popup calls its hook last.
     */
    void onMiniAudioPlayerCreated(MiniAudioPlayerFragment miniPlayerFragment);
    void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment);
    void onPlaybackRateUpdated(MaterialButton playbackSpeedButton, float rate);

    void onActionsPopupCreated(AudioActionsPopupWindow popup);
    void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder holder);
    void onQueueHeaderCreated(QueueHeaderViewHolder holder);
    void onQueuedAudioCreated(AudioViewHolder holder);
    void onHistoryHeaderCreated(HistoryHeaderViewHolder holder);
    void onHistoryAudioCreated(AudioViewHolder holder);
    void onActionsBottomSheetCreated(AudioActionsBottomSheet bottomSheet);
    /**
     * No-op by default, so a host that doesn't customise this need not override it.
     */
    default void onArticleActionsPopupCreated(AudioActions actions) {}

    default View getAudioFloater(Activity activity) {
        return null;
    }

    void retrieveBitmapFromUri(String url, Size size, RunnableWith<Bitmap> callback);
    void onOpenAudioPlayer(Context context);
    void handleUrl(Context context, String url);

    AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText();
    AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText();
}
