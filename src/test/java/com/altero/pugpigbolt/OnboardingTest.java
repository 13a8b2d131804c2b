/*
 * Robolectric tests drive the help screens and the timeline-set chooser through links and the
 * launcher intent, then check which News timelines the tab screen ends up showing. Before each
 * test, freshInstall restarts the app process, signs out, forgets the seen-help-screens preference
 * and resets the "topics" set to world and business, so no test depends on another's choices.
 * Screens are reached with follow, which returns the chain of activity controllers an intent leads
 * to: the last one is the screen under test, and from the launcher intent the first one is the
 * launcher. The private helpers find a pager page by fragment type, an option button by its label,
 * and the labels of the selected options. They fail with an AssertionError when a page or an
 * option is missing.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.SettingsScreen.follow;
import static com.altero.pugpigbolt.SettingsScreen.leave;
import static com.altero.pugpigbolt.SettingsScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;
import com.altero.pugpigbolt.ui.fragment.OnboardingFragment;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Onboarding: the config's help screens (OnboardingActivity: OnboardingFragment pages and the timeline_select step,
 * FeedSelectFragment) at a subscriber's first start and from /c/onboarding, and FeedSelectActivity
 * (/c/timelineset/<set>): the timelines chosen in a set reach the News tab.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Runs after every test, so the screens a test opened through SettingsScreen are closed before
     * the next test starts in the same process.
     */
    @After
    public void closeScreens() {
        SettingsScreen.closeAll();
    }

    /**
     * Runs once for the class, before the first freshInstall, because processStart and the tests
     * depend on what StandIns.start sets up.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** Tests in this class share the process: each starts as a fresh install, signed out, with the config's topics. */
    @Before
    public void freshInstall() throws Exception {
        AppStart.processStart();
        App.getAuth().logout();
        // With this key gone, the launcher treats the next start as a first start, which
        // subscribersFirstStartPagesThroughTheHelpScreensOnce needs. commit() writes
        // synchronously, so the launch that follows already sees the removal.
        App.getSharedPreferences().edit().remove("com.altero.pugpigbolt.launcher.seenHelpScreens").commit();
        // Several expectations depend on this reset, such as World and Business shown as selected
        // and as the News timelines.
        App.getConfig().timelineSets.get("topics").setSelected(new HashSet<>(Arrays.asList("world", "business")));
    }

    @Test
    public void timelineSetLinkChoosesTheNewsTimelines() throws Exception {
        // Only the last controller in the chain matters here: the FeedSelectActivity for the set
        // named "topics".
        List<ActivityController<? extends Activity>> screens = follow(link("https://news.example.com/c/timelineset/topics"));
        ActivityController<? extends Activity> choose = screens.get(screens.size() - 1);
        assertTrue(choose.get() instanceof FeedSelectActivity);
        View page = choose.get().findViewById(R.id.option_container);
        assertEquals("Choose your topics", ((TextView) choose.get().findViewById(R.id.onboarding_title)).getText().toString());
        // selected() walks the option buttons in container order, so World comes before Business,
        // matching the set as freshInstall left it.
        assertEquals(Arrays.asList("World", "Business"), selected(page));

        // Culture is toggled on and World toggled off. The result is listed in button order,
        // Business then Culture, not in click order.
        option(page, "Culture").performClick();
        option(page, "World").performClick();
        assertEquals(Arrays.asList("Business", "Culture"), selected(page));
        Button save = choose.get().findViewById(R.id.onboarding_nextbutton);
        assertEquals("Save", save.getText().toString());
        // Save finishes the chooser, and only after SettingsScreen.end(choose) is the saved choice
        // checked.
        save.performClick();
        assertTrue(choose.get().isFinishing());
        SettingsScreen.end(choose);

        // The set stores lowercase ids, while the News tab of a fresh launch shows their titles.
        assertEquals(new HashSet<>(Arrays.asList("business", "culture")), App.getConfig().timelineSets.get("topics").getSelected());
        assertEquals(Arrays.asList("Business", "Culture"), SettingsScreen.newsTimelines(SettingsScreen.launch(null)));
    }

    @Test
    public void unknownTimelineSetClosesItsScreen() throws Exception {
        // For an unknown set name the chooser activity is still created, but it finishes at once.
        List<ActivityController<? extends Activity>> screens = follow(link("https://news.example.com/c/timelineset/nosuchset"));
        Activity choose = screens.get(screens.size() - 1).get();
        // Exact class equality is used here, so a subclass of FeedSelectActivity would fail the
        // check.
        assertEquals(FeedSelectActivity.class, choose.getClass());
        assertTrue(choose.isFinishing());
    }

    /** The config's help screens are for subscribers: a fresh reader's first start and /c/onboarding show none. */
    @Test
    public void freshReaderHasNoHelpScreensToSee() throws Exception {
        // Precondition: freshInstall signed the reader out, so the status is None rather than a
        // subscriber.
        assertEquals(Auth.VagueAuthState.None, App.getAuth().subscriberStatus());
        // Even though the help-screens key was cleared, a reader who is not a subscriber goes
        // straight to the tabs on the first start.
        assertTrue(SettingsScreen.launch(null) instanceof TabContainerActivity);

        List<ActivityController<? extends Activity>> screens = follow(link("https://news.example.com/c/onboarding"));
        Activity onboarding = screens.get(screens.size() - 1).get();
        assertEquals(OnboardingActivity.class, onboarding.getClass());
        assertTrue(onboarding.isFinishing());
        // The onboarding link creates OnboardingActivity, which finishes without showing a page,
        // and started() returns null after it.
        assertNull(started());
    }

    @Test
    public void subscribersFirstStartPagesThroughTheHelpScreensOnce() throws Exception {
        // The help screens only appear for a subscriber, so the reader is signed in first and the
        // status is checked to be ExistingSubscriber.
        signInSubscriber();
        assertEquals(Auth.VagueAuthState.ExistingSubscriber, App.getAuth().subscriberStatus());

        // From the launcher intent, index 0 is the launcher activity and index 1 the onboarding
        // screen it started.
        List<ActivityController<? extends Activity>> screens = follow(launcher());
        Activity launcher = screens.get(0).get();
        ActivityController<? extends Activity> onboarding = screens.get(1);
        assertTrue(onboarding.get() instanceof OnboardingActivity);
        ViewPager2 pager = onboarding.get().findViewById(R.id.onboardingpager);
        // Two pages: the OnboardingFragment welcome page, then the FeedSelectFragment timeline
        // step.
        assertEquals(2, pager.getAdapter().getItemCount());

        View welcome = page(onboarding.get(), OnboardingFragment.class);
        assertEquals("Welcome to News Reader", ((TextView) welcome.findViewById(R.id.onboarding_title)).getText().toString());
        assertEquals("Skip", ((Button) welcome.findViewById(R.id.onboarding_skipbutton)).getText().toString());
        Button next = welcome.findViewById(R.id.onboarding_nextbutton);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        // The pager changes page asynchronously, so AppStart.settle runs pending work before
        // checking that the current item is 1, the second page.
        AppStart.settle();
        assertEquals(1, pager.getCurrentItem());

        View topics = page(onboarding.get(), FeedSelectFragment.class);
        View options = topics.findViewById(R.id.option_container);
        // Culture is added to World and Business from freshInstall, giving three selected topics.
        option(options, "Culture").performClick();
        Button done = topics.findViewById(R.id.onboarding_nextbutton);
        // On the last page the next button reads "Get started" instead of "Next".
        assertEquals("Get started", done.getText().toString());
        done.performClick();
        assertTrue(onboarding.get().isFinishing());
        // The tab screen only appears once the launcher has received the onboarding result, which
        // finishInto delivers.
        Activity tabs = finishInto(launcher, onboarding);
        assertTrue(tabs instanceof TabContainerActivity);
        // The three timelines follow the option order, with Culture last.
        assertEquals(Arrays.asList("World", "Business", "Culture"), SettingsScreen.newsTimelines(tabs));

        // seen once: the next start goes straight to the tabs
        assertTrue(SettingsScreen.launch(null) instanceof TabContainerActivity);
    }

    @Test
    public void skipLeavesTheHelpScreensForTheTabs() throws Exception {
        signInSubscriber();
        List<ActivityController<? extends Activity>> screens = follow(launcher());
        ActivityController<? extends Activity> onboarding = screens.get(1);
        page(onboarding.get(), OnboardingFragment.class).findViewById(R.id.onboarding_skipbutton).performClick();
        assertTrue(onboarding.get().isFinishing());
        assertTrue(finishInto(screens.get(0).get(), onboarding) instanceof TabContainerActivity);
        // Skipping saves nothing, so the News tab keeps the two timelines freshInstall set.
        assertEquals(Arrays.asList("World", "Business"), SettingsScreen.newsTimelines(SettingsScreen.launch(null)));
    }

    /** Signs the test subscriber in on the sign-in page, as the reader does in the browser (helper "accounts"' joins). */
    private static void signInSubscriber() throws Exception {
        // A browser is installed for the sign-in page to open in. The URI returned by
        // Accounts.submit is then launched back into the app to complete the sign-in.
        Accounts.installBrowser();
        Activity browser = SettingsScreen.launch(Uri.parse("https://news.example.com/c/signin"));
        SettingsScreen.launch(Accounts.submit(browser.getIntent().getData(), "email", "reader@example.com", "password", "correct horse"));
    }

    /** The onboarding screen finished: the system hands its result to the launcher under it, which goes on. */
    private static Activity finishInto(Activity launcher, ActivityController<? extends Activity> onboarding) throws Exception {
        // The launcher is handed RESULT_CANCELED with no data, using the onboarding's own intent
        // as the request. Both the Skip path and the Get started path reach the tabs with this
        // same result.
        shadowOf(launcher).receiveResult(onboarding.get().getIntent(), Activity.RESULT_CANCELED, null);
        leave(onboarding);
        List<ActivityController<? extends Activity>> next = follow(started());
        // Returns the last screen reached after the onboarding left, or null when nothing was
        // started.
        return next.isEmpty() ? null : next.get(next.size() - 1).get();
    }

    /**
     * The app's own launch intent, as a home screen would start it.
     */
    private static Intent launcher() {
        return App.getContext().getPackageManager().getLaunchIntentForPackage(App.getContext().getPackageName());
    }

    private static Intent link(String url) {
        // The BROWSABLE category is what a link from a browser carries, so the intent matches the
        // app's link filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static View page(Activity onboarding, Class<? extends Fragment> type) {
        // Only fragments that are already attached count. requireView throws if the matching page
        // has no view yet.
        for (Fragment fragment : ((FragmentActivity) onboarding).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.requireView();
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    private static View option(View options, String title) {
        ViewGroup group = (ViewGroup) options;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child of the container is cast to Button, so a child of another type would
            // throw ClassCastException instead of this AssertionError.
            if (title.contentEquals(((Button) group.getChildAt(i)).getText())) return group.getChildAt(i);
        }
        throw new AssertionError("no option " + title);
    }

    private static List<String> selected(View options) {
        ViewGroup group = (ViewGroup) options;
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Selection is read from each view's selected state, and labels are collected in child
            // order.
            if (group.getChildAt(i).isSelected()) selected.add(((Button) group.getChildAt(i)).getText().toString());
        }
        return selected;
    }
}
