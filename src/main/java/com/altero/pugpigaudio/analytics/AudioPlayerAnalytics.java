/*
 * Declares the callbacks the audio player fires for analytics: the player appearing, starting,
 * playing, pausing, skipping, completing a track, adding to the queue, clearing, and toggling
 * offline. Playback events carry the item with its position and length, while completion carries
 * only the length.
 */
package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;

public interface AudioPlayerAnalytics {
    void trackAudioOfflineToggle(boolean toggleState);

    void trackAudioSkipNext(AudioItem audioItem, long progressPosition, long progressLength);
    void trackAudioSkipPrevious(AudioItem audioItem, long progressPosition, long progressLength);

    void trackAudioPlayerAppear(Activity activity);

    void trackAudioStartedPlaying(AudioItem audioItem, long progressPosition, long progressLength);
    void trackAudioPlay(AudioItem audioItem, long progressPosition, long progressLength);
    void trackAudioPause(AudioItem audioItem, long progressPosition, long progressLength);

    void trackAudioTrackComplete(AudioItem audioItem, long progressLength);

    void trackAudioAddToQueue(AudioItem audioItem);
    void trackAudioClear();
}
