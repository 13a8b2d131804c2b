/*
 * Checks a downloaded config bundle that adds a second, preview feed and its own Filters list. The
 * config is edited as text before the app first opens, so both the feed picker and the filter tabs
 * come from it. The test picks the first feed, restarts into its library and checks the titles and
 * tabs. It then lets time pass and opens a previewfeed link, checking that the library swaps to
 * the preview feed's editions.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/**
 * A configuration with two OPDS feeds that no autoselect condition picks, and its own Filters (as a downloaded config
 * bundle): the feed picker, the configured filter tabs, and the preview feed link.
 */
@RunWith(ProductsTestRunner.class)
public class FeedsTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void feedPickerThenPreviewFeedLink() throws Exception {
        // The first replace adds a preview feed as the last dict of the feeds array, the one
        // closed just before the Tabs key. The second adds a Filters array before the Features
        // key. Both match the shipped file's exact tabs and newlines; if that text differs,
        // replace changes nothing and the picker and tab checks fail. This must run before the
        // first open, because the bundle is read at process start.
        LibraryScreen.configBundle(config -> config
                .replace("</dict>\n\t</array>\n\t<key>Tabs</key>", "</dict>\n\t\t<dict>\n\t\t\t<key>Name</key>\n"
                        + "\t\t\t<string>Coast and Country preview</string>\n\t\t\t<key>URL</key>\n"
                        + "\t\t\t<string>https://magazine.example.com/pugpig_previews/codes/SPRING25/endpoint.xml</string>\n\t\t</dict>\n\t</array>\n\t<key>Tabs</key>")
                .replace("\t<key>Features</key>", "\t<key>Filters</key>\n\t<array>\n"
                        + "\t\t<dict><key>Class</key><string>PPAllDocumentFilter</string></dict>\n"
                        + "\t\t<dict><key>Class</key><string>PPDownloadedDocumentFilter</string><key>Name</key><string>On this phone</string></dict>\n"
                        + "\t\t<dict><key>Class</key><string>PPGroupedDocumentFilter</string></dict>\n"
                        + "\t</array>\n\t<key>Features</key>"));
        // With two feeds and no autoselect match, the start stops at the feed picker instead of
        // the library.
        Activity picker = LibraryScreen.open();
        assertTrue(String.valueOf(picker), picker instanceof FeedPickerViewController);
        ListView feeds = picker.findViewById(R.id.feedPickerTableView);
        // Robolectric's ListView builds no rows until populateItems. After it, each row's name is
        // its view tagged 1, in config order.
        shadowOf(feeds).populateItems();
        assertEquals("Coast and Country", ((TextView) feeds.getChildAt(0).findViewWithTag(1)).getText().toString());
        assertEquals("Coast and Country preview", ((TextView) feeds.getChildAt(1).findViewWithTag(1)).getText().toString());
        shadowOf(feeds).performItemClick(0);
        // Lets the work that picking the feed starts finish before the screen underneath is
        // checked.
        AppStart.settle();
        AppStart.shown(); // the picker finished itself: the splash under it shows again
        AppStart.settle();

        // A fresh start now goes straight to the chosen feed's library.
        Activity library = AppStart.start(null);
        assertTrue(String.valueOf(library), library instanceof DocumentPickerViewController);
        assertEquals(Arrays.asList("Winter 2024", "Coastal Walks Special", "Autumn 2024"), LibraryScreen.titles(library));
        PPFilterBar filters = library.findViewById(R.id.filtersToolbar);
        // The tabs follow the Filters array: the all filter, the downloaded filter under its
        // configured Name, and the grouped filter under the feed's group name.
        assertEquals(Arrays.asList("All", "On this phone", "Specials"), LibraryScreen.tabs(filters));

        // later, the preview code's feed (beside the feed's own): its draft edition, and the editions it lacks are gone
        LibraryScreen.later(16);
        // The 16 seconds clear the app's wait between feed checks. The link's code matches the
        // code in the preview feed's URL path.
        library = ProductsStart.launch(Uri.parse("pugpig://previewfeed?code=SPRING25"));
        assertTrue(String.valueOf(library), library instanceof DocumentPickerViewController);
        assertEquals(Arrays.asList("Spring 2025", "Autumn 2024"), LibraryScreen.titles(library));
        // Editions missing from the preview feed leave the document store, so looking them up
        // gives null.
        assertNull(Editions.edition("winter-2024"));
        assertNull(Editions.edition("special-2024"));
        // The draft edition, listed first, shows the draft label in its status view (tag 10)
        // instead of the Get label.
        assertEquals(library.getString(R.string.pugpig_label_docpicker_isdraft),
                ((TextView) LibraryScreen.editions(library).get(0).findViewWithTag(10)).getText().toString());
        // With the special edition gone, the grouped filter adds no tab.
        assertEquals(Arrays.asList("All", "On this phone"), LibraryScreen.tabs(library.findViewById(R.id.filtersToolbar)));
    }
}
