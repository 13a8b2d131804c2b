/*
 * Builds small OPDS Atom feeds in memory and loads them into the shared DocumentManager. The tests
 * then check which entries become editions, in what order, and what fields those editions take. A
 * later feed either replaces the manager's editions or is merged into them, as its clear flag
 * says. The filter test sets states by hand, then checks the filters that select from the
 * manager's list, the tabs built from filter-group categories, and the names that promos use to
 * pick editions.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPFilterBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** The rules under the library: an OPDS feed's entries as editions (DocumentManager), and the library's filters. */
@RunWith(ProductsTestRunner.class)
public class EditionFeedTest {
    /**
     * Link type of the entries that become editions; the entry with the epub type does not.
     */
    private static final String ATOM = "application/atom+xml";

    @Before
    public void processStart() throws Exception {
        ProductsStart.processStart();
    }

    @Test
    public void entriesBecomeEditionsInFeedOrder() throws Exception {
        feed(true, entry("walks", "<dcterms:issued>2024-10-15</dcterms:issued><published>2024-10-01T00:00:00Z</published>",
                        "<category scheme='http://schema.pugpig.com/subtitle' term='A walking special'/>", ATOM, false),
                entry("winter", "<published>2024-12-01T08:00:00Z</published><app:control><app:draft>yes</app:draft></app:control>",
                        "", ATOM, true),
                entry("book", "<dcterms:issued>2024-11-01</dcterms:issued>", "", "application/epub+zip", false),
                entry("undated", "", "", ATOM, false),
                entry("autumn", "", "", ATOM, false));
        // Five entries give three editions in feed order: book, with its epub link, and undated,
        // with no date of any kind, are left out.
        assertEquals(Arrays.asList("walks", "winter", "autumn"), uuids(DocumentManager.sharedManager().documents()));

        Document walks = Editions.edition("walks");
        assertEquals("walks title", walks.name());
        assertEquals("walks summary", walks.description());
        // The relative href covers/walks.png is resolved against the feed's base URL.
        assertEquals(new URL("https://magazine.example.com/covers/walks.png"), walks.coverImageURL());
        // dcterms:issued wins over published, and the date-only 2024-10-15 becomes midnight UTC.
        assertEquals(date("2024-10-15T00:00:00Z"), walks.issueDate());
        assertEquals("A walking special", walks.categoryWithScheme("http://schema.pugpig.com/subtitle"));
        assertFalse(walks.isDraft() || walks.requiresAuthorisation());

        Document winter = Editions.edition("winter"); // no dcterms:issued: its published date
        assertEquals(date("2024-12-01T08:00:00Z"), winter.issueDate());
        // winter is a draft from app:draft yes, and needs authorisation from its /buy acquisition
        // link.
        assertTrue(winter.isDraft() && winter.requiresAuthorisation());
        assertEquals(date("2024-09-01T08:00:00Z"), Editions.edition("autumn").issueDate()); // only its updated date
    }

    @Test
    public void deletedAndMissingEntriesRemoveTheirEditions() throws Exception {
        feed(true, entry("walks", "", "", ATOM, false), entry("winter", "", "", ATOM, false), entry("autumn", "", "", ATOM, false));
        // Without clear, autumn, which is absent from this feed, stays, and the at:deleted-entry
        // tombstone removes walks.
        feed(false, "<at:deleted-entry ref='walks' when='2024-12-02T00:00:00Z'/>", entry("winter", "", "", ATOM, false));
        // walks is gone; winter, seen again, moves after autumn (the manager keeps its editions in the order last seen)
        assertEquals(Arrays.asList("autumn", "winter"), uuids(DocumentManager.sharedManager().documents()));
        // With clear, every edition missing from the new feed goes, leaving winter alone.
        feed(true, entry("winter", "", "", ATOM, false));
        assertEquals(Collections.singletonList("winter"), uuids(DocumentManager.sharedManager().documents()));
        assertNull(Editions.edition("autumn"));
    }

