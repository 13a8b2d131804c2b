package com.altero.pugpigbolt;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output plays at the clock's pace, as a phone's does: the host's AudioTrack counts each write as played
 * at once, so a track would end as fast as the player reads it. The playback head moves on with the main looper's clock
 * while playing, never past what was written; there are no output timestamps (the player then follows the head). A
 * test class that plays audio for a while names it in its @Config.
 */
@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private boolean playing;
    private long head, sampledAt, remainder;

    private synchronized long advance() {
        long now = SystemClock.uptimeMillis();
        if (playing) {
            // Units are milliseconds times frames per second, so dividing by 1000 gives whole
            // frames and the rest carries over. At 44100 Hz, 3 ms gives 132300 units: 132 frames,
            // with 300 kept for the next call.
            long units = (now - sampledAt) * track.getSampleRate() + remainder;
            head += units / 1000;
            remainder = units % 1000;
            long written = super.getPlaybackHeadPosition();
            // The head never passes what was written. The carry is dropped there, so frames that
            // are written later start counting from now.
            if (head >= written) {
                head = written;
                remainder = 0;
            }
        }
        // This is stamped even while paused, so a paused stretch is never counted as played once
        // play resumes.
        sampledAt = now;
        return head;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) advance();
    }

    @Override
    @Implementation
    protected void play() {
        // Advancing before play starts the clock from now.
        advance();
        super.play();
        playing = true;
    }

    @Implementation
    protected void native_pause() {
        advance();
        playing = false;
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        super.flush();
        head = 0;
        remainder = 0;
    }

    @Implementation
    protected int native_get_timestamp(long[] timestamp) {
        // With timestamps refused, the player reads the playback head instead.
        return AudioTrack.ERROR_INVALID_OPERATION;
    }
}
