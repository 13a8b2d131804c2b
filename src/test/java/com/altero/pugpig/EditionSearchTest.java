/*
 * Checks search inside an edition's reader and the app's global search page. search() opens the
 * reader's search bar if it is hidden, submits a word as the keyboard's search key does, settles
 * the app, and returns the results list inside the SearchControl. The tests read rows through
 * Taps.row and tap one to check the page the reader turns to. Autumn 2024 is searched online and
 * the Special over its pages' local text. loaded() reads the URL last loaded into a screen's first
 * web view.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

/**
 * Search in an edition (SearchControl over the local Search and MarkupSearcher, or OnlineSearch where the edition's
 * entry in the feed has a search link) and the global search page (pugpig://search, the search tab) (issue 17, item 5).
 */
@RunWith(ProductsTestRunner.class)
public class EditionSearchTest {
    private static final String AUTUMN = "https://magazine.example.com/editions/autumn-2024/";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void onlineSearchListsTheServersHitsAndTurnsToTheChosenPage() throws Exception {
        ContentViewController reader = Taps.reader(AUTUMN + "gallery.html");
        ListView results = search(reader, "september");  // the stand-in searches the pages' text
        // A single hit, its row holding the page title and then a snippet.
        assertEquals(1, results.getAdapter().getCount());
        List<CharSequence> row = Taps.row(results, 0);
        assertEquals("The tide report", row.get(0).toString());
        assertEquals("Spring tides in late September bring the lowest water of the year: the causeway to the island stays"
                + " dry for three hours either side of low water.", row.get(1).toString());
        // The first StyleSpan marks the hit: bold over "September" as the page writes it, though
        // the word searched was lowercase.
        StyleSpan bold = ((Spanned) row.get(1)).getSpans(0, row.get(1).length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("September", row.get(1).subSequence(((Spanned) row.get(1)).getSpanStart(bold), ((Spanned) row.get(1)).getSpanEnd(bold)).toString());

        results.performItemClick(null, 0, 0);
        AppStart.settle();
        // Tapping the row turns the reader to that page, index 2.
        assertEquals(2, Taps.pages(reader).pageNumber());
    }

    @Test
    public void onlineSearchKeepsTheHitsOnTheEditionsPagesAndSaysWhenThereAreNone() throws Exception {
        ContentViewController reader = Taps.reader(AUTUMN + "tide-report.html");
        ListView results = search(reader, "harbour");
        // in the pages' order; the hits on the other editions' pages (Winter 2024's, the Special's) are left out
        assertEquals(3, results.getAdapter().getCount());
        assertEquals(Arrays.asList("Welcome to autumn", "The light goes gold over the harbour and the walkers come back to the cliffs."),
                strings(Taps.row(results, 0)));
        assertEquals("Harbour lights", Taps.row(results, 1).get(0).toString());
        assertEquals("Where next", Taps.row(results, 2).get(0).toString());
        results.performItemClick(null, 0, 0);
        AppStart.settle();
        // The first hit's page, index 0, is shown although the search began on the tide report
        // page.
        assertEquals(0, Taps.pages(reader).pageNumber());

        results = search(reader, "lighthouse");  // on no page: an empty feed
        // An empty result still shows one row, holding only the message.
        assertEquals(Arrays.asList("No search results found"), strings(Taps.row(results, 0)));
    }

    @Test
    public void localSearchFindsTheWordInThePagesTextOnly() throws Exception {
        ContentViewController reader = Taps.reader("https://magazine.example.com/editions/special-2024/intro.html");
        ListView results = search(reader, "harbour");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("The routes", Taps.row(results, 0).get(0).toString());
        // The snippet starts at the found word.
        assertTrue(Taps.row(results, 0).get(1).toString().startsWith("harbour car park and keeps the sea on your left."));
        results.performItemClick(null, 0, 0);
        AppStart.settle();
        assertEquals(1, Taps.pages(reader).pageNumber());

        results = search(reader, "stylesheet");  // only in the pages' markup
        assertEquals(Arrays.asList("No search results found"), strings(Taps.row(results, 0)));
    }

    @Test
    public void searchLinkAndSearchTabOpenTheFeedsSearchPageWithTheSubscribersToken() throws Exception {
        Activity search = Taps.open("pugpig://search");
        assertTrue(search instanceof GlobalSearchViewController);
        // Before sign-in the page loads without a token.
        assertEquals("https://magazine.example.com/search.html", loaded(search));

        AccountScreens.signIn("subscriber@example.com", "sea breeze");
        // After sign-in, tab 2 of the library opens the same page with a token query parameter.
        search = Taps.tab(Taps.open(null), 2);
        assertTrue(search instanceof GlobalSearchViewController);
        assertEquals("https://magazine.example.com/search.html?token=search-sam", loaded(search));
    }

    /** Types the word in the reader's search bar and presses the keyboard's search key: the results list. */
    private static ListView search(ContentViewController reader, String word) throws Exception {
        // The Search icon is tapped only while the bar is hidden, so a second search in the same
        // reader reuses the open bar.
        if (!reader.findViewById(R.id.search_view).isShown()) Taps.icon(reader, "Search");
        EditText bar = reader.findViewById(R.id.search_view);
        bar.setText(word);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle();
        // The results are the first ListView inside the window's first SearchControl.
        SearchControl control = Taps.views(reader.getWindow().getDecorView(), SearchControl.class).get(0);
        return Taps.views(control, ListView.class).get(0);
    }

    private static String loaded(Activity screen) {
        // The shadow records the last URL loaded into the screen's first WebView.
        return shadowOf(Taps.views(screen.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    private static List<String> strings(List<CharSequence> texts) {
        // Converts each row text to a String, so rows compare equal to lists of strings.
        String[] strings = new String[texts.size()];
        for (int i = 0; i < strings.length; i++) strings[i] = texts.get(i).toString();
        return Arrays.asList(strings);
    }
}
