/*
 * Robolectric tests of the player screen's queue list, an AudioItemAdapter in a RecyclerView with
 * history and up-next sections. queueAndOpenPlayer adds tracks through a story page, opens
 * AudioPlayerActivity, and stores the list and AudioPlayerService in fields that row, itemWithFile
 * and confirm then read. The first track added becomes current, and the rest are up next. Tests
 * act through rows, the adapter's TouchCallback and alert dialogs, then check the service's media,
 * queue, history and current index. Where a change lands later, AudioHost.until waits for it.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The queue on the player screen: history and up-next sections, reorder, remove, clear all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class, AudioOutput.class})
public class AudioQueueTest {
    private PugpigBridgeService page;
    // player, list and service are set by queueAndOpenPlayer, so only page is ready before a test
    // calls it.
    private AudioPlayerActivity player;
    private RecyclerView list;
    private AudioPlayerService service;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void openStory() throws Exception {
        page = AudioHost.page(AudioHost.openStory());
    }

    // With 40, 41, 42, long-40 becomes current and the service's queue holds long-41 and long-42,
    // as the first test asserts.
    private void queueAndOpenPlayer(int... seconds) throws Exception {
        for (int length : seconds) {
            AudioHost.play(page, AudioHost.payload(AudioHost.longTrack(length), "addToQueue"));
        }
        // The player opens after all the tracks are queued, so its list already holds them.
        player = AudioHost.openPlayer(page);
        list = player.findViewById(R.id.audio_item_list);
        service = AudioHost.service();
    }

    /** The row showing the item with that audio file, or the first row of that view type. */
    private RecyclerView.ViewHolder row(String file, int viewType) {
        AudioItemAdapter adapter = (AudioItemAdapter) list.getAdapter();
        // Only attached children are searched, so the wanted row must be on screen. If it is not,
        // the AssertionError reports the child count, item count and list size to show why.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getItemViewType() != viewType) continue;
            // A row matches when the adapter's item id for its position equals the hash of the
            // item's id; a null file takes the first row of that view type, as the header lookups
            // do.
            if (file == null || adapter.getItemId(holder.getBindingAdapterPosition())
                    == itemWithFile(file).getId().hashCode()) return holder;
        }
        throw new AssertionError("no row " + file + " of type " + viewType + " among " + list.getChildCount()
                + " rows of " + list.getAdapter().getItemCount() + " in " + list.getWidth() + "x" + list.getHeight());
    }

    private com.altero.pugpigaudio.domain.AudioItem itemWithFile(String file) {
        // get on an empty Optional throws, so a file that is not in the media fails the test here.
        return service.getMedia().stream().filter(i -> i.getSourceUri().getLastPathSegment().equals(file)).findFirst().get();
    }

    // Clicks a button on the most recent alert, then settles so the choice has reached the service
    // before the next check.
    private void confirm(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AudioHost.settle();
    }

    @Test
    public void queueReordersRemovesAndClearsAll() throws Exception {
        queueAndOpenPlayer(40, 41, 42);
        assertEquals(List.of("long-41.wav", "long-42.wav"), AudioHost.files(service.getQueue()));
        // The callback is built directly and its methods are called by hand in place of a real
        // drag or swipe gesture.
        AudioItemAdapter.TouchCallback drag = new AudioItemAdapter.TouchCallback((AudioItemAdapter) list.getAdapter(), player);

        // long-42 is moved onto long-41's row, and the drag is ended with clearView. The new order
        // is read from the service only after that and a settle.
        RecyclerView.ViewHolder moved = row("long-42.wav", AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED);
        assertTrue(drag.onMove(list, moved, row("long-41.wav", AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED)));
        drag.clearView(list, moved);
        AudioHost.settle();
        assertEquals(List.of("long-42.wav", "long-41.wav"), AudioHost.files(service.getQueue()));

        // A swipe towards START removes long-41, leaving long-42 up next.
        drag.onSwiped(row("long-41.wav", AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED), ItemTouchHelper.START);
        AudioHost.settle();
        assertEquals(List.of("long-42.wav"), AudioHost.files(service.getQueue()));

        // Clear all asks for confirmation. Once accepted, the queue empties, the playing long-40
        // stays in the media, and the empty-queue message shows.
        row(null, AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView.findViewById(R.id.clear_all_button).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(service.getQueue().isEmpty());
        assertEquals(List.of("long-40.wav"), AudioHost.files(service.getMedia()));
        assertTrue(AudioHost.texts(list).contains(
                "There is nothing up next. Add articles to your queue to listen to them here."));
    }

    @Test
    public void anEmptyQueueShowsItsMessageAndNothingToClear() throws Exception {
        queueAndOpenPlayer(40);
        // With one track, that track is playing and nothing is up next, so the clear button is
        // disabled. The empty-queue row must exist, since row throws otherwise, and no History
        // header shows because nothing has played.
        View header = row(null, AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView;
        assertFalse(header.findViewById(R.id.clear_all_button).isEnabled());
        row(null, AudioItemAdapter.VIEW_TYPE_EMPTY_QUEUE);
        assertFalse(AudioHost.texts(list).contains("History"));

        service.clearQueue(null); // only the playing track: nothing to clear
        AudioHost.settle();
        // Clearing when only the current track exists keeps that track.
        assertEquals(List.of("long-40.wav"), AudioHost.files(service.getMedia()));
    }

    @Test
    public void playedTracksShowUnderHistoryAndATapPlaysOneAgain() throws Exception {
        queueAndOpenPlayer(40, 41);
        // Skipping moves long-40 into the history, and until waits for that to happen.
        AudioHost.click(player, R.id.next_track);
        assertTrue(AudioHost.until(() -> service.getHistory().size() == 1));
        AudioHost.settle(); // the list snaps its queue header to the top: the reader scrolls up to the history
        list.scrollToPosition(0);
        AudioHost.settle();
        // The first text in the history header row is its title.
        assertEquals("History", AudioHost.texts(row(null, AudioItemAdapter.VIEW_TYPE_HEADER_HISTORY).itemView).get(0));

        // Tapping long-40 under History plays it again and empties the history, leaving long-40 as
        // the current item.
        row("long-40.wav", AudioItemAdapter.VIEW_TYPE_ITEM_HISTORY).itemView.performClick();
        assertTrue(AudioHost.until(() -> service.getHistory().isEmpty()));
        assertEquals("long-40.wav", service.getCurrentAudioItem().getSourceUri().getLastPathSegment());
    }

    @Test
    public void aSwipedHistoryTrackStaysGoneWhenTheQueueIsCleared() throws Exception {
        queueAndOpenPlayer(40, 41, 42);
        AudioHost.click(player, R.id.next_track);
        assertTrue(AudioHost.until(() -> service.getHistory().size() == 1));
        AudioHost.settle();
        list.scrollToPosition(0);
        AudioHost.settle();
        // long-40 is swiped out of History before the queue is cleared. Afterwards only the
        // current long-41 remains, and the list's first row is the up-next header rather than
        // History.
        new AudioItemAdapter.TouchCallback((AudioItemAdapter) list.getAdapter(), player)
                .onSwiped(row("long-40.wav", AudioItemAdapter.VIEW_TYPE_ITEM_HISTORY), ItemTouchHelper.START);
        AudioHost.settle();

        row(null, AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView.findViewById(R.id.clear_all_button).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("long-41.wav"), AudioHost.files(service.getMedia()));
        // the list starts at the up-next header: the swiped track (and its History header) did not come back
        assertEquals(AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED, list.getAdapter().getItemViewType(0));
    }

    @Test
    public void aLaterTrackTappedPlaysNextKeepingTheQueue() throws Exception {
        queueAndOpenPlayer(40, 41, 42);
        // Tapping a later track opens an alert. Its positive button keeps the tracks before it, so
        // long-42 moves in after long-40 and ahead of long-41, and plays at index 1.
        row("long-42.wav", AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AudioHost.until(() -> AudioHost.files(service.getMedia())
                .equals(List.of("long-40.wav", "long-42.wav", "long-41.wav"))));
        assertTrue(AudioHost.until(() -> service.getCurrentlyPlayingIndex() == 1));
    }

    @Test
    public void aLaterTrackTappedPlaysNextClearingTheTracksBeforeIt() throws Exception {
        queueAndOpenPlayer(40, 41, 42);
        // The negative button drops long-41, the track between the current one and the tapped one,
        // which leaves long-40, long-42 with long-42 at index 1.
        row("long-42.wav", AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AudioHost.until(() -> AudioHost.files(service.getMedia()).equals(List.of("long-40.wav", "long-42.wav"))));
        assertTrue(AudioHost.until(() -> service.getCurrentlyPlayingIndex() == 1));
    }

    @Test
    public void theTracksClearedBeforeATappedTrackAreNeverReportedPlaying() throws Exception {
        queueAndOpenPlayer(40, 41, 42);
        // The ids are taken before the tap, while both tracks are still in the media for
        // itemWithFile to find.
        String cleared = itemWithFile("long-41.wav").getId(), tapped = itemWithFile("long-42.wav").getId();
        List<String> shown = new ArrayList<>();
        // The service's private player field is read by reflection to listen for every media item
        // transition. At each transition, the listener records the item the service reports as
        // current.
        Field player = AudioPlayerService.class.getDeclaredField("player");
        player.setAccessible(true);
        ((Player) player.get(service)).addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                shown.add(service.getCurrentAudioItem().getId()); // what the notification and analytics report
            }
        });
        row("long-42.wav", AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AudioHost.until(() -> service.getCurrentlyPlayingIndex() == 1 && service.getMedia().size() == 2));
        AudioHost.settle();
        // The tapped track must have been reported, and long-41 never, not even briefly while the
        // queue was cut; the recorded list is the failure message.
        assertTrue(shown.toString(), shown.contains(tapped) && !shown.contains(cleared));
    }

    @Test
    public void thePinnedHeaderTakesTouchesOnItsClearButton() throws Exception {
        queueAndOpenPlayer(40, 41);
        // The list is drawn onto a bitmap of at least 1x1, because createBitmap rejects a zero
        // size, so the decoration has drawn its pinned header before touches arrive.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(list.getWidth(), 1), Math.max(list.getHeight(), 1), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap)); // the decoration pins the section's header over the list
        View clear = row(null, AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView.findViewById(R.id.clear_all_button);
        // The touch goes at the button's horizontal centre but at half its height from the list's
        // top, where the pinned header is drawn, not at the header row's own position.
        float x = clear.getX() + clear.getWidth() / 2f, y = clear.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AudioHost.settle();
        confirm(DialogInterface.BUTTON_NEGATIVE); // the clear-all alert, cancelled
        // confirm needs an alert to click, so reaching this line shows the tap opened one;
        // cancelling keeps long-41 up next.
        assertEquals(List.of("long-41.wav"), AudioHost.files(service.getQueue()));
    }
}
