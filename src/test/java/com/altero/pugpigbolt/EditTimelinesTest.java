/*
 * Drives the timeline editor from the Settings tab and checks what the News tab then shows.
 * Dragging reorders timelines, and unchecking hides one. The last checked row cannot be unchecked.
 * A feed new at the head joins the stored order, and the row disappears when there is nothing to
 * choose. Before each test, the "topics" selection and the stored per-tab order and enabled flags
 * are reset, so no test sees another's choices. Helpers find the list, read each row's
 * CheckedTextView for titles and checked states, and drag a row with synthetic touch events.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.SettingsScreen.started;
import static com.altero.pugpigbolt.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.EditTimelinesActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** EditTimelinesActivity (the settings edittimelines row): the reader chooses and orders the News tab's timelines. */
@RunWith(RobolectricTestRunner.class)
public class EditTimelinesTest {
    @After
    public void closeScreens() {
        SettingsScreen.closeAll();
    }

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    /** Tests in this class share the process: each starts from the config's timeline choice and no stored order. */
    @Before
    public void configuredTimelines() throws Exception {
        // Starts the process before resetting anything, so the config and preferences that follow
        // are the live ones.
        AppStart.processStart();
        // Selecting world and business gives the News tab those two timelines, in that order.
        App.getConfig().timelineSets.get("topics").setSelected(new HashSet<>(Arrays.asList("world", "business")));
        UserDefaults defaults = new UserDefaults();
        // Each key is a string resource plus the tab id "news"; removing both drops any stored
        // order and enabled flags.
        defaults.remove(App.getContext().getString(R.string.preference_key_feeds_ids) + "news");
        defaults.remove(App.getContext().getString(R.string.preference_key_feeds_enabled) + "news");
        // Writes the removals before the next screen reads them.
        defaults.synchronize();
    }

    @Test
    public void chosenAndOrderedTimelinesReachTheNewsTab() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        // The settings fragment lives in the tab container, and that activity's News tab is the
        // one read.
        Activity tabs = settings.requireActivity();
        assertEquals(Arrays.asList("World", "Business"), SettingsScreen.newsTimelines(tabs));

        // Fetches the Settings tab's fragment again through the tab container before tapping its
        // row.
        settings = SettingsScreen.tab(tabs, "Settings", PreferenceFragmentCompat.class);
        tap(settings, "Edit timelines");
        ActivityController<? extends Activity> edit = SettingsScreen.follow(started()).get(0);
        assertTrue(edit.get() instanceof EditTimelinesActivity);
        RecyclerView list = list(edit.get());
        assertEquals(Arrays.asList("World", "Business"), titles(list));

        // Drags row 0 past row 1, so World and Business swap places.
        drag(list, 0, 1);
        assertEquals(Arrays.asList("Business", "World"), titles(list));
        // Leaving the editor saves the new order, and the News tab then shows it.
        SettingsScreen.leave(edit);
        assertEquals(Arrays.asList("Business", "World"), SettingsScreen.newsTimelines(tabs));

