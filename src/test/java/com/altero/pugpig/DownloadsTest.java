package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads from the library (Products' start as a returning reader): the action sheet and the primary action, the
 * states a download goes through, cancel, update, archive, the preview of a paid edition, the zip edition, the
 * background download link with its notifications, and an edition whose page is missing on the server.
 */
@RunWith(ProductsTestRunner.class)
public class DownloadsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void sheetDownloadsTheEditionThroughItsStatesAndArchivesIt() throws Exception {
        Activity library = Editions.library();
        Document autumn = Editions.edition("autumn-2024");
        States states = States.of(autumn);
        AlertDialog sheet = Editions.sheet(library, "autumn-2024");
        assertEquals(Arrays.asList("Download"), Editions.items(sheet));

        Editions.choose(sheet, "Download");
        Editions.await(() -> autumn.state() == 5);
        assertEquals(Arrays.asList(3, 5), states.seen);
        assertEquals(1.0f, autumn.downloadProgress(), 0);
        assertTrue(Editions.cached(autumn, "editions/autumn-2024/gallery.html"));
        assertTrue(Editions.cached(autumn, "editions/autumn-2024/images/harbour.png"));

        sheet = Editions.sheet(library, "autumn-2024");
        assertEquals(Arrays.asList("Archive"), Editions.items(sheet));
        Editions.choose(sheet, "Archive");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editions.await(() -> autumn.state() == 0);
        assertEquals(Arrays.asList(3, 5, 6, 0), states.seen);
        assertFalse(Editions.cached(autumn, "editions/autumn-2024/gallery.html"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesTheEditionNew() throws Exception {
        Activity library = Editions.library();
        Document autumn = Editions.edition("autumn-2024");
        Editions.choose(Editions.sheet(library, "autumn-2024"), "Download");
        AlertDialog sheet = Editions.sheet(library, "autumn-2024");
        assertEquals(Arrays.asList("Cancel download"), Editions.items(sheet));

        Editions.choose(sheet, "Cancel download");
        AppStart.settle();
        assertEquals(0, autumn.state());
        assertEquals(-5, autumn.downloadFailureCause());
        assertEquals(0, autumn.numberOfDownloadingAssets());
        assertEquals(Arrays.asList("Download"), Editions.items(Editions.sheet(library, "autumn-2024")));
    }

    @Test
    public void primaryActionDownloadsTheZipEditionAndOpensItWhereTheCacheUnpackedIt() throws Exception {
        Activity library = Editions.library();
        Document special = Editions.edition("special-2024");
        States states = States.of(special);
        Editions.button(library, "special-2024").performClick();
        Activity reader = AppStart.start(null);
        Editions.await(() -> special.state() == 5);

        assertTrue(states.seen.toString(), states.seen.contains(4)); // Processing: the zip being unpacked
        for (String entry : Arrays.asList("intro.html", "routes.html", "style.css", "images/map.png"))
            assertTrue(entry, Editions.cached(special, "editions/special-2024/" + entry));
        // the zip's data is emptied once unpacked, its headers kept for the next update check
        assertEquals(0, new File(special.cache().filePathForURL(new URL("https://magazine.example.com/editions/special-2024/walks.zip"))).length());
        assertEquals(0, Editions.pages(reader).pageNumber());
        String page = Editions.html(reader);
        assertTrue(page, page.startsWith("file://" + special.cache().filePathForURL(new URL("https://magazine.example.com/editions/special-2024/intro.html"))));
        assertTrue(page, page.contains("<h1>Five walks along the cliffs</h1>"));
    }

    /** Records the states that an edition goes through. */
    public static class States {
        final List<Integer> seen = new ArrayList<>();
        private Document edition;

        static States of(Document edition) {
            States states = new States();
            states.edition = edition;
            edition.addObserver(states, "state", 0, null);
            return states;
        }

        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            seen.add(edition.state());
        }
    }
}
