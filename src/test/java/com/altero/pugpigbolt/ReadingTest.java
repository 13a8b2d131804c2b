/*
 * Robolectric tests of reading an edition, driven the way the pages' scripts drive the app. Reader
 * opens the storefront bridge, calls openEdition, follows the started screen, finds the timeline
 * listing a story, calls viewArticle with it, and follows to ContentActivity. The assertions read
 * the ViewPager2's current page, its web or PDF layout, the toolbar buttons and further bridge
 * calls. Before each test, the app's activity callbacks are carried onto the new Application and
 * the notification permission is granted, so no prompt interrupts the screens.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.Reader.bridge;
import static com.altero.pugpigbolt.Reader.js;
import static com.altero.pugpigbolt.Reader.loads;
import static com.altero.pugpigbolt.Reader.page;
import static com.altero.pugpigbolt.Reader.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.ScrubberFragment;
import com.altero.pugpigbolt.ui.views.ContentPdfLayout;
import com.altero.pugpigbolt.ui.views.ContentWebLayout;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;
import com.altero.pugpigbolt.util.StringUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Reading: ContentActivity opened from an edition's timeline, the Editions tab or a story link, paging between the
 * stories (ArticleContentPagerAdapter, ContentFragment), web and PDF stories, read marks, saving, sharing, and the
 * paid edition's paywall.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Path of the free edition's files. It is appended to App.getNoxyBaseUrl() to give the URL a
     * story's WebView loads, for example the base, then this, then coastal-walks.html.
     */
    private static final String LOCAL = "/editions/june-2024/";

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void sameProcess() throws Exception {
        // Without this, the app's Session callbacks would stay on an earlier test's Application
        // and miss this test's activities.
        Reader.sameProcess();
        // the reader allowed notifications when the app first asked (its third screen asks; AppStart can't follow that)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void storyTappedInTheEditionOpensThereAsItsWebPage() throws Exception {
        ContentActivity content = Reader.read("june-2024", "coastal-walks");
        ViewPager2 pager = content.findViewById(R.id.viewpager);
        // The tapped story is the third of four, so the pager opens at index 2 rather than at the
        // start.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(2, pager.getCurrentItem());

        View page = page(content, R.id.viewpager);
        WebView web = view(page, ContentWebLayout.class).findViewById(R.id.webview);
        assertEquals(App.getNoxyBaseUrl() + LOCAL + "coastal-walks.html", shadowOf(web).getLastLoadedUrl());
        // The mask covers the page until the WebView reports that it has loaded.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_mask).getVisibility());

        // After onPageStarted, onPageCommitVisible and onPageFinished, the mask is gone and the
        // layout is fully opaque; a free story shows no paywall.
        loads(web);
        assertEquals(View.GONE, page.findViewById(R.id.loading_mask).getVisibility());
        assertEquals(1f, view(page, ContentWebLayout.class).getAlpha(), 0f);
        assertEquals(View.GONE, page.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void swipingTurnsToTheNextStoryAndTheEditionReopensThere() throws Exception {
        ContentActivity content = Reader.read("june-2024", "coastal-walks");
        ViewPager2 pager = content.findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        // Settling lets the pager bind the new page before it is looked up.
        AppStart.settle();

        WebView web = view(page(content, R.id.viewpager), ContentWebLayout.class).findViewById(R.id.webview);
        assertEquals(App.getNoxyBaseUrl() + LOCAL + "morning-briefing.html", shadowOf(web).getLastLoadedUrl());

        // Opened again without its timeline, the edition starts at the story the reader was on
        js(Reader.storefront(AppStart.launch(null)), "openEdition", "{\"editionId\":\"june-2024\",\"skipTimeline\":true,\"autoDownload\":false}");
        // With skipTimeline, the storefront goes straight to ContentActivity. It opens at index 3,
        // the last page reached, not at the story first tapped.
        ContentActivity again = (ContentActivity) Reader.follow();
        assertEquals(3, ((ViewPager2) again.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void pdfStoryShowsItsPageAndItsHotspotTurnsToTheLinkedStory() throws Exception {
        ContentActivity content = Reader.read("june-2024", "print-cover");
        ViewPager2 pager = content.findViewById(R.id.viewpager);
        // The PDF story is first in the edition. Its layout holds no WebView, and its PDF is
        // already in the downloader's cache.
        assertEquals(0, pager.getCurrentItem());
        ContentPdfLayout pdf = view(page(content, R.id.viewpager), ContentPdfLayout.class);
        assertTrue(Reader.views(pdf, WebView.class).isEmpty());
        assertTrue(App.getDownloader().getCache().isInCache(HttpUrl.get("https://news.example.com/editions/june-2024/print-cover.pdf")));

        // The host has no PDF engine (PdfRenderer's is native): the page is given as the renderer draws it, A4 upright
        ZoomableImageView image = pdf.findViewById(R.id.imageview);
        image.setImageBitmap(Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888));
        // A tap on the middle of the page is within the hotspot to coastal-walks (x 0.05-0.95, y 0.45-0.55)
        long down = SystemClock.uptimeMillis();
        // The view's centre lies at fractions 0.5 across and 0.5 down, inside both hotspot ranges.
        // A down and an up 50 ms apart at the same point read as a tap, which must turn the pager
        // to index 2.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.settle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void navigatorListsTheEditionsStoriesAndTurnsToTheChosenOne() throws Exception {
        ContentActivity content = Reader.read("june-2024", "welcome");
        // The tests rely on the toolbar buttons' order: navigator first, then save, then share.
        toolbarButtons(content).get(0).performClick();
        AppStart.settle();
        ScrubberFragment scrubber = (ScrubberFragment) content.getSupportFragmentManager().findFragmentByTag("ContentActivity.SCRUBBER");
        RecyclerView pages = scrubber.getDialog().findViewById(R.id.page_recyclerview);
        assertEquals(4, pages.getAdapter().getItemCount());
        // A RecyclerView holds view holders only for bound positions. The list is scrolled to the
        // last item first, or findViewHolderForAdapterPosition could return null.
        pages.scrollToPosition(3);
        AppStart.settle();
        pages.findViewHolderForAdapterPosition(3).itemView.performClick();
        AppStart.settle();
        assertEquals(3, ((ViewPager2) content.findViewById(R.id.viewpager)).getCurrentItem());
        // After the choice, the navigator is being removed or its dialog is gone.
        assertTrue(scrubber.isRemoving() || scrubber.getDialog() == null);
    }

    @Test
    public void storyReadForThreeSecondsIsMarkedRead() throws Exception {
        ContentActivity content = Reader.read("june-2024", "welcome");
        Object story = bridge(view(page(content, R.id.viewpager), ContentWebLayout.class).findViewById(R.id.webview));
        // readStories lists edition and story pairs; the story must not count as read on opening.
        assertFalse(js(story, "readStories").contains("\"welcome\""));

        // Three seconds of main-looper time are enough for the read mark, recorded as the edition
        // id followed by the story id.
        Reader.wait(3);
        assertTrue(js(story, "readStories").contains("[\"june-2024\",\"welcome\"]"));
    }

    @Test
    public void savedStoryIsListedInTheSavedTabUntilUnsaved() throws Exception {
        ContentActivity content = Reader.read("june-2024", "morning-briefing");
        // The second button toggles saving; saved stories are keyed by their path within the
        // edition.
        toolbarButtons(content).get(1).performClick();
        AppStart.settle();
        assertTrue(StoryManager.isSaved("/editions/june-2024/morning-briefing.html"));

        Activity tabs = AppStart.launch(null);
        Reader.tab(tabs, "Saved");
        // The Saved tab's fragment sits in contentview, and the story is looked up through its
        // page's stories().
        SavedTimelineFragment saved = (SavedTimelineFragment) ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentById(R.id.contentview);
        Object savedTimeline = bridge(view(saved.requireView(), WebView.class));
        assertNotNull(Reader.story(savedTimeline, "morning-briefing"));

        // Tapping save again unsaves, and the same bridge then no longer lists the story.
        toolbarButtons(content).get(1).performClick();
        AppStart.settle();
        assertNull(Reader.story(savedTimeline, "morning-briefing"));
    }

    @Test
    public void shareOffersTheStoryLinkThroughTheChooser() throws Exception {
        ContentActivity content = Reader.read("june-2024", "coastal-walks");
        // The third button shares. The chooser carries the localised title and wraps an
        // ACTION_SEND whose text is the story's public URL, not the local one, and whose subject
        // is the story's title.
        toolbarButtons(content).get(2).performClick();

        Intent chooser = Reader.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(StringUtils.getLocalisableString(R.string.sharing_send_to), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://news.example.com/editions/june-2024/coastal-walks.html", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Three coastal walks for long evenings", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void lockedStoryOfThePaidEditionStaysBehindThePaywall() throws Exception {
        ContentActivity content = Reader.read("july-2024", "lighthouse-keeper");
        View page = page(content, R.id.viewpager);
        // The paid edition's locked story shows the paywall with its introduction, and the page's
        // bridge reports the standard paywall.
        assertEquals(View.VISIBLE, page.findViewById(R.id.paywall_container).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.paywall_introduction).getVisibility());
        Object story = bridge(view(page, ContentWebLayout.class).findViewById(R.id.webview));
        assertEquals("{\"paywall\":\"standard\"}", js(story, "paywallState"));

        // Time spent on a locked story does not mark it read.
        Reader.wait(3);
        assertFalse(js(story, "readStories").contains("lighthouse-keeper"));

        // The edition's free story is not locked
        ((ViewPager2) content.findViewById(R.id.viewpager)).setCurrentItem(0);
        AppStart.settle();
        assertEquals(View.GONE, page(content, R.id.viewpager).findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void storyLinkOpensTheStoryAndLooksItUp() throws Exception {
        // Tracking starts before the launch because a link builds a back stack whose screens are
        // created top first; created() then returns the last ContentActivity.
        Reader.track();
        AppStart.launch(Uri.parse("https://news.example.com/editions/july-2024/lighthouse-keeper.html"));
        ContentActivity content = Reader.created(ContentActivity.class);
        View page = page(content, R.id.viewpager);
        WebView web = view(page, ContentWebLayout.class).findViewById(R.id.webview);
        assertEquals(App.getNoxyBaseUrl() + "/editions/july-2024/lighthouse-keeper.html", shadowOf(web).getLastLoadedUrl());
        // The paywall stays hidden until the page has loaded.
        assertEquals(View.GONE, page.findViewById(R.id.paywall_container).getVisibility());

        // Once the page shows, the story is looked up (/search/item/july-2024/lighthouse-keeper.json): it is locked
        loads(web);
        assertEquals(View.VISIBLE, page.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void mailAndOtherSitesLinksInAStoryLeaveTheApp() throws Exception {
        WebView web = view(page(Reader.read("june-2024", "welcome"), R.id.viewpager), ContentWebLayout.class).findViewById(R.id.webview);
        loads(web);
        // The phone has a mail app and a browser
        ComponentName apps = new ComponentName("com.example.apps", "com.example.apps.Open");
        // One activity handles ACTION_VIEW for both mailto and https, so either link resolves to
        // something outside the app.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("mailto");
        links.addDataScheme("https");
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(apps);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(apps, links);
        for (String link : new String[] {"mailto:letters@news.example.com", "https://example.org/walks"}) {
            // A true result means the WebView does not load the link itself. The started intent
            // may come wrapped in a chooser, which is unwrapped before its data is compared.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(link); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            }));
            Intent opened = Reader.started();
            if (Intent.ACTION_CHOOSER.equals(opened.getAction())) opened = opened.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(opened.getDataString().startsWith(link));
            // No component means an implicit intent, left for the system to resolve.
            assertNull(opened.getComponent());
        }
    }

    @Test
    public void unknownStoryLinkShowsThePageWithoutAStory() throws Exception {
        Reader.track();
        // A link to a story the edition does not list still opens a page. The page shows no
        // loading mask, no paywall and no toolbar buttons.
        AppStart.launch(Uri.parse("https://news.example.com/editions/june-2024/no-such-story.html"));
        ContentActivity content = Reader.created(ContentActivity.class);
        View page = page(content, R.id.viewpager);
        loads(view(page, ContentWebLayout.class).findViewById(R.id.webview));

        assertEquals(View.GONE, page.findViewById(R.id.loading_mask).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.paywall_container).getVisibility());
        assertTrue(toolbarButtons(content).isEmpty());
    }

    @Test
    public void unknownEditionShowsTheNoStoriesError() throws Exception {
        // An edition id the server does not know, opened straight to its stories, shows the
        // content error with the no-timelines message.
        js(Reader.storefront(AppStart.launch(null)), "openEdition", "{\"editionId\":\"no-such-edition\",\"skipTimeline\":true}");
        ContentActivity content = (ContentActivity) Reader.follow();
        View error = content.findViewById(R.id.content_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines),
                ((TextView) error.findViewById(R.id.loading_error_description)).getText().toString());
    }

    @Test
    public void editionTheServerCannotGiveShowsTheErrorThenRetriesThenComesFromTheCache() throws Exception {
        Object storefront = Reader.storefront(AppStart.launch(null));
        String openJuly = "{\"editionId\":\"july-2024\",\"skipTimeline\":true,\"autoDownload\":false}";
        // The feed's cache file is deleted, so the first open has to reach the server.
        App.getDownloader().getCache().cacheFileFor(HttpUrl.get("https://news.example.com/editions/july-2024/feed.json")).delete();

        // A one-element array carries the screen out of the lambda, which can capture only
        // effectively final locals.
        ContentActivity[] content = new ContentActivity[1];
        // While the server is stopped, the feed can't be fetched and the error shows;
        // withServerDown restarts StandIns when the block ends.
        Reader.withServerDown(() -> {
            js(storefront, "openEdition", openJuly);
            content[0] = (ContentActivity) Reader.follow();
            assertEquals(View.VISIBLE, content[0].findViewById(R.id.content_error).getVisibility());
        });

        // Retry runs with the server back, so the error goes and the feed's two stories are paged.
        content[0].findViewById(R.id.loading_error_retry).performClick();
        AppStart.settle();
        assertEquals(View.GONE, content[0].findViewById(R.id.content_error).getVisibility());
        assertEquals(2, ((ViewPager2) content[0].findViewById(R.id.viewpager)).getAdapter().getItemCount());

        // Once fetched, the edition opens from the cache while the server can't be reached
        Reader.withServerDown(() -> {
            // The second outage finds the feed cached by the retry, and the edition opens without
            // the error.
            js(storefront, "openEdition", openJuly);
            ContentActivity again = (ContentActivity) Reader.follow();
            assertEquals(View.GONE, again.findViewById(R.id.content_error).getVisibility());
            assertEquals(2, ((ViewPager2) again.findViewById(R.id.viewpager)).getAdapter().getItemCount());
        });
    }

    /**
     * Collects the toolbar's action-menu buttons depth-first, in view order.
     */
    private static List<ActionMenuItemView> toolbarButtons(Activity content) {
        return Reader.views(content.findViewById(R.id.toolbar), ActionMenuItemView.class);
    }
}
