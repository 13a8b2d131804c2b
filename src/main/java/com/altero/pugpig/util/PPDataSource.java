/*
 * Builds a filtered view of a document data source and then rearranges it. Pages are first dropped
 * by the hidden key, the page format and a caller predicate. For extended data sources, pages
 * marked "shuffleinto:<slot>" are then placed after pages marked "shuffleslots:<slot>", and pages
 * marked "shuffle:<n>" are inserted again and again at intervals through the view. Each insertion
 * edits the inherited filtered-to-original page list and rebuilds the reverse map, so one original
 * page can appear at several filtered positions.
 */
package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PPDataSource extends KGFilteredDataSource {

    /**
     * Namespace whose page properties carry the shuffle, shuffleinto and shuffleslots markers.
     */
    private static final String displayScheme = "http://schema.pugpig.com/display";
    /**
     * Key under which each page's unique token is stored in its properties before the predicate
     * sees them.
     */
    public static final String uniquePageTokenKey = "PPUniquePageToken";

    /**
     * Private so that instances come only from the factories below, which install the filter and
     * apply the injections.
     */
    private PPDataSource(DocumentDataSource originalDataSource, KGFilteredDataSource.FilterPredicate block) {
        super(originalDataSource, block);
    }

    private static void applySlotRewritesForDataSource(PPDataSource newDataSource, DocumentExtendedDataSource originalDataSource) {

        // The map sends each slot name to original page numbers; null means no page declares a
        // slot, so nothing is injected.
        HashMap<String, ArrayList<Integer>> slotsDictionary = shufflablePagesForDataSource(originalDataSource);

        if (slotsDictionary != null) {
            // Add in a random shift for each slot
            HashMap<String, Integer> slotIndexes = new HashMap<>();
            for (String slot : slotsDictionary.keySet()) {
                // Each slot starts at a random position in its page list; a list of 3 pages gives
                // a start of 0, 1 or 2.
                int randomFactor = (int)(Math.random() * slotsDictionary.get(slot).size());
                slotIndexes.put(slot, randomFactor);
            }

            for (int n = 0; n < newDataSource.numberOfPages(); n++) {
                // n is a filtered position, so slot markers are read from this view, while the
                // pages injected are original page numbers.
                String slot = targetShuffleSlot(n, newDataSource);
                if (slot != null && slotsDictionary.containsKey(slot)) {
                    Integer slotIndexObj = slotIndexes.get(slot);
                    if (slotIndexObj != null) {
                        int index = slotIndexObj;
                        int pageNumber = slotsDictionary.get(slot).get(index);
                        // Pages are handed out round-robin: with slot pages [5, 9, 12] and a start
                        // index of 1, successive slot pages receive 9, 12, 5, 9 and so on.
                        int nextIndex = index + 1;
                        if (nextIndex >= slotsDictionary.get(slot).size()) {
                            nextIndex = 0;
                        }
                        slotIndexes.put(slot, nextIndex);

                        // Inject after the slot page and skip over the injected page
                        n++;
                        // Inserting at the incremented n puts the injected page right after its
                        // slot page; the loop's own n++ then steps past it, so it is never read as
                        // a slot page.
                        newDataSource.injectPageNumber(pageNumber, n);
                    }
                }
            }
        }
    }

    public static PPDataSource dataSourceWithPredicate(DocumentDataSource source, Predicate<Dictionary> predicate, String targetFormat, String hiddenKey, boolean allPages) {
        // A page is kept when it isn't hidden and, if it has properties, its first page format
        // matches targetFormat and the predicate accepts it. Pages with no format, and pages with
        // no properties, pass these checks.
        FilterPredicate filterBlock = (ds, n) -> {
            boolean acceptPage = true;
            if (PPDataSourceUtils.shouldHidePageNumber(ds, n, hiddenKey, true, allPages)) {
                acceptPage = false;
            } else {
                Dictionary properties = ds.propertiesForPageNumber(n);
                if (properties != null) {
                    if (targetFormat != null) {
                        ArrayList<String> thisFormat = (ArrayList<String>)properties.objectForKey("http://schema.pugpig.com/pageformat");
                        if (thisFormat != null && !thisFormat.isEmpty()) {
                            // Case-sensitive comparison of targetFormat
                            acceptPage = targetFormat.equals(thisFormat.get(0));
                        }
                    }

                    if (acceptPage && predicate != null) {
                        // The token is written into the page's property dictionary just before the
                        // test, so the predicate can read it under uniquePageTokenKey.
                        properties.setObject(PPUniquePageToken.uniquePageTokenForPageNumber(n, ds), uniquePageTokenKey);
                        acceptPage = predicate.test(properties);
                    }
                }
            }

            return acceptPage;
        };

        return new PPDataSource(source, filterBlock);
    }

    public static PPDataSource dataSourceWithPredicateAndTargetPage(DocumentDataSource source, Predicate<Dictionary> predicate, String targetFormat, String hiddenKey, boolean allPages, URL targetURL, int shuffleExtent, URL targetShufflePageURL) {
        // Filters first and then injects into the filtered view. The original source is passed
        // along because the shuffle and shuffleinto markers are read from it by original page
        // number.
        PPDataSource ds = dataSourceWithPredicate(source, predicate, targetFormat, hiddenKey, allPages);
        return injectedDataSourceForDataSource(ds, source, targetURL, shuffleExtent, targetShufflePageURL);
    }


    /**
     * Inserts originalPage at filtered position newPage, shifting every later entry up by one.
     */
    private void injectPageNumber(int originalPage, int newPage) {
        // Add in the new correct page
        mFilteredToOriginalPageNumbers.add(newPage, originalPage);

        // Rebuild the map from the original page to the filtered page
        int count = mFilteredToOriginalPageNumbers.size();
        // The reverse map is rebuilt from scratch because every later position has moved. When an
        // original page appears more than once, put keeps the last filtered position it occupies.
        mOriginalToFilteredPageNumbers = new SparseIntArray(count);
        for (int n = 0; n < count; n++) {
            mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(n), n);
        }
    }

    private static PPDataSource injectedDataSourceForDataSource(PPDataSource newDataSource, DocumentDataSource originalDataSource, URL targetPage, int shuffleExtent, URL targetShufflePage) {

        // Only extended data sources provide display properties, and an empty view has no page to
        // inject after; in either case the view is returned as filtered.
        if (originalDataSource instanceof DocumentExtendedDataSource && newDataSource.numberOfPages() > 0) {

            DocumentExtendedDataSource originalExtendedDataSource = (DocumentExtendedDataSource)originalDataSource;

            applySlotRewritesForDataSource(newDataSource, originalExtendedDataSource);

            // Search for shuffleable pages starting from the target shuffle page, if there is one.
            int shufflePageNumber = -1;
            if (targetShufflePage != null) {
                // Looked up in the original numbering; -1 means not found, and the start falls
                // back to page 0.
                shufflePageNumber = originalExtendedDataSource.pageNumberForURL(targetShufflePage);
            }
            if (shufflePageNumber == -1) {
                shufflePageNumber = 0;
            }

            // Start from that first shuffleable page.
            int pageNumber = nextShuffleablePageNumber(originalExtendedDataSource, shufflePageNumber);
            if (pageNumber == -1) {
                return newDataSource;
            }

            if (shuffleExtent < 0) {
                // A negative extent means the first gap is taken from that shuffleable page's own
                // "shuffle:" value.
                shuffleExtent = shuffleForPageNumber(originalExtendedDataSource, pageNumber);
            }

            // Loop through all pages, and then "keep going" until we get back to where we started.
            boolean hasLooped = false;
            int defaultRestingPoint = 0;
            if (targetPage != null) {
                // The resting point is a position in the new filtered view, because targetPage is
                // looked up there; -1 falls back to 0.
                defaultRestingPoint = newDataSource.pageNumberForURL(targetPage);
            }
            if (defaultRestingPoint == -1) {
                defaultRestingPoint = 0;
            }

            // Keep applying this loop until we have looped back to the default resting point again
            int injectionPoint = defaultRestingPoint;
            while (true) {
                // If there's no shuffle in effect, default to 1, otherwise spread everything out
                if (shuffleExtent == 0) {
                    shuffleExtent = 1;
                }

                // Example with 10 filtered pages, a resting point of 0 and a shuffle value of 3 on
                // every shuffleable page: injections land at 3, 6, 9 and 12 while the count grows
                // to 14, then 15 wraps to 1 and the loop ends.
                injectionPoint += shuffleExtent;

                if (injectionPoint >= newDataSource.numberOfPages()) {
                    injectionPoint %= newDataSource.numberOfPages();
                    hasLooped = true;
                }

                // Stop once we have wrapped around and reached the default resting point.
                if (hasLooped && injectionPoint >= defaultRestingPoint) {
                    break;
                }

                // Inject pages in the new correct place
                newDataSource.injectPageNumber(pageNumber, injectionPoint);

                // An extent of 0 or 1 puts the next page straight after this injected one, so the injection point never wraps:
                // keep an original page between injected pages
                shuffleExtent = Math.max(shuffleForPageNumber(originalExtendedDataSource, pageNumber), 2);
                // Shuffleable pages are used in a cycle, so each is injected again once the others
                // have had a turn; a single shuffleable page is injected at every point.
                pageNumber = nextShuffleablePageNumber(originalExtendedDataSource, pageNumber);
            }

        }

        return newDataSource;
    }
    
    /**
     * Walks forward from currentPageNumber, wrapping at the end, and returns the first page with a
     * shuffle marker. The start page is checked last, and -1 is returned only after a full circle
     * finds none.
     */
    private static int nextShuffleablePageNumber(DocumentExtendedDataSource originalDataSource, int currentPageNumber) {
        int pageNumber = currentPageNumber;
        
        while (true) {
            pageNumber++;
            if (pageNumber >= originalDataSource.numberOfPages()) {
                pageNumber = 0;
            }
            
            int shuffle = shuffleForPageNumber(originalDataSource, pageNumber);
            if (shuffle != -1) {
                return pageNumber;
            } else if (pageNumber == currentPageNumber) {
                return -1;
            }
        }
    }

    private static HashMap<String, ArrayList<Integer>> shufflablePagesForDataSource(DocumentExtendedDataSource originalDataSource) {
        HashMap<String, ArrayList<Integer>> result = new HashMap<>();

        for (int n = 0; n < originalDataSource.numberOfPages(); n++) {
            ArrayList<String> displayProperties = originalDataSource.propertiesForPageNumber(n, displayScheme);
            if (displayProperties != null) {
                for (String thisDisplayProperty : displayProperties) {
                    if (thisDisplayProperty.startsWith("shuffleinto:")) {
                        // "shuffleinto:" is 12 characters, so "shuffleinto:ads" files the page
                        // under "ads".
                        String key = thisDisplayProperty.substring(12);
                        if (!result.containsKey(key)) {
                            result.put(key, new ArrayList<Integer>());
                        }
                        result.get(key).add(n);
                        // Only the first shuffleinto property of a page counts
                        break;
                    }
                }
            }
        }

        // If there were no slots for shuffling, return null
        if (result.size() <= 0) {
            // Returning null rather than an empty map lets applySlotRewritesForDataSource skip its
            // work with a single check.
            result = null;
        }

        return result;
    }

    /**
     * Returns the number after "shuffle:" (8 characters), so "shuffle:4" gives 4; only the first
     * such property counts. Callers treat -1 as a page without the marker.
     */
    public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int number) {
        ArrayList<String> displayProperties = dataSource.propertiesForPageNumber(number, displayScheme);

        if (displayProperties != null) {
            for (String thisDisplayProperty : displayProperties) {
                if (thisDisplayProperty.startsWith("shuffle:")) {
                    return StringUtils.stringIntegerValue(thisDisplayProperty.substring(8));
                }
            }
        }
        return -1;
    }

    private static String targetShuffleSlot(int n, DocumentExtendedDataSource dataSource) {
        ArrayList<String> displayProperties = dataSource.propertiesForPageNumber(n, displayScheme);
        if (displayProperties != null) {
            for (String thisDisplayProperty : displayProperties) {
                if (thisDisplayProperty.startsWith("shuffleslots:")) {
                    // "shuffleslots:" is 13 characters, so "shuffleslots:ads" gives "ads".
                    return thisDisplayProperty.substring(13
                    );
                }
            }
        }

        return null;
    }

    public DocumentImageStore filteredImageStoreFromOriginal(DocumentImageStore originalImageStore)
    {
        return new KGFilteredImageStore(originalImageStore, this);
    }

    /**
     * Passes this view itself as the data source, so number is read in this view's own page
     * numbering.
     */
    public int shuffleGapForPageNumber(int number) {
        return PPDataSource.shuffleForPageNumber(this, number);
    }

}
