/*
 * Parses XML bytes into a namespace-aware DOM and turns XPath matches into nodes, strings, URLs,
 * dates and dictionaries. Each value query runs through nodesFromQuery, and the single-value forms
 * take the first node it returns. The prefix map is shared with the XPath evaluator through the
 * NamespaceContext installed in the constructor, so a prefix registered at any time applies to
 * every later query. The protected no-argument constructor leaves document null.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML document (parsed with namespaces) queried with XPath 1.0. Prefixes used in queries are registered with
 * registerNamespacePrefix; queries without a context node start at the document. Queries that match nothing, and
 * every query on data that did not parse, give null.
 */
public class XMLDOMParser {
    /**
     * Stays null when parsing failed or no data was given. The no-context query methods then hand
     * the null node to nodesFromQuery, which returns null.
     */
    protected Document document;
    protected URL baseURL;

    /**
     * Prefix-to-URI map, read on every lookup by the NamespaceContext below.
     */
    private final HashMap<String, String> namespaces = new HashMap<String, String>();
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    protected XMLDOMParser() {
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                String uri = namespaces.get(prefix);
                // An unregistered prefix maps to the empty namespace URI instead of null, as
                // NamespaceContext requires. A query using such a prefix matches only names in no
                // namespace.
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                // Reverse lookup scans every entry. When several prefixes share one URI, which one
                // is returned follows HashMap iteration order.
                for (String prefix : namespaces.keySet())
                    if (namespaces.get(prefix).equals(namespaceURI))
                        return prefix;
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                ArrayList<String> prefixes = new ArrayList<String>();
                for (String prefix : namespaces.keySet())
                    if (namespaces.get(prefix).equals(namespaceURI))
                        prefixes.add(prefix);
                return prefixes.iterator();
            }
        });
    }

    public XMLDOMParser(byte[] data) {
        this();
        if (data != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Without namespace awareness, elements would not carry namespace URIs, and
                // prefixed XPath queries could not match them.
                factory.setNamespaceAware(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // an external DTD (a plist's DOCTYPE) is not fetched
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                document = builder.parse(new ByteArrayInputStream(data));
            } catch (Exception e) {
                // Any configuration or parse failure leaves document null, so later queries return
                // null instead of throwing.
                document = null;
            }
        }
    }

    public void registerNamespacePrefix(String prefix, String namespaceURI) {
        namespaces.put(prefix, namespaceURI);
    }

    public URL baseURL() {
        return baseURL;
    }

    /** The URL that relative URLs found by urlFromQuery are resolved against. */
    public void setBaseURL(URL url) {
        baseURL = url;
    }

    /* Nodes */

    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, document);
    }

    public Node[] nodesFromQuery(String query, Node node) {
        // A null context node, including the document of unparsed data, returns null at once.
        if (node == null)
            return null;
        try {
            // The query is evaluated as NODESET, so an expression yielding a number or string,
            // such as "count(//a)", raises XPathExpressionException and also gives null.
            NodeList list = (NodeList) xpath.evaluate(query, node, XPathConstants.NODESET);
            // An empty match gives null, never an empty array, so callers check for null only.
            if (list == null || list.getLength() == 0)
                return null;
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++)
                nodes[i] = list.item(i);
            return nodes;
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    public Node nodeFromQuery(String query) {
        return nodeFromQuery(query, document);
    }

    public Node nodeFromQuery(String query, Node node) {
        Node[] nodes = nodesFromQuery(query, node);
        // Returns the first node of the set, e.g. the first of several items matched by "//item".
        return nodes != null ? nodes[0] : null;
    }

    /* Values */

    /** The text of the first node found (an element's text, an attribute's value); "" for an empty element. */
    public String stringFromQuery(String query) {
        return stringFromQuery(query, document);
    }

    public String stringFromQuery(String query, Node node) {
        Node found = nodeFromQuery(query, node);
        // getTextContent joins all descendant text, so <a>x<b>y</b></a> gives "xy".
        return found != null ? found.getTextContent() : null;
    }

    /** The text of each node found. */
    public ArrayList<String> stringsFromXPath(String query) {
        // Always evaluated from the document; this method has no context-node form.
        Node[] nodes = nodesFromQuery(query);
        if (nodes == null)
            return null;
        ArrayList<String> strings = new ArrayList<String>(nodes.length);
        for (Node n : nodes)
            strings.add(n.getTextContent());
        return strings;
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, document);
    }

    public URL urlFromQuery(String query, Node node) {
        String string = stringFromQuery(query, node);
        // Surrounding whitespace is trimmed before resolving, so " a.html\n" is resolved like
        // "a.html".
        return string != null ? URLUtils.URLWithString(string.trim(), baseURL) : null;
    }

    public Date dateFromQuery(String query) {
        return dateFromQuery(query, document);
    }

    public Date dateFromQuery(String query, Node node) {
        // No null check here: the string from stringFromQuery goes straight to the ISO 8601
        // parser, null included.
        return DateUtils.parseISO8601DateTime(stringFromQuery(query, node));
    }

    /** For each node found, its text under the key that keyQuery finds from it (e.g. "@name"). */
    public Dictionary dictionaryFromQuery(String query, String keyQuery) {
        Node[] nodes = nodesFromQuery(query);
        if (nodes == null)
            return null;
        Dictionary dictionary = new Dictionary();
        for (Node n : nodes) {
            // keyQuery is evaluated relative to each found node, and a node whose key query
            // matches nothing is skipped.
            String key = stringFromQuery(keyQuery, n);
            if (key != null)
                dictionary.setObject(n.getTextContent(), key);
        }
        return dictionary;
    }

    /**
     * Atom-style categories (&lt;category scheme="..." term="..."/&gt;): each scheme with the list of its terms
     * (a category without a scheme is listed under "").
     */
    @SuppressWarnings("unchecked")
    public Dictionary categoriesFromQuery(String query) {
        Node[] nodes = nodesFromQuery(query);
        if (nodes == null)
            return null;
        Dictionary categories = new Dictionary();
        for (Node n : nodes) {
            // A category without a term attribute is skipped entirely.
            String term = stringFromQuery("@term", n);
            if (term == null)
                continue;
            String scheme = stringFromQuery("@scheme", n);
            if (scheme == null)
                scheme = "";
            // The cast relies on every value in this dictionary being a list that this method
            // stored. Terms are appended to that same list, so two categories with scheme "s" and
            // terms "a" and "b" give s → [a, b].
            ArrayList<String> terms = (ArrayList<String>) categories.objectForKey(scheme);
            if (terms == null) {
                terms = new ArrayList<String>();
                categories.setObject(terms, scheme);
            }
            terms.add(term);
        }
        return categories;
    }
}
