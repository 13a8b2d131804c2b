package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A first start while no OPDS feed can be reached (the stand-ins are not started): the splash's own offline path. */
@RunWith(ProductsTestRunner.class)
public class OfflineStartTest {
    @Test
    public void firstStartWithoutTheFeedStaysOnTheSplashWithItsMessage() throws Exception {
        // The network is turned off before the open, so the splash's first check already sees it
        // off.
        LibraryScreen.network(false);
        Activity splash = LibraryScreen.open();
        assertTrue(String.valueOf(splash), splash instanceof StartViewController);
        TextView message = splash.findViewById(R.id.loadingMessage);
        assertEquals(splash.getString(R.string.pugpig_label_loading_offline), message.getText().toString());

        // the network comes back, but the feed's server does not answer
        LibraryScreen.network(true);
        assertEquals(splash.getString(R.string.pugpig_label_loading_error), message.getText().toString());
        // The splash neither moves on nor closes after the error.
        assertFalse(splash.isFinishing());
    }
}
