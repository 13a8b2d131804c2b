package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class URLUtilsTest {

    @Test
    public void relativeStringsResolveAgainstTheBase() {
        // The base ends in a file name, so relative strings replace that last component.
        URL base = URLUtils.URLWithString("https://example.com/bolt/config/3/android/config.json");
        assertEquals("https://example.com/bolt/config/3/android/timelines.json", URLUtils.URLWithString("timelines.json", base).toExternalForm());
        // "../" climbs out of android/, leaving config/3/.
        assertEquals("https://example.com/bolt/config/3/feed.xml", URLUtils.URLWithString("../feed.xml", base).toExternalForm());
        assertEquals("https://example.com/img/a.png", URLUtils.URLWithString("/img/a.png", base).toExternalForm());
        // A leading // keeps the base's scheme but takes a new host.
        assertEquals("https://cdn.example.org/x", URLUtils.URLWithString("//cdn.example.org/x", base).toExternalForm());
        assertEquals("http://other.com/y", URLUtils.URLWithString("http://other.com/y", base).toExternalForm());
        // An empty string resolves to the base itself.
        assertEquals(base.toExternalForm(), URLUtils.URLWithString("", base).toExternalForm());
    }

    @Test
    public void stringsThatAreNoURLGiveNull() {
        assertNull(URLUtils.URLWithString(null));
        // A relative string with no base cannot form a URL, so the result is null.
        assertNull(URLUtils.URLWithString("timelines.json"));
        assertNull(URLUtils.URLWithString("", null));
    }

    @Test
    public void schemesWithoutAHandlerStillMakeURLs() {
        // The custom scheme still splits into protocol, host and query, although java.net.URL has
        // no handler for it.
        URL url = URLUtils.URLWithString("newsreader://feed/news?story=1");
        assertEquals("newsreader", url.getProtocol());
        assertEquals("feed", url.getHost());
        assertEquals("story=1", url.getQuery());
    }

    @Test
    public void pathComponentsAreAddedAndRemoved() throws Exception {
        URL url = new URL("https://example.com/issues/42/feed.xml");
        // Deleting the last component keeps the trailing slash.
        assertEquals("https://example.com/issues/42/", URLUtils.URLByDeletingLastPathComponent(url).toExternalForm());
        // Appending extends the full path, even one that ends in a file name.
        assertEquals("https://example.com/issues/42/feed.xml/ImageStore", URLUtils.URLByAppendingPathComponent(url, "ImageStore").toExternalForm());
        assertEquals("feed.xml", URLUtils.URLLastPathComponent(url));
        assertEquals("xml", URLUtils.URLPathExtension(url));
    }

    @Test
    public void fileURLsAreRecognisedAndGiveTheirPath() {
        URL url = URLUtils.fileURLWithPath("/data/files/doc");
        assertTrue(URLUtils.isFileURL(url));
        assertEquals("/data/files/doc", URLUtils.filePathFromURL(url));
        assertFalse(URLUtils.isFileURL(URLUtils.URLWithString("https://example.com/")));
        assertNull(URLUtils.filePathFromURL(URLUtils.URLWithString("https://example.com/")));
        // Two file URLs built from the same path compare equal.
        assertTrue(URLUtils.URLIsEqualToURL(url, URLUtils.fileURLWithPath("/data/files/doc")));
    }

    @Test
    public void queryParametersAreDecoded() {
        // Values are percent-decoded with + read as a space; a parameter without = maps to an
        // empty string.
        Dictionary parameters = URLUtils.URLQueryParameters(URLUtils.URLWithString("pugpig://pugpigPredicate?predicate=a%3D1&url=http%3A%2F%2Fx.com%2Fp+q&flag"));
        assertEquals("a=1", parameters.objectForKey("predicate"));
        assertEquals("http://x.com/p q", parameters.objectForKey("url"));
        assertEquals("", parameters.objectForKey("flag"));
    }
}
