/*
 * Presents the pages of another data source that pass a predicate, renumbered from zero. The
 * constructor scans every source page once and stores the kept original numbers in order, along
 * with a reverse map. Each per-page method translates a filtered number through
 * getOriginalPageNumber before delegating to the source. Filters can be stacked, because the
 * static entryForPageNumber also recognises this class and so walks through each layer's mapping.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KGFilteredDataSource implements DocumentExtendedDataSource {
	
	/**
	 * Receives the source and the original page index, so a filter can read any attribute of that
	 * page.
	 */
	public static interface FilterPredicate {
		boolean apply(DocumentExtendedDataSource src, int index);
	}
	
	public KGFilteredDataSource(DocumentDataSource src, FilterPredicate pred) {
		// The source must also implement DocumentExtendedDataSource, or this cast throws
		// ClassCastException.
		mSource = (DocumentExtendedDataSource)src;
		mFilteredToOriginalPageNumbers = new ArrayList<Integer>(src.numberOfPages());
		for (int i = 0; i < mSource.numberOfPages(); i++) {
			// Example: with five source pages where pages 1, 3 and 4 pass, the list becomes [1, 3,
			// 4] and the reverse map {1→0, 3→1, 4→2}.
			if (pred.apply(mSource, i))
				if (!mFilteredToOriginalPageNumbers.contains(i))
					mFilteredToOriginalPageNumbers.add(i);
		}
		// reverse lookup from original page number to filtered page number
		int filteredCount = mFilteredToOriginalPageNumbers.size();
		mOriginalToFilteredPageNumbers = new SparseIntArray(filteredCount);
		for (int fi = 0; fi < filteredCount; fi++) {
			int oi = mFilteredToOriginalPageNumbers.get(fi);
			mOriginalToFilteredPageNumbers.put(oi, fi);
		}
	}
    public KGFilteredDataSource(DocumentDataSource src, Predicate<AtomEntry> pred) {
        // mSource is set before the loop because sourceEntryForPageNumber reads it.
        mSource = (DocumentExtendedDataSource)src;
        mFilteredToOriginalPageNumbers = new ArrayList<Integer>(src.numberOfPages());
        for (int i = 0; i < mSource.numberOfPages(); i++) {
            // The predicate receives null for sources that cannot supply Atom entries.
            if (pred.test(sourceEntryForPageNumber(i)))
                if (!mFilteredToOriginalPageNumbers.contains(i))
                    mFilteredToOriginalPageNumbers.add(i);
        }
        int filteredCount = mFilteredToOriginalPageNumbers.size();
        mOriginalToFilteredPageNumbers = new SparseIntArray(filteredCount);
        for (int fi = 0; fi < filteredCount; fi++) {
            int oi = mFilteredToOriginalPageNumbers.get(fi);
            mOriginalToFilteredPageNumbers.put(oi, fi);
        }
    }

	public static AtomEntry entryForPageNumber(DocumentDataSource source, int pageNumber) {
		// Returns null for any other source type; a filtered source first maps the number to its
		// own original page.
		if (source instanceof AtomFeedDataSource)
			return ((AtomFeedDataSource) source).entryForPageNumber(pageNumber);
		else if (source instanceof KGFilteredDataSource)
			return ((KGFilteredDataSource) source).entryForPageNumber(pageNumber);
		else
			return null;
	}

	public static boolean implementsEntryForPageNumber(DocumentDataSource source) {
		return source instanceof AtomFeedDataSource || source instanceof KGFilteredDataSource;
	}

	private AtomEntry sourceEntryForPageNumber(int i) {
		return entryForPageNumber(mSource, i);
	}

	@Override
	public String authorForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.authorForPageNumber(oi);
	}

	@Override
	public Date dateForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.dateForPageNumber(oi);
	}

    public AtomEntry entryForPageNumber(int i) {
        int oi = getOriginalPageNumber(i);
        return sourceEntryForPageNumber(oi);
    }

	@Override
	public URL externalURLForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.externalURLForPageNumber(oi);
	}

	public DocumentExtendedDataSource source() {
		return mSource;
	}
	
	@Override
	public String sectionForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.sectionForPageNumber(oi);
	}
	
	@Override
	public String summaryForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.summaryForPageNumber(oi);
	}
	
	@Override
	public String titleForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.titleForPageNumber(oi);
	}
	
	@Override
	public String uniqueIdForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.uniqueIdForPageNumber(oi);
	}
	
	@Override
	public URL urlForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.urlForPageNumber(oi);
	}
	
	@Override
	public String pageTypeForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.pageTypeForPageNumber(oi);
	}
	
	@Override
	public Dictionary propertiesForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.propertiesForPageNumber(oi);
	}
	
	@Override
	public ArrayList propertiesForPageNumber(int i, String name) {
		int oi = getOriginalPageNumber(i);
		return mSource.propertiesForPageNumber(oi, name);
	}
	
	@Override
	public Dictionary relatedLinksForPageNumber(int i) {
		int oi = getOriginalPageNumber(i);
		return mSource.relatedLinksForPageNumber(oi);
	}
	
	@Override
	public URL linkForPageNumber(int i, String relationship) {
		int oi = getOriginalPageNumber(i);
		return mSource.linkForPageNumber(oi, relationship);
	}
	
	@Override
	public ArrayList<URL> linksForPageNumber(int i, String relationship) {
		int oi = getOriginalPageNumber(i);
		return mSource.linksForPageNumber(oi, relationship);
	}
	
	@Override
	public int numberOfPages() {
		// This is the count of kept pages, not of the source.
		return mFilteredToOriginalPageNumbers.size();
	}
	
	@Override
	public int pageNumberForURL(URL url) {
		// Paths and queries are compared ignoring case. A page matches only if both queries are
		// absent or equal, and the result is the filtered number of the first match.
		String path = url.getPath();
		String query = url.getQuery();
		for (int i = 0; i < numberOfPages(); i++) {
			URL pageURL = mSource.urlForPageNumber(getOriginalPageNumber(i));
			if (pageURL != null && pageURL.getPath().equalsIgnoreCase(path)) {
				String pq = pageURL.getQuery();
				if ((query == null && pq == null) || (pq != null && pq.equalsIgnoreCase(query)))
					return i;
			}
		}
		return -1;
	}
	
	public int getFilteredPageNumber(int original) {
		// Returns -1 for an original page that was filtered out, such as page 2 in the example
		// above.
		return mOriginalToFilteredPageNumbers.get(original, -1);
	}
	
	public int getOriginalPageNumber(int filtered) {
		// Numbers at or beyond the filtered count give -1, which the per-page methods then pass to
		// the source unchanged; a negative number makes the list lookup throw.
		return filtered < mFilteredToOriginalPageNumbers.size() ? mFilteredToOriginalPageNumbers.get(filtered) : -1;
	}
	
	protected final DocumentExtendedDataSource mSource;
	protected final List<Integer> mFilteredToOriginalPageNumbers;
	/**
	 * Not final, but it is assigned only in the constructors and is the exact inverse of the list.
	 */
	protected SparseIntArray mOriginalToFilteredPageNumbers;
}
