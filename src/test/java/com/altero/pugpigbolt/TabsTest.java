/*
 * Robolectric tests that launch the app through AppStart, with or without a link, and then inspect
 * what it shows: the fragment in R.id.contentview, the tab pickers, the URL each WebView last
 * loaded, and the JSON that the page's JavaScript bridge returns when called by reflection.
 * readyPhone runs before every test. Its static lifecycleForwardedFrom carries over between tests,
 * so forwarding is registered once for each Application. A chain of helpers goes from a screen to
 * its content fragment (content), to the timeline page on show (currentTimeline), to that page's
 * WebView bridge (bridge) and its methods (call). Two tests switch back to the first tab before
 * they end, so tests run later find World selected.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The tabs: the bottom navigation over the config's visible tabs, timeline groups and storefront groups whose pages
 * (bolt_timeline.html, bolt_storefront.html) load through the local web server and ask their bridges for the catalog
 * and feeds, the hidden web tab on its own screen, and dynamic timelines.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Runs once for the class, before any test's readyPhone.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    /**
     * Runs before each test, so every launch sees a started process and granted notifications.
     */
    @Before
    public void phone() throws Exception {
        readyPhone();
    }

    @Test
    public void bottomNavigationSwitchesBetweenTheVisibleTabs() throws Exception {
        // With no link, the launch is expected to land on the tabs screen, so the cast holds.
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(null);
        BottomNavigationView navigation = screen.findViewById(R.id.navigationbar);
        List<String> titles = new ArrayList<>();
        // The titles are read in menu order, which is the order of the bottom bar.
        for (int i = 0; i < navigation.getMenu().size(); i++) titles.add(navigation.getMenu().getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("News", "Editions", "Saved", "Settings"), titles); // the hidden help tab is left out

        // Entry i is the fragment expected at menu position i. The loop also expects the selected
        // item id to equal that position.
        Class<?>[] shown = {TimelineGroupFragment.class, StorefrontGroupFragment.class, SavedTimelineFragment.class, SettingsFragment.class};
        // The loop walks from the last item to the first, so it ends with the first tab selected
        // again.
        for (int i = shown.length - 1; i >= 0; i--) {
            ((ViewGroup) navigation.getChildAt(0)).getChildAt(i).performClick();
            // Lets the fragment transaction the click started finish before content() reads the
            // container.
            AppStart.settle();
            assertEquals(i, navigation.getSelectedItemId());
            assertTrue(shown[i].isInstance(content(screen)));
        }
    }

    @Test
    public void timelineTabShowsItsGroupsFeedsOnTheTimelinePage() throws Exception {
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(null);
        // On a launch with no link, the first tab's group fragment is in the content view.
        Fragment group = content(screen);
        // Culture is in the group "news" but not in the reader's topics (timeline_sets)
        assertEquals(Arrays.asList("world", "business"), tabTitles(group.requireView().findViewById(R.id.tabbar)));

        // The current page of the group's pager, here position 0 (world).
        View page = currentTimeline(group).requireView();
        WebView webView = page.findViewById(R.id.timeline_webview);
        // The page is served by the app's local web server, not by the publication's site.
        assertEquals(App.getNoxyBaseUrl() + "/bolt_timeline.html", shadowOf(webView).getLastLoadedUrl());
        Object bridge = bridge(webView);
        // Bridge methods return JSON text, which is parsed here the way the page's script would
        // parse it.
        JSONObject info = new JSONObject(call(bridge, "timelineInfo"));
        assertEquals("world-news", info.getJSONObject("feedReference").getString("id"));
        assertEquals("https://news.example.com/t/world-news", info.getString("sourceURL"));
        JSONArray stories = new JSONObject(call(bridge, "stories")).getJSONArray("stories");
        assertEquals(Arrays.asList("harbour-reopens", "rail-link"), ids(stories));
        // A story's baseURL points at the local server's copy of its feed, for example base +
        // "/news/world/feed.json".
        assertEquals(App.getNoxyBaseUrl() + "/news/world/feed.json", stories.getJSONObject(0).getString("baseURL"));

        // The loading mask stays up until the page's script reports that it is ready.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_mask).getVisibility());
        // The argument is the JSON the page's script sends with the call.
        call(bridge, "timelineIsReady", "{\"version\":\"1.4.0\"}");
        AppStart.settle();
        assertEquals(View.GONE, page.findViewById(R.id.loading_mask).getVisibility());
    }

    @Test
    public void pickingATimelineShowsThatFeed() throws Exception {
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(null);
        Fragment group = content(screen);
        TabLayout picker = group.requireView().findViewById(R.id.tabbar);
        // Tab 1 is business, going by the titles checked in the test above.
        picker.getTabAt(1).view.performClick();
        AppStart.settle();

        // Picking tab i moves the pager to item i.
        assertEquals(1, ((ViewPager2) group.requireView().findViewById(R.id.viewpager)).getCurrentItem());
        Object bridge = bridge(currentTimeline(group).requireView().findViewById(R.id.timeline_webview));
        assertEquals(Arrays.asList("markets-steady"), ids(new JSONObject(call(bridge, "stories")).getJSONArray("stories")));
        picker.getTabAt(0).view.performClick(); // back to World for the other tests
        AppStart.settle();
    }

    @Test
    public void storefrontTabAsksForTheEditionsOfItsGroup() throws Exception {
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(null);
        BottomNavigationView navigation = screen.findViewById(R.id.navigationbar);
        ((ViewGroup) navigation.getChildAt(0)).getChildAt(1).performClick();
        AppStart.settle();

        // The first WebView in a depth-first walk of the fragment's views.
        WebView webView = find(content(screen).requireView(), WebView.class);
        assertEquals(App.getNoxyBaseUrl() + "/bolt_storefront.html", shadowOf(webView).getLastLoadedUrl());
        Object bridge = bridge(webView);
        // timelinesInfo gives the catalog's URL and a filter; the filter is passed back to
        // timelines as JSON text, as the page does.
        JSONObject info = new JSONObject(call(bridge, "timelinesInfo"));
        assertEquals(App.getNoxyBaseUrl() + "/bolt/timelines.json", info.getString("baseurl"));
        assertEquals("editions", info.getJSONObject("filter").getString("timeline_groups"));
        JSONArray editions = new JSONArray(call(bridge, "timelines", info.getJSONObject("filter").toString()));
        assertEquals(Arrays.asList("june-2024", "july-2024"), ids(editions));
        ((ViewGroup) navigation.getChildAt(0)).getChildAt(0).performClick();
        AppStart.settle();
    }

    @Test
    public void hiddenWebTabOpensOnItsOwnScreenWithTheLinksQuery() throws Exception {
        // This link stacks two screens, so every screen created is recorded instead of relying on
        // the single screen AppStart returns.
        List<Activity> screens = launchRecording(Uri.parse("https://news.example.com/t/help?from=link"));
        // Fails unless exactly one ExternalTabActivity was created.
        ExternalTabActivity tab = only(screens, ExternalTabActivity.class);
        Fragment fragment = tab.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof WebViewFragment);
        WebView webView = fragment.requireView().findViewById(R.id.webview);
        // The /t/help link loads help.html, with the link's query string (from=link) carried over.
        assertEquals("https://news.example.com/help.html?from=link", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(only(screens, TabContainerActivity.class)); // back goes to the tabs
    }

    @Test
    public void dynamicTimelineByIdShowsThatFeedOverTheTabs() throws Exception {
        // A /d/id-<id> link names a catalog entry by its id, here june-2024.
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(Uri.parse("https://news.example.com/d/id-june-2024"));
        // Over a dynamic timeline the bottom bar is hidden and the action bar shows an up arrow.
        assertEquals(View.GONE, screen.findViewById(R.id.navigationbar).getVisibility());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        Object bridge = bridge(currentTimeline(content(screen)).requireView().findViewById(R.id.timeline_webview));
        // The stories come out in this order, as the bridge gives them.
        assertEquals(Arrays.asList("print-cover", "welcome", "coastal-walks", "morning-briefing"),
                ids(new JSONObject(call(bridge, "stories")).getJSONArray("stories")));
    }

    @Test
    public void dynamicTimelineByNameShowsTheFeedItEncodes() throws Exception {
        // The link's path is the Base64 of this JSON. The feed path is relative, so it resolves
        // against the publication.
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(dynamicLink(
                "{\"id\":\"lanterns\",\"title\":\"Lanterns\",\"feed\":\"/news/culture/feed.json\"}"));
        Object bridge = bridge(currentTimeline(content(screen)).requireView().findViewById(R.id.timeline_webview));
        assertEquals("lanterns", new JSONObject(call(bridge, "timelineInfo")).getJSONObject("feedReference").getString("id"));
        assertEquals(Arrays.asList("lantern-exhibition"), ids(new JSONObject(call(bridge, "stories")).getJSONArray("stories")));
    }

    @Test
    public void timelineWhoseFeedCannotBeReachedShowsItsErrorWithRetry() throws Exception {
        // The feed's server is on a port nothing listens on
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(dynamicLink(
                "{\"id\":\"gone\",\"title\":\"Gone\",\"feed\":\"https://news.example.com:1/news/gone/feed.json\"}"));
        // The page fragment exists even though the feed failed, and its error view is what gets
        // checked.
        View page = currentTimeline(content(screen)).requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.timeline_error).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_error_retry).getVisibility());
        // The description shown is the ready-timeout message.
        assertEquals(App.getContext().getString(R.string.timeline_loading_error_readytimeout),
                ((TextView) page.findViewById(R.id.loading_error_description)).getText().toString());
    }

    /** The page fails to load and the reader retries: the first load's 10 s watchdog does not end the new load. */
    @Test
    public void retryAfterALoadErrorIsNotEndedByTheFirstLoadsWatchdog() throws Exception {
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(null);
        View page = currentTimeline(content(screen)).requireView();
        WebView webView = page.findViewById(R.id.timeline_webview);
        // The client the fragment installed is called by hand to play out the page's load events.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        client.onPageFinished(webView, url); // the page's script has 10 s to call timelineIsReady
        // At t = 5 s, the first watchdog still has 5 s left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A main-frame request, so the error counts as the page's own load failing.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        // The load error shows the timeline's error view straight away.
        assertEquals(View.VISIBLE, page.findViewById(R.id.timeline_error).getVisibility());

        // Retry starts a new load. The onPageFinished after it starts a new 10 s watchdog at t = 5
        // s, which runs until t = 15 s.
        page.findViewById(R.id.loading_error_retry).performClick();
        client.onPageFinished(webView, url);
        // Idling 6 s more brings the clock to t = 11 s. That is past the first watchdog (t = 10 s)
        // but before the new one (t = 15 s), so only a stale watchdog could raise the error here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the first load's 10 s, not the new one's
        assertEquals(View.GONE, page.findViewById(R.id.timeline_error).getVisibility());
        // The retry reloaded the same page URL.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownDynamicTimelineShowsTheGroupErrorWithoutRetry() throws Exception {
        // No catalog entry has this id.
        TabContainerActivity screen = (TabContainerActivity) AppStart.launch(Uri.parse("https://news.example.com/d/id-no-such-feed"));
        View group = content(screen).requireView();
        assertEquals(View.VISIBLE, group.findViewById(R.id.timelinegroup_error).getVisibility());
        // The retry button is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, group.findViewById(R.id.loading_error_retry).getVisibility());
    }

    // Helpers

    private static Application lifecycleForwardedFrom;

    /**
     * The phone before each test: the process started, the reader has allowed notifications (the app asks on the third
     * screen it shows; AppStart can't follow the system's permission dialog), and the platform's part that a test's
     * fresh Application would miss: App (one a process) keeps the first test's Application, whose activity lifecycle
     * callbacks (the foreground activity) hear of this test's screens through it, as on a phone where the Application
     * is one a process.
     */
    static void readyPhone() throws Exception {
        // Runs per test, since Robolectric gives each test a fresh Application.
        AppStart.processStart();
        // With notifications already granted, the app's permission request does not open a dialog
        // that AppStart cannot answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Application current = RuntimeEnvironment.getApplication(), first = (Application) App.getContext();
        // Returns if this test's Application is App's own, or if forwarding is already registered
        // on it. A second registration would dispatch each event twice.
        if (current == first || current == lifecycleForwardedFrom) return;
        lifecycleForwardedFrom = current;
        // Each lifecycle event on this test's Application is replayed on the first Application, so
        // the callbacks registered there also run.
        current.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { dispatch("dispatchActivityCreated", activity, state); }
            @Override public void onActivityStarted(Activity activity) { dispatch("dispatchActivityStarted", activity); }
            @Override public void onActivityResumed(Activity activity) { dispatch("dispatchActivityResumed", activity); }
            @Override public void onActivityPaused(Activity activity) { dispatch("dispatchActivityPaused", activity); }
            @Override public void onActivityStopped(Activity activity) { dispatch("dispatchActivityStopped", activity); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { dispatch("dispatchActivitySaveInstanceState", activity, state); }
            @Override public void onActivityDestroyed(Activity activity) { dispatch("dispatchActivityDestroyed", activity); }

            // An empty state array selects the one-argument dispatch method; otherwise the
            // (Activity, Bundle) form is used.
            private void dispatch(String name, Activity activity, Bundle... state) {
                try {
                    // The dispatch methods are not public, so they are looked up with
                    // getDeclaredMethod and made accessible.
                    Method method = state.length == 0 ? Application.class.getDeclaredMethod(name, Activity.class)
                            : Application.class.getDeclaredMethod(name, Activity.class, Bundle.class);
                    method.setAccessible(true);
                    if (state.length == 0) method.invoke(first, activity);
                    else method.invoke(first, activity, state[0]);
                } catch (ReflectiveOperationException e) {
                    // A missing or failing dispatch method fails the test outright.
                    throw new AssertionError(e);
                }
            }
        });
    }


    private static Uri dynamicLink(String timeline) {
        // NO_WRAP keeps the Base64 on one line, so the whole JSON fits in a single path segment.
        return Uri.parse("https://news.example.com/d/" + Base64.encodeToString(timeline.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private static Fragment content(AppCompatActivity screen) {
        // R.id.contentview holds the selected tab's fragment, or the dynamic timeline's.
        return screen.getSupportFragmentManager().findFragmentById(R.id.contentview);
    }

    private static Fragment currentTimeline(Fragment group) {
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        // Asks the adapter for the fragment at the pager's current position.
        return ((TimelinePagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    // The picker's titles, in lower case (the theme's font style may set them in capitals)
    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // Each tab's custom view is a TextView.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString().toLowerCase());
        return titles;
    }

    /** The ids of a list of stories (as the bridge gives them: entry.id) or of catalog entries (id). */
    static List<String> ids(JSONArray items) throws Exception {
        // Story items, for example {"entry":{"id":"rail-link"}}, give "rail-link". Catalog
        // entries, for example {"id":"june-2024"}, give "june-2024".
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ids.add(item.has("entry") ? item.getJSONObject("entry").getString("id") : item.getString("id"));
        }
        return ids;
    }

    static Object bridge(WebView webView) {
        // The name under which the bridge object is added to the WebView.
        return shadowOf(webView).getJavascriptInterface("pugpigBridgeService");
    }

    /** Calls a bridge method as the page's script does: by name, with string arguments, only if it is exposed to scripts. */
    static String call(Object bridge, String name, String... args) throws Exception {
        // Every parameter is typed as String, so the lookup finds the overload that takes as many
        // strings as there are arguments. getMethod only finds public methods.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // Fails if the method is not marked @JavascriptInterface.
        assertTrue(name + " is not exposed to the page", method.isAnnotationPresent(JavascriptInterface.class));
        method.setAccessible(true);
        Object result = method.invoke(bridge, (Object[]) args);
        // A null result stays null; any other result is turned into text with toString.
        return result == null ? null : result.toString();
    }

    /**
     * AppStart.launch, noting each screen created: a link that stacks several screens (the tabs, then the linked one)
     * is followed by AppStart in the order Robolectric gives them back, so the screen it returns may be the one below.
     */
    static List<Activity> launchRecording(Uri link) throws Exception {
        List<Activity> created = new ArrayList<>();
        // Only onActivityCreated records anything, so the list holds the screens in the order they
        // were created.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);
        try {
            AppStart.launch(link);
        } finally {
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
        return created;
    }

    static <T extends Activity> T only(List<Activity> screens, Class<T> type) {
        // Fails if two screens of the type appear, or if none does.
        T found = null;
        for (Activity screen : screens) {
            if (type.isInstance(screen)) {
                assertEquals("one " + type.getSimpleName(), null, found);
                found = type.cast(screen);
            }
        }
        assertNotNull("no " + type.getSimpleName() + " in " + screens, found);
        return found;
    }

    static <T> T find(View view, Class<T> type) {
        // Depth-first, checking a view before its children. Returns the first match, or null if
        // there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
