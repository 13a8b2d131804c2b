package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reader's way through the app for the settings and onboarding tests. Screens start as AppStart starts them
 * (the activity an intent resolves to, then each one it starts, until the screen settles), and are kept as the
 * system keeps a task's stack: the screen a new one covers pauses and stops (or goes, if it finished), and comes
 * back when the one above it goes. The settings tab's rows are scrolled to and tapped as the list's row views are.
 */
final class SettingsScreen {
    private SettingsScreen() {}

    /**
     * Bottom first; the last element is the top screen.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Screens paused and stopped under another, so none is stopped twice and each is restarted
     * when it comes back.
     */
    private static final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    /** Starts the app from its launcher (link null) or from a tapped link; returns the screen on top. */
    static Activity launch(Uri link) throws Exception {
        AppStart.processStart();
        Application app = RuntimeEnvironment.getApplication();
        // A link arrives as VIEW with the BROWSABLE category, as a link tapped in a browser does.
        Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        follow(intent);
        return top().get();
    }

    /** Starts the app from its launcher and opens the settings tab. */
    static PreferenceFragmentCompat open() throws Exception {
        return tab(launch(null), "Settings", PreferenceFragmentCompat.class);
    }

    /**
     * Starts the intent's activity, then each activity that one starts, in the order they were started (a task stack
     * bottom first), until the screen settles; returns the screens created.
     */
    static List<ActivityController<? extends Activity>> follow(Intent intent) throws Exception {
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        Deque<Intent> pending = new ArrayDeque<>();
        // A null intent, as when nothing was started, gives an empty list.
        if (intent != null) pending.add(intent);
        while (!pending.isEmpty()) {
            intent = pending.poll();
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved == null) {
                // nothing on this phone takes it (e.g. the system's own permission dialog)
                System.out.println("SettingsScreen: no activity for " + intent);
                continue;
            }
            ActivityInfo info = resolved.activityInfo;
            // An activity-alias resolves to its target activity's class.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            // The screen below pauses and stops before the new one is created.
            cover();
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
            // Only a screen started on an empty stack is the task's root.
            shadowOf(screen.get()).setIsTaskRoot(top() == null);
            screen.setup();
            stack.add(screen);
            screens.add(screen);
            // Lets the new screen's posted work run, which may start further screens.
            AppStart.settle();
            // the host hands started activities back last first
            Deque<Intent> started = new ArrayDeque<>();
            // Pushing reverses the host's order: handed C, B, A, the deque reads A, B, C, the
            // order they were started in.
            for (Intent next = started(); next != null; next = started()) started.push(next);
            // Added behind what is still pending, so earlier starts are built first.
            pending.addAll(started);
        }
        return screens;
    }

    /** The top screen is covered by a new one: it stops, or goes if it finished itself. */
    private static void cover() {
        ActivityController<? extends Activity> top = top();
        if (top == null) return;
        // A screen that finished itself is removed instead of being kept stopped.
        if (top.get().isFinishing()) {
            top.pause().stop().destroy();
            stack.remove(top);
        } else if (stopped.add(top)) {
            top.pause().stop();
        }
    }

    private static ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The reader leaves the screen (back, or the screen finished itself): it goes, and the one under it comes back. */
    static void leave(ActivityController<? extends Activity> screen) throws Exception {
        // Only leaving the top screen uncovers another.
        boolean wasTop = screen == top();
        screen.pause().stop().destroy();
        stack.remove(screen);
        stopped.remove(screen);
        // Screens below that finished themselves go too, until one still wanted is on top; any not
        // yet stopped is paused and stopped first.
        while (wasTop && top() != null && top().get().isFinishing()) {
            ActivityController<? extends Activity> under = top();
            if (!stopped.remove(under)) under.pause().stop();
            under.destroy();
            stack.remove(under);
        }
        ActivityController<? extends Activity> under = top();
        // Only a stopped screen restarts; one that was never covered is left as it is.
        if (wasTop && under != null && stopped.remove(under)) {
            under.restart().resume();
        }
        AppStart.settle();
    }

    /** The screen goes, and the reader goes elsewhere (e.g. back to the launcher) rather than to the one under it. */
    static void end(ActivityController<? extends Activity> screen) throws Exception {
        // Unlike leave(), this keeps the screen below stopped.
        screen.pause().stop().destroy();
        stack.remove(screen);
        stopped.remove(screen);
        AppStart.settle();
    }

    /** Ends every screen still up (the test is over). */
    static void closeAll() {
        // Top first, as a task is torn down; screens still running are paused and stopped before
        // they go.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = stack.get(i);
            if (!stopped.contains(screen)) screen.pause().stop();
            screen.destroy();
        }
        stack.clear();
        stopped.clear();
        // Drops leftover starts, so the next test's started() sees only its own.
        while (started() != null) { /* nothing more follows */ }
    }

    /** Taps the tab titled title in the bottom navigation and returns the fragment it shows. */
    static <T> T tab(Activity tabs, String title, Class<T> type) throws Exception {
        BottomNavigationView navigation = tabs.findViewById(R.id.navigationbar);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            // Titles are CharSequences, hence contentEquals; with no match nothing is tapped and
            // the fragment already shown is returned.
            if (title.contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.findViewById(navigation.getMenu().getItem(i).getItemId()).performClick();
            }
        }
        AppStart.settle();
        // Object.class accepts whatever fragment shows; any other type fails the cast unless the
        // shown fragment is one.
        return type.cast(((FragmentActivity) tabs).getSupportFragmentManager().findFragmentById(R.id.contentview));
    }

    /** Taps the News tab and returns the titles of the timelines it pages through. */
    static List<String> newsTimelines(Activity tabs) throws Exception {
        tab(tabs, "News", Object.class);
        RecyclerView.Adapter<?> pages = ((ViewPager2) tabs.findViewById(R.id.viewpager)).getAdapter();
        List<String> titles = new ArrayList<>();
        // No adapter gives an empty list.
        for (int i = 0; pages != null && i < pages.getItemCount(); i++) {
            titles.add(((TimelinePagerAdapter) pages).getPageTitle(i).toString());
        }
        return titles;
    }

    /** The visible rows, in list order (categories included). */
    static List<Preference> rows(PreferenceFragmentCompat settings) {
        List<Preference> rows = new ArrayList<>();
        collect(settings.getPreferenceScreen(), rows);
        return rows;
    }

    private static void collect(PreferenceGroup group, List<Preference> rows) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            // A hidden group's rows are skipped along with it.
            if (!row.isVisible()) continue;
            rows.add(row);
            if (row instanceof PreferenceGroup) collect((PreferenceGroup) row, rows);
        }
    }

    /** The visible row with this title (or, for untitled rows, this key). */
    static Preference row(PreferenceFragmentCompat settings, String titleOrKey) {
        for (Preference row : rows(settings)) {
            // A titled row matches only by title and an untitled one only by key; the result is
            // null when none matches.
            if (row.getTitle() != null ? titleOrKey.contentEquals(row.getTitle()) : titleOrKey.equals(row.getKey())) {
                return row;
            }
        }
        return null;
    }

    /** Scrolls the list to the row and returns the row's view. */
    static View view(PreferenceFragmentCompat settings, Preference row) throws Exception {
        RecyclerView list = settings.getListView();
        // The preference list's adapter maps a row to its position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(row);
        // The row's view holder exists only once the row is laid out, so the list scrolls and
        // settles first.
        list.scrollToPosition(position);
        AppStart.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row as the list does, and lets the screen settle. */
    static void tap(PreferenceFragmentCompat settings, String titleOrKey) throws Exception {
        view(settings, row(settings, titleOrKey)).performClick();
        AppStart.settle();
    }

    /** The next activity started (taken off the host's list), or null. */
    static Intent started() {
        // Each started intent is taken off once; a second call gives the next one, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
