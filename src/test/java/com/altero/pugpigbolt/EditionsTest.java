/*
 * Exercises editions through the storefront page's JavaScript bridge. The tests cover listing
 * editions with their cost, the authorisation check, downloading through WorkManager, opening,
 * cancelling and deleting, auto-archive, and garbage collection of the cache. Each test starts
 * from TabsTest.readyPhone, opens the storefront from its link and calls bridge methods by name
 * with TabsTest.call. Downloads run off the main thread and report to the page on the main looper,
 * so awaitDownload and await poll: they idle the main looper, sleep 20 ms and fail after 20
 * seconds. Cache checks map each path on the site to its cache file and test whether that file
 * exists.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.viewpager2.widget.ViewPager2;

import okhttp3.HttpUrl;

/**
 * Editions on the storefront tab, as its page (bolt_storefront.html) drives them through the bridge: the catalog's
 * editions, download (the FeedAssetsDownload worker fills the cache and reports progress to the page), open, cancel
 * and delete; auto-archive and the cache's garbage collection (the periodic background update: BackgroundUpdateTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EditionsTest {
    /**
     * The JSON argument the bridge's per-edition methods take.
     */
    private static final String JUNE = "{\"editionId\":\"june-2024\"}";
    /** The June edition's assets: its feed and every story's prefetch list. */
    private static final List<String> JUNE_ASSETS = Arrays.asList("/editions/june-2024/feed.json",
            "/editions/june-2024/print-cover.html", "/editions/june-2024/print-cover.pdf", "/editions/june-2024/cover.png",
            "/assets/story.css", "/editions/june-2024/welcome.html", "/editions/june-2024/coastal-walks.html",
            "/editions/june-2024/images/cliffs.png", "/editions/june-2024/images/harbour.png",
            "/editions/june-2024/morning-briefing.html", "/editions/june-2024/audio/briefing.wav");

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void phone() throws Exception {
        TabsTest.readyPhone();
    }

    @Test
    public void storefrontListsTheEditionsAndHoldsThePaidOneBehindItsCheck() throws Exception {
        Object bridge = TabsTest.bridge(storefront());
        // Hands the catalog's filter from timelinesInfo back to timelines, which lists the
        // editions in feed order.
        JSONObject filter = new JSONObject(TabsTest.call(bridge, "timelinesInfo")).getJSONObject("filter");
        JSONArray editions = new JSONArray(TabsTest.call(bridge, "timelines", filter.toString()));
        assertEquals(Arrays.asList("june-2024", "july-2024"), TabsTest.ids(editions));
        assertEquals("free", editions.getJSONObject(0).getString("cost"));
        assertEquals("paid", editions.getJSONObject(1).getString("cost"));

        // The page offers a paid edition's download only where this says the reader may have it
        JSONObject allowed = new JSONObject(TabsTest.call(bridge, "issueAuthorisationStatus", "[\"june-2024\",\"july-2024\"]"));
        // The paid July edition is not authorised for this reader.
        assertFalse(allowed.getBoolean("july-2024"));
    }

    @Test
    public void downloadFillsTheCacheWithTheEditionsAssetsAndReportsProgressToThePage() throws Exception {
        // Empties the cache first, so cached assets afterwards prove this download fetched them.
        clearCache();
        WebView page = storefront();
        TabsTest.call(TabsTest.bridge(page), "startEditionDownload", JUNE);
        List<String> updates = new ArrayList<>();
        assertEquals(WorkInfo.State.SUCCEEDED, awaitDownload(page, updates).getState());

        // Each asset's path is the assertion message, so a failure names the missing file.
        for (String asset : JUNE_ASSETS) assertTrue(asset, cached(asset));
        // At least one update the page got during the run showed the downloading state.
        assertTrue(updates.toString(), updates.stream().anyMatch(update -> update.contains("\"state\":\"downloading\"")));
        // The page's last update reports the finished edition: progress 1 and idle.
        assertEquals("if(window.pugpigUpdate !== undefined) { pugpigUpdate('timeline', {\"editionId\":\"june-2024\",\"progress\":1,\"state\":\"idle\"}) }",
                shadowOf(page).getLastEvaluatedJavascript());
        JSONObject state = new JSONObject(TabsTest.call(TabsTest.bridge(page), "timeline", JUNE));
        assertEquals(1.0, state.getDouble("progress"), 0);
        assertEquals("idle", state.getString("state"));
    }

    @Test
    public void openEditionShowsTheEditionsTimelineAndDownloadsIt() throws Exception {
        WebView page = storefront();
        TabsTest.call(TabsTest.bridge(page), "openEdition", JUNE);
        AppStart.settle();
        // openEdition starts the tab container; AppStart.start runs the next started intent.
        TabContainerActivity screen = (TabContainerActivity) AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The timeline pager sits in the contentview fragment; page 0's WebView must show the June
        // timeline.
        ViewPager2 pager = screen.getSupportFragmentManager().findFragmentById(R.id.contentview).requireView().findViewById(R.id.viewpager);
        WebView timeline = ((TimelinePagerAdapter) pager.getAdapter()).getFragment(0).requireView().findViewById(R.id.timeline_webview);
        JSONObject info = new JSONObject(TabsTest.call(TabsTest.bridge(timeline), "timelineInfo"));
        assertEquals("june-2024", info.getJSONObject("feedReference").getString("id"));
        // Opening adds the edition to the library at once, and its download work then succeeds.
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().contains("june-2024"));
        assertEquals(WorkInfo.State.SUCCEEDED, awaitDownload(page, new ArrayList<>()).getState());
    }

    @Test
    public void cancelledDownloadStopsAndThePageShowsItIdle() throws Exception {
        clearCache();
        WebView page = storefront();
        Object bridge = TabsTest.bridge(page);
        TabsTest.call(bridge, "startEditionDownload", JUNE);
        // The page shows the download running; its assets report back on the main thread, which waits meanwhile
        await(() -> {
            try {
                return TabsTest.call(bridge, "timeline", JUNE).contains("\"state\":\"downloading\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        TabsTest.call(bridge, "cancelEditionDownload", JUNE);

        // Cancelled work ends CANCELLED, while the edition stays idle with partial progress below
        // 1.
        assertEquals(WorkInfo.State.CANCELLED, awaitDownload(page, new ArrayList<>()).getState());
        JSONObject state = new JSONObject(TabsTest.call(bridge, "timeline", JUNE));
        assertEquals("idle", state.getString("state"));
        assertTrue(state.getDouble("progress") < 1);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"state\":\"idle\""));
    }

    @Test
    public void deletedEditionLeavesTheLibrary() throws Exception {
        WebView page = storefront();
        Object bridge = TabsTest.bridge(page);
        TabsTest.call(bridge, "startEditionDownload", JUNE);
        awaitDownload(page, new ArrayList<>());

        TabsTest.call(bridge, "deleteEdition", JUNE);
        AppStart.settle();
        assertFalse(App.getEditionLibrary().getDownloadedIdentifiers().contains("june-2024"));
        // Deleting resets progress to 0 and pushes that idle state to the page.
        assertEquals(0.0, new JSONObject(TabsTest.call(bridge, "timeline", JUNE)).getDouble("progress"), 0);
        assertEquals("if(window.pugpigUpdate !== undefined) { pugpigUpdate('timeline', {\"editionId\":\"june-2024\",\"progress\":0,\"state\":\"idle\"}) }",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void editionUnreadForLongerThanTheAutoArchivePeriodIsArchived() throws Exception {
        WebView page = storefront();
        TabsTest.call(TabsTest.bridge(page), "startEditionDownload", JUNE);
        awaitDownload(page, new ArrayList<>());

        // 40 days pass without the edition being opened (the default period is a month)
        UserDefaults defaults = new UserDefaults();
        Dictionary lastRead = defaults.dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY);
        // Last-read times are stored per edition id as millisecond strings; 40 days ago is past
        // the month-long default.
        lastRead.setObject(String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)), "june-2024");
        defaults.setObject(lastRead, EditionLibrary.LAST_READ_PREFERENCE_KEY);
        defaults.synchronize();

        // Collection finishes asynchronously, so the next line polls for the edition's removal.
        App.getEditionLibrary().runGarbageCollection(); // as at each start and after each delete
        await(() -> !App.getEditionLibrary().getDownloadedIdentifiers().contains("june-2024"));
        AppStart.settle();
        assertEquals(0.0, new JSONObject(TabsTest.call(TabsTest.bridge(page), "timeline", JUNE)).getDouble("progress"), 0);
    }

    @Test
    public void garbageCollectionTrimsTheCacheOldestFirstButKeepsDownloadedEditions() throws Exception {
        WebView page = storefront();
        TabsTest.call(TabsTest.bridge(page), "startEditionDownload", JUNE);
        awaitDownload(page, new ArrayList<>());

        // An old cached item of 201 MiB, and the edition's assets older still
        File big = App.getDownloader().getCache().cacheFileFor(HttpUrl.get("https://news.example.com/video/old-feature.mp4"));
        big.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 201L << 20 is 201 × 1,048,576 = 210,763,776 bytes; setLength sizes the file without
            // writing its contents.
            file.setLength(201L << 20);
        }
        // The big file is 1 day old and the edition's assets 2 days old, so the assets come first
        // by age. Their survival shows that downloaded editions are exempt, while the big file
        // still goes.
        age(big, 1);
        for (String asset : JUNE_ASSETS) age(cacheFile(asset), 2);

        App.getEditionLibrary().runGarbageCollection(); // as at each start and after each delete
        await(() -> !big.exists());
        for (String asset : JUNE_ASSETS) assertTrue(asset, cached(asset));
    }

    // Helpers

    /** The storefront tab's page, opened from a link as the reader taps it. */
    static WebView storefront() throws Exception {
        Activity screen = AppStart.launch(Uri.parse("https://news.example.com/t/editions"));
        return TabsTest.find(screen.getWindow().getDecorView(), WebView.class);
    }

    /** The internal settings' "Clear cache": every download deleted and the cache emptied but for the catalog. */
    static void clearCache() throws Exception {
        Activity internal = AppStart.start(new Intent(App.getContext(), CustomSettingsActivity.class));
        internal.findViewById(R.id.clear_cache).performClick();
        // Waits until both an edition asset and the storefront page are gone from the cache.
        await(() -> !cached("/editions/june-2024/feed.json") && !cached("/bolt_storefront.html"));
        // Closes the screen and settles, so the caller opens the storefront with nothing left
        // over.
        internal.finish();
        AppStart.settle();
    }

    /** Runs the main thread until the edition's download work has finished, noting each update the page gets. */
    private static WorkInfo awaitDownload(WebView page, List<String> updates) throws Exception {
        WorkManager work = WorkManager.getInstance(App.getContext());
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            // Records a script only when it differs from the last one recorded, so the same update
            // seen on several polls is kept once.
            if (script != null && (updates.isEmpty() || !updates.get(updates.size() - 1).equals(script))) updates.add(script);
            // The unique work name is "BoltDownload-" plus the edition id; get(0) expects that
            // work to exist already.
            WorkInfo info = work.getWorkInfosForUniqueWork("BoltDownload-june-2024").get().get(0);
            if (info.getState().isFinished()) {
                // Lets the final updates reach the page before the caller reads its state.
                AppStart.settle();
                return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the download did not finish");
    }

    /**
     * Checks the condition before each wait, so it returns at once if the condition already holds.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static File cacheFile(String path) {
        return App.getDownloader().getCache().cacheFileFor(HttpUrl.get("https://news.example.com" + path));
    }

    static boolean cached(String path) {
        return cacheFile(path).exists();
    }

    /** The file was last used days ago. */
    private static void age(File file, int days) throws Exception {
        // Sets both the last-modified and the last-access time to the given number of days ago.
        FileTime then = FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        Files.setLastModifiedTime(file.toPath(), then);
        Files.setAttribute(file.toPath(), "lastAccessTime", then);
    }
}
