/*
 * Loads story feeds over HTTP and wraps each result in a Response. The public fetch overloads all
 * narrow to the private fetch. It downloads the URL, adding a search-token header when one exists,
 * and parses the body's "stories" and "metadata". It then annotates each story with its feed id
 * and URL before calling the completion. The saved feed is served from StoryManager instead of the
 * network. lookUp maps a page URL to one story: it reads the edition and page headers from that
 * page and fetches the search URL they give. Every failure path in fetch completes with an empty
 * Response, never null, and only download errors carry the exception.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.net.ResponseKt;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoriesFeed {
    private static final String TAG = "StoriesFeed";

    /* Public classes */
    public static class Response {
        /**
         * Shared result for failures: no URL, not successful, timestamp 0, and hasChanged() true.
         */
        public static final Response EMPTY = new Response(null, null, new JSONArray(), new JSONObject(), 0, false, false);

        public final HttpUrl url;
        public final URLRewriter urlRewriter;
        private final JSONArray stories;
        private final JSONObject metadata;
        private final long responseTimestamp;
        private final boolean isSuccessful;
        private final boolean is304;
        public final Exception error;

        private Response(HttpUrl url, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, boolean isSuccessful, boolean is304) {
            this(url, urlRewriter, stories, metadata, responseTimestamp, isSuccessful, is304, null);
        }

        private Response(HttpUrl url, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, boolean isSuccessful, boolean is304, Exception error) {
            this.url = url;
            // A null rewriter is replaced by the app-wide one, as happens for EMPTY, saved and
            // error responses.
            this.urlRewriter = (urlRewriter != null) ? urlRewriter : App.getURLWriter();
            this.stories = stories;
            this.metadata = metadata;
            this.responseTimestamp = responseTimestamp;
            this.isSuccessful = isSuccessful;
            this.is304 = is304;
            this.error = error;
        }

        /**
         * Each entry is wrapped in a new Story and entries without a URL are skipped; for [no url,
         * url A] this returns A, and it returns null when no entry has a URL.
         */
        public Story getFirstArticle() {
            for (int i = 0; i < stories.length(); i++) {
                Story story = new Story(stories.optJSONObject(i));
                if (!TextUtils.isEmpty(story.getUrl())) return story;
            }
            return null;
        }

        /**
         * Builds a new list on each call, using the same URL filter as getFirstArticle.
         */
        public List<Story> getArticles() {
            List<Story> articles = new ArrayList<>();
            for (int i = 0; i < stories.length(); i++) {
                Story story = new Story(stories.optJSONObject(i));
                if (!TextUtils.isEmpty(story.getUrl())) articles.add(story);
            }
            return articles;
        }

        public JSONArray getStories() {
            return stories;
        }

        /**
         * Unlike getArticles, this iterator does not filter out entries without a URL, and next()
         * past the end returns null instead of throwing.
         */
        public Iterator<Story> getStoryList() {
            return new Iterator<Story>() {
                int index = 0;
                @Override public boolean hasNext() { return index < stories.length(); }
                @Override public Story next() {
                    if (hasNext()) {
                        Story story = new Story(stories.optJSONObject(index));
                        index += 1;
                        return story;
                    }
                    return null;
                }
            };
        }

        public JSONObject getMetadata() { return metadata; }

        public long getResponseTimestamp() { return responseTimestamp; }
        public boolean isSuccessful() { return isSuccessful; }
        /**
         * Only a 304 reports unchanged, so EMPTY and error responses count as changed.
         */
        public boolean hasChanged() { return !is304; }

        public static Response emptyWithError(Exception error) {
            return new Response(null, null, new JSONArray(), new JSONObject(), 0, false, false, error);
        }

        public static Response saved() {
            // The saved feed counts as successful but has no URL and timestamp 0.
            return new Response(null, null, StoryManager.getMarkedUpSavedStories(), new JSONObject(), 0, true, false);
        }
    }

    /* Public API */
    public static void lookUp(String absoluteUrl, IRunnableWith<Story> completion) {
        // Config query params are injected first and redirects applied afterwards, and only the
        // redirected URL is downloaded.
        String redirectedUrl = App.getConfig().applyRedirects(WebViewHelper.injectConfigQueryParamsForUrl(absoluteUrl));

        App.getDownloader().download(redirectedUrl, (response, error) -> {
            if (response != null && response.isSuccessful()) {
                String edition = response.header("x-pugpig-edition");
                String page = response.header("x-pugpig-page");

                // Both headers must be non-empty; otherwise the completion gets null without a
                // second request.
                if (!TextUtils.isEmpty(edition) && !TextUtils.isEmpty(page)) {
                    // The edition is used as the feed id and no rewriter is passed, so the app
                    // default is used; the completion gets the first story that has a URL.
                    fetch(edition, App.getSearchUrl(edition, page), null, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture, (feedResponse) -> {
                        Story story = feedResponse.getFirstArticle();
                        if (story != null && !TextUtils.isEmpty(story.getUrl())) {
                            completion.run(story);
                            App.getLog().d("%s: lookup returned successfully for %s", TAG, absoluteUrl);
                        } else {
                            completion.run(null);
                            App.getLog().d("%s: lookup returned nothing for %s", TAG, absoluteUrl);
                        }
                    });
                } else {
                    App.getLog().d("%s: lookup failed for %s - reponse is missing required headers", TAG, redirectedUrl);
                    completion.run(null);
                }
            } else {
                completion.run(null);
                App.getLog().d("%s: lookup failed for %s - failed response", TAG, redirectedUrl);
            }
        });
    }

    public static void fetch(String feedId, IRunnableWith<Response> completion) {
        // feedId must be non-null here. The saved response is built on the caller's thread but
        // delivered on the background executor, so this path is always asynchronous.
        if (feedId.equals(StoryManager.getSavedFeedId())) {
            final Response response = Response.saved();
            App.INSTANCE.backgroundExecutor.execute(() -> completion.run(response));
        } else {
            // An unknown feed id completes with EMPTY.
            App.getCatalogFeed().getFeedByFeedId(feedId, (feedReference) -> {
                if (feedReference != null) fetch(feedReference, Timeout.distantFuture, completion);
                else completion.run(Response.EMPTY);
            });
        }
    }

    public static void fetch(FeedReference feedReference, Timeout timeout, IRunnableWith<Response> completion) {
        // Defaults to standard HTTP caching with a stale fallback.
        fetch(feedReference, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, completion);
    }

    public static void fetch(FeedReference feedReference, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> completion) {
        // A null reference completes with EMPTY at once, on the caller's thread.
        if (feedReference == null) {
            completion.run(Response.EMPTY);
        } else {
            fetch(feedReference.identifier, feedReference.url.toString(), feedReference.urlRewriter, cachePolicy, timeout, completion);
        }
    }

    /* Private methods */
    private static void fetch(String feedId, String url, URLRewriter urlRewriter, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> completion) {
        String collectionAccessToken = App.getAuth().collectionAccessToken;
        // The token header is sent only when the token is non-empty; otherwise no extra headers
        // are sent.
        Headers headers = (!TextUtils.isEmpty(collectionAccessToken)) ? Headers.of("x-pugpig-user-search-token", collectionAccessToken) : Headers.of();
        App.getDownloader().download(url, headers, cachePolicy, timeout, (response, error) -> {
            // Only this path keeps the exception, in Response.error.
            if (error != null) {
                App.getLog().d("%s: failed to fetch story from %s, reason - %s", TAG, url, error.getLocalizedMessage());
                completion.run(Response.emptyWithError(error));
                return;
            }

            String body = null;
            // A failure while reading the body is swallowed and handled the same as a missing
            // body.
            try {
                body = DownloaderUtils.getBodyFromResponse(response);
            } catch (Throwable ignored) {}

            if (body == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - no body in response", TAG, url);
                completion.run(Response.EMPTY);
                return;
            }

            JSONObject root = JSONUtils.parse(body);
            JSONArray stories = root.optJSONArray("stories");
            JSONObject metadata = root.optJSONObject("metadata");
            // Missing metadata becomes an empty object, so getMetadata() never returns null for
            // parsed responses.
            metadata = (metadata != null) ? metadata : new JSONObject();

            // A body without a "stories" array completes with EMPTY, even if metadata was present.
            if (stories == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - empty body", TAG, url);
                completion.run(Response.EMPTY);
                return;
            }

            JSONArray markedUpStories = new JSONArray();
            for (int i = 0; i < stories.length(); i++) {
                // Story.annotate tags each entry with the feed id and source URL; null results are
                // dropped, so the marked-up array can be shorter than the raw one.
                JSONObject markedUpStory = Story.annotate(stories.optJSONObject(i), feedId, url);
                if (markedUpStory != null) markedUpStories.put(markedUpStory);
            }

            // A body with a non-success status still reaches here. isSuccessful reflects the HTTP
            // status, and the 304 flag drives hasChanged(). The timestamp comes from when the
            // response was received.
            completion.run(new Response(HttpUrl.parse(url), urlRewriter, markedUpStories, metadata, response.receivedResponseAtMillis(), response.isSuccessful(), ResponseKt.is304(response)));
            App.getLog().d("%s: successfully fetch stories from %s", TAG, url);
        });
    }
}
