package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.PPPagedDocThumbnailControl;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.toolbar.PPToolbarIcons;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The reader of a downloaded edition: its pages, its place kept, its contents in each style and thumbnails, text size, night mode, paywall. */
@RunWith(ProductsTestRunner.class)
public class ReaderTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void opensAtFirstPagePagesThroughAndKeepsThePlace() throws Exception {
        Activity library = Editions.library();
        DocumentViewController reader = Editions.open(library, "special-2024");
        assertPage(reader, 0, "intro.html");
        swipe(reader);
        assertPage(reader, 1, "routes.html");
        AppStart.back(); // the first back opens the contents
        // The second back closes the reader.
        AppStart.back();
        assertTrue(reader.isFinishing());
        // Reopening the edition goes back to the page that was left, not to the first page.
        assertPage(Editions.open(library, "special-2024"), 1, "routes.html");
    }

    @Test
    public void contentsOfSectionsAndThumbnailsGoToTheirPage() throws Exception {
        DocumentViewController reader = Editions.open(Editions.library(), "autumn-2024");
        assertTrue(Editions.tap(reader.toolbar(), "tableofcontents"));
        Editions.drawFrames(reader);
        TableOfContentsControl contents = Editions.view(reader.getWindow().getDecorView(), TableOfContentsControl.class);
        // the edition's toc_style "sections": its sections only; the one of the page whose toc_style is hidden is left out
        assertEquals(Arrays.asList("Front", "Features"), Editions.texts(contents));
        View features = row(contents, "Features");
        ListView rows = Editions.view(contents, ListView.class);
        // The click goes through the ListView so that its item click listener runs, as it would
        // for a tap on the row.
        rows.performItemClick(features, rows.getPositionForView(features), 0);
        Editions.drawFrames(reader);
        assertPage(reader, 1, "gallery.html");

        assertTrue(Editions.tap(reader.toolbar(), "thumbnails"));
        Editions.drawFrames(reader);
        PPPagedDocThumbnailControl thumbnails = Editions.view(reader.getWindow().getDecorView(), PPPagedDocThumbnailControl.class);
        View strip = thumbnails.getChildAt(0);
        // The strip is scrolled to its end to bring the pane on screen. The pane's centre is in
        // strip coordinates, so the scroll is subtracted below.
        strip.scrollTo(strip.getWidth(), 0);
        Point third = thumbnails.centerForPaneNumber(3, strip);
        // A drag that starts and ends at the same point acts as a tap.
        Editions.drag(strip, third.x - strip.getScrollX(), third.y, third.x - strip.getScrollX(), third.y);
        Editions.drawFrames(reader);
        assertPage(reader, 3, "extras.html");
    }

    @Test
    public void textSizeAndNightMode() throws Exception {
        DocumentViewController reader = Editions.open(Editions.library(), "autumn-2024");
        assertTrue(Editions.tap(reader.toolbar(), "textresize"));
        AppStart.settle();
        // One tap of the stepped text size sets the zoom to 150.
        assertEquals(150, Editions.page(reader).getSettings().getTextZoom());
        // the dynamic text size item shares the stepped one's icon (the menu item's id): the theme lists it after that one
        Menu menu = reader.toolbar().getMenu();
        MenuItem dynamic = null;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getItemId() == new PPToolbarIcons().iconResourceID("textresizedynamic")) dynamic = menu.getItem(i);
        assertTrue(((MenuBuilder) menu).performItemAction(dynamic, 0)); // its popover: a button for each of the three sizes
        AppStart.settle();
        PPSegmentedControl sizes = Editions.view(reader.getWindow().getDecorView(), PPSegmentedControl.class);
        // The third of the three size buttons (index 2) sets the zoom to 200.
        Taps.views(sizes, Button.class).get(2).performClick();
        AppStart.settle();
        assertEquals(200, Editions.page(reader).getSettings().getTextZoom());
        assertTrue(Editions.tap(reader.toolbar(), "nightmodetoggle"));
        AppStart.settle();
        // Night mode reaches the page through evaluated JavaScript that names 'pp-is-nightmode'.
        assertTrue(shadowOf(Editions.page(reader)).getLastEvaluatedJavascript().contains("'pp-is-nightmode'"));
    }

    @Test
    public void protectedPageOfAPreviewShowsThePaywall() throws Exception {
        DocumentViewController reader = preview();
        Editions.pages(reader).setPageNumber(0, false); // the place that an earlier test left is not this test's
        PaywallView paywall = Editions.view(reader.getWindow().getDecorView(), PaywallView.class);
        // The paywall is hidden on the first page and appears once a swipe reaches the protected
        // page.
        assertFalse(paywall.isShown());
        swipe(reader);
        assertTrue(paywall.isShown());
        assertTrue(Editions.texts(paywall).containsAll(Arrays.asList("Subscribe", "Sign in", "The harbour master's year")));
    }

    @Test
    public void tiledContentsGoToTheTappedPage() throws Exception {
        DocumentViewController reader = Editions.open(Editions.library(), "special-2024");
        Editions.pages(reader).setPageNumber(1, false); // the second page shown, left at the first for the test of the kept place
        assertTrue(Editions.tap(reader.toolbar(), "tableofcontents"));
        Editions.drawFrames(reader);
        RecyclerView tiles = Editions.view(reader.getWindow().getDecorView(), RecyclerView.class);
        View tile = row(tiles, "Five walks along the cliffs");
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        Editions.drawFrames(reader);
        // This tile leads to page 0, intro.html.
        assertPage(reader, 0, "intro.html");
    }

    @Test
    public void stackedContentsGoToTheTappedPage() throws Exception {
        DocumentViewController reader = preview();
        Editions.pages(reader).setPageNumber(1, false); // the second page shown, left at the first for the paywall's test
        assertTrue(Editions.tap(reader.toolbar(), "tableofcontents"));
        Editions.drawFrames(reader);
        RecyclerView cards = Editions.view(reader.getWindow().getDecorView(), RecyclerView.class);
        // the edition's toc_style "stacked": a card for each page under its section's header, from the page shown
        assertEquals(Arrays.asList("The harbour master's year", "Forty winters at the harbour wall.", "Travel", "The night ferry",
                "The last boat to the islands leaves at ten."), Editions.texts(cards));
        // Scrolling back to the top shows the cards that come before the page shown.
        cards.scrollToPosition(0);
        Editions.drawFrames(reader);
        assertEquals(Arrays.asList("Front", "Letter from the editor", "The quiet season on the coast.", "Features"), Editions.texts(cards).subList(0, 4));
        row(cards, "Letter from the editor").performClick();
        Editions.drawFrames(reader);
        // The card in the Front section opens page 0, letter.html.
        assertPage(reader, 0, "letter.html");
    }

    @Test
    public void aShufflePageOfGapOneIsPlacedOnce() throws Exception {
        // Each entry links to one page; only the second carries the display category shuffle:1.
        String entry = "<entry><link rel='alternate' href='https://magazine.example.com/e/%s.html'/>%s</entry>";
        AtomFeed feed = new AtomFeed(("<feed xmlns='http://www.w3.org/2005/Atom'>" + String.format(entry, "a", "")
                + String.format(entry, "advert", "<category scheme='http://schema.pugpig.com/display' term='shuffle:1'/>")
                + String.format(entry, "b", "") + "</feed>").getBytes(StandardCharsets.UTF_8));
        AtomFeedDataSource edition = new AtomFeedDataSource() {
            int looks; // a few for each page, unless the shuffled page is injected without end (as it was)
            @Override
            public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
                // Fails at the thousandth lookup instead of looping forever.
                assertTrue("the shuffled page injected without end", ++looks < 1000);
                return super.propertiesForPageNumber(pageNumber, scheme);
            }
        };
        // the reader's pages from the first: the shuffled page once, after it
        PPDataSource pages = PPDataSource.dataSourceWithPredicateAndTargetPage(edition.initWithFeed(feed), null, null, null, true, null, -1, null);
        // Three pages: the shuffled page is placed once, not repeated.
        assertEquals(3, pages.numberOfPages());
        // At zero-based index 1 the shuffled page sits between "a" and "b".
        assertEquals(1, pages.pageNumberForURL(new URL("https://magazine.example.com/e/advert.html")));
    }

    /** winter-2024's sample, previewed from the action sheet (unless an earlier test did), opened from its cover. */
    private static DocumentViewController preview() throws Exception {
        Activity library = Editions.library();
        // A sample already downloaded (state 5) by an earlier test is reused.
        if (Editions.edition("winter-2024").state() != 5) {
            Editions.choose(Editions.sheet(library, "winter-2024"), "Preview");
            Editions.await(() -> Editions.edition("winter-2024").state() == 5);
        }
        Editions.cover(library, "winter-2024").performClick();
        // Follows the reader that the cover's click started.
        return (DocumentViewController) AppStart.start(null);
    }

    /** The contents' row that shows the text. */
    private static View row(View contents, String text) {
        // Returns the label's parent, the row or card, so callers act on the container rather than
        // the text.
        for (TextView label : Taps.views(contents, TextView.class)) if (text.equals(label.getText().toString())) return (View) label.getParent();
        // The failure names the text that was not found.
        throw new AssertionError(text);
    }

    /** A finger swipes the page shown to the left, to the next page. */
    private static void swipe(Activity reader) throws Exception {
        PagedDocControlEx pages = Editions.view(reader.getWindow().getDecorView(), PagedDocControlEx.class);
        // The last child is the view the finger drags.
        View scroller = pages.getChildAt(pages.getChildCount() - 1);
        // The drag runs from 7/8 to 1/8 of the width at a fixed height. For example, a width of
        // 800 swipes from 700 to 100.
        Editions.drag(scroller, scroller.getWidth() * 7 / 8f, 200, scroller.getWidth() / 8f, 200);
        Editions.drawFrames(reader);
    }

    private static void assertPage(Activity reader, int number, String page) throws Exception {
        assertEquals(number, Editions.pages(reader).pageNumber());
        String html = Editions.html(reader);
        assertTrue(html, html.startsWith("file://") && html.substring(0, html.indexOf('\n')).endsWith("/" + page));
    }
}
