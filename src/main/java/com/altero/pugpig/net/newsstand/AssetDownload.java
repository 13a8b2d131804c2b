/*
 * Holds one file download for an Issue: its request, the caller's data and, once
 * downloadWithDelegate has run, its connection. dictionary() and the Dictionary constructor
 * round-trip the URL, method, headers and userInfo so that the issue can save pending downloads.
 * downloadWithDelegate queues the download in the shared Library, and cancel dequeues it and stops
 * any connection already created.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

/** One file that an Issue downloads (after NKAssetDownload): its request, the caller's userInfo and its connection. */
public class AssetDownload {
    private final Issue issue;
    private final URLRequest request;
    private Dictionary userInfo;
    private AssetURLConnectionDelegate delegate;
    private AssetURLConnection connection;

    AssetDownload(Issue issue, URLRequest request) {
        this.issue = issue;
        this.request = request;
    }

    /** A download saved by dictionary(). */
    AssetDownload(Issue issue, Dictionary saved) {
        // The saved URL, method and headers rebuild the request; the connection is not saved, so a
        // restored download has to be queued again.
        this(issue, new URLRequest(URLUtils.URLWithString(saved.stringForKey("URL"))));
        request.setHTTPMethod(saved.stringForKey("HTTPMethod"));
        request.setAllHTTPHeaderFields((Dictionary) saved.objectForKey("HTTPHeaderFields"));
        userInfo = (Dictionary) saved.objectForKey("userInfo");
    }

    Dictionary dictionary() {
        Dictionary saved = Dictionary.withObjectsAndKeys(request.URL().toString(), "URL", request.HTTPMethod(), "HTTPMethod",
                request.allHTTPHeaderFields(), "HTTPHeaderFields");
        if (userInfo != null)
            saved.setObject(userInfo, "userInfo");
        return saved;
    }

    public Issue issue() {
        return issue;
    }

    public URLRequest URLRequest() {
        return request;
    }

    public Dictionary userInfo() {
        return userInfo;
    }

    public void setUserInfo(Dictionary userInfo) {
        this.userInfo = userInfo;
        // Changing userInfo saves the issue so that its saved form stays current.
        issue.save();
    }

    synchronized AssetURLConnectionDelegate delegate() {
        return delegate;
    }

    /** Queues the download in the Library unless it is under way; the delegate hears of it on the main thread. */
    public synchronized void downloadWithDelegate(AssetURLConnectionDelegate delegate) {
        this.delegate = delegate;
        // A second call only replaces the delegate; the connection is created and queued once.
        if (connection == null) {
            connection = new AssetURLConnection(this);
            Library.sharedLibrary().enqueue(this);
        }
    }

    void start() {
        // connection is null until downloadWithDelegate has run, so start must come after it.
        connection.start();
    }

    void cancel() {
        Library.sharedLibrary().dequeue(this);
        // Read once so that the null check and the cancel call see the same connection.
        AssetURLConnection started = connection;
        if (started != null)
            started.cancel();
    }
}
