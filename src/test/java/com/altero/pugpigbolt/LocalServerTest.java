package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;

/**
 * The local web server (net/noxy) that the WebViews load the live domain's pages through: from the server, from the
 * cache while fresh, from a stale copy when the server can't be reached, and the offline page when nothing is cached.
 * A request the downloader can't reach names the live domain on a port nothing listens on (its absolute form, as a
 * proxy request carries it): the cache knows the page by host and path, the network fails.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    /**
     * Port 1 on the live host: nothing listens there, so the network fetch fails while the cache
     * key of host and path still matches.
     */
    private static final String UNREACHABLE = "https://news.example.com:1";

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void timelinePageComesFromTheServerThroughTheLocalServer() throws Exception {
        Activity screen = AppStart.launch(null);
        String loaded = shadowOf(find(screen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertEquals(App.getNoxyBaseUrl() + "/bolt_timeline.html", loaded);

        // Path only, as the WebView asks: the local server fetches the page from the live domain
        // and caches it.
        String response = get(URI.create(loaded).getPath());
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertTrue(response.contains("Cache-Control: no-cache, no-store, must-revalidate"));
        assertTrue(response.contains("Bolt Timeline Version: 1.4.0"));
        // The cache is keyed by the live domain's URL, not by the local server's URL the WebView
        // loaded.
        assertTrue(App.getDownloader().getCache().isInCache(HttpUrl.get("https://news.example.com/bolt_timeline.html")));
    }

    @Test
    public void freshCopyIsServedFromTheCacheWithoutTheServer() throws Exception {
        AppStart.launch(null);
        // A plain path request must come first to fill the cache from the server; only then can
        // the unreachable request be answered from it.
        assertTrue(get("/help.html").startsWith("HTTP/1.1 200"));

        String response = get(UNREACHABLE + "/help.html");
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertTrue(response.contains("<html"));
    }

    @Test
    public void staleCopyIsServedWhenTheServerCannotBeReached() throws Exception {
        AppStart.launch(null);
        assertTrue(get("/privacy.html").startsWith("HTTP/1.1 200"));
        // The cache file's modification time stands for the copy's age, so moving it back makes
        // the copy stale.
        File cached = App.getDownloader().getCache().cacheFileFor(HttpUrl.get("https://news.example.com/privacy.html"));
        // An hour passes: the copy is past its max-age of 60 s
        assertTrue(cached.setLastModified(System.currentTimeMillis() - 3_600_000));

        String response = get(UNREACHABLE + "/privacy.html");
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        assertTrue(response.contains("<html"));
    }

    @Test
    public void uncachedPageTheServerCannotGiveIsUnavailableOrTheOfflinePage() throws Exception {
        AppStart.launch(null);
        String online = get(UNREACHABLE + "/never-cached.html");
        // While online, a page that neither the server nor the cache can give is a 404 with the
        // Unavailable body.
        assertTrue(online, online.startsWith("HTTP/1.1 404"));
        assertTrue(online.contains("Unavailable"));

        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the device reads as offline, and the same miss becomes the 502
        // offline page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            String offline = get(UNREACHABLE + "/never-cached.html");
            assertTrue(offline, offline.startsWith("HTTP/1.1 502"));
            assertTrue(offline.contains(App.getContext().getString(R.string.noxy_loading_error_title)));
            assertTrue(offline.contains(App.getContext().getString(R.string.not_online_message)));
        } finally {
            // Put back even when an assertion fails.
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    /** A WebView's request to the local server for a path, or a proxy request for an absolute URL; the whole reply. */
    private static String get(String target) throws IOException {
        // The server listens on localhost at the port of its base URL.
        try (Socket socket = new Socket("localhost", URI.create(App.getNoxyBaseUrl()).getPort())) {
            OutputStream out = socket.getOutputStream();
            // HTTP/1.1 needs the Host header. A path target is a plain request, and an absolute
            // URL is a proxy request.
            out.write(("GET " + target + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // readAllBytes returns only at end of stream, so this relies on the server closing the
            // connection after its reply.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Depth first from the given view: returns the first match, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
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
