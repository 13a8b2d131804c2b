/*
 * Checks what each playAudio action from a story page does to the audio player service: playNow,
 * addToQueue, playNext, a payload with no url, and a url whose file cannot be fetched. Each test
 * opens a story with an empty player and sends one or more payloads. AudioHost.play then settles,
 * which delivers the recorded service starts and runs the looper. After that the test reads the
 * service's media, current item, queue, history, session and foreground notification.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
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

/** Adding audio: a story page's playAudio, routed through AudioUtil, reaches AudioPlayerService.addTracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioAddTest {
    private PugpigBridgeService page;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void openStory() throws Exception {
        page = AudioHost.page(AudioHost.openStory());
    }

    @Test
    public void playNowPlaysTheStoryAudioInTheForeground() throws Exception {
        // Recording starts before playing, so the move to STATE_PLAYING is caught.
        List<Integer> states = AudioHost.recordStates();
        AudioHost.play(page, AudioHost.payload("playNow"));

        AudioPlayerService service = AudioHost.service();
        AudioItem item = service.getMedia().get(0);
        assertEquals("The morning briefing", item.getTitle());
        assertTrue(states.contains(PlaybackStateCompat.STATE_PLAYING));
        // The briefing lasts 2 s and settle runs up to 20 s, so the item can finish and enter the
        // history.
        assertEquals(List.of(item), service.getHistory()); // played to its end

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's channel id is the app id plus the service name. The
        // channel must also be registered with the NotificationManager.
        String channel = App.getAppId() + ".AudioPlayerService";
        assertEquals(channel, notification.getChannelId());
        NotificationManager notifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(channel));
        assertTrue(service.getMediaSession().isActive());
    }

    @Test
    public void playNextGoesAfterTheCurrentTrackAndAddToQueueToTheEnd() throws Exception {
        // After both adds the media is [long-40, long-41], with long-40 loaded but not playing.
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(40), "addToQueue"));
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(41), "addToQueue"));
        AudioPlayerService service = AudioHost.service();
        assertFalse(AudioHost.isPlaying()); // adding to the queue plays nothing
        assertEquals(List.of("long-40.wav", "long-41.wav"), AudioHost.files(service.getMedia()));

        // playNext inserts directly after the current long-40, not at the end.
        AudioHost.play(page, AudioHost.payload("playNext"));
        assertEquals(List.of("long-40.wav", "briefing.wav", "long-41.wav"), AudioHost.files(service.getMedia()));
    }

    @Test
    public void aPayloadWithoutAudioAddsNothing() throws Exception {
        // The payload has no url field, so nothing is queued and there is no current item.
        AudioHost.play(page, "{\"title\":\"No audio\",\"action\":\"playNow\"}");
        assertTrue(AudioHost.service().getMedia().isEmpty());
        assertNull(AudioHost.service().getCurrentAudioItem());
    }

    @Test
    public void aTrackThatCannotBeFetchedStaysQueuedAndStopped() throws Exception {
        // The test expects this missing.wav address to fail to fetch.
        AudioHost.play(page, AudioHost.payload("https://news.example.com/editions/june-2024/audio/missing.wav", "playNow"));
        AudioPlayerService service = AudioHost.service();
        assertEquals("missing.wav", AudioHost.files(service.getMedia()).get(0));
        // The failed track stays the current item, but nothing plays, nothing reaches the history,
        // and nothing is queued after it.
        assertEquals(service.getMedia().get(0), service.getCurrentAudioItem());
        assertFalse(AudioHost.isPlaying());
        assertTrue(service.getHistory().isEmpty());
        assertEquals(new ArrayList<>(), service.getQueue());
    }
}
