package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stores that the config names (Google Play, the build's store, and Amazon) with no store on this machine: Google
 * Play's billing service is unavailable, so nothing is on sale and nothing bought; a purchase comes only as this test
 * delivers one to the app's purchase listener.
 */
@RunWith(ProductsTestRunner.class)
@Config(shadows = WebViewPosts.class)
public class StoresTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void returningReader() {
        ProductsHost.returningReader();
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    private static View longClickable(View view) {
        if (view.isLongClickable() && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = longClickable(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The store's purchase update with one purchase, as Google Play's billing client hands it to the app. */
    private static void deliver(String productId, String purchaseToken) {
        Purchase purchase;
        try {
            purchase = new Purchase("{\"orderId\":\"GPA.1234-" + purchaseToken.length() + "\",\"packageName\":\"com.altero.pugpig.products\","
                    + "\"productId\":\"" + productId + "\",\"purchaseTime\":1733040000000,\"purchaseState\":0,"
                    + "\"purchaseToken\":\"" + purchaseToken + "\",\"quantity\":1,\"acknowledged\":false}", "signature");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        PPPurchasesManager.sharedManager().googleStore.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
    }

    /** One test: the app's process starts once a class. */
    @Test
    public void storesSellNothingWithoutTheStore() throws Exception {
        Activity library = ProductsStart.launch(null);
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        Document winter = DocumentManager.sharedManager().documentWithUuid("winter-2024");

        // buying one edition: the paid edition's actions offer its preview and sign-in, no purchase
        longClickable(library.findViewById(R.id.documentPicker)).performLongClick(); // the first cover, Winter's
        AppStart.settle();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Preview", "Sign in"), items(actions));
        actions.dismiss();

        // subscribing: the popup lists the config's subscription; the store does not sell it
        ProductsStart.launch(Uri.parse("pugpig://subscribe"));
        assertTrue(ProductsHost.within(() -> ShadowDialog.getLatestDialog() != actions));
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Monthly"), items(popup));
        shadowOf(popup).clickOnItem(0);
        AppStart.settle();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This item is not yet available for purchase.", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(purchases.isSubscriber());

        // a purchase of the edition delivered while the store is unavailable gives no access
        deliver("com.example.magazine.edition.winter2024", "winter2024-purchase-token");
        AppStart.settle();
        assertFalse(purchases.hasPurchasedDocument(winter));

        // a subscription delivered so, registered on the page of the provider that allows it, for the signed-in
        // reader whose own subscription had ended
        deliver("com.example.magazine.monthly", "magazine-monthly-purchase-token");
        AppStart.settle();
        PPPugpigAuthorisation account = purchases.receiptRegistrationProvider();
        Dictionary credentials = new Dictionary();
        credentials.setObject("lapsed@example.com", "email");
        credentials.setObject("old times", "password");
        account.loginWithSubscriberData(credentials, error -> {});
        assertTrue(ProductsHost.within(() -> "Your subscription ended on 1 March 2024.".equals(account.subscriptionMessage())));
        assertFalse(purchases.isPugpigSubscriber());

        assertTrue(ProductsStart.launch(Uri.parse("pugpig://register")) instanceof RegisterReceiptViewController);
        WebViewPosts.Post post = WebViewPosts.posts.get(WebViewPosts.posts.size() - 1);
        assertEquals("https://auth.example.com/magazine/register_googleplay_receipt", post.url());
        assertEquals(200, postAsTheWebViewWould(post));
        account.updateSubscriptionStateIfPossible();
        assertTrue(ProductsHost.within(purchases::isPugpigSubscriber));
    }

    @Test
    public void registerLinkStartsTheAppThenOpensRegistration() throws Exception {
        // the app not running: the link goes through the start screen to the provider's registration page
        assertTrue(ProductsStart.launch(Uri.parse("pugpig://register")) instanceof RegisterReceiptViewController);
    }

    private static int postAsTheWebViewWould(WebViewPosts.Post post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(post.url()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(post.data());
        return connection.getResponseCode();
    }
}
