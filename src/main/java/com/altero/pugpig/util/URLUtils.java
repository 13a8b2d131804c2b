package com.altero.pugpig.util;

import com.altero.pugpigbolt.util.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

/** URL helpers after NSURL. */
public class URLUtils {

    public static URL URLWithString(String string) {
        return URLWithString(string, null);
    }

    /**
     * The URL for the string, resolved against baseURL when it is relative; null if the string is null or no URL.
     * A scheme that has no stream handler (an app's deep link scheme, tel: ...) still makes a URL, that can't be opened.
     */
    public static URL URLWithString(String string, URL baseURL) {
        if (string == null)
            return null;
        try {
            // A null baseURL works for absolute strings. A relative string then fails here and
            // below, giving null.
            return new URL(baseURL, string);
        } catch (MalformedURLException e) {
            try {
                // Retried with PPDummyStreamHandler, which only helps when the protocol is
                // unknown.
                return new URL(baseURL, string, new PPDummyStreamHandler());
            } catch (MalformedURLException error) {
                return null;
            }
        }
    }

    public static URL fileURLWithPath(String path) {
        return FileUtils.fileURLWithPath(path);
    }

    public static boolean isFileURL(URL url) {
        return url != null && "file".equals(url.getProtocol());
    }

    public static String filePathFromURL(URL url) {
        if (!isFileURL(url))
            return null;
        try {
            // Going through URI decodes the escapes, so file:/a%20b gives "/a b". The fallback
            // keeps "%20".
            return url.toURI().getPath();
        } catch (URISyntaxException e) {
            return url.getPath();
        }
    }

    /** Compares the URLs' text (URL.equals would look the hosts up). */
    public static boolean URLIsEqualToURL(URL url1, URL url2) {
        if (url1 == null || url2 == null)
            return url1 == url2;
        return url1.toExternalForm().equals(url2.toExternalForm());
    }

    public static URL URLByAppendingPathComponent(URL url, String component) {
        return URLWithPath(url, StringUtils.stringByAppendingPathComponent(url.getPath(), component));
    }

    /** "http://host/a/b.xml" gives "http://host/a/". */
    public static URL URLByDeletingLastPathComponent(URL url) {
        String path = StringUtils.stringByDeletingLastPathComponent(url.getPath());
        return URLWithPath(url, path.endsWith("/") ? path : path + "/");
    }

    private static URL URLWithPath(URL url, String path) {
        try {
            // Keeps only the protocol, host and port. Any query, fragment or user info of url is
            // dropped.
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), path);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String URLLastPathComponent(URL url) {
        return StringUtils.stringLastPathComponent(url.getPath());
    }

    public static String URLPathExtension(URL url) {
        return StringUtils.stringPathExtension(url.getPath());
    }

    /** The query's parameters, decoded, as strings (the last one wins when a name repeats). */
    public static Dictionary URLQueryParameters(URL url) {
        Dictionary parameters = new Dictionary();
        String query = url.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                // "a=1&b&c=" gives a="1", b="" and c="". A pair with an empty name, such as "=x",
                // is skipped.
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                if (name != null && name.length() > 0)
                    parameters.setObject(equals < 0 ? "" : decode(pair.substring(equals + 1)), name);
            }
        }
        return parameters;
    }

    /** Decodes %XX escapes and '+' (form encoding, UTF-8); null if the string is null or badly escaped. */
    public static String decode(String string) {
        try {
            return string != null ? URLDecoder.decode(string, "UTF-8") : null;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }
}
