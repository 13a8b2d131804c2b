/*
 * Robolectric tests that drive audio from an edition page in Products and check the results
 * through AudioHost. Tapping a playAudio link or the audioarticle toolbar icon opens a sheet or
 * popup, and its Play now and Add to queue buttons reach the player service. Other tests open
 * AudioPlayerViewController from the audio icon and from the notification's content intent, then
 * check the player's texts, enabled state and background colour. Pages and screens come from
 * Listening and Taps. StandIns.start runs once before the class, and Listening.leave runs after
 * every test.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.AudioPlayerViewController;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.AudioHost;
import com.altero.pugpigbolt.AudioOutput;
import com.altero.pugpigbolt.MediaSessionHost;
import com.altero.pugpigbolt.StandIns;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Audio in Products: an edition page's audio (the audioarticle icon and the playAudio command) through the audio
 * player's actions and its service (Bolt's engine, joined through PugpigAudioPlayer), and the player screen
 * (AudioPlayerViewController) from the audio icon and from the audio notification.
 */
@RunWith(ProductsTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class, AudioOutput.class})
public class AudioTest {
    // Ids of the action buttons on the sheet and popup, taken from Bolt's R; Products' R supplies
    // the string and drawable ids used below.
    private static final int PLAY_NOW = com.altero.pugpigbolt.R.id.play_now;
    private static final int ADD_TO_QUEUE = com.altero.pugpigbolt.R.id.add_to_queue;
    private static final int GO_TO_QUEUE = com.altero.pugpigbolt.R.id.go_to_queue;

    // JUnit 4 runs this once per class, before any test instance exists, so the method must be
    // static.
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    // JUnit 4 runs this after every test, a failing one included.
    @After
    public void leaveThePlayer() throws Exception {
        Listening.leave();
    }

