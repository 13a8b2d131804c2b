package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.ProductsHost;
import com.altero.pugpig.ProductsStart;
import com.altero.pugpig.ProductsTestRunner;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.StandIns;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;

/**
 * The config's Amazon provider, through AmazonManager: this build buys from Google Play (R.string.app_store), and the
 * Appstore SDK finds no store here. The rules that an Amazon build rests on are run with the Appstore's answers that
 * this test delivers to AmazonManager, its listener: the credentials that the auth stand-in gives for a receipt.
 */
@RunWith(ProductsTestRunner.class)
public class AmazonManagerTest {
    private static final String WINTER = "com.example.magazine.edition.winter2024";
    private static final UserData READER = new UserDataBuilder().setUserId("amazon-reader").setMarketplace("GB").build();

    private final Object[] answer = new Object[2];

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    private final AuthCompletionHandler handler = (product, user, password, headers, error) -> {
        answer[0] = error != null ? (Object) error.code() : user + ":" + password;
        answer[1] = product;
    };

    private Object credentials(Authorisation store, String product) throws Exception {
        answer[0] = null;
        store.requestCredentialsForProductIdentifier(product, handler);
        assertTrue(ProductsHost.within(() -> answer[0] != null));
        return answer[0];
    }

    private static Receipt receipt(String sku, String receiptId, ProductType type) {
        return new ReceiptBuilder().setSku(sku).setReceiptId(receiptId).setProductType(type).setPurchaseDate(new Date()).build();
    }

    /** One test: the app's process starts once a class. */
    @Test
    public void receiptsGiveTheCredentialsThatTheServerGrants() throws Exception {
        ProductsHost.returningReader();
        ProductsStart.launch(null);
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        Authorisation single = purchases.appStoreSingleAuth.amazonAuthorisation;
        Authorisation subscription = purchases.appStoreSubsAuth.amazonAuthorisation;
        AmazonManager store = AmazonManager.registerInstance();

        assertEquals(KGMultipleStoreAuthorisation.Store.GOOGLE_STORE, purchases.appStoreSingleAuth.findStoreToBuyFrom());
        assertTrue(ProductsHost.within(() -> Boolean.FALSE.equals(AmazonManager.storeIsAvailableFlag)));
        assertEquals(-1, credentials(single, WINTER));
        assertEquals(-1, credentials(subscription, WINTER));

        // the Appstore knows the reader; a purchase whose receipt the server knows as cancelled gives nothing
        store.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(READER).build());
        answer[0] = null;
        single.requestCredentialsForProductIdentifier(WINTER, handler);
        store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(READER)
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setReceipt(receipt(WINTER, "winter2024-cancelled-purchase-token", ProductType.ENTITLED)).build());
        assertTrue(ProductsHost.within(() -> answer[0] != null));
        assertEquals(-3, answer[0]);
        assertEquals(-4, credentials(subscription, WINTER)); // no subscription receipt

        // the Appstore's purchase updates (a restore): the edition's purchase, and the subscription under its parent
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(READER)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setHasMore(false)
                .setReceipts(List.of(receipt(WINTER, "winter2024-purchase-token", ProductType.ENTITLED),
                        receipt("com.example.magazine.subscription", "magazine-monthly-purchase-token", ProductType.SUBSCRIPTION))).build());
        assertEquals("winter:snowdrift-2024", credentials(single, WINTER));
        assertEquals("winter:snowdrift-2024", credentials(subscription, WINTER));
        assertTrue(purchases.appStoreSingleAuth.hasPurchasedProductIdentifier(WINTER));
        assertFalse(purchases.appStoreSingleAuth.hasPurchasedProductIdentifier("com.example.magazine.edition.spring2025"));
    }
}