    @Test
    public void filtersSelectTheirEditions() throws Exception {
        // Both categories carry the term Walks: one in the Series group, one in the ~pinned group.
        String walks = "<category scheme='http://schema.pugpig.com/filtergroup#Series' term='Walks'/>"
                + "<category scheme='http://schema.pugpig.com/filtergroup#~pinned' term='Walks'/>";
        feed(true, entry("walks", "", walks, ATOM, false),
                entry("cliffs", "", walks + "<category scheme='http://schema.pugpig.com/filtergroup' term='Free'/>", ATOM, false),
                entry("winter", "", "<category scheme='http://schema.pugpig.com/attributes' term='private'/>", ATOM, true),
                entry("autumn", "", "<category scheme='http://schema.pugpig.com/attributes' term='primary'/>", ATOM, false));
        ArrayList<Document> all = DocumentManager.sharedManager().documents();

        // a private edition that needs authorisation is not offered until the reader is authorised for it
        assertEquals(Arrays.asList("walks", "cliffs", "autumn"), uuids(PPDocumentManagerFilters.availableDocuments()));
        assertEquals(uuids(all), uuids(new PPAllDocumentFilter().applyToDocuments(all)));
        PPDocumentUtils.setState(Editions.edition("autumn"), 5);
        PPDocumentUtils.setState(Editions.edition("cliffs"), 1); // downloaded, with an update waiting
        // The downloaded filter takes both state 5 and state 1, in manager order.
        assertEquals(Arrays.asList("cliffs", "autumn"), uuids(new PPDownloadedDocumentFilter().applyToDocuments(all)));

        // one tab a filter group term (the "~" groups only mark editions), whatever the number of editions in it
        PPFilterBar tabs = new PPFilterBar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light_NoActionBar));
        assertTrue(PPGroupedDocumentFilter.addDynamicFiltersToManager(tabs));
        // Two tabs come out, Walks from Series (the ~pinned term adds none) and Free from the
        // plain filtergroup scheme.
        assertEquals(2, tabs.getTabCount());
        assertEquals(Arrays.asList("walks", "cliffs"), uuids(tabs.documentsForFilterIndex(tabs.filterIndexForDisplayName("Walks"))));
        assertEquals(Collections.singletonList("cliffs"), uuids(tabs.documentsForFilterIndex(tabs.filterIndexForDisplayName("Free"))));

        // promos name filters by class, or by "<group>~#~<term>"
        Document autumn = Editions.edition("autumn");
        // autumn matches by filter class name because its state is 5, but not by Series~#~Walks,
        // which walks matches.
        assertTrue(PPGroupedDocumentFilter.documentMatchesFilterNames(autumn, new ArrayList<>(List.of("PPDownloadedDocumentFilter"))));
        assertFalse(PPGroupedDocumentFilter.documentMatchesFilterNames(autumn, new ArrayList<>(List.of("Series~#~Walks"))));
        assertTrue(PPGroupedDocumentFilter.documentMatchesFilterNames(Editions.edition("walks"), new ArrayList<>(List.of("Series~#~Walks"))));
    }

    /**
     * Title and summary are the id plus " title" and " summary". An empty dates gets an updated
     * date of 2024-09-01T08:00:00Z, except for the id "undated", which gets none. The acquisition
     * rel ends in /buy when buy is true.
     */
    private static String entry(String id, String dates, String categories, String type, boolean buy) {
        return "<entry><id>" + id + "</id><title>" + id + " title</title><summary>" + id + " summary</summary>"
                + (dates.isEmpty() && !id.equals("undated") ? "<updated>2024-09-01T08:00:00Z</updated>" : dates) + categories
                + "<link rel='http://opds-spec.org/image' type='image/png' href='covers/" + id + ".png'/>"
                + "<link rel='http://opds-spec.org/acquisition" + (buy ? "/buy" : "") + "' type='" + type + "' href='editions/" + id + "/feed.xml'/></entry>";
    }

    private static void feed(boolean clear, String... entries) throws Exception {
        // Declares Atom as the default namespace plus the dcterms, app and at prefixes that the
        // entries use, and encodes the feed as UTF-8.
        OPDSFeed feed = new OPDSFeed(("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dcterms='http://purl.org/dc/terms/'"
                + " xmlns:app='http://www.w3.org/2007/app' xmlns:at='http://purl.org/atompub/tombstones/1.0'><id>feed</id>"
                + String.join("", entries) + "</feed>").getBytes(StandardCharsets.UTF_8));
        // Relative hrefs such as editions/walks/feed.xml resolve against this URL.
        feed.setBaseURL(new URL("https://magazine.example.com/opds.xml"));
        // clear true replaces the manager's editions with the feed's, and false adds to them.
        DocumentManager.sharedManager().addDocumentsFromOPDSFeed(feed, clear);
    }

    private static List<String> uuids(List<Document> documents) {
        List<String> uuids = new ArrayList<>();
        for (Document document : documents) uuids.add(document.uuid());
        return uuids;
    }

    private static java.util.Date date(String text) throws Exception {
        // Pattern X reads the trailing Z as UTC, so 2024-10-15T00:00:00Z is midnight UTC whatever
        // the machine's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }
}
