/*
 * Identifies a page by its URL plus an optional unique id, so the same page can be found again
 * when several pages share a URL. Tokens are made from a page number of a data source and resolved
 * back to a page number. They are saved to and restored from a Dictionary under the keys "url" and
 * "uniqueId". Equality and hashing use both fields.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPUniquePageToken {
	private static final String kUniqueTokenURLKey = "url";
	private static final String kUniqueTokenIdKey = "uniqueId";
	private URL url = null;
	private String uniqueId = null;

	/**
	 * Starts from the data source's page for the URL. When the source is extended and the token
	 * has an id, it scans forward from that page to the first page whose id matches. For example,
	 * if the URL maps to page 3 and the id is on page 5, it returns 5, and it returns -1 if no
	 * page at or after 3 matches.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource) {
		if (token == null || dataSource == null)
			return -1;
		
		int pageNumber = dataSource.pageNumberForURL(token.url);
		if (pageNumber == -1 || (dataSource instanceof DocumentExtendedDataSource == false) || token.uniqueId == null)
			return pageNumber;

		for ( ; pageNumber < dataSource.numberOfPages(); pageNumber++) {
			String uniqueId = ((DocumentExtendedDataSource)dataSource).uniqueIdForPageNumber(pageNumber);
			if (token.uniqueId.equals(uniqueId))
				return pageNumber;
		}
		
		return -1;
	}
	
	/**
	 * Scans pages from 0 for the first page whose links, filtered by the predicate string, contain
	 * the token's URL. The uniqueId is not used here.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken token, String predicate, DocumentExtendedDataSource dataSource) {
		if (token == null || dataSource == null)
			return -1;

		for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
			ArrayList<URL> linksOnPage = dataSource.linksForPageNumber(pageNumber, predicate);
			if (linksOnPage != null) {
				if (linksOnPage.contains(token.url))
					return pageNumber;
			}
		}
		
		return -1;
	}

	public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
		// Returns null for a page number out of range or a page without a URL. The id is filled
		// only for extended data sources.
		if (dataSource == null || pageNumber <= -1 || pageNumber >= dataSource.numberOfPages())
			return null;
		
		PPUniquePageToken uniquePageToken = new PPUniquePageToken();
		uniquePageToken.url = dataSource.urlForPageNumber(pageNumber);
		if (uniquePageToken.url == null) {
			return null;
		} else if (dataSource instanceof DocumentExtendedDataSource) {
			uniquePageToken.uniqueId = ((DocumentExtendedDataSource)dataSource).uniqueIdForPageNumber(pageNumber);
		}
		
		return uniquePageToken;
	}
	
	/**
	 * Searches outward from the proposed page. At radius r it checks page p-r, then p+r when r>0,
	 * and takes the first page whose shuffleForPageNumber is -1. The loop stops as soon as either
	 * side leaves the range, keeping the proposed page. With 10 pages and p=4, it checks 4, then 3
	 * and 5, and so on, and at r=5 it breaks with 4. A proposed page of 12 breaks at once, and the
	 * result is null.
	 */
	public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource, int proposedPageNumber) {
		if (dataSource == null || (dataSource instanceof DocumentExtendedDataSource == false) || dataSource.numberOfPages() <= 0)
			return null;
		
		int radius = 0;
		while (true) {
			int beforePage = proposedPageNumber - radius;
			int afterPage = proposedPageNumber + radius;
			if (beforePage < 0 || afterPage >= dataSource.numberOfPages())
				break;
			else if (beforePage >= 0 && PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource) dataSource, beforePage) == -1) {
				proposedPageNumber = beforePage;
				break;
			} else if (radius != 0 && afterPage < dataSource.numberOfPages() && PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource) dataSource, afterPage) == -1) {
				proposedPageNumber = afterPage;
				break;
			}

			radius++;
		}
	
		return uniquePageTokenForPageNumber(proposedPageNumber, dataSource);	
	}
	
	public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary uniquePageTokenDictionary, DocumentCache cache) {
		if (uniquePageTokenDictionary == null)
			return null;
		
		PPUniquePageToken token = new PPUniquePageToken();
		
		// A missing key leaves that field null.
		token.url = (URL) uniquePageTokenDictionary.objectForKey(kUniqueTokenURLKey);
		token.uniqueId = (String) uniquePageTokenDictionary.objectForKey(kUniqueTokenIdKey);
		
		return token;
	}
	
	/**
	 * Same as uniquePageTokenForPageNumber but never sets the id, so this token resolves by URL
	 * alone.
	 */
	public static PPUniquePageToken uniqueURLPageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
		if (dataSource == null || pageNumber <= -1 || pageNumber >= dataSource.numberOfPages())
			return null;
		
		PPUniquePageToken uniquePageToken = new PPUniquePageToken();
		uniquePageToken.url = dataSource.urlForPageNumber(pageNumber);
		if (uniquePageToken.url == null) {
			return null;
		}
		
		return uniquePageToken;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || (o instanceof PPUniquePageToken == false))
			return false;
		if (o == this)
			return true;
		
		PPUniquePageToken token = (PPUniquePageToken) o;

		// Ids must both be null or be equal, and URLs are compared through
		// URLUtils.URLIsEqualToURL.
		return ((uniqueId == null ? token.uniqueId == null : uniqueId.equals(token.uniqueId)) && URLUtils.URLIsEqualToURL(url, token.url));
	}

	@Override
	public int hashCode() {
		// A null field contributes 0 to the XOR.
		return (url != null ? url.hashCode() : 0) ^ (uniqueId != null ? uniqueId.hashCode() : 0);
	}
	
	public Dictionary serialisableDictionaryWithCache(DocumentCache cache) {
		Dictionary uniqueTokenDictionary = new Dictionary();
		uniqueTokenDictionary.setURLString(url, kUniqueTokenURLKey);
		// The id key is written only when the id is present, so restoring such a dictionary yields
		// a null id.
		if (uniqueId != null)
			uniqueTokenDictionary.setObject(uniqueId, kUniqueTokenIdKey);
		return uniqueTokenDictionary;
	}
}
