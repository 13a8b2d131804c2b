/*
 * Turns an Atom feed into pages. initWithFeed records one page URL for each entry, and each
 * metadata method maps its page number back to the entry at the same index, returning null for
 * numbers out of range. Categories are read by scheme from the entry, and links are found by an
 * XPath query on the entry's node for their rel value.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * The pages of an edition's Atom feed: an entry a page, at the entry's alternate link, with the entry's title, summary,
 * author and dates, its categories as properties by scheme, and its links by relation.
 */
public class AtomFeedDataSource extends PageListDataSource {
	/**
	 * Category schemes whose term gives the page's section and page type.
	 */
	private static final String sectionScheme = "http://schema.pugpig.com/section";
	private static final String pageTypeScheme = "http://schema.pugpig.com/pagetype";

	protected AtomFeed feed;

	public AtomFeedDataSource initWithFeed(AtomFeed feed) {
		this.feed = feed;
		// An entry without an alternate link still adds a null URL, so page numbers keep matching
		// entry indexes.
		ArrayList<URL> urls = new ArrayList<URL>();
		for (int i = 0; i < feed.numberOfEntries(); i++)
			urls.add(feed.entryAtIndex(i).alternateLink());
		setPageURLs(urls);
		return this;
	}

	public AtomEntry entryForPageNumber(int pageNumber) {
		// The bounds come from the page list, which initWithFeed sized to the feed's entry count.
		return pageNumber >= 0 && pageNumber < numberOfPages() ? feed.entryAtIndex(pageNumber) : null;
	}

	@Override
	public String titleForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.title() : null;
	}

	@Override
	public String summaryForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.summary() : null;
	}

	@Override
	public String authorForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.author() : null;
	}

	@Override
	public Date dateForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		if (entry == null)
			return null;
		Date published = entry.publishedDate();
		// The published date wins; the updated date is used only when there is none.
		return published != null ? published : entry.updatedDate();
	}

	@Override
	public String sectionForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.categoryWithScheme(sectionScheme) : null;
	}

	@Override
	public String pageTypeForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.categoryWithScheme(pageTypeScheme) : null;
	}

	@Override
	public String uniqueIdForPageNumber(int pageNumber) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.uniqueId() : null;
	}

	/** The entry's bookmark link: the page's permanent address on the web. */
	@Override
	public URL externalURLForPageNumber(int pageNumber) {
		return linkForPageNumber(pageNumber, "bookmark");
	}

	@Override
	public Dictionary propertiesForPageNumber(int pageNumber) {
		if (entryForPageNumber(pageNumber) == null)
			return null;
		// XPath positions start at 1, so page 0 selects the first element of the entries and
		// deleted entries taken together in document order. A page with an entry but no categories
		// gets an empty dictionary, not null.
		Dictionary properties = feed.categoriesFromQuery(String.format(Locale.US, "(/atom:feed/atom:entry|/atom:feed/at:deleted-entry)[%d]/atom:category", pageNumber + 1));
		return properties != null ? properties : new Dictionary();
	}

	@Override
	public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		return entry != null ? entry.categoriesWithScheme(scheme) : null;
	}

	@Override
	public Dictionary relatedLinksForPageNumber(int pageNumber) {
		Node[] links = linkNodes(pageNumber, "related");
		if (links == null)
			return null;
		Dictionary relatedLinks = new Dictionary();
		for (Node link : links) {
			// Links without a type are skipped; each link kept is stored under its type.
			String type = feed.stringFromQuery("@type", link);
			if (type != null)
				relatedLinks.setObject(feed.urlFromQuery("@href", link), type);
		}
		return relatedLinks;
	}

	/** The hrefs of the entry's links whose rel is this relationship (e.g. "enclosure", "alternate/pdf", "icon"). */
	@Override
	public ArrayList<URL> linksForPageNumber(int pageNumber, String relationship) {
		Node[] links = linkNodes(pageNumber, relationship);
		if (links == null)
			return null;
		ArrayList<URL> urls = new ArrayList<URL>(links.length);
		for (Node link : links) {
			URL url = feed.urlFromQuery("@href", link);
			if (url != null)
				urls.add(url);
		}
		// An empty list becomes null, so linkForPageNumber can take the first element of any list
		// it gets.
		return urls.isEmpty() ? null : urls;
	}

	private Node[] linkNodes(int pageNumber, String relationship) {
		AtomEntry entry = entryForPageNumber(pageNumber);
		// The query is relative to the entry's node, so only that entry's own link elements are
		// matched.
		return entry != null ? feed.nodesFromQuery(String.format("atom:link[@rel='%s']", relationship), entry.node()) : null;
	}
}
