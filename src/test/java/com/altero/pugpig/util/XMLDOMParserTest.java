/*
 * Runs XPath queries through XMLDOMParser against two inline documents: a subscription answer with
 * no namespace and an Atom feed in a default namespace. Queries return strings, string lists,
 * Nodes, dates, URLs or Dictionary groupings, and some take a context node so that later queries
 * run relative to nodes found earlier. For the feed, the namespace prefix and base URL have to be
 * registered before any prefixed query or relative link can resolve. Input that is not XML, or
 * null, gives null answers instead of exceptions.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Node;

public class XMLDOMParserTest {
    /**
     * Two category elements share the tier scheme so that grouping must merge their terms, and the
     * empty element separates "no text" from "no node".
     */
    private static final String SUBSCRIPTION =
            "<subscription state=\"active\" message=\"Welcome\">"
            + "<issues><issue>com.example.issue1</issue><issue>com.example.issue2</issue></issues>"
            + "<userinfo>"
            + "<category scheme=\"http://schema.pugpig.com/attribute/tier\" term=\"gold\"/>"
            + "<category scheme=\"http://schema.pugpig.com/attribute/tier\" term=\"print\"/>"
            + "<category scheme=\"http://schema.pugpig.com/attribute/first_name\" term=\"Ann\"/>"
            + "</userinfo>"
            + "<header name=\"X-Token\">abc</header><header name=\"X-User\">7</header>"
            + "<empty/>"
            + "</subscription>";

    private static final String FEED =
            "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
            + "<entry><id>e1</id><updated>2024-03-01T09:30:00Z</updated>"
            + "<link rel=\"alternate\" href=\"pages/e1.html\"/>"
            + "<link rel=\"enclosure\" type=\"application/zip\" href=\"https://cdn.example.com/e1.zip\" length=\"10\"/></entry>"
            + "<entry><id>e2</id></entry>"
            + "</feed>";

    @Test
    public void stringQueriesGiveTextAttributesOrNull() {
        XMLDOMParser parser = new XMLDOMParser(SUBSCRIPTION.getBytes());
        assertEquals("active", parser.stringFromQuery("/subscription/@state"));
        // XPath positions start at 1, so issue[2] selects the second issue.
        assertEquals("com.example.issue2", parser.stringFromQuery("/subscription/issues/issue[2]"));
        // An element that exists without text gives an empty string, while a path that matches
        // nothing gives null.
        assertEquals("", parser.stringFromQuery("/subscription/empty"));
        assertNull(parser.stringFromQuery("/subscription/missing"));
        assertEquals(Arrays.asList("com.example.issue1", "com.example.issue2"), parser.stringsFromXPath("/subscription/issues/issue"));
        assertNull(parser.stringsFromXPath("/subscription/issues/none"));
    }

    @Test
    public void categoriesAreGroupedBySchemeAsTermLists() {
        // Terms are collected per scheme in document order, so the tier scheme gets ["gold",
        // "print"] and the map holds two keys, not three.
        Dictionary categories = new XMLDOMParser(SUBSCRIPTION.getBytes()).categoriesFromQuery("/subscription/userinfo/category");
        assertEquals(2, categories.count());
        assertEquals(Arrays.asList("gold", "print"), categories.objectForKey("http://schema.pugpig.com/attribute/tier"));
        assertEquals(Arrays.asList("Ann"), categories.objectForKey("http://schema.pugpig.com/attribute/first_name"));
    }

    @Test
    public void dictionaryQueriesKeyEachNodeByTheKeyQuery() {
        // The key query "@name" is evaluated relative to each matched header node, and that node's
        // text becomes the value.
        Dictionary headers = new XMLDOMParser(SUBSCRIPTION.getBytes()).dictionaryFromQuery("/subscription/header", "@name");
        assertEquals("abc", headers.stringForKey("X-Token"));
        assertEquals("7", headers.stringForKey("X-User"));
    }

    @Test
    public void prefixedQueriesUseRegisteredNamespacesAndContextNodes() throws Exception {
        XMLDOMParser feed = new XMLDOMParser(FEED.getBytes());
        // Without a prefix, XPath names match only elements in no namespace, and every element
        // here is in the Atom namespace, so nothing is found.
        assertNull(feed.nodesFromQuery("/feed/entry"));
        feed.registerNamespacePrefix("atom", "http://www.w3.org/2005/Atom");
        // The base URL resolves relative hrefs: "pages/e1.html" against ".../editions/feed.xml"
        // yields ".../editions/pages/e1.html".
        feed.setBaseURL(new URL("https://example.com/editions/feed.xml"));

        Node[] entries = feed.nodesFromQuery("/atom:feed/atom:entry");
        assertEquals(2, entries.length);
        // Given entries[1] as the context node, "atom:id" is read relative to that entry and
        // yields "e2".
        assertEquals("e2", feed.stringFromQuery("atom:id", entries[1]));
        // The timestamp ends in Z, so it is read as UTC and compared by its millisecond value.
        assertEquals(new Date(1709285400000L), feed.dateFromQuery("atom:updated", entries[0]));
        assertEquals("https://example.com/editions/pages/e1.html",
                feed.urlFromQuery("atom:link[@rel='alternate']/@href", entries[0]).toExternalForm());
        Node[] zips = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entries[0]);
        assertEquals("10", feed.stringFromQuery("@length", zips[0]));
        // The second entry has no link, so a single-node query against it gives null.
        assertNull(feed.nodeFromQuery("atom:link", entries[1]));
    }

    @Test
    public void dataThatIsNoXMLAnswersNull() {
        // Bytes that do not parse answer null for every query type rather than throwing.
        XMLDOMParser parser = new XMLDOMParser("not xml".getBytes());
        assertNull(parser.stringFromQuery("/subscription/@state"));
        assertNull(parser.nodesFromQuery("resources/string"));
        assertNull(new XMLDOMParser(null).stringFromQuery("/a"));
    }
}
