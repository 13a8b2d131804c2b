/*
 * Starts the app from its launcher and checks its library: the feed's editions in order, the
 * bottom tabs from the config, each edition's Get label, covers that load as they come near the
 * screen, and the feed's promos. A second test posts a changed feed whose promos have no type and
 * checks that the banner still shows. Promo views are found by a depth-first search of the view
 * tree by identifier.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Products starts from its launcher to its library (DocumentPickerViewController) of the stand-in feed's editions, with
 * their covers and the feed's promos, under the tab bar of the config's Tabs.
 */
@RunWith(ProductsTestRunner.class)
public class LibraryTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void editionsCoversAndPromosFromTheLauncher() throws Exception {
        // Opens past the first start's help slides, if they show.
        Activity library = LibraryScreen.open();
        assertTrue(library instanceof DocumentPickerViewController);
        assertEquals(Arrays.asList("Winter 2024", "Coastal Walks Special", "Autumn 2024"), LibraryScreen.titles(library));
        Menu tabs = library.<BottomNavigationView>findViewById(R.id.navigationbar).getMenu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++) names.add(tabs.getItem(i).getTitle().toString());
        // The bottom bar's titles follow the config's Tabs, in order.
        assertEquals(Arrays.asList("Library", "About", "Search", "Scrapbook", "Settings"), names);
        for (View edition : LibraryScreen.editions(library)) {
            // Nothing is downloaded, so each edition's status view (tag 10) reads the Get label.
            assertEquals(library.getString(R.string.pugpig_label_docpicker_get), ((TextView) edition.findViewWithTag(10)).getText());
        }
        // the picker renders the covers near the screen: the latest edition's at the top, the others' further down
        List<View> editions = LibraryScreen.editions(library);
        // Only the first cover is checked before scrolling, since the picker loads covers near the
        // screen.
        assertTrue(LibraryScreen.coverLoaded(editions.get(0)));
        // Scrolling to 10,000 pixels, beyond the content, brings the lower covers near the screen;
        // settle lets their loads finish.
        library.findViewById(R.id.documentPickerScrollView).scrollTo(0, 10_000);
        AppStart.settle();
        assertTrue(LibraryScreen.coverLoaded(editions.get(1)));
        assertTrue(LibraryScreen.coverLoaded(editions.get(2)));

        // promos.json: a banner above the covers, a marketing slot among them; the banner opens its edition
        PromoSlot banner = promo(library.findViewById(R.id.documentPickerPromoCarousel), "walks-banner");
        assertNotNull(promo(library.findViewById(R.id.documentPickerScrollView), "sign-in-slot"));
        banner.performClick();
        AppStart.settle();
        // Clicking the banner opens the special edition in the reader.
        assertTrue(AppStart.start(null) instanceof DocumentViewController);
        assertEquals("special-2024", LibraryScreen.reading());
    }

    @Test
    public void aPromoWithoutATypeShowsAsAGenericOne() throws Exception {
        Activity library = LibraryScreen.open();
        // the feed changes to promos whose banner names no promo_type
        File promos = new File(library.getCacheDir(), "untyped-promos.json");
        // Writes promos JSON whose banner has a placement and a layout but no promo_type.
        Files.writeString(promos.toPath(), "{\"untyped-banner\": {\"placement\": \"banner\", \"layout\": \"640x100\","
                + " \"images.url\": [\"https://magazine.example.com/promos/banner.png\"], \"images.dimensions\": [\"640x100\"]}}");
        // Posting the OPDS-changed notification with a feed whose promos link points at the file
        // makes the library load those promos as if the feed had changed.
        NotificationCenter.postNotification(DocumentManager.OPDSChangedNotification, new OPDSFeed(("<feed xmlns='http://www.w3.org/2005/Atom'"
                + " xmlns:dcterms='http://purl.org/dc/terms/'><link rel='http://type.pugpig.com/things/promos' href='" + promos.toURI()
                + "' dcterms:modified='2025-01-01T08:00:00Z'/></feed>").getBytes(StandardCharsets.UTF_8)));
        AppStart.settle();
        // The untyped banner still shows in the carousel.
        assertNotNull(promo(library.findViewById(R.id.documentPickerPromoCarousel), "untyped-banner"));
    }

    /**
     * Depth-first search returning the first PromoSlot with that identifier, or null when none
     * matches. The loop's ViewGroup test ends it at once for leaf views.
     */
    private static PromoSlot promo(View view, String identifier) {
        if (view instanceof PromoSlot && identifier.equals(((PromoSlot) view).identifier())) return (PromoSlot) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PromoSlot found = promo(((ViewGroup) view).getChildAt(i), identifier);
            if (found != null) return found;
        }
        return null;
    }
}
