/*
 * Drives playback through the player screen's buttons, slider and rate label, then checks the
 * service's position, queue, history and rate. The AudioOutput shadow makes the playback head
 * advance with the main looper's clock, so positions grow in clock time and a short track reaches
 * its end. Each test opens the story afresh in @Before, and queueAndOpenPlayer then queues the
 * given tracks in order and opens the player.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Playing: the player screen's controls drive the service's player through its media session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class, AudioOutput.class})
public class AudioPlaybackTest {
    // Replaced before each test, so no bridge carries over from an earlier one.
    private PugpigBridgeService page;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void openStory() throws Exception {
        page = AudioHost.page(AudioHost.openStory());
    }

    private AudioPlayerActivity queueAndOpenPlayer(String... urls) throws Exception {
        // Each URL is queued in turn. The first becomes current and the rest make up the queue, as
        // the next/previous test shows.
        for (String url : urls) {
            AudioHost.play(page, AudioHost.payload(url, "addToQueue"));
        }
        return AudioHost.openPlayer(page);
    }

    @Test
    public void playPauseAndSkipFifteenSeconds() throws Exception {
        AudioPlayerActivity player = queueAndOpenPlayer(AudioHost.longTrack(60));
        AudioPlayerService service = AudioHost.service();

        AudioHost.click(player, R.id.play);
        assertTrue(AudioHost.until(() -> player.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        AudioHost.click(player, R.id.pause);
        assertTrue(AudioHost.until(() -> player.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        assertFalse(AudioHost.isPlaying());

        // Read after pausing, when the head no longer moves, so the skips below can be compared
        // against it exactly.
        long paused = service.getCurrentPosition();
        AudioHost.click(player, R.id.skip_ahead);
        // A skip ahead adds 15,000 ms: from paused = 300, say, it lands on 15,300.
        assertTrue(AudioHost.until(() -> service.getCurrentPosition() == paused + 15_000));
        AudioHost.click(player, R.id.skip_behind);
        assertTrue(AudioHost.until(() -> service.getCurrentPosition() == paused));
        AudioHost.click(player, R.id.skip_behind);
        // Expecting 0 rather than paused minus 15,000 assumes that less than 15 s played between
        // play and pause.
        assertTrue(AudioHost.until(() -> service.getCurrentPosition() == 0)); // no earlier than the start
    }

    @Test
    public void sliderSeeksWithinTheTrack() throws Exception {
        AudioPlayerActivity player = queueAndOpenPlayer(AudioHost.longTrack(40));
        AudioPlayerService service = AudioHost.service();
        assertTrue(AudioHost.until(() -> player.findViewById(R.id.slider).isEnabled()));

        // Half of a 40 s track is 20,000 ms. The check below allows 1,000 ms either way, and its
        // message reports position and duration if it fails.
        AudioHost.slide(player.findViewById(R.id.slider), 0.5f);
        assertTrue("at " + service.getCurrentPosition() + " of " + service.getCurrentDuration(),
                AudioHost.until(() -> Math.abs(service.getCurrentPosition() - 20_000) < 1_000));
        AudioHost.settle();
        // The elapsed label is compared only after a settle has let it catch up with the seek.
        assertEquals("00:20", ((TextView) player.findViewById(R.id.time_elapsed)).getText().toString());
    }

    @Test
    public void nextAndPreviousMoveThroughTheQueueAndHistory() throws Exception {
        AudioPlayerActivity player = queueAndOpenPlayer(AudioHost.longTrack(40), AudioHost.longTrack(41));
        AudioPlayerService service = AudioHost.service();

        AudioHost.click(player, R.id.next_track);
        // Next moves long-40.wav into history and leaves long-41.wav current with an empty queue.
        assertTrue(AudioHost.until(() -> AudioHost.files(service.getHistory()).equals(List.of("long-40.wav"))));
        assertEquals("long-41.wav", service.getCurrentAudioItem().getSourceUri().getLastPathSegment());
        assertEquals(new ArrayList<>(), service.getQueue());

        AudioHost.click(player, R.id.previous_track);
        // Previous takes long-40.wav back out of history and returns long-41.wav to the queue.
        assertTrue(AudioHost.until(() -> service.getHistory().isEmpty()));
        assertEquals(List.of("long-41.wav"), AudioHost.files(service.getQueue()));
    }

    @Test
    public void speedStepsThroughHalfToDouble() throws Exception {
        AudioPlayerActivity player = queueAndOpenPlayer(AudioHost.longTrack(40));
        TextView rate = player.findViewById(R.id.playback_rate);
        assertEquals("1.0x", rate.getText().toString());
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rate.performClick();
            seen.add(rate.getText().toString());
            // After the first click, which shows 1.5x, the cache already holds rate index 2.
            if (i == 0) assertEquals(2, AudioPlayerCache.INSTANCE.getPlaybackRateIndex());
        }
        assertEquals(List.of("1.5x", "2.0x", "0.5x", "1.0x"), seen);
        // After the full cycle, the service's shared rate is back at 1.
        assertEquals(1f, AudioPlayerService.Companion.getPlaybackRate(), 0f);
    }

    @Test
    public void theEndOfATrackMovesOnAndKeepsItInHistory() throws Exception {
        AudioPlayerActivity player = queueAndOpenPlayer(AudioHost.BRIEFING, AudioHost.BRIEFING);
        AudioPlayerService service = AudioHost.service();
        // Ids are taken in queue order before playing, since both items share one URL and only
        // their ids tell them apart.
        List<String> firstThenSecond = List.of(service.getMedia().get(0).getId(), service.getMedia().get(1).getId());

        AudioHost.click(player, R.id.play);
        // The current item becomes null only once both tracks have ended in clock time.
        assertTrue(AudioHost.until(() -> service.getCurrentAudioItem() == null));
        AudioHost.settle();

        List<String> played = new ArrayList<>();
        service.getHistory().forEach(item -> played.add(item.getId()));
        assertEquals(firstThenSecond, played);
        assertNull(service.getCurrentAudioItem());
        assertEquals(View.VISIBLE, player.findViewById(R.id.playing_nothing_message).getVisibility());
        assertTrue(AudioHost.texts(player.findViewById(R.id.audio_item_list)).contains("History"));
    }
}
