package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import com.altero.pugpigbolt.net.analytics.AnalyticsFirebase;
import com.altero.pugpigbolt.net.analytics.AnalyticsGoogle;
import com.altero.pugpigbolt.net.analytics.AnalyticsMixPanel;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AnalyticsDispatcher sends the screens' and jobs' events to AnalyticsLog and to the providers that R.string.analytics_modules
 * names and config.json's analytics section configures: AnalyticsFirebase (Firebase unconfigured here), AnalyticsGoogle
 * (over the GA v4 stand-in's recording tracker) and AnalyticsMixPanel (its queue; its server is out of reach).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    static final String MIXPANEL_TOKEN = "00000000000000000000000000000000";

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void process() throws Exception {
        PhoneProcess.start();
    }

    /** The hits AnalyticsGoogle has sent to its GA tracker. */
    static List<Map<String, String>> gaHits() throws Exception {
        // The tracker is private to AnalyticsGoogle, so it is reached by reflection on the loaded
        // provider instance.
        Field tracker = AnalyticsGoogle.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        return ((Tracker) tracker.get(App.getAnalytics().getProviderByName(AnalyticsGoogle.class.getName()))).getHits();
    }

    static MixpanelAPI mixpanel() {
        return MixpanelAPI.getInstance(App.getContext(), MIXPANEL_TOKEN, false);
    }

    /** The events Mixpanel has queued for its server (its database), waiting up to 5 s for the one named. */
    static List<JSONObject> mixpanelEvents(String waitFor) throws Exception {
        // Polls up to 50 times with 100 ms sleeps, about 5 s in all. Each pass reopens the
        // database read-only and reads every stored event, returns as soon as an event named
        // waitFor is present, and otherwise returns the last pass's list.
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            events.clear();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getContext().getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = db.rawQuery("SELECT data FROM events", null)) {
                while (rows.moveToNext()) events.add(new JSONObject(rows.getString(0)));
            }
            for (JSONObject event : events) if (waitFor.equals(event.optString("event"))) return events;
            Thread.sleep(100);
        }
        return events;
    }

    /**
     * Clicks the view of every menu item whose title matches, then settles so that the tab's
     * screen and its events are processed.
     */
    static void tab(Activity tabs, String title) throws Exception {
        BottomNavigationView navigation = tabs.findViewById(R.id.navigationbar);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (title.contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.findViewById(navigation.getMenu().getItem(i).getItemId()).performClick();
            }
        }
        AppStart.settle();
    }

    /**
     * Returns the last hit whose key has this value, because later matches overwrite earlier ones;
     * null if none match.
     */
    private static Map<String, String> hit(String key, String value) throws Exception {
        Map<String, String> found = null;
        for (Map<String, String> hit : gaHits()) if (value.equals(hit.get(key))) found = hit;
        return found;
    }

    @Test
    public void tabScreenAndTapReachEveryEnabledProvider() throws Exception {
        tab(AppStart.launch(null), "Settings");

        assertTrue(App.getLog().getAsString().contains("Analytics event: BoltTabTapped"));
        assertTrue(App.getLog().getAsString().contains("Analytics screen: /t/settings"));

        // These are Google Analytics parameter names: "&cd" is the screen name, "&t" the hit type,
        // "&ea" the event action and "&el" the event label.
        assertEquals("screenview", hit("&cd", "/t/settings").get("&t"));
        assertEquals("settings", hit("&ea", "BoltTabTapped").get("&el"));

        // Mixpanel stores the screen view and the tap as separate events, so both flags are built
        // up across the whole queue.
        boolean screen = false, tap = false;
        for (JSONObject event : mixpanelEvents("BoltTabTapped")) {
            JSONObject properties = event.getJSONObject("properties");
            screen |= "setScreen".equals(event.getString("event")) && "/t/settings".equals(properties.optString("pugpigScreenName"));
            tap |= "BoltTabTapped".equals(event.getString("event")) && "settings".equals(properties.optString("pugpigTabKey"));
        }
        assertTrue(screen && tap);

        // Firebase is unconfigured here, yet its provider is still loaded.
        assertNotNull(App.getAnalytics().getProviderByName(AnalyticsFirebase.class.getName()));
    }

    @Test
    public void onlyProvidersTheBuildNamesAreLoaded() throws Exception {
        AppStart.launch(null);
        assertNotNull(App.getAnalytics().getProviderByName(AnalyticsMixPanel.class.getName()));
        // config.json configures AnalyticsZendesk, which analytics_modules does not name (the tree has no such class)
        assertNotNull(App.getConfig().thirdPartyConfig.zendesk);
        assertNull(App.getAnalytics().getProviderByName("com.altero.pugpigbolt.net.analytics.AnalyticsZendesk"));
        assertTrue(App.getLog().getAsString().contains("Couldn't initialise analytics provider AnalyticsZendesk: not available"));
    }

    @Test
    public void leavingAScrolledArticleTracksTheDeepestScrollBucket() throws Exception {
        // The link goes to the launcher as a browsable VIEW intent; the launcher then starts
        // further screens on its own.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://news.example.com/news/world/harbour-reopens.html")).addCategory(Intent.CATEGORY_BROWSABLE)).setup();
        AppStart.settle();
        Intent open = null;
        // Drains every started intent and keeps the last one that targets ContentActivity,
        // skipping any others.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (ContentActivity.class.getName().equals(next.getComponent().getClassName())) open = next;
        }
        // The article screen is built directly from that intent instead of being resolved through
        // the manifest.
        ActivityController<ContentActivity> article = Robolectric.buildActivity(ContentActivity.class, open).setup();
        AppStart.settle();
        WebView page = article.get().findViewById(R.id.webview);
        Reader.loads(page);
        page.scrollTo(0, 400);

        // Leaving the screen is what sends the scroll event, so it is driven all the way to
        // destroy.
        article.pause().stop().destroy();
        // the page has no height here (no page is drawn): any scroll passes every bucket, and the deepest one is sent
        assertTrue(App.getLog().getAsString().contains("Analytics event: BoltScroll /ArticleView 100% "));
    }
}
