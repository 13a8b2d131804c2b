package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTiledTableOfContentsProvider;
import com.altero.pugpig.ui.tableofcontents.PPTableOfContentsContainer;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A configuration (a downloaded config bundle) whose Tabs have no storefront: the start opens the latest edition. Its
 * TableOfContentsProviders give the stacked style the tiled contents.
 */
@RunWith(ProductsTestRunner.class)
public class NoStorefrontTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void startOpensTheLatestEdition() throws Exception {
        Activity screen = start();
        assertTrue(String.valueOf(screen), screen instanceof DocumentViewController);
        assertEquals("winter-2024", LibraryScreen.reading());
    }

    /** Without a library, the reader's contents offer the refresh icon: the feed is checked again, its latest edition opens. */
    @Test
    public void refreshIconChecksTheFeedAgain() throws Exception {
        // The cast holds only if the edited config leaves no storefront tab, because start() only
        // moves past the first screen when that screen is not the reader.
        DocumentViewController reader = (DocumentViewController) start();
        // Winter 2024's toc_style is stacked: the config's provider for it
        assertTrue(Editions.view(reader.getWindow().getDecorView(), PPTableOfContentsContainer.class).tableOfContentsProvider() instanceof PPTiledTableOfContentsProvider);
        // An older edition is removed first, so the assertion below can only pass if the refresh
        // read the feed again.
        DocumentManager.sharedManager().removeDocument(Editions.edition("autumn-2024"));
        LibraryScreen.later(16);
        assertTrue(Editions.tap(reader.findViewById(R.id.tableOfContentsToolbar), "refresh"));
        // The null intent follows the activity that the refresh tap started.
        Activity screen = AppStart.start(null);
        assertNotNull(Editions.edition("autumn-2024"));
        assertTrue(String.valueOf(screen), screen instanceof DocumentViewController);
        assertEquals("winter-2024", LibraryScreen.reading());
    }

    private static Activity start() throws Exception {
        // The config is edited as text. The providers dict goes right after the first "<dict>", so
        // it must be the root's. The storefront tab is matched with its exact tabs and newlines,
        // so any change to the bundle's indentation leaves the tab in place without a failure.
        LibraryScreen.configBundle(config -> config.replaceFirst("<dict>", "<dict>\n\t<key>TableOfContentsProviders</key>\n\t<dict>\n"
                + "\t\t<key>stacked</key>\n\t\t<string>PPTiledTableOfContentsProvider</string>\n\t</dict>").replace("\t\t<dict>\n\t\t\t<key>Type</key>\n\t\t\t<string>storefront</string>\n"
                + "\t\t\t<key>Name</key>\n\t\t\t<string>library</string>\n\t\t</dict>\n", ""));
        Activity screen = LibraryScreen.open();
        // When the first screen is not the reader, for example the splash, the activity that
        // screen starts is followed.
        return screen instanceof DocumentViewController ? screen : AppStart.start(null);
    }
}
