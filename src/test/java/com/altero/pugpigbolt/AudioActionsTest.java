/*
 * Robolectric tests of the AudioActionsFragment sheet that a story page shows when it sends an
 * openActions payload through PugpigBridgeService. Before each test, AudioHost opens a story. The
 * openActions helper shows the sheet and returns its view. tap presses one of its buttons and
 * checks that the sheet has gone. Tracks are compared by file name in the service's media and
 * history, and started activities are read from the application's shadow.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The audio actions sheet the story page's "Listen in the app" opens (its payload's action openActions). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioActionsTest {
    // Reassigned after recreate, since the story is then a new activity instance.
    private ContentActivity story;
    private PugpigBridgeService page;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void openStory() throws Exception {
        story = AudioHost.openStory();
        page = AudioHost.page(story);
    }

    private View openActions(String payload) throws Exception {
        AudioHost.play(page, payload);
        // The same tag lookup in tap returns null once the sheet has closed.
        AudioActionsFragment sheet = (AudioActionsFragment) story.getSupportFragmentManager().findFragmentByTag("");
        // Clearing started activities here means a later getNextStartedActivity sees only what a
        // sheet button started, not what opened earlier.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // requireView throws if the fragment has no view yet, so a sheet that failed to show fails
        // the test here.
        return sheet.requireView();
    }

    private void tap(View sheet, int id) throws Exception {
        sheet.findViewById(id).performClick();
        // Every button on the sheet is expected to dismiss it, and settle runs first so the
        // dismissal is done before the lookup.
        AudioHost.settle();
        assertNull(story.getSupportFragmentManager().findFragmentByTag("")); // the sheet closes
    }

    @Test
    public void listenInTheAppOffersTheActionsAndAddsToTheQueue() throws Exception {
        // The payload's track is the morning briefing, listed with its edition and its 2-second
        // duration.
        View sheet = openActions(AudioHost.payload("openActions"));
        List<String> texts = AudioHost.texts(sheet);
        assertTrue(texts.toString(), texts.containsAll(List.of("The morning briefing", "June 2024", "2s",
                "Play now", "Play next", "Add to queue")));

        tap(sheet, R.id.add_to_queue);
        AudioPlayerService service = AudioHost.service();
        // With nothing queued before, Add to queue leaves only briefing.wav in the media and does
        // not start playback.
        assertEquals(List.of("briefing.wav"), AudioHost.files(service.getMedia()));
        assertFalse(AudioHost.isPlaying());
    }

    @Test
    public void playNowPlaysAndPlayNextQueuesAfterTheCurrent() throws Exception {
        // long-40 and long-41 are queued first, so long-40 is current. Play next then puts the
        // briefing right after it, which gives long-40, briefing, long-41.
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(40), "addToQueue"));
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(41), "addToQueue"));
        tap(openActions(AudioHost.payload("openActions")), R.id.play_next);
        AudioPlayerService service = AudioHost.service();
        assertEquals(List.of("long-40.wav", "briefing.wav", "long-41.wav"), AudioHost.files(service.getMedia()));

        // The state list is taken before the tap, so a playing state reached through Play now
        // shows up in it.
        List<Integer> states = AudioHost.recordStates();
        tap(openActions(AudioHost.payload(AudioHost.longTrack(42), "openActions")), R.id.play_now);
        assertTrue(states.contains(android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING));
        // Play now on long-42 must leave it in the service's history; this is checked with
        // contains, not as an exact list.
        assertTrue(AudioHost.files(service.getHistory()).contains("long-42.wav"));
    }

    @Test
    public void goToQueueOpensThePlayer() throws Exception {
        tap(openActions(AudioHost.payload("openActions")), R.id.go_to_queue);
        // Go to queue must start AudioPlayerActivity; openActions cleared the earlier activities,
        // so this is the first one after the sheet opened.
        Intent queue = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), queue.getComponent().getClassName());
    }

    @Test
    public void audioWithoutAStoryLinkOffersNoParentNorShare() throws Exception {
        // Without url_source, the track has no story link, and both the go-to-parent and share
        // buttons are then GONE rather than only disabled.
        View sheet = openActions(AudioHost.payload("openActions").replace(",\"url_source\":\"morning-briefing.html\"", ""));
        assertEquals(View.GONE, sheet.findViewById(R.id.go_to_parent).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void theActionsKeepTheirTrackWhenTheStoryIsRecreated() throws Exception {
        openActions(AudioHost.payload("openActions"));
        story.recreate(); // the phone rotated
        AudioHost.settle();
        // recreate builds a new ContentActivity, so the field is reread and the sheet is taken
        // from the new activity's fragment manager.
        story = AudioHost.screen(ContentActivity.class);
        View sheet = ((AudioActionsFragment) story.getSupportFragmentManager().findFragmentByTag("")).requireView();
        assertTrue(AudioHost.texts(sheet).toString(), AudioHost.texts(sheet).contains("The morning briefing"));

        // The restored sheet must still queue the briefing.
        tap(sheet, R.id.add_to_queue);
        assertEquals(List.of("briefing.wav"), AudioHost.files(AudioHost.service().getMedia()));
    }
}
