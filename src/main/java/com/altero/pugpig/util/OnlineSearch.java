/*
 * Search subclass that runs a query against a remote endpoint and maps the returned Atom feed onto
 * pages of the current data source. The constructor stores the endpoint template and starts the
 * search at once. search URL-encodes the term, formats it into the template and downloads
 * asynchronously. The completion handler turns each feed page whose cached URL maps to a local
 * page into a SearchResult, strips highlight markers from its snippet, publishes the list and
 * marks the search ready. nextSearchResult then hands results out one at a time, and when a
 * snapshot of the active result's page finishes, the result's URL fragment is passed, escaped, to
 * the page's pugpigSelectFragment script.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OnlineSearch extends Search {
    /**
     * Holds the downloader started by the latest search.
     */
    protected AsynchronousDownloader searchQuery;
    /**
     * Format pattern that takes one argument, the URL-encoded search term.
     */
    protected String endpointTemplate;

    public OnlineSearch(String searchTerm, DocumentDataSource dataSource, String endpointTemplate) {
        super(searchTerm, dataSource);

        this.endpointTemplate = endpointTemplate;
        // Runs from the constructor, so endpointTemplate must be assigned before this call.
        search();
    }

    @Override
    void actionsWhenSnapshotFinished(WebView snapshot) {
        super.actionsWhenSnapshotFinished(snapshot);

        // Selects text only when the snapshot shows the active result's page and that result
        // carries a fragment.
        if (snapshot != null && activeResult != null &&
            activeControl.pageNumber() == activeResult.pageNumber &&
            activeResult.fragment != null) {
            // The escaped fragment sits inside single quotes in the script call.
            snapshot.evaluateJavascript(StringUtils.machineFormat("pugpigSelectFragment('%s')", escapeJavascriptString(activeResult.fragment)), null);
        }
    }

    private static String escapeJavascriptString(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                escaped.append(c);
            } else {
                escaped.append(String.format("\\u%04x", (int) c));
            }
        }
        return escaped.toString();
    }

    @Override
    public SearchResult nextSearchResult() {
        // Null until a download completes successfully.
        if (activePageResults == null) {
            return null;
        } else if (nextIndexInPage < activePageResults.size()) {
            SearchResult result = activePageResults.get(nextIndexInPage);
            nextIndexInPage++;
            return result;
        } else {
            return null;
        }
    }

    protected void search() {
        if (!NetworkReachability.isNetworkReachable()) {
            status = StringUtils.getLocalizedString("pugpig_label_search_offline", "No internet connection available. You must be online to search.");
            setIsReady(true);
        }

        // The ready flag stays cleared until the completion handler sets it.
        setIsReady(false);

        // Restarts the cursor for the new result list.
        nextIndexInPage = 0;

        try {
            // Form encoding: for example, red car becomes red+car.
            String encoded = URLEncoder.encode(searchTerm, "UTF-8");
            String fulltemplate = StringUtils.machineFormat(endpointTemplate, encoded);
            URL endpointUrl = URLUtils.URLWithString(fulltemplate);
            URLRequest request = new URLRequest(endpointUrl);
            // The cache is captured now, so results are mapped against the document being read
            // when the search started.
            DocumentCache cache = DocumentManager.sharedManager().currentlyReadingDocument().cache();

            searchQuery = new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception e) {
                    // On failure or empty data, the error is logged and the previous results are
                    // left in place, but ready is still set below.
                    if (e != null || data == null) {
                        Log.log("Search failed: %s\r\n(error %s)", endpointUrl.toExternalForm(), e != null ? e.getLocalizedMessage() : "blank data");
                    } else {
                        // Build a search source result and convert it to search results
                        AtomFeed feed = new AtomFeed(data);
                        feed.setBaseURL(endpointUrl);
                        AtomFeedDataSource source = (AtomFeedDataSource) new AtomFeedDataSource().initWithFeed(feed);
                        ArrayList<SearchResult> pageResults = new ArrayList();

                        for (int i = 0; i < source.numberOfPages(); i++) {
                            URL url = source.urlForPageNumber(i);
                            // The fragment comes from the feed URL, before it is mapped to a cache
                            // URL.
                            String fragment = url.getRef();
                            URL cacheurl = cache.cacheURLForURL(url);

                            int pageNumber = dataSource.pageNumberForURL(cacheurl);

                            // Feed entries that match no page of the data source (-1) are dropped.
                            if (pageNumber != -1) {
                                SearchResult result = new SearchResult(OnlineSearch.this);

                                result.pageNumber = pageNumber;
                                // Online results point at a whole page, so the index within it is
                                // always 0.
                                result.indexInPage = 0;
                                result.title = source.titleForPageNumber(i);
                                result.snippet = source.summaryForPageNumber(i);
                                result.fragment = fragment;
                                selectSnippetMatches(result);
                                pageResults.add(result);
                            }
                        }

                        // The new list replaces the old one in a single assignment.
                        activePageResults = pageResults;
                    }

                    // Reached on both success and failure, so waiters are always released once the
                    // download ends.
                    setIsReady(true);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // URLEncoder throws this only for an unsupported charset, and UTF-8 is a standard
            // charset every Java platform provides.
            Log.log("Search failed: malformed template URL %s / keyword %s", endpointTemplate, searchTerm);
        }
    }

    /**
     * Removes the "*!*" markers from the snippet and records each marked
     * section as a (start, length) pair in snippetMatchRanges.
     *
     * @param result the search result whose snippet is processed
     */
    protected void selectSnippetMatches(SearchResult result) {
        // A null snippet leaves snippetMatchRanges untouched.
        if (result.snippet == null) return;

        ArrayList<Integer> ranges = new ArrayList(); // [start, length, ...]
        StringBuilder builder = new StringBuilder();
        int matchFrom = 0;
        int markAt;

        // Example: a *!*cat*!* sat gives the builder a , a range start of 2 and a match length of
        // 3, so the snippet becomes a cat sat with ranges [2, 3].
        while ((markAt = result.snippet.indexOf("*!*", matchFrom)) != -1) {
            // Everything before the match begins
            builder.append(result.snippet.substring(matchFrom, markAt));

            // Work out where this segment will begin in the plain text
            int rangeStart = builder.length();

            // Skip over the opening mark
            matchFrom = markAt + 3;

            // Find the closing mark
            int matchTo = result.snippet.indexOf("*!*", matchFrom);

            // Example: x*!*y breaks here with matchFrom past the lone marker, so the append below
            // gives xy.
            if (matchTo == -1) {
                // Unbalanced marker: leave the rest of the snippet unhighlighted
                break;
            }

            builder.append(result.snippet.substring(matchFrom, matchTo));

            ranges.add(rangeStart);
            // The match is copied without markers, so its raw length equals its length in the
            // plain text.
            ranges.add(matchTo - matchFrom); // Match length

            // Continue after the closing mark
            matchFrom = matchTo + 3;
        }

        // Appends the text after the last closing mark, or the whole snippet when it has no
        // markers.
        builder.append(result.snippet.substring(matchFrom));

        // With no markers the list is empty, never null.
        result.snippetMatchRanges = ranges;
        result.snippet = builder.toString();
    }
}
