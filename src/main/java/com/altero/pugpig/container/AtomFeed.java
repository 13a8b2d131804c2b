/*
 * Parses Atom XML bytes and registers the atom and tombstone namespace prefixes. It then collects
 * the entry and deleted-entry nodes under the feed root so they can be read by index.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class AtomFeed extends XMLDOMParser {
	protected Node[] 		entries;	

	protected AtomFeed() {}
	
	public AtomFeed(String path) {
		this(URLUtils.fileURLWithPath(path));
	}

	public AtomFeed(URL url) {
		this(DataUtils.dataWithContentsOfURL(url));
		// The URL is recorded after parsing because the delegated constructor has to run first.
		setBaseURL(url);
	}

	public AtomFeed(byte[] d) {
		super(d);
		registerNamespacePrefix("atom", "http://www.w3.org/2005/Atom");
		registerNamespacePrefix("at", "http://purl.org/atompub/tombstones/1.0");
		entries = nodesFromQuery("/atom:feed/atom:entry|/atom:feed/at:deleted-entry");
	}

	public AtomEntry entryAtIndex(int index) {
		// The index must be below numberOfEntries; each call makes a fresh wrapper.
		Node node = entries[index];
		return new AtomEntry(this, node);
	}
	
	public int numberOfEntries() {
		return entries != null ? entries.length : 0;
	}

}
