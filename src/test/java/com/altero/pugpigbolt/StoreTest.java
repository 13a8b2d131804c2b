/*
 * Checks the Google Play paths when no billing service answers. Auth is built with a Google Play
 * listener, but the store reports unavailable, so store rows stay hidden, a buy link leaves the
 * edition locked, and a purchase delivered to the listener gives no access. A private Auth field
 * is read by reflection to reach the listener the app registered, and purchases are fed to it as
 * the billing client would send them. Restore and price substitution show their fallbacks.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Google Play, the store Auth chooses from the config's google_store: no store runs here, so the billing client
 * answers unavailable and the code's unpaid paths run: nothing on sale, nothing bought, no access.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void phone() {
        // Each test starts from Accounts.phone.
        Accounts.phone();
    }

    /** The app's own purchase-update listener, the one the billing client was built with. */
    private static PurchasesUpdatedListener purchaseListener() throws Exception {
        // Reads the private googlePlayAuthorisation field of the app's Auth and casts it to the
        // listener, so the test fails if it is missing or of another type.
        Field store = Auth.class.getDeclaredField("googlePlayAuthorisation");
        store.setAccessible(true);
        return (PurchasesUpdatedListener) store.get(App.getAuth());
    }

    @Test
    public void googlePlayIsChosenAndAnswersUnavailable() throws Exception {
        Activity tabs = AppStart.launch(null);
        assertTrue(purchaseListener() != null);
        assertFalse(App.getAuth().isGoogleStoreAvailable());
        assertNull(App.getAuth().activeStoreName());
        assertFalse(App.getAuth().isEligibleForStoreSubscriptionPurchase());

        PreferenceFragmentCompat settings = Accounts.settings(tabs);
        // The store and link-subscription rows exist but are hidden, while the store subscriptions
        // row is not added at all.
        assertFalse(settings.findPreference("store").isVisible());
        assertFalse(settings.findPreference("link_subscription").isVisible());
        assertNull(settings.findPreference("store_subscriptions"));
    }

    @Test
    public void buyLinkBuysNothingWithoutTheStore() throws Exception {
        // A buy link for an edition lands on the tabs, and the edition stays unauthorised.
        assertTrue(AppStart.launch(Uri.parse("https://news.example.com/c/buy/july-2024")) instanceof TabContainerActivity);
        assertFalse(App.getAuth().isAuthorisedForFeed("july-2024"));
        View story = Accounts.lockedStory();
        assertEquals(View.VISIBLE, story.findViewById(R.id.paywall_container).getVisibility());
    }

    @Test
    public void purchaseDeliveredWhileTheStoreIsUnavailableGivesNoAccess() throws Exception {
        AppStart.launch(null);
        // A purchase in the billing library's JSON shape, with purchaseState 0 and unacknowledged,
        // for the edition the buy link named.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1234-5678-9012-34567\",\"packageName\":\"com.example.newsreader\","
                + "\"productId\":\"com.example.newsreader.edition.july2024\",\"purchaseTime\":1719820800000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"july2024-purchase-token\",\"quantity\":1,\"acknowledged\":false}", "signature");
        // Delivered with an OK response, as the billing client reports a completed purchase.
        purchaseListener().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        AppStart.settle();

        assertFalse(App.getAuth().isAuthorisedByStore());
        assertFalse(App.getAuth().isAuthorisedForFeed("july-2024"));
        // A missing receipt and an empty JSON array both count as no receipt.
        assertEquals("[]", App.getAuth().activeStoreReceipt() == null ? "[]" : App.getAuth().activeStoreReceipt());
    }

    @Test
    public void restoreAndPricesFallBackWithoutTheStore() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/verify"));
        assertFalse(App.getAuth().isAuthorisedByStore());
        assertTrue(App.getAuth().getActiveSubscriptionIds().isEmpty());
        // price substitutions in the bundle's strings fall back to the plain wording
        assertEquals("Subscribe", App.getAuth().productPricingSubstitutions().call("subscribe/premium/monthly"));
    }
}
