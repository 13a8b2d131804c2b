/*
 * Each test opens a web page in WebContentActivity and checks what the page's web view loaded. A
 * search link is opened by launching the app through AppStart; the settings' Privacy policy row is
 * opened by tapping it on the settings tab. Reader.track is called before each launch or tap, and
 * Reader.created, Reader.follow or Reader.started then give the screen that resulted. Pages on
 * news.example.com must get the bridge. A tapped result must leave the page and open a story,
 * while a load the page makes by itself must stay in the page.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Search (/c/search, bolt_search.html) and the settings' web pages, both in WebContentActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void sameProcess() throws Exception {
        // Reader.sameProcess runs before the permission grant, and the grant is made on the
        // Application this test gets.
        Reader.sameProcess();
        // the reader allowed notifications when the app first asked (its third screen asks; AppStart can't follow that)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void searchLinkOpensTheSearchPageWithTheQuery() throws Exception {
        WebContentActivity search = search("https://news.example.com/c/search?q=harbour");
        WebView page = search.findViewById(R.id.webview);
        // The /c/search path is loaded as bolt_search.html on the same host, and the query string
        // passes through unchanged.
        assertEquals("https://news.example.com/bolt_search.html?q=harbour", shadowOf(page).getLastLoadedUrl());
        assertEquals("Search", ((AppCompatActivity) search).getSupportActionBar().getTitle().toString());
        // The live domain's page gets the bridge
        assertNotNull(Reader.bridge(page));
    }

    @Test
    public void searchWithoutQueryOpensTheEmptySearch() throws Exception {
        WebView page = search("https://news.example.com/c/search").findViewById(R.id.webview);
        // With no query in the link, the loaded URL has no query string at all, not an empty q.
        assertEquals("https://news.example.com/bolt_search.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void tappedResultOpensTheStory() throws Exception {
        WebContentActivity search = search("https://news.example.com/c/search?q=rail");
        WebView page = search.findViewById(R.id.webview);
        // Called again after the launch and before the tap, so that follow and started below
        // concern what the tap does.
        Reader.track();
        // A main-frame request with a gesture returns true, so the web view does not load it; a
        // ContentActivity is started instead, with the URL in its DEEP_LINK extra.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                tap("https://news.example.com/news/world/rail-link.html", true)));
        ContentActivity story = (ContentActivity) Reader.follow();
        assertEquals("https://news.example.com/news/world/rail-link.html", story.getIntent().getStringExtra(ContentActivity.DEEP_LINK));

        // What the page loads by itself (no tap) stays in the page
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                tap("https://news.example.com/bolt_search.html?q=lantern", false)));
        // The false above left the load to the web view, and started being null shows that no
        // screen was started for it.
        assertNull(Reader.started());
    }

    @Test
    public void settingsWebRowOpensItsPage() throws Exception {
        // open launches from the launcher and taps the Settings tab; the row is found by its title
        // and clicked through its view in the list.
        PreferenceFragmentCompat settings = SettingsScreen.open();
        SettingsScreen.tap(settings, "Privacy policy");
        Activity privacy = Reader.follow();
        assertTrue(privacy instanceof WebContentActivity);
        WebView page = privacy.findViewById(R.id.webview);
        assertEquals("https://news.example.com/privacy.html", shadowOf(page).getLastLoadedUrl());
        // The privacy page is on the same domain as search, so it gets the bridge too.
        assertNotNull(Reader.bridge(page));
    }

    /** The search link given to the launcher; its back stack puts the tabs under the search page. */
    private static WebContentActivity search(String link) throws Exception {
        // Tracking starts before the launch, so that created can pick out the WebContentActivity
        // among all the screens the launch builds.
        Reader.track();
        AppStart.launch(Uri.parse(link));
        return Reader.created(WebContentActivity.class);
    }

    /** A main-frame request of the page, tapped by the reader or not. */
    private static WebResourceRequest tap(String url, boolean gesture) {
        // Only the URL and the gesture vary; each request is main-frame, not a redirect, GET, with
        // no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
