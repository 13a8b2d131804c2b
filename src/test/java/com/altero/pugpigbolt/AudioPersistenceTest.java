/*
 * Checks that audio state survives a simulated restart. The first test queues three tracks, moves
 * to the second and skips 15 s, restarts on the player link, then compares the new service's
 * history, current item, queue and position, the elapsed label and the cache file. The second test
 * dismisses the mini player, restarts on the story, and checks that the player stays hidden until
 * audio is queued again.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/** AudioPlayerCache keeps the queue, position and history across restarts; AudioPreferences the mini player's choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioPersistenceTest {
    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once before the class's tests, not before each one.
        StandIns.start();
    }

    private static PugpigBridgeService story() {
        // Looked up again on each call rather than held in a field, so after a restart it goes
        // through whichever ContentActivity AudioHost.screen returns then.
        return AudioHost.bridge(AudioHost.screen(ContentActivity.class), "morning-briefing");
    }

    /** The player cache's file as the next process reads it. */
    private static JSONObject cacheFile() {
        File file = App.getContext().getFileStreamPath(App.getAppId() + "AudioPlayerCache");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The file holds one Java-serialized String, whose text is parsed as JSON.
            return new JSONObject((String) in.readObject());
        } catch (Exception e) {
            // Any failure, such as no file yet or text that is not JSON, gives an empty object.
            // optInt then returns 0, so the polled condition below fails on media_index before
            // optJSONArray, which would return null, is dereferenced.
            return new JSONObject();
        }
    }

    @Test
    public void queuePositionAndHistoryOutliveARestart() throws Exception {
        AudioHost.openStory();
        // Tracks of 40, 41 and 42 s have the files long-40.wav, long-41.wav and long-42.wav. The
        // first becomes current and the other two form the queue.
        for (int seconds : new int[] {40, 41, 42}) {
            AudioHost.play(story(), AudioHost.payload(AudioHost.longTrack(seconds), "addToQueue"));
        }
        AudioPlayerActivity player = AudioHost.openPlayer(story());
        AudioPlayerService before = AudioHost.service();
        AudioHost.click(player, R.id.next_track);
        // Next puts long-40.wav in history and makes long-41.wav current.
        assertTrue(AudioHost.until(() -> before.getHistory().size() == 1));
        AudioHost.click(player, R.id.skip_ahead);
        assertTrue(AudioHost.until(() -> before.getCurrentPosition() == 15_000));

        AudioHost.restart("https://news.example.com/c/audioplayer");
        AudioHost.settle();
        AudioPlayerService after = AudioHost.service();
        // A different service instance means the values below were read back after the restart,
        // not kept in memory.
        assertNotSame(before, after);
        assertEquals(List.of("long-40.wav"), AudioHost.files(after.getHistory()));
        assertEquals("long-41.wav", after.getCurrentAudioItem().getSourceUri().getLastPathSegment());
        assertEquals(List.of("long-42.wav"), AudioHost.files(after.getQueue()));
        assertEquals(15_000, after.getCurrentPosition());
        AudioPlayerActivity restarted = AudioHost.screen(AudioPlayerActivity.class);
        assertEquals("00:15", ((TextView) restarted.findViewById(R.id.time_elapsed)).getText().toString());

        // Index 1 is long-41.wav, the second of the three stored items, because the history item
        // is stored along with the queue. The write may come later, so the file is polled.
        assertTrue(AudioHost.until(() -> cacheFile().optInt("media_index") == 1
                && cacheFile().optLong("media_position") == 15_000
                && cacheFile().optJSONArray("media_items").length() == 3));
    }

    @Test
    public void aDismissedMiniPlayerStaysHiddenAfterARestartUntilAudioIsAdded() throws Exception {
        AudioHost.openStory();
        // A payload with no URL of its own queues one item, the count checked after the restart.
        AudioHost.play(story(), AudioHost.payload("addToQueue"));
        MotionLayout mini = AudioHost.screen(ContentActivity.class).findViewById(R.id.mini_audio_player).findViewById(R.id.root);
        mini.transitionToEnd();
        AudioHost.settle();
        mini.findViewById(R.id.dismiss).performClick();
        AudioHost.settle();

        AudioHost.restart(AudioHost.STORY);
        AudioHost.settle();
        View restarted = AudioHost.screen(ContentActivity.class).findViewById(R.id.mini_audio_player).findViewById(R.id.root);
        assertEquals(1, AudioHost.service().getMedia().size());
        assertFalse(App.getAudioPreferences().showMiniPlayer());
        assertEquals(View.GONE, restarted.getVisibility());

        // Queuing audio turns the preference back on and shows the same restarted view, with no
        // settle in between.
        AudioHost.play(story(), AudioHost.payload("addToQueue"));
        assertTrue(App.getAudioPreferences().showMiniPlayer());
        assertEquals(View.VISIBLE, restarted.getVisibility());
    }
}
