package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/** A data source that also gives each page's metadata: titles, categories (properties by scheme) and links by relation. */
public interface DocumentExtendedDataSource extends DocumentDataSource {

	String titleForPageNumber(int pageNumber);

	String summaryForPageNumber(int pageNumber);

	String authorForPageNumber(int pageNumber);

	Date dateForPageNumber(int pageNumber);

	String sectionForPageNumber(int pageNumber);

	String pageTypeForPageNumber(int pageNumber);

	String uniqueIdForPageNumber(int pageNumber);

	/** The page's public (web) address, for sharing. */
	URL externalURLForPageNumber(int pageNumber);

	/** Each category scheme of the page with the list of its terms. */
	Dictionary propertiesForPageNumber(int pageNumber);

	/** The terms of the page's categories of this scheme, or null. */
	ArrayList propertiesForPageNumber(int pageNumber, String scheme);

	/** The page's related links: each link type with its URL. */
	Dictionary relatedLinksForPageNumber(int pageNumber);

	URL linkForPageNumber(int pageNumber, String relationship);

	ArrayList<URL> linksForPageNumber(int pageNumber, String relationship);
}
