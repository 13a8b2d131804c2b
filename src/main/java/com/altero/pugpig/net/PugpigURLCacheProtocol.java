/*
 * Serves cached document assets under a private kgdoccache scheme. cacheURLForURL rewrites an
 * ordinary URL so that its host becomes the hashCode of the owning DocumentCache. cacheForURL
 * later maps that host back to a cache by comparing it with the hashCode of each cache held by the
 * shared DocumentManager's documents. The bytes are then read with that cache's dataForURL, either
 * as a WebView WebResourceResponse through responseForURL or as a stream through the URLConnection
 * that Handler opens.
 */
package com.altero.pugpig.net;

import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Iterator;
import java.util.regex.Pattern;

public class PugpigURLCacheProtocol extends URLConnection {

    /**
     * Captures everything after the first slash that follows the host, so the path and query
     * survive the rewrite while the scheme and host are dropped.
     */
    private static final Pattern urlRegEx = Pattern.compile("[^:]+://[^/]+/(.*)");

    // Static cache methods

    private static DocumentCache cacheForURL(URL aURL) {

        String hostString = aURL.getHost();
        int integerValue = StringUtils.stringIntegerValue(hostString);

        for (Document document : DocumentManager.sharedManager().documents) {

            DocumentCache cache = document.cache;

            // Returns the first document cache whose hashCode equals the number parsed from the
            // host, and null when none matches.
            if (cache.hashCode() == integerValue)
                return cache;

        }

        return null;

    }

    public static URL cacheURLForURL(URL originalURL, DocumentCache cache) {

        String urlString = originalURL.toString();

        if (urlString == null)
            return null;

        String format = "kgdoccache://%d/$1";

        format = StringUtils.machineFormat(format, cache.hashCode());

        urlString = urlRegEx.matcher(urlString).replaceAll(format);

        return URLUtils.URLWithString(urlString);

    }

    public static boolean canInitWithURL(URL aURL) {

        return aURL.getProtocol().equals("kgdoccache");

    }

    // WebResponse creation

    public static WebResourceResponse responseForURL(URL aURL) {

        DocumentCache cache = cacheForURL(aURL);

        if (cache == null)
            return null;

        byte[] data = cache.dataForURL(aURL);

        if (data == null)
            Helper.Log("Asset not cached: %s", aURL);

        String mimeType = null;

        Dictionary headerFields = cache.headerFieldsForURL(aURL);

        if (headerFields != null) {

            // Only the media type before the first ';' is kept, trimmed, so "text/css;
            // charset=utf-8" yields "text/css". With no headers or no Content-Type, the type falls
            // back to text/html.
            String contentType = (String)headerFields.objectForKey("Content-Type");

            if (contentType != null) {

                Iterator<String> pieces = StringUtils.componentsSeparatedByString(contentType, ";").iterator();

                if (pieces.hasNext())
                    mimeType = StringUtils.stringByTrimmingWhitespaceCharacters(pieces.next());

            }

        }

        if (mimeType == null)
            mimeType = "text/html";

        // Missing data yields null rather than an empty response, after being logged above.
        if (data != null)
            return new WebResourceResponse(mimeType, "", new ByteArrayInputStream(data));
        else
            return null;

    }

    // URLConnection overrides

    public PugpigURLCacheProtocol(URL url) {

        super(url);

    }

    @Override
    public void connect() {

    }

    @Override
    public InputStream getInputStream() {

        DocumentCache cache = cacheForURL(url);

        byte[] data = cache != null ? cache.dataForURL(url) : null;

        // Unlike responseForURL, an unknown cache or an uncached asset gives an empty stream
        // instead of null.
        if (data == null)
            data = new byte[0];

        return new ByteArrayInputStream(data);

    }

    static public class Handler extends URLStreamHandler {

        private final ClassLoader classLoader;

        public Handler() {

            classLoader = Handler.class.getClassLoader();

        }

        @Override
        protected URLConnection openConnection(URL url) {

            return new PugpigURLCacheProtocol(url);

        }

    }

}
