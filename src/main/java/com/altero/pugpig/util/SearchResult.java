package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControlEx;

import java.util.ArrayList;

/**
 * One match. Its page number uses the Search's data source numbering, and indexInPage counts
 * matches from zero within that page.
 */
public class SearchResult {

	protected boolean emptyResult;
	protected String fragment;
	protected String title;
	protected int indexInPage;
    protected int pageNumber;
	protected String snippet;
	protected Search search;
	protected ArrayList<Integer> snippetMatchRanges;

	public SearchResult(Search search) {
        this.search = search;
	}
	
	public String fragment() {
		return fragment;
	}

	// Navigates the given control to this result and lets the search object hook into it.
	public void highlightResultInDocument(PagedDocControlEx pagedDocControl) {
		int pageNumber;
		if (isEmptyResult()) {
			// an empty result stays on the control's current page
			pageNumber = pagedDocControl.pageNumber();
		} else {
            // map the result's page to the page number in the control's own data source
            pageNumber = pagedDocControl.dataSource().pageNumberForURL(search.dataSource.urlForPageNumber(this.pageNumber));
		}
		// A value of -1 means the result's page URL is not in the control's data source, so
		// nothing is hooked or navigated.
		if (pageNumber != -1) {
			// The search hooks the control before any page change, so it is registered when the
			// new page sets up its content.
			search.highlightResult(this, pagedDocControl);
			// Skips navigation when the control already shows the page.
			if (pagedDocControl.pageNumber() != pageNumber) {
				pagedDocControl.setPageNumber(pageNumber, true);
			}
		}
	}

	public int indexInPage() {
        return indexInPage;
    }
	
	public boolean isEmptyResult() {
		return emptyResult;
	}
	
	public int pageNumber() {
        return pageNumber;
	}
	
	public void setEmptyResult(boolean emptyResult) {
		this.emptyResult = emptyResult;
	}

	void setIndexInPage(int indexInPage) {
		this.indexInPage = indexInPage;
	}
	
	void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String snippet() {
		return snippet;
	}

	public ArrayList<Integer> snippetMatchRanges() {
		return snippetMatchRanges;
	}

	public String title() {
		return title;
	}

}
