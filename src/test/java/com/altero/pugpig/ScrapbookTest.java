/*
 * Tests the scrapbook, which saves pages from the reader and shows them on their own screen.
 * Before each test the scrapbook that the app delegate holds is emptied, since the process and its
 * saved pages carry over between tests. Pages are saved and removed through the reader's toolbar
 * icons, found by their labels. The tests then check the scrapbook screen, reached by link or as a
 * tab, and read the saved list back from storage with a new Scrapbook. Archiving an edition drops
 * its pages from the scrapbook.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The scrapbook: pages saved from the reader and removed again, the scrapbook screen with the saved pages (issue 17, item 6). */
@RunWith(ProductsTestRunner.class)
public class ScrapbookTest {
    /**
     * Prefix of the autumn edition's pages; url rebuilds links in this form from cached paths.
     */
    private static final String EDITION = "https://magazine.example.com/editions/autumn-2024/";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** The process's earlier tests saved pages: the reader removes what the scrapbook shows. */
    @Before
    public void emptyScrapbook() throws Exception {
        // With no delegate yet, the app has not started in this process, so nothing has been
        // saved.
        if (Application.delegate() == null) return;
        // Removing index 0 until it is empty clears every page, however many earlier tests saved.
        Scrapbook scrapbook = ((AppDelegate) Application.delegate()).scrapbook();
        while (scrapbook.documentForIndex(0) != null) scrapbook.removePageAtIndex(0);
    }

    @Test
    public void pageSavedInTheReaderOpensInTheScrapbook() throws Exception {
        ContentViewController reader = Taps.reader(EDITION + "gallery.html");
        Taps.icon(reader, "Add to scrapbook");
        // Once the page is saved, the icon's label switches from Add to Remove.
        assertTrue(Taps.icons(reader).contains("Remove from scrapbook"));

        Activity scrapbook = Taps.open("pugpig://scrapbook");
        assertTrue(scrapbook instanceof ScrapbookingViewController);
        // The label joins the edition's title and the page's title with a spaced bar.
        assertTrue(texts(scrapbook).contains("Autumn 2024   |   Harbour lights"));
        PagedDocControlEx pages = Taps.pages(scrapbook);
        assertEquals(1, pages.numberOfPages());
        assertTrue(Taps.views(scrapbook.getWindow().getDecorView(), PPPagedDocControlWithSynopsis.class).get(0).isFullPageMode());
        WebView page = Taps.views(pages, WebView.class).get(0);
        // The saved page loads from the edition's cached copy, with its base URL in the cache.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("/Cache/editions/autumn-2024/gallery.html"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Harbour lights</h1>"));
    }

    @Test
    public void pagesRemovedInTheReaderOrTheScrapbookLeaveIt() throws Exception {
        ContentViewController reader = Taps.reader(EDITION + "gallery.html");
        Taps.icon(reader, "Add to scrapbook");
        Taps.icon(reader, "Remove from scrapbook");
        assertTrue(Taps.icons(reader).contains("Add to scrapbook"));
        Taps.icon(reader, "Add to scrapbook");
        Taps.icon(Taps.reader(EDITION + "tide-report.html"), "Add to scrapbook");

        // Tab 3 of the opened app is the scrapbook.
        ContentViewController scrapbook = (ContentViewController) Taps.tab(Taps.open(null), 3);
        assertEquals(2, Taps.pages(scrapbook).numberOfPages());
        // Removes the page shown, gallery.html, the first saved, so tide-report.html is left.
        Taps.icon(scrapbook, "Remove from scrapbook");
        assertEquals(1, Taps.pages(scrapbook).numberOfPages());
        assertEquals(EDITION + "tide-report.html", url(Taps.pages(scrapbook)));
        Taps.icon(scrapbook, "Remove from scrapbook");
        assertTrue(texts(scrapbook).contains("Your scrapbook is empty"));
    }

    @Test
    public void savedPagesAreKeptAndShownWhileTheirEditionIsOnTheDevice() throws Exception {
        Taps.icon(Taps.reader("https://magazine.example.com/editions/special-2024/routes.html"), "Add to scrapbook");
        // A new Scrapbook on the same path reads what was saved from storage, which proves the
        // save was written.
        Scrapbook again = new Scrapbook().initWithPath("scrapbook");  // as the app reads it at its next start
        assertEquals(special(), again.documentForIndex(0));

        PPDocumentUtils.archive(special());
        AppStart.settle();
        // The edition is gone from the device, so its page is no longer listed, even by this
        // Scrapbook read before the archive.
        assertNull(again.documentForIndex(0));
        assertTrue(texts(Taps.open("pugpig://scrapbook")).contains("Your scrapbook is empty"));
    }

    private static Document special() {
        return DocumentManager.sharedManager().documentWithUuid("special-2024");
    }

    private static String url(PagedDocControlEx pages) {
        // "/Cache/" is 7 characters, so for a cached path ending in
        // /Cache/editions/autumn-2024/x.html this keeps editions/autumn-2024/x.html and adds the
        // site root.
        String cached = pages.dataSource().urlForPageNumber(pages.pageNumber()).toString();
        return "https://magazine.example.com/" + cached.substring(cached.indexOf("/Cache/") + 7);
    }

    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (TextView text : Taps.views(screen.getWindow().getDecorView(), TextView.class)) {
            // Only views on screen count, so labels of hidden tabs or pages are left out.
            if (text.isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }
}
