/*
 * Wraps one entry node of a parsed Atom feed and answers questions about it by running XPath-style
 * queries relative to that node through the owning feed's helpers. Every accessor ends in
 * stringFromQuery, urlFromQuery, dateFromQuery or the feed's nodesFromQuery, so prefixes such as
 * atom must already be registered on the feed. Tombstone deleted-entry nodes use the same wrapper
 * and are read through deletedEntry, deletedDate and deletedUniqueId.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AtomEntry {
	protected AtomFeed feed;
	protected Node node;
	
	/**
	 * AtomFeed.entryAtIndex builds these from the entry nodes it collected.
	 */
	AtomEntry(AtomFeed f, Node n) {
		feed = f;
		node = n;
	}
	
	public URL alternateLink() {
		// Matches links whose rel is 'alternate' or missing, since Atom treats an absent rel as
		// alternate.
		return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
	}
	
	/**
	 * Returns one Dictionary per matched node that has at least one attribute with a non-null name
	 * and value, keyed by attribute name. Nodes without such attributes are skipped, and null is
	 * returned rather than an empty list when nothing qualifies.
	 */
	public ArrayList<Dictionary> attributesForNodeFromQuery(String query) {
		ArrayList<Dictionary> array = null;
		Node[] nodes = feed.nodesFromQuery(query, node);
		if (nodes != null && nodes.length != 0) {
            array = null;
			for (Node n : nodes) {
				NamedNodeMap attributes = n.getAttributes();
                Dictionary dict = null;
				for (int i = 0; i < attributes.getLength(); ++i) {
					Attr attr = (Attr)attributes.item(i);
					String name = attr.getName();
					String value = attr.getValue();
					if (name != null && value != null) {
                        // The dictionary and the list are created lazily, so a node with no usable
                        // attributes adds nothing.
                        if (dict == null) {
                            if (array == null) {
                                array = new ArrayList<Dictionary>(nodes.length);
                            }
                            dict = new Dictionary();
                            array.add(dict);
                        }
						dict.setObject(value, name);
					}
				}
			}
		}
		return array;
	}
	
	public String author() {
		return stringFromQuery("atom:author/atom:name");
	}

    public ArrayList<String> categories() {
        return categoriesWithScheme(null);
    }

    public ArrayList<String> categoriesWithScheme(String scheme) {
        ArrayList<String> array = null;
		// Without a scheme every category matches; each result is the category's term attribute.
		String query = scheme == null ? "atom:category" :
				String.format("atom:category[@scheme='%s']", scheme);
        Node[] nodes = feed.nodesFromQuery(query, node);
        if (nodes != null && nodes.length != 0) {
            array = new ArrayList<String>(nodes.length);
            for (Node n : nodes) {
                array.add(feed.stringFromQuery("@term", n));
            }
        }
        return array;
    }

	public String category() {
		return categoryWithScheme(null);
	}

    public String categoryWithScheme(String scheme) {
        ArrayList<String> categories = categoriesWithScheme(scheme);
        // Takes the first category in query result order, or null when none match.
        return categories != null && categories.size() > 0 ? categories.get(0) : null;
    }

	public Date dateFromQuery(String query) {
		return feed.dateFromQuery(query, node);		
	}

	public Date deletedDate() {
		return dateFromQuery("@when");
	}
	
	public boolean deletedEntry() {
		// Tombstones are at:deleted-entry elements, whose local name is deleted-entry; ordinary
		// entries are named entry.
		return node.getLocalName().equals("deleted-entry");
	}

	public String deletedUniqueId() {
		return stringFromQuery("@ref");
	}
	
	public AtomFeed feed() {
		return feed;
	}

	public Node node() {
		return node;
	}

	public Date publishedDate() {
		return dateFromQuery("atom:published");
	}

    public URL relatedLinkOfType(String type) {
        String query = String.format("atom:link[@rel='related' and @type='%s']/@href", type);
        return urlFromQuery(query);
    }

	public String stringFromQuery(String query) {
		return feed.stringFromQuery(query, node);
	}
	
	public String summary() {
		return stringFromQuery("atom:summary");
	}
	
	public String title() {
		return stringFromQuery("atom:title");
	}
	
	public String uniqueId() {
		return stringFromQuery("atom:id");
	}
	
	public Date updatedDate() {
		return dateFromQuery("atom:updated");	
	}
	
	public URL urlFromQuery(String query) {
		return feed.urlFromQuery(query, node);
	}
	
	public Date validityDate() {
		return dateFromQuery("dcterms:valid");
	}
}
