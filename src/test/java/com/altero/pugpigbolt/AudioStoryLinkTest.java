/*
 * Checks that audio played from a story page carries that story's link. Through the page's bridge
 * it opens the actions sheet, whose go-to-parent and share buttons start a deep link and a share
 * chooser for the story. After the audio is added to the queue, the player's URL field and share
 * button do the same. Every step uses one story activity and one bridge, and each check reads the
 * next activity start, so each click is checked before the next one.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Audio added from a story read in its edition names that story: the actions and the player link back to it and share it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioStoryLinkTest {
    // Starts StandIns once, before any of the class's tests run.
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    // Takes the next activity start that Robolectric recorded on the application, so each call
    // uses up one start and gives null when none is left.
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theStorysAudioLinksBackToItAndSharesIt() throws Exception {
        ContentActivity story = AudioHost.readStory();
        PugpigBridgeService page = AudioHost.page(story);

        AudioHost.play(page, AudioHost.payload("openActions"));
        ((AudioActionsFragment) story.getSupportFragmentManager().findFragmentByTag("")).requireView()
                .findViewById(R.id.go_to_parent).performClick();
        // Lets the click's work finish before the started intent is read.
        AudioHost.settle();
        assertEquals(AudioHost.STORY, started().getStringExtra(ContentActivity.DEEP_LINK));

        AudioHost.play(page, AudioHost.payload("openActions"));
        ((AudioActionsFragment) story.getSupportFragmentManager().findFragmentByTag("")).requireView()
                .findViewById(R.id.share).performClick();
        AudioHost.settle();
        // The share goes out as a chooser whose EXTRA_INTENT holds the intent carrying the story
        // link as text and the audio's title as subject.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AudioHost.STORY, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("The morning briefing", share.getStringExtra(Intent.EXTRA_SUBJECT));

        AudioHost.play(page, AudioHost.payload("addToQueue"));
        // The player is opened from the same page, so its links should still name the story.
        AudioPlayerActivity player = AudioHost.openPlayer(page);
        player.findViewById(R.id.url).performClick();
        assertEquals(AudioHost.STORY, started().getStringExtra(ContentActivity.DEEP_LINK));
        AudioHost.click(player, R.id.share);
        // The player's share is also wrapped in a chooser, and the inner intent's text is the
        // story link.
        assertEquals(AudioHost.STORY, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
