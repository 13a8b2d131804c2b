/*
 * Covers downloading audio from the player screen: the queued header's toggle, a row's button, a
 * retry after a failed download, and the now-playing button. Setup adds the briefing twice and
 * opens the player, so one copy is current and the other is the only queued row. Download states
 * are read from the download manager's index by item id. Downloads finish asynchronously, so
 * checks poll with AudioHost.until, which delivers starts to AudioDownloadService, advances the
 * looper and draws frames.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Downloads: the queue header's toggle and each row's button, AudioDownloadService, removal, the screens' updates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessionHost.Controls.class, MediaSessionHost.Session.class, MediaSessionHost.Controller.class})
public class AudioDownloadTest {
    private AudioPlayerActivity player;
    private RecyclerView list;
    private AudioPlayerService service;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    // The first add becomes the current item and the second becomes queue item 0.
    @Before
    public void queueTwoBriefings() throws Exception {
        PugpigBridgeService page = AudioHost.page(AudioHost.openStory());
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        player = AudioHost.openPlayer(page);
        list = player.findViewById(R.id.audio_item_list);
        service = AudioHost.service();
    }

    // Returns -1 when the index holds no entry for the id, which lets tests wait for a removed
    // download.
    private static int state(AudioItem item) throws Exception {
        Download download = AudioDownloadManager.INSTANCE.getDownloadManager().getDownloadIndex().getDownload(item.getId());
        return download == null ? -1 : download.state;
    }

    // Only rows attached to the list are searched, so a row scrolled out of view is not found. The
    // error reports child count, adapter count and list size to show a layout that fell short.
    private RecyclerView.ViewHolder row(int viewType) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getItemViewType() == viewType) return holder;
        }
        throw new AssertionError("no row of type " + viewType + " among " + list.getChildCount()
                + " rows of " + list.getAdapter().getItemCount() + " in " + list.getWidth() + "x" + list.getHeight());
    }

    // A failed index read counts as not downloaded, so until keeps polling instead of throwing.
    private boolean downloaded(AudioItem item) {
        try {
            return state(item) == Download.STATE_COMPLETED;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theQueueHeadersToggleDownloadsTheQueue() throws Exception {
        // Captured before the click; this queued item is the one whose download is awaited.
        AudioItem next = service.getQueue().get(0);
        View header = row(AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView;
        header.findViewById(R.id.download_toggle).performClick();
        assertTrue(AudioPlayerCache.INSTANCE.getAvailableOfflineEnabled());
        assertEquals(View.VISIBLE, header.findViewById(R.id.check_icon).getVisibility());

        View nextRow = row(AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED).itemView;
        // Waits for both the index to report completion and the row's download frame to hide.
        assertTrue(AudioHost.until(() -> downloaded(next)
                && nextRow.findViewById(R.id.download_frame).getVisibility() == View.GONE));

        row(AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView.findViewById(R.id.download_toggle).performClick();
        assertFalse(AudioPlayerCache.INSTANCE.getAvailableOfflineEnabled());
        // After turning the toggle off, settle lets the header rebind so its download icon shows
        // again.
        AudioHost.settle();
        assertEquals(View.VISIBLE, row(AudioItemAdapter.VIEW_TYPE_HEADER_QUEUED).itemView
                .findViewById(R.id.download_icon).getVisibility());
    }

    @Test
    public void aRowsButtonDownloadsItsTrackAndRemovingTheTrackRemovesTheDownload() throws Exception {
        AudioItem next = service.getQueue().get(0);
        View nextRow = row(AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED).itemView;
        assertEquals(View.VISIBLE, nextRow.findViewById(R.id.download).getVisibility());
        nextRow.findViewById(R.id.download).performClick();
        assertTrue(AudioHost.until(() -> downloaded(next)
                && nextRow.findViewById(R.id.download_frame).getVisibility() == View.GONE));

        // Calls the swipe callback directly with START, as a swipe through ItemTouchHelper would,
        // removing the queued row.
        new AudioItemAdapter.TouchCallback((AudioItemAdapter) list.getAdapter(), player)
                .onSwiped(row(AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED), ItemTouchHelper.START);
        // Removing the track should delete its index entry, at which point state returns -1.
        assertTrue(AudioHost.until(() -> {
            try {
                return state(next) == -1;
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(service.getQueue().isEmpty());
    }

    /** Waits until the item's download is in that state: up to 20 s, as a failing download retries for 10 s. */
    private static boolean reaches(AudioItem item, int state) throws InterruptedException {
        BooleanSupplier reached = () -> {
            try {
                return state(item) == state;
            } catch (Exception e) {
                return false;
            }
        };
        // Each until gives up after 10 s of real time, so the second call extends the wait to 20
        // s.
        return AudioHost.until(reached) || AudioHost.until(reached);
    }

    @Test
    public void aTrackWhoseDownloadFailedDownloadsWhenTappedAgain() throws Exception {
        // longTrack(3) writes long-3.wav into the cache directory. Deleting it leaves a file URI
        // with nothing behind it.
        File track = new File(Uri.parse(AudioHost.longTrack(3)).getPath());
        assertTrue(track.delete()); // not there yet: its download fails
        PugpigBridgeService page = AudioHost.page(AudioHost.openStory());
        AudioHost.play(page, AudioHost.payload("addToQueue"));
        // The briefing is queued first, so the missing file's track is queue item 0.
        AudioHost.play(page, AudioHost.payload(Uri.fromFile(track).toString(), "addToQueue"));
        player = AudioHost.openPlayer(page);
        list = player.findViewById(R.id.audio_item_list);
        AudioItem next = AudioHost.service().getQueue().get(0);
        // This same button view is clicked for both the failing attempt and the retry.
        View download = row(AudioItemAdapter.VIEW_TYPE_ITEM_QUEUED).itemView.findViewById(R.id.download);
        download.performClick();
        assertTrue(reaches(next, Download.STATE_FAILED));

        // Writes long-3.wav again at the same path, so the retry can read it.
        AudioHost.longTrack(3); // now it is there
        download.performClick();
        assertTrue(reaches(next, Download.STATE_COMPLETED));
    }

    @Test
    public void theNowPlayingDownloadButtonShowsWhenItsTrackIsDownloaded() throws Exception {
        // The first briefing, whose download uses the player's own button rather than a row's.
        AudioItem current = service.getCurrentAudioItem();
        assertEquals(View.VISIBLE, player.findViewById(R.id.download).getVisibility());
        AudioHost.click(player, R.id.download);
        // Waits for the index to report completion and for the downloaded indicator to appear.
        assertTrue(AudioHost.until(() -> downloaded(current)
                && player.findViewById(R.id.downloaded_indicator).getVisibility() == View.VISIBLE));
        // Once the track is downloaded, the download button itself is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.download).getVisibility());
    }
}