    @Test
    public void playAudioLinkOffersTheTrackAndPlaysIt() throws Exception {
        // The sheet lists the track's duration, title and edition before the four actions, in
        // exactly that order, as the list equality requires; its "2s" is the same duration the
        // enclosure test reads as 2L.
        Listening.tap(Listening.page(), Listening.PLAY);
        Dialog sheet = Listening.sheet();
        assertEquals(Arrays.asList("2s", "The tide report", "Autumn 2024", "Play now", "Play next", "Add to queue", "Go to queue"),
                AudioHost.texts(sheet.getWindow().getDecorView()));
        // Play now both starts playback and makes the track the service's current item.
        Listening.action(sheet.getWindow().getDecorView(), PLAY_NOW);
        assertTrue(AudioHost.isPlaying());
        assertEquals("The tide report", AudioHost.service().getCurrentAudioItem().getTitle());
        // the engine's events reach Products' analytics (the config's log provider)
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("KGLogAnalytics: EVENT: AudioPlay: Title: The tide report,")));
    }

    @Test
    public void listenIconQueuesThePagesAudioEnclosure() throws Exception {
        ContentViewController page = Listening.page();
        // The audioarticle icon opens a popup with the four actions but, unlike the link's sheet,
        // no track header.
        Listening.icon(page, R.string.pugpig_toolbar_icon_audio_article);
        assertEquals(Arrays.asList("Play now", "Play next", "Add to queue", "Go to queue"), AudioHost.texts(Listening.popup()));
        // Add to queue leaves exactly one item in the service's media and does not start it, as
        // the size check and the final isPlaying check confirm.
        Listening.action(Listening.popup(), ADD_TO_QUEUE);
        List<AudioItem> media = AudioHost.service().getMedia();
        assertEquals(1, media.size());
        AudioItem track = media.get(0);
        // the entry's enclosure, its links resolved against the feed's base: the edition as downloaded
        assertTrue(new File(track.getSourceUri().getPath()).getPath().endsWith("/Cache/editions/autumn-2024/audio/tide-report.wav"));
        // Both the audio file and its image must exist on disk, not only resolve to a path.
        assertTrue(new File(track.getSourceUri().getPath()).isFile());
        assertTrue(new File(track.getImageUri().getPath()).isFile());
        // Title, subtitle and duration are compared as one list, so a failure prints all three;
        // the duration is 2 as a long.
        assertEquals(Arrays.asList("The tide report", "Autumn 2024 — Features", 2L), Arrays.asList(track.getTitle(), track.getSubtitle(), track.getDuration()));
        assertFalse(AudioHost.isPlaying());
    }

    @Test
    public void audioIconOpensThePlayerThemedByTheAppsTheme() throws Exception {
        Activity library = Listening.open(null);
        Listening.icon(library, R.string.pugpig_toolbar_icon_audio);
        // Taps.follow returns the activity that the icon's tap started, which must be the player
        // screen.
        Activity player = Taps.follow();
        assertTrue(player instanceof AudioPlayerViewController);
        // With nothing queued, the player shows its empty state and its play button is disabled.
        assertTrue(AudioHost.texts(player.getWindow().getDecorView()).containsAll(Arrays.asList("Audio", "Now playing", "Nothing is playing")));
        assertFalse(player.findViewById(com.altero.pugpigbolt.R.id.play).isEnabled());
        // Theme.plist's SecondaryBackgroundColor, AudioPlayer.Control.BackgroundColor's fallback
        assertEquals(0xFF777777, ((ColorDrawable) player.findViewById(com.altero.pugpigbolt.R.id.controls).getBackground()).getColor());
    }

    @Test
    public void notificationTapOpensThePlayerOnTheTrack() throws Exception {
        Listening.tap(Listening.page(), Listening.PLAY);
        Listening.action(Listening.sheet().getWindow().getDecorView(), PLAY_NOW);
        // The notification is read only after Play now has started the track.
        Notification notification = Listening.notification();
        // The small icon must come from Products' notificationicon drawable.
        assertEquals(R.drawable.notificationicon, notification.getSmallIcon().getResId());
        // The notification's saved content intent is replayed through AppStart, and settle runs
        // before the player's title is read.
        Activity player = AppStart.start(shadowOf(notification.contentIntent).getSavedIntent());
        AudioHost.settle();
        assertTrue(player instanceof AudioPlayerViewController);
        assertEquals("The tide report", ((TextView) player.findViewById(com.altero.pugpigbolt.R.id.title)).getText().toString());
    }

    @Test
    public void goToQueueShowsWhatIsUpNextWithTheAppsCount() throws Exception {
        ContentViewController page = Listening.page();
        // Two passes queue the same enclosure twice. The expected "1 track, 2s" means the first
        // add stands as the current item and only the second counts under Up next.
        for (int added = 0; added < 2; added++) {
            Listening.icon(page, R.string.pugpig_toolbar_icon_audio_article);
            Listening.action(Listening.popup(), ADD_TO_QUEUE);
        }
        Listening.icon(page, R.string.pugpig_toolbar_icon_audio_article);
        // Go to queue is clicked directly, and Taps.follow picks up the player screen that the
        // click starts.
        Listening.popup().findViewById(GO_TO_QUEUE).performClick();
        Activity player = Taps.follow();
        List<String> queue = AudioHost.texts(player.findViewById(com.altero.pugpigbolt.R.id.audio_item_list));
        // The list's toString is the failure message, so a missing text shows the whole list.
        assertTrue(queue.toString(), queue.containsAll(Arrays.asList("Up next", "1 track, 2s", "The tide report", "Autumn 2024 — Features")));
    }

    @Test
    public void playAudioLinkWithoutATrackOffersNothing() throws Exception {
        // The link's percent-encoded payload yields no track, so no sheet is shown.
        Listening.tap(Listening.page(), "pugpig://playAudio?%7B%22title%22%3A%22The%20tide%20report%22%7D");
        assertNull(Listening.sheet());
    }

    @Test
    public void playAudioSheetKeepsItsTrackWhenThePageIsRecreated() throws Exception {
        ContentViewController page = Listening.page();
        Listening.tap(page, Listening.PLAY);
        page.recreate(); // the phone rotated
        // settle runs before the sheet is looked up on the recreated page. The sheet must still
        // carry the track, and its Add to queue must still queue it.
        AudioHost.settle();
        Dialog sheet = Listening.sheet();
        assertTrue(AudioHost.texts(sheet.getWindow().getDecorView()).contains("The tide report"));
        Listening.action(sheet.getWindow().getDecorView(), ADD_TO_QUEUE);
        assertEquals("The tide report", AudioHost.service().getMedia().get(0).getTitle());
    }
}
