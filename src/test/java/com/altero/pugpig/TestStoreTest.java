package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * The test store (TestStoreAuthorisation), which a development-mode config offers with a "teststore" provider, its
 * proxy the Pugpig provider that plays the credit card company. This build's R.string.app_store is googleplay, which
 * KGMultipleStoreAuthorisation picks before the test store: the test picks the test store as a build whose app_store
 * names no store would.
 */
@RunWith(ProductsTestRunner.class)
public class TestStoreTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** One test: the app's process starts once a class. */
    @Test
    public void cancelIsRefusedAsPurchaseCancelledAndBuyDownloadsWithTheProxysCredentials() throws Exception {
        LibraryScreen.configBundle(config -> config
                .replaceFirst("<dict>", "<dict>\n\t<key>Enable Development Mode</key>\n\t<true/>")
                .replace("\t\t<dict>\n\t\t\t<key>Name</key>\n\t\t\t<string>Google Play</string>",
                        "\t\t<dict>\n\t\t\t<key>Name</key>\n\t\t\t<string>Test Store</string>\n\t\t\t<key>Store</key>\n\t\t\t<string>teststore</string>\n"
                                + "\t\t\t<key>Single Purchase Prefix</key>\n\t\t\t<string>winter-</string>\n"
                                + "\t\t\t<key>Proxy Auth Provider Name</key>\n\t\t\t<string>Coast and Country</string>\n\t\t</dict>\n"
                                + "\t\t<dict>\n\t\t\t<key>Name</key>\n\t\t\t<string>Google Play</string>"));
        Activity library = Editions.library();
        Field store = KGMultipleStoreAuthorisation.class.getDeclaredField("storeToBuyFrom");
        store.setAccessible(true);
        store.set(null, Enum.valueOf((Class) store.getType(), "TEST_STORE"));
        Document winter = Editions.edition("winter-2024");

        // the proxy's sign-in, then the store's own dialog, cancelled: no credentials, and no message (PurchaseCancelled)
        Editions.choose(Editions.sheet(library, "winter-2024"), "Buy");
        AlertDialog proxy = latest();
        ((TextView) proxy.findViewById(R.id.userID)).setText("winter@example.com");
        ((TextView) proxy.findViewById(R.id.password)).setText("snowfall");
        proxy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ProductsHost.within(() -> latest() != proxy));
        AlertDialog buy = latest();
        assertEquals("Do you want to buy winter-2024", shadowOf(buy).getMessage().toString());
        buy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        assertSame(buy, latest());
        assertEquals(0, winter.state());
        assertFalse(winter.hasAuthorisation());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Authorisation error: Authorisation error -3, []")));

        // bought: the proxy's edition credentials, and the whole edition downloaded with them
        Editions.choose(Editions.sheet(library, "winter-2024"), "Buy");
        AlertDialog again = latest();
        assertEquals("Test Store", shadowOf(again).getTitle().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editions.await(() -> winter.state() == 5 || winter.state() == 0);
        assertEquals(5, winter.state());
        assertTrue(Editions.cached(winter, "editions/winter-2024/pages/night-ferry.html"));
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
