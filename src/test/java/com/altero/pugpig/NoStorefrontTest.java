package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A configuration (a downloaded config bundle) whose Tabs have no storefront: the start opens the latest edition. */
@RunWith(ProductsTestRunner.class)
public class NoStorefrontTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void startOpensTheLatestEdition() throws Exception {
        LibraryScreen.configBundle(config -> config.replace("\t\t<dict>\n\t\t\t<key>Type</key>\n\t\t\t<string>storefront</string>\n"
                + "\t\t\t<key>Name</key>\n\t\t\t<string>library</string>\n\t\t</dict>\n", ""));
        Activity screen = LibraryScreen.open();
        if (!(screen instanceof DocumentViewController)) screen = AppStart.start(null);
        assertTrue(String.valueOf(screen), screen instanceof DocumentViewController);
        assertEquals("winter-2024", LibraryScreen.reading());
    }
}
