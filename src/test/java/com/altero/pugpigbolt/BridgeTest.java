/*
 * Calls a story page's bridge methods through Reader.js by name, usually with a JSON argument, and
 * checks the JSON text they return, the activity they start or the app log they write. Each test
 * reads a story from an edition with storyPage, which takes the pager's current page, its
 * ContentWebLayout and that layout's web view bridge. Before each test Reader.sameProcess runs and
 * notifications are allowed. Many answers are JSON string literals with their quotes, so the tests
 * compare quoted text or unquote it by parsing it inside brackets.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.Reader.bridge;
import static com.altero.pugpigbolt.Reader.js;
import static com.altero.pugpigbolt.Reader.page;
import static com.altero.pugpigbolt.Reader.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.altero.pugpigbolt.ui.views.ContentWebLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls a story page's script makes through its bridge (ContentWebLayout's PugpigBridgeService), and what they do. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void sameProcess() throws Exception {
        Reader.sameProcess();
        // the reader allowed notifications when the app first asked (its third screen asks; AppStart can't follow that)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void readerWhoHasNotPaidIsInactiveAndNotAuthorisedForThePaidEdition() throws Exception {
        Object page = storyPage("june-2024", "coastal-walks");
        // A reader who has not paid gets state inactive, a null store and an empty userInfo
        // object.
        JSONObject status = new JSONObject(js(page, "authorisationStatus"));
        assertEquals("inactive", status.getString("state"));
        assertTrue(status.isNull("store"));
        assertEquals(0, status.getJSONObject("userInfo").length());
        // issueAuthorisationStatus takes a JSON array of edition ids and answers with an object
        // keyed by those ids, here false for the paid edition.
        assertFalse(new JSONObject(js(page, "issueAuthorisationStatus", "[\"july-2024\"]")).getBoolean("july-2024"));
        assertEquals("{}", js(page, "userInfo"));
    }

    @Test
    public void pageLearnsItsAddressLocaleAndCollections() throws Exception {
        Object page = storyPage("june-2024", "coastal-walks");
        // baseUrl answers with a quoted JSON string, so wrapping it in brackets and reading
        // element 0 of the array removes the quotes.
        assertEquals("https://news.example.com/editions/june-2024/coastal-walks.html", new JSONArray("[" + js(page, "baseUrl") + "]").getString(0));
        assertEquals("{\"locale\":\"en-gb\",\"direction\":\"ltr\"}", js(page, "localeInfo"));
        JSONObject info = new JSONObject(js(page, "webviewInfo"));
        assertEquals("en-gb", info.getJSONObject("localeInfo").getString("locale"));
        String sets = info.getJSONArray("collectionSets").toString();
        assertTrue(sets, sets.contains("\"world\"") && sets.contains("\"business\""));
    }

    @Test
    public void localisedStringsComeFromTheBundle() throws Exception {
        Object page = storyPage("june-2024", "welcome");
        assertEquals("\"App icon changed to Dark\"", js(page, "localizableString", "{\"stringId\":\"custom_icon_changed_message\",\"params\":[\"Dark\"]}"));
        // An unknown stringId gives an empty quoted string, not an error or null.
        assertEquals("\"\"", js(page, "localizableString", "{\"stringId\":\"no_such_string\"}"));
        assertEquals("\"2 years\"", js(page, "localizableQuantityString", "{\"stringId\":\"duration_in_years\",\"quantity\":\"2\"}"));
        assertEquals("\"1 year\"", js(page, "localizableQuantityString", "{\"stringId\":\"duration_in_years\",\"quantity\":\"1\"}"));
        // A quantity that is not a number, such as many, gives an empty string, while 2 and 1 pick
        // the plural and singular forms.
        assertEquals("\"\"", js(page, "localizableQuantityString", "{\"stringId\":\"duration_in_years\",\"quantity\":\"many\"}"));
        String relative = js(page, "localizableRelativeTimeString", "{\"stringId\":\"custom_icon_changed_message\",\"datetime\":\"2024-06-12T07:30:00Z\"}");
        // The prefix with its opening quote is 21 characters and the closing quote makes 22, so a
        // length above 23 requires at least two characters of relative time after the prefix.
        assertTrue(relative, relative.startsWith("\"App icon changed to ") && relative.length() > 23);
        // A placeholder that names no date or time format is left as it is
        assertEquals("{{paywall/premium/monthly}}", new JSONArray("[" + js(page, "localizableDateTimeString",
                "{\"stringId\":\"paywall_action\",\"datetime\":\"2024-06-12T07:30:00Z\"}") + "]").getString(0));
        // Prices come only from a store that sells subscriptions (none is reachable here: no Google Play)
        assertEquals("\"\"", js(page, "localizableStringWithPriceSubstitutions", "{\"stringId\":\"paywall_action\"}"));
    }

    @Test
    public void setSavedTogglesTheStoryInTheSavedAndReadLists() throws Exception {
        Object page = storyPage("june-2024", "coastal-walks");
        // The story's JSON comes from the launched app's timeline that holds harbour-reopens, so
        // setSaved gets the same shape the timeline gives.
        String story = Reader.story(Reader.timelineWith(AppStart.launch(null), "harbour-reopens"), "harbour-reopens");
        js(page, "setSaved", "{\"story\":" + story + "}");
        // Saved entries are pairs of feed id and story id.
        assertTrue(js(page, "savedStories").contains("[\"world-news\",\"harbour-reopens\"]"));
        // A second setSaved with the same story removes it, so the call toggles.
        js(page, "setSaved", "{\"story\":" + story + "}");
        assertFalse(js(page, "savedStories").contains("harbour-reopens"));

        // The page's own story, read for three seconds
        Reader.wait(3);
        // Read stories are listed as edition id and story id pairs, here the page's own story.
        assertTrue(js(page, "readStories").contains("[\"june-2024\",\"coastal-walks\"]"));
    }

    @Test
    public void storeKeepsStringsForThePages() throws Exception {
        Object page = storyPage("june-2024", "welcome");
        js(page, "storeSet", "{\"key\":\"quiz-answer\",\"value\":\"lighthouse\"}");
        assertEquals("\"lighthouse\"", js(page, "storeGet", "\"quiz-answer\""));
        // Another page reads it too
        assertEquals("\"lighthouse\"", js(storyPage("june-2024", "coastal-walks"), "storeGet", "\"quiz-answer\""));
        // Only strings are kept
        js(page, "storeSet", "{\"key\":\"quiz-answer\",\"value\":3}");
        // Storing a number replaces the earlier value, and storeGet then answers with an empty
        // string.
        assertEquals("\"\"", js(page, "storeGet", "\"quiz-answer\""));
        assertNull(js(page, "storeGet", "\"\""));
    }

    @Test
    public void urlWithoutExternalDomainSettingsIsUnchanged() throws Exception {
        Object page = storyPage("june-2024", "welcome");
        String rewritten = js(page, "rewriteURLUsingExternalDomainSettings", "\"https://shop.example.org/books?id=7\"");
        assertEquals("https://shop.example.org/books?id=7", new JSONArray("[" + rewritten + "]").getString(0));
    }

    @Test
    public void shareStoryOffersItsLink() throws Exception {
        Object page = storyPage("june-2024", "welcome");
        js(page, "shareStory", "{\"id\":\"welcome\",\"title\":\"Welcome to the June edition\",\"url\":\"/editions/june-2024/welcome.html\","
                + "\"shareurl\":\"https://news.example.com/editions/june-2024/welcome.html\"}");
        Intent chooser = Reader.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://news.example.com/editions/june-2024/welcome.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // A story without a share link is not shared
        js(page, "shareStory", "{\"id\":\"welcome\",\"title\":\"Welcome to the June edition\"}");
        // No new activity starts, so the next recorded start is null.
        assertNull(Reader.started());
    }

    @Test
    public void analyticsEventsAndLogLinesReachTheAppLog() throws Exception {
        Object page = storyPage("june-2024", "coastal-walks");
        js(page, "trackAnalyticsEvent", "{\"name\":\"gallery_opened\",\"category\":\"Travel\",\"param\":\"cliffs\"}");
        js(page, "trackAnalyticsEvent", "{\"category\":\"Unnamed\"}");
        js(page, "logInfo", "coastal walks page ready");
        // Waits for the logInfo line, the last of the three calls, before the analytics lines are
        // checked.
        String log = appLog("coastal walks page ready");
        assertTrue(log, log.contains("Analytics event: gallery_opened Travel"));
        // The event without a name leaves no line.
        assertFalse(log.contains("Unnamed"));
    }

    /** The bridge of the story's page, read from its edition. */
    private static Object storyPage(String editionId, String storyId) throws Exception {
        // Reader.read opens the story in its edition, and page takes the view the pager currently
        // shows.
        View story = page(Reader.read(editionId, storyId), R.id.viewpager);
        return bridge(view(story, ContentWebLayout.class).findViewById(R.id.webview));
    }

    /** The app's log (as the log screen shows it) once it has the line. */
    private static String appLog(String line) throws Exception {
        String log = "";
        // Polls every 100 ms, up to 50 times (about five seconds), and stops as soon as the line
        // appears.
        for (int i = 0; i < 50 && !log.contains(line); i++) {
            Thread.sleep(100);
            log = App.getLog().getAsString();
        }
        // If the line never appears, the last log read is still returned, so the caller's
        // assertion message shows it.
        return log;
    }
}
