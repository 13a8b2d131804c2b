package com.altero.pugpig.datasource;

import java.net.URL;

/** An edition's pages, in reading order, each with the URL of its content. */
public interface DocumentDataSource {

	int numberOfPages();

	URL urlForPageNumber(int pageNumber);

	/** The page whose URL has this path and query (the fragment is ignored), or -1. */
	int pageNumberForURL(URL url);
}
