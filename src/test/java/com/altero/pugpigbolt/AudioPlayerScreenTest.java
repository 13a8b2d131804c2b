package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The player screen: /c/audioplayer opens AudioPlayerActivity with AudioPlayerFragment's now playing, controls and queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioPlayerScreenTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    private static AudioPlayerActivity playerWithQueuedBriefing() throws Exception {
        PugpigBridgeService page = AudioHost.page(AudioHost.openStory());
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(40), "addToQueue"));
        AudioHost.restart("https://news.example.com/c/audioplayer");
        AudioHost.settle();
        return AudioHost.screen(AudioPlayerActivity.class);
    }

    @Test
    public void audioPlayerLinkShowsNowPlayingControlsAndQueue() throws Exception {
        AudioPlayerActivity player = playerWithQueuedBriefing();
        TextView title = player.findViewById(R.id.title);
        assertEquals("The morning briefing", title.getText().toString());
        assertTrue(((TextView) player.findViewById(R.id.subtitle)).getText().toString().endsWith("June 2024"));
        assertEquals(View.GONE, player.findViewById(R.id.playing_nothing_message).getVisibility());
        assertTrue(player.findViewById(R.id.play).isEnabled());
        assertEquals("00:02", ((TextView) player.findViewById(R.id.track_length)).getText().toString());
        List<String> queue = AudioHost.texts(player.findViewById(R.id.audio_item_list));
        assertTrue(queue.toString(), queue.contains("Up next"));
        assertTrue(queue.toString(), queue.contains("1 track, 2s"));
    }

    @Test
    public void withNothingQueuedThePlayerSaysSoAndItsControlsAreOff() throws Exception {
        AudioHost.freshLaunch("https://news.example.com/c/audioplayer");
        AudioPlayerActivity player = AudioHost.screen(AudioPlayerActivity.class);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playing_nothing_message).getVisibility());
        assertEquals("Nothing is playing", ((TextView) player.findViewById(R.id.playing_nothing_message)).getText().toString());
        assertFalse(player.findViewById(R.id.play).isEnabled());
        assertFalse(player.findViewById(R.id.next_track).isEnabled());
        assertFalse(player.findViewById(R.id.playback_rate).isEnabled());
    }

}
