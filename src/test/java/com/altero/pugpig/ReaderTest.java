package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.PPPagedDocThumbnailControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** The reader of a downloaded edition: its pages, its place kept, its contents and thumbnails, text size, night mode, paywall. */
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
        AppStart.back();
        assertTrue(reader.isFinishing());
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
        rows.performItemClick(features, rows.getPositionForView(features), 0);
        Editions.drawFrames(reader);
        assertPage(reader, 1, "gallery.html");

        assertTrue(Editions.tap(reader.toolbar(), "thumbnails"));
        Editions.drawFrames(reader);
        PPPagedDocThumbnailControl thumbnails = Editions.view(reader.getWindow().getDecorView(), PPPagedDocThumbnailControl.class);
        View strip = thumbnails.getChildAt(0);
        strip.scrollTo(strip.getWidth(), 0);
        Point third = thumbnails.centerForPaneNumber(3, strip);
        Editions.drag(strip, third.x - strip.getScrollX(), third.y, third.x - strip.getScrollX(), third.y);
        Editions.drawFrames(reader);
        assertPage(reader, 3, "extras.html");
    }

    @Test
    public void textSizeAndNightMode() throws Exception {
        DocumentViewController reader = Editions.open(Editions.library(), "autumn-2024");
        assertTrue(Editions.tap(reader.toolbar(), "textresize"));
        AppStart.settle();
        assertEquals(150, Editions.page(reader).getSettings().getTextZoom());
        assertTrue(Editions.tap(reader.toolbar(), "nightmodetoggle"));
        AppStart.settle();
        assertTrue(shadowOf(Editions.page(reader)).getLastEvaluatedJavascript().contains("'pp-is-nightmode'"));
    }

    @Test
    public void protectedPageOfAPreviewShowsThePaywall() throws Exception {
        Activity library = Editions.library();
        Editions.choose(Editions.sheet(library, "winter-2024"), "Preview");
        Editions.await(() -> Editions.edition("winter-2024").state() == 5);
        Editions.cover(library, "winter-2024").performClick();
        DocumentViewController reader = (DocumentViewController) AppStart.start(null);
        PaywallView paywall = Editions.view(reader.getWindow().getDecorView(), PaywallView.class);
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
        assertPage(reader, 0, "intro.html");
    }

    /** The contents' row that shows the text. */
    private static View row(View contents, String text) {
        for (TextView label : Taps.views(contents, TextView.class)) if (text.equals(label.getText().toString())) return (View) label.getParent();
        throw new AssertionError(text);
    }

    /** A finger swipes the page shown to the left, to the next page. */
    private static void swipe(Activity reader) throws Exception {
        PagedDocControlEx pages = Editions.view(reader.getWindow().getDecorView(), PagedDocControlEx.class);
        View scroller = pages.getChildAt(pages.getChildCount() - 1);
        Editions.drag(scroller, scroller.getWidth() * 7 / 8f, 200, scroller.getWidth() / 8f, 200);
        Editions.drawFrames(reader);
    }

    private static void assertPage(Activity reader, int number, String page) throws Exception {
        assertEquals(number, Editions.pages(reader).pageNumber());
        String html = Editions.html(reader);
        assertTrue(html, html.startsWith("file://") && html.substring(0, html.indexOf('\n')).endsWith("/" + page));
    }
}
