/*
 * Checks the player screen's contents and layout in two cases: two items queued before a restart
 * on the player link, and a fresh launch with nothing queued. NATIVE graphics mode measures text
 * as a device does, so assertLaidOutOnScreen can test whether the views fit the 411x891 dp screen.
 * No AudioOutput shadow is listed, and nothing here is played.
 */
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The player screen: /c/audioplayer opens AudioPlayerActivity with AudioPlayerFragment's now playing, controls and queue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as a phone measures it
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioPlayerScreenTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    // Queues the default briefing and then a 40 s track, and restarts on the player link, so the
    // screen returned is the one that the restart opened.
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
        // The briefing was queued first, so it is current, and its title and 2 s length fill the
        // now-playing area.
        assertEquals("The morning briefing", title.getText().toString());
        assertTrue(((TextView) player.findViewById(R.id.subtitle)).getText().toString().endsWith("June 2024"));
        assertEquals(View.GONE, player.findViewById(R.id.playing_nothing_message).getVisibility());
        assertTrue(player.findViewById(R.id.play).isEnabled());
        assertEquals("00:02", ((TextView) player.findViewById(R.id.track_length)).getText().toString());
        List<String> queue = AudioHost.texts(player.findViewById(R.id.audio_item_list));
        // Each failure message lists every text found in the list.
        assertTrue(queue.toString(), queue.contains("Up next"));
        assertTrue(queue.toString(), queue.contains("1 track, 2s"));
        // These views run from the title down to the queue list, so all of them must fit on one
        // screen at once.
        assertLaidOutOnScreen(player, R.id.title, R.id.slider, R.id.time_elapsed, R.id.play, R.id.next_track, R.id.audio_item_list);
    }

    /** Each view is drawn with a height within the screen, as a phone lays the player out (the theme's default font sizes). */
    private static void assertLaidOutOnScreen(AudioPlayerActivity player, int... ids) {
        // The decor view's height stands for the screen, and each view's top comes from
        // getLocationInWindow.
        int screen = player.getWindow().getDecorView().getHeight();
        for (int id : ids) {
            View view = player.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String where = view.getResources().getResourceEntryName(id) + " at y=" + at[1] + ", " + view.getHeight() + " high";
            // A view passes only if it has a nonzero height, a top at or below 0, and a bottom
            // within the screen. For example, on a 1,900 px screen, a view at y=1,850 that is 100
            // high ends at 1,950 and fails.
            assertTrue(where, view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= screen);
        }
    }

    @Test
    public void withNothingQueuedThePlayerSaysSoAndItsControlsAreOff() throws Exception {
        // Launches straight to the player link, with no story opened and nothing queued.
        AudioHost.freshLaunch("https://news.example.com/c/audioplayer");
        AudioPlayerActivity player = AudioHost.screen(AudioPlayerActivity.class);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playing_nothing_message).getVisibility());
        assertEquals("Nothing is playing", ((TextView) player.findViewById(R.id.playing_nothing_message)).getText().toString());
        assertFalse(player.findViewById(R.id.play).isEnabled());
        assertFalse(player.findViewById(R.id.next_track).isEnabled());
        assertFalse(player.findViewById(R.id.playback_rate).isEnabled());
        // Layout is checked in the empty state too.
        assertLaidOutOnScreen(player, R.id.playing_nothing_message, R.id.slider, R.id.playback_rate, R.id.play);
    }

}