        settings = SettingsScreen.tab(tabs, "Settings", PreferenceFragmentCompat.class);
        tap(settings, "Edit timelines");
        edit = SettingsScreen.follow(started()).get(0);
        list = list(edit.get());
        assertEquals(Arrays.asList("Business", "World"), titles(list));
        // After the swap, row 1 is World; unchecking it leaves only Business on the News tab once
        // the editor closes.
        row(list, 1).performClick();
        assertEquals(Arrays.asList(true, false), checked(list));
        SettingsScreen.leave(edit);
        assertEquals(Arrays.asList("Business"), SettingsScreen.newsTimelines(tabs));
    }

    /** One timeline stays checked: unchecking the last checked one does nothing. */
    @Test
    public void theLastCheckedTimelineCannotBeUnchecked() throws Exception {
        PreferenceFragmentCompat settings = SettingsScreen.open();
        tap(settings, "Edit timelines");
        ActivityController<? extends Activity> edit = SettingsScreen.follow(started()).get(0);
        RecyclerView list = list(edit.get());
        List<Boolean> before = checked(list);
        // Clicks every row that was checked; the editor refuses only the last uncheck, so exactly
        // one row stays checked.
        for (int i = 0; i < before.size(); i++) {
            if (before.get(i)) row(list, i).performClick();
        }
        assertEquals(1, checked(list).stream().filter(c -> c).count());
        SettingsScreen.leave(edit);
        assertEquals(1, SettingsScreen.newsTimelines(settings.requireActivity()).size());
    }

    /** A timeline new at the head of the feed joins the stored order at its head: the hidden one stays hidden. */
    @Test
    public void newFirstTimelineKeepsTheStoredHiddenTimelineHidden() throws Exception {
        App.getConfig().timelineSets.get("topics").setSelected(new HashSet<>(Arrays.asList("world", "business", "culture")));
        SettingsScreen.open();
        UserDefaults defaults = new UserDefaults();
        // The stored order holds business-news and culture-news, with culture flagged "N"
        // (hidden); world-news is not in it.
        defaults.setObject(new ArrayList<>(Arrays.asList("business-news", "culture-news")),
                App.getContext().getString(R.string.preference_key_feeds_ids) + "news");
        defaults.setObject(new ArrayList<>(Arrays.asList("Y", "N")),
                App.getContext().getString(R.string.preference_key_feeds_enabled) + "news");
        defaults.synchronize();
        FeedReference.refreshSettingsFeedOrder(); // world-news, first in the feed, is not in the stored order
        // world-news joins at the head, business-news stays, and culture-news stays hidden by its
        // "N" flag, giving world then business.
        assertEquals(Arrays.asList("world-news", "business-news"), FeedReference.orderedFeedIdsFromSettings("news"));
    }

    /** The edittimelines row shows only while a timeline tab has more than one timeline to choose from. */
    @Test
    public void rowIsHiddenWhenNoTabHasTimelinesToChoose() throws Exception {
        // With only culture selected there is a single timeline and nothing to choose, so row()
        // finds no Edit timelines row.
        App.getConfig().timelineSets.get("topics").setSelected(new HashSet<>(Arrays.asList("culture")));
        PreferenceFragmentCompat settings = SettingsScreen.open();
        assertEquals(null, SettingsScreen.row(settings, "Edit timelines"));
    }

    private static RecyclerView list(Activity edit) {
        ViewGroup container = edit.findViewById(R.id.scroll_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof RecyclerView) return (RecyclerView) container.getChildAt(i);
        }
        throw new AssertionError("no timeline list");
    }

    private static CheckedTextView row(RecyclerView list, int position) {
        // Each row's text and checked state live in its android.R.id.text1 CheckedTextView; the
        // holder is null if the row is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(row(list, i).getText().toString());
        return titles;
    }

    private static List<Boolean> checked(RecyclerView list) {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) checked.add(row(list, i).isChecked());
        return checked;
    }

    /**
     * Long-presses the row at from and drags it past the row at to, then lifts the finger at once (a finger held at
     * the list's edge keeps ItemTouchHelper scrolling, frame after frame).
     */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        View source = list.findViewHolderForAdapterPosition(from).itemView;
        View target = list.findViewHolderForAdapterPosition(to).itemView;
        // Starts at the centre of the source row.
        float x = source.getWidth() / 2f, y = source.getTop() + source.getHeight() / 2f;
        // Moves by the distance between the two rows' bottoms plus a fifth of a row. For example,
        // with 100-pixel rows at 0 and 100, y is 50 and endY is 50 + 100 + 20 = 170, past the
        // target's centre.
        float endY = y + (target.getBottom() - source.getBottom()) + source.getHeight() * 0.2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs the main looper past the long-press timeout so the drag begins before any move
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // A small move first, then the jump to endY, and the lift follows at once so the list does
        // not keep scrolling.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, endY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        // Lets the swap and the layout it causes finish before the titles are read.
        AppStart.settle();
    }
}
