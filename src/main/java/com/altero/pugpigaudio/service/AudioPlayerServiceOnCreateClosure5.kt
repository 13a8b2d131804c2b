/*
 * Wraps the service's ExoPlayer so that clearing media items stops the service. Seeking back or
 * forward first records an analytics event with the current item and position, then delegates.
 */
package com.altero.pugpigaudio.service

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ForwardingPlayer
import com.altero.pugpigbolt.App

class AudioPlayerServiceOnCreateClosure5(private val service: AudioPlayerService,  player: ExoPlayer) :
    ForwardingPlayer(player) {

    override fun clearMediaItems() {
        service.stop()
    }

    override fun seekBack() {
        service.currentAudioItem?.let {
            // The position is read before super.seekBack(), so the event records where the seek
            // started.
            App.getAnalytics()?.trackAudioSeekBack15(it, currentPosition)
        }
        super.seekBack()
    }

    override fun seekForward() {
        service.currentAudioItem?.let {
            App.getAnalytics()?.trackAudioSeekForward15(it, currentPosition)
        }
        super.seekForward()
    }
}
