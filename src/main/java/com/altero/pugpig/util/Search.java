package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.util.ArrayList;

/**
 * Searches a data source page by page for one term. Each page's text is fetched and scanned only
 * when the results before it are used up. Observers are notified through the ObservationManager.
 */
public class Search implements Observable {

	public int maxResultsPerPage;
	
	protected PagedDocControlEx activeControl;
	protected ArrayList<SearchResult> activePageResults;
	protected SearchResult activeResult;
    protected int nextIndexInPage;
	protected int nextPageNumber;
	protected String searchTerm;
	protected DocumentDataSource dataSource;
    protected String status;
    protected boolean isReady;
	
	public Search(String term, DocumentDataSource dataSource) {
		searchTerm = term;
		this.dataSource = dataSource;
        // The status starts as the localized no-results label, and nothing here changes it.
        status = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
		isReady = true;
	}
	
	void actionsWhenSnapshotFinished(WebView w) {
		// Invoked by the paged control's event when its snapshot is ready
		if (w != null) {
			removePageControlEvents();
		}
	}
	
	// ////////////////////////////////////////////////////////
	// Observable
	// ////////////////////////////////////////////////////////
	
	private final ObservationManager om = new ObservationManager(this);
	
	@Override
	public void addObserver(Object target, String keyPath, int options, Object context) {
		om.addObserver(target, keyPath, options, context);
	}

	@Override
	public void removeObserver(Object target, String keyPath) {
		om.removeObserver(target, keyPath);
	}

	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}

	// ////////////////////////////////////////////////////////
	
	void addPageControlEvents() {
		// if we have an active paged control, we want to know when it has finished setting up its content view
		if (activeControl != null) {
			// This event value must match the one in removePageControlEvents, or the registration
			// would not be removed.
			activeControl.addActionForControlEvents(this, "actionsWhenSnapshotFinished", 33554432);
		}
	}
	
	void highlightResult(SearchResult result, PagedDocControlEx contentView) {
		// Called whenever the user picks a search result, so the paged doc control can be hooked
		// for the current page's snapshot event.

		if ((activeControl != contentView) && (result != activeResult)) {
			removePageControlEvents();
			activeControl = contentView;
			addPageControlEvents();
		}
		if (!result.isEmptyResult()) {
			activeResult = result;
			actionsWhenSnapshotFinished(null);
		}
	}
	
	public boolean isReady() {
		return isReady;
	}

	/**
	 * Returns the next match across pages, or null once every page has been scanned. Pages without
	 * matches are skipped. nextPageNumber only advances, so each page is searched at most once per
	 * Search.
	 */
	public SearchResult nextSearchResult() {
		for (;;) {
			if (activePageResults == null) {
				nextIndexInPage = 0;
				// we are currently not displaying any search results, so fetch some...
				while (nextPageNumber < dataSource.numberOfPages()) {
					activePageResults = searchResultsForPageNumber(nextPageNumber++);
					if (activePageResults.size() != 0) {
						break;
					}
				}
				if (activePageResults == null) {
					// we must have run out...
					return null;
				}
			}
			if (nextIndexInPage < activePageResults.size()) {
				return activePageResults.get(nextIndexInPage++);
			} else {
				activePageResults = null;	// loop back to get the next page of search results
			}
		}
	}

	void removePageControlEvents() {
		if (activeControl != null) {
			activeControl.removeActionForControlEvents(this, "actionsWhenSnapshotFinished", 33554432);
		}
	}

	ArrayList<SearchResult> searchResultsForPageNumber(int pageNumber) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		// Null or empty page text gives an empty list, which nextSearchResult treats as a page
		// with no matches.
		String h = textDataForPageNumber(pageNumber);
		if ((h != null) && (h.length() > 0)) {
			MarkupSearcher searcher = (MarkupSearcher) new MarkupSearcher().initWithNeedle(searchTerm, h);
			int matchCount = 0;
			ArrayList matchRanges;
			while ((matchRanges = searcher.nextMatch()) != null) {
				SearchResult r = new SearchResult(this);
				r.setPageNumber(pageNumber);
				r.setIndexInPage(matchCount++);
				r.setSnippet(snippetFromMarkupString(h, matchRanges));
				r.snippetMatchRanges = snippetRangesFromString(r.snippet);	// string That Is Highlighted
				results.add(r);
				// A maxResultsPerPage of zero or less means there is no limit per page.
				if ((maxResultsPerPage > 0) && (matchCount >= maxResultsPerPage)) {
					break;
				}
			}
		}
		
		return results;
	}

	public String searchTerm() {
		return searchTerm;
	}
	
	public void setIsReady(boolean isReady) {
		willChangeValueForKey("isReady");
		this.isReady = isReady;
		didChangeValueForKey("isReady");
	}

	// We need to return a snippet, but not get bad snippets when we are near the edge of the document,
	// so the end of the range is clamped to the length of the markup.
	String snippetFromMarkupString(String m, ArrayList r) {
		int[] big = (int[])r.get(0);
		int[] small = (int[])r.get((r.size() != 0) ? (r.size() - 1) : 0);
		int[] snippetRange = new int[2];
		snippetRange[0] = big[0];
		// The snippet runs from the start of the first range to 500 characters past the end of the
		// last, clamped to the markup. For example, ranges {120,125} and {300,305} in 600
		// characters of markup give 120..600. After HTML is stripped, at most 100 characters are
		// kept.
		snippetRange[1] = Math.min(small[1] + 500, m.length());
		String retval;
		try {
			String substring = m.substring(snippetRange[0], snippetRange[1]);
			retval = StringUtils.stringByStrippingHTML(substring);
			if (retval.length() > 100) {
				retval = retval.substring(0, 100);
			}
		} catch (IndexOutOfBoundsException e) {
			// Any out-of-range index turns the snippet into the text "FAILED" instead of throwing.
			retval = "FAILED";
		}
		
		return retval;
	}
	
	/**
	 * Returns flat pairs of start offset and length, one pair per case-insensitive,
	 * non-overlapping match of the term in the snippet. For example, "Ab xab" with the term "ab"
	 * gives [0, 2, 4, 2]. A null snippet gives null.
	 */
	ArrayList<Integer> snippetRangesFromString(String m) {
		if (m == null) {
			return null;
		}
		
		int indexFrom;
		int indexIs;
		String searchTermLC = searchTerm.toLowerCase();
		String tempS = m.toLowerCase(); // in lowercase
		ArrayList<Integer> retval = new ArrayList<Integer>();
		
		indexFrom = 0;
		int searchTermLCLength = searchTermLC.length();
		while ((indexIs = tempS.indexOf(searchTermLC, indexFrom)) != -1) {
			retval.add(indexIs);
			retval.add(searchTermLCLength);
			indexFrom = indexIs + searchTermLCLength;
		}
		
		return retval;
	}

    public String status() {
        return status;
    }

	/**
	 * The page is fetched again on every call, because nothing is cached here.
	 */
	String textDataForPageNumber(int pageNumber) {
		return (StringUtils.stringWithContentsOfURL(dataSource.urlForPageNumber(pageNumber)));
	}

}
