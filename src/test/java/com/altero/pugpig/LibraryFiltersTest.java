/*
 * Drives the library's search and filter tabs on the shipped config. Each text change or tab
 * selection is followed by AppStart.settle so the picker has redrawn before its titles are read.
 * Search matches names and descriptions regardless of case. The Downloaded tab stays empty until
 * an edition is downloaded. The grouped tab holds a single pinned edition, so selecting it opens
 * that edition in the reader.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;

/** The library's search of names and descriptions, and its filter tabs (All, Downloaded, the feed's filter groups). */
@RunWith(ProductsTestRunner.class)
public class LibraryFiltersTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void filtersAndSearchNarrowTheEditions() throws Exception {
        Activity library = LibraryScreen.open();
        PPToolbar toolbar = library.findViewById(R.id.documentPickerToolbar);
        // The Search icon shows the search toolbar with its text field.
        assertTrue(Editions.tap(toolbar, "Search"));
        assertEquals(View.VISIBLE, library.findViewById(R.id.searchToolbar).getVisibility());
        EditText field = library.findViewById(R.id.search_view);
        field.setText("CLIFFS"); // a word of the special's description
        AppStart.settle();
        assertEquals(Collections.singletonList("Coastal Walks Special"), LibraryScreen.titles(library));
        field.setText("winter");
        AppStart.settle();
        assertEquals(Collections.singletonList("Winter 2024"), LibraryScreen.titles(library));
        // An empty query brings back all three editions.
        field.setText("");
        AppStart.settle();
        assertEquals(3, LibraryScreen.titles(library).size());

        PPFilterBar filters = library.findViewById(R.id.filtersToolbar);
        assertEquals(Arrays.asList("All", "Downloaded", "Specials"), LibraryScreen.tabs(filters));
        select(filters, 1);
        // Nothing is downloaded yet, so the Downloaded tab lists no editions.
        assertEquals(Collections.emptyList(), LibraryScreen.titles(library));
        // Goes back to All before downloading, with every edition listed again.
        select(filters, 0);
        Editions.download(library, "autumn-2024");
        select(filters, 1);
        assertEquals(Collections.singletonList("Autumn 2024"), LibraryScreen.titles(library));

        // "Specials" (the feed's filtergroup#Series) holds one edition, pinned (filtergroup#~pinned): the tab opens it
        select(filters, 2);
        // Selecting the pinned group's tab opens the reader on its edition instead of listing it.
        assertTrue(AppStart.start(null) instanceof DocumentViewController);
        assertEquals("special-2024", LibraryScreen.reading());
        // After that the bar's selection is the Downloaded tab, position 1, rather than Specials.
        assertEquals(1, filters.getSelectedTabPosition());
    }

    /**
     * Selects a tab and settles, so the picker has refiltered before the next check.
     */
    private static void select(PPFilterBar filters, int tab) throws Exception {
        filters.getTabAt(tab).select();
        AppStart.settle();
    }

}
