/*
 * Robolectric tests of the mini player, the root view inside each screen's mini_audio_player
 * frame, after a story page has queued a track through AudioHost. They check that it shows the
 * track's title on the story and on the TabContainerActivity screen, and that a tap on it opens
 * AudioPlayerActivity. They also check that its buttons reach AudioPlayerService, and that its
 * MotionLayout swipe reveals a dismiss button that stops the service. Touches are raw MotionEvents
 * in the view's own coordinates, and waits go through AudioHost.until, settle or the main looper.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The mini player in each screen's mini_audio_player frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class, AudioOutput.class})
public class MiniPlayerTest {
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

    private static View mini(Activity screen) {
        // The root inside the frame is the view whose visibility and MotionLayout state the tests
        // check.
        return screen.findViewById(R.id.mini_audio_player).findViewById(R.id.root);
    }

    /** A finger's tap on the view at that point of it. */
    private static void tap(View view, float x, float y) {
        // Down and up share one point and come 50 ms apart, so the view sees a tap rather than a
        // drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addedAudioShowsInTheMiniPlayerWhoseTapOpensThePlayer() throws Exception {
        AudioHost.play(page, AudioHost.payload("addToQueue"));

        View mini = mini(story);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(AudioHost.texts(mini).contains("The morning briefing"));
        // Cleared before the tap, so the next started activity is the one the tap opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        View title = mini.findViewById(R.id.title);
        // The tap lands at the title's horizontal centre and at mid-height, away from the buttons.
        tap(mini, title.getLeft() + title.getWidth() / 2f, mini.getHeight() / 2f);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void everyScreenUnderTheStoryCarriesItToo() throws Exception {
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        // The tabs screen, found through AudioHost.screen, must carry the same track in its own
        // frame.
        View tabs = mini(AudioHost.screen(TabContainerActivity.class));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(AudioHost.texts(tabs).contains("The morning briefing"));
    }

    @Test
    public void playPauseAndSkipBack() throws Exception {
        // A long-60 track is used rather than the 2-second briefing, so playback is still running
        // when its position passes 1 000 ms.
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(60), "addToQueue"));
        View mini = mini(story);
        AudioPlayerService service = AudioHost.service();

        mini.findViewById(R.id.play).performClick();
        // Play swaps in the pause button, and the position must then advance before pause is
        // pressed.
        assertTrue(AudioHost.until(() -> mini.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        assertTrue(AudioHost.until(() -> service.getCurrentPosition() > 1_000));
        mini.findViewById(R.id.pause).performClick();
        assertTrue(AudioHost.until(() -> mini.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        assertFalse(AudioHost.isPlaying());

        mini.findViewById(R.id.skip_behind).performClick();
        // After skip back, until waits for the position to read exactly 0.
        assertTrue(AudioHost.until(() -> service.getCurrentPosition() == 0));
    }

    @Test
    public void whilePlayingItsPauseButtonShowsAnotherIconThanPlay() throws Exception {
        AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(60), "addToQueue"));
        View mini = mini(story);
        ImageView play = mini.findViewById(R.id.play), pause = mini.findViewById(R.id.pause);

        play.performClick();
        assertTrue(AudioHost.until(() -> pause.getVisibility() == View.VISIBLE));
        // The two buttons are compared by the resource each drawable was created from, so they
        // must differ in image, not only in visibility.
        assertNotEquals(shadowOf(play.getDrawable()).getCreatedFromResId(), shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFinishedTrackPlayedAgainShowsInItOnceMore() throws Exception {
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        View mini = mini(story);
        AudioPlayerService service = AudioHost.service();
        AudioItem track = service.getMedia().get(0);

        mini.findViewById(R.id.play).performClick();
        assertTrue(AudioHost.until(() -> mini.getVisibility() == View.GONE)); // the queue played to its end
        service.playAudioItem(track, AudioPlayerService.PlayBehaviour.SeekTo); // as a tap on it under History does
        // Playing the track again after the queue ended must bring the mini player back.
        assertTrue(AudioHost.until(() -> mini.getVisibility() == View.VISIBLE));
    }

    @Test
    public void swipedOpenItsDismissStopsThePlayerAndCollapsesIt() throws Exception {
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        MotionLayout mini = (MotionLayout) mini(story);
        View dismiss = mini.findViewById(R.id.dismiss);
        // Before the swipe, the dismiss button takes no clicks.
        assertFalse(dismiss.isClickable());

        mini.transitionToEnd(); // what the swipe towards the start does
        AudioHost.settle();
        assertTrue(dismiss.isClickable());
        // Dismiss hides the mini player, turns off showMiniPlayer in the audio preferences, and
        // makes the service stop itself, which is checked through the service's shadow.
        dismiss.performClick();
        AudioHost.settle();

        assertEquals(View.GONE, mini.getVisibility());
        assertFalse(App.getAudioPreferences().showMiniPlayer());
        AudioPlayerService service = AudioHost.service();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(AudioHost.isPlaying());
    }

    @Test
    public void aSwipeTowardsTheStartBegunOnThePlayButtonOpensIt() throws Exception {
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        MotionLayout mini = (MotionLayout) mini(story);
        View title = mini.findViewById(R.id.title), play = mini.findViewById(R.id.play);
        tap(mini, title.getLeft() + title.getWidth() / 2f, mini.getHeight() / 2f); // it follows drags once a finger has come down on it
        AudioHost.settle();

        int[] at = new int[2], playAt = new int[2];
        mini.getLocationInWindow(at);
        play.getLocationInWindow(playAt);
        // x is the play button's centre in the mini player's coordinates, from the difference of
        // their window locations. Each of the four moves goes one fifth of the height further
        // towards the start, so with a height of 100 the step is 20 and the finger ends 80 to the
        // left.
        float x = playAt[0] - at[0] + play.getWidth() / 2f, y = mini.getHeight() / 2f, step = mini.getHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        mini.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            mini.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
            assertTrue(AudioHost.until(() -> mini.getProgress() == mini.getTargetPosition())); // it moves on its frames
        }
        // The release comes at 80 ms, 16 ms after the last move at 64 ms, at the last move's
        // point.
        mini.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x - step * 4, y, 0));
        // Each frame is drawn into a bitmap the size of the mini player, for at most 250 frames of
        // 20 ms of looper time, until the end state is reached.
        Canvas frame = new Canvas(Bitmap.createBitmap(mini.getWidth(), mini.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 250 && mini.getCurrentState() != R.id.end; i++) { // a display's frames: settle's coarser steps stall the animation after a release
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            mini.draw(frame);
            Thread.sleep(10);
        }
        AudioHost.settle();
        // Although the swipe began on the play button, it must still carry the mini player to its
        // end state.
        assertEquals(R.id.end, mini.getCurrentState());
    }

    @Test
    public void itsFirstShowHintsAtTheSwipeOnce() throws Exception {
        // The flag is reset, so this track's appearance counts as the first show.
        App.getAudioPreferences().setHasShownMiniPlayer(false);
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        // Showing the mini player sets the flag, and its hint leaves it back at the start state.
        assertTrue(App.getAudioPreferences().hasShownMiniPlayer());
        MotionLayout mini = (MotionLayout) mini(story);
        assertEquals(R.id.start, mini.getCurrentState()); // went to the end and came back
    }
}
