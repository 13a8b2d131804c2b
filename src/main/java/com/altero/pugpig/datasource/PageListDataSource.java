/*
 * Holds the page URLs in order, plus a lookup from each URL's lowercased path and query to its
 * page number. Subclasses call setPageURLs once they have built their list, and every metadata
 * method here returns null for them to override.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** Pages that are only a list of URLs, with no metadata: the base of the edition formats' data sources. */
abstract class PageListDataSource implements DocumentExtendedDataSource {
	private ArrayList<URL> pageURLs = new ArrayList<URL>();
	private final HashMap<String, Integer> pageNumbers = new HashMap<String, Integer>();

	/**
	 * The list is kept as given, not copied; null becomes an empty list.
	 */
	protected void setPageURLs(ArrayList<URL> urls) {
		pageURLs = urls != null ? urls : new ArrayList<URL>();
		pageNumbers.clear();
		// Filling from the end lets lower indexes overwrite higher ones, so a URL that appears at
		// pages 2 and 5 maps to 2. Null URLs keep their place in the list but get no key.
		for (int i = pageURLs.size() - 1; i >= 0; i--)
			if (pageURLs.get(i) != null)
				pageNumbers.put(pageKey(pageURLs.get(i)), i);
	}

	// pages are matched on path and query, without case, as KGFilteredDataSource matches them
	private static String pageKey(URL url) {
		String query = url.getQuery();
		// For example, path /Ed/Page.html with query a=1 gives the key /ed/page.html?a=1; the
		// fragment plays no part.
		return (query == null ? url.getPath() : url.getPath() + "?" + query).toLowerCase(Locale.US);
	}

	@Override
	public int numberOfPages() {
		return pageURLs.size();
	}

	@Override
	public URL urlForPageNumber(int pageNumber) {
		return pageNumber >= 0 && pageNumber < pageURLs.size() ? pageURLs.get(pageNumber) : null;
	}

	@Override
	public int pageNumberForURL(URL url) {
		Integer pageNumber = url != null ? pageNumbers.get(pageKey(url)) : null;
		return pageNumber != null ? pageNumber : -1;
	}

	@Override
	public String titleForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public String summaryForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public String authorForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public Date dateForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public String sectionForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public String pageTypeForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public String uniqueIdForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public URL externalURLForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public Dictionary propertiesForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
		return null;
	}

	@Override
	public Dictionary relatedLinksForPageNumber(int pageNumber) {
		return null;
	}

	@Override
	public URL linkForPageNumber(int pageNumber, String relationship) {
		ArrayList<URL> links = linksForPageNumber(pageNumber, relationship);
		// Relies on linksForPageNumber returning null rather than an empty list.
		return links != null ? links.get(0) : null;
	}

	@Override
	public ArrayList<URL> linksForPageNumber(int pageNumber, String relationship) {
		return null;
	}
}
