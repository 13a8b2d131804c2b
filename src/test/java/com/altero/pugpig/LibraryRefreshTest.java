package com.altero.pugpig;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The library checks the feed again when the reader returns to the app, and when the network comes back. */
@RunWith(ProductsTestRunner.class)
public class LibraryRefreshTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void refreshOnReturnAndWhenTheNetworkComesBack() throws Exception {
        Activity library = LibraryScreen.open();
        PPDocumentPicker picker = library.findViewById(R.id.documentPicker);
        // an edition that this phone has not seen yet: the next check of the feed brings it
        DocumentManager.sharedManager().removeDocument(Editions.edition("autumn-2024"));
        // Time has to pass the gap the app keeps between checks, or the return would not check the
        // feed.
        LibraryScreen.later(16);
        ProductsHost.leaveAndReturn(library);
        assertTrue(picker.documents().contains(Editions.edition("autumn-2024")));

        // offline on a filter with no editions, the library waits for the network, then checks the feed
        LibraryScreen.network(false);
        // Tab 1 is Downloaded, which holds no editions here.
        select(library.findViewById(R.id.filtersToolbar), 1);
        DocumentManager.sharedManager().removeDocument(Editions.edition("autumn-2024"));
        LibraryScreen.later(16);
        LibraryScreen.network(true);
        // The edition can only be back if the check ran once the network returned.
        assertNotNull(Editions.edition("autumn-2024"));
    }

    private static void select(PPFilterBar filters, int tab) throws Exception {
        filters.getTabAt(tab).select();
        AppStart.settle();
    }

}
