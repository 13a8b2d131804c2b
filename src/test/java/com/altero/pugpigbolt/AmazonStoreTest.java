/*
 * Runs the app as if installed through the Amazon Appstore and checks how Auth behaves when the
 * Appstore SDK finds no store. Before each test, the installer package is set and then the process
 * is started, so the setting is already in place when App and its Auth come into being. Private
 * store fields of Auth are read by reflection to see which store object was built. A purchase
 * answer is then passed straight into the Amazon listener to show that it grants nothing.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.altero.pugpigbolt.net.Auth;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Amazon, the store Auth chooses when the Amazon Appstore installed the app: no Appstore runs here, so the
 * Appstore SDK answers unavailable and a purchase gives no access.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    @BeforeClass
    public static void standIns() throws Exception {
        // ShadowLog.stream set to System.out prints the app's log output with the test run.
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void installedByTheAmazonAppstore() throws Exception {
        // The installer is recorded before processStart creates the app, so the store choice made
        // at creation already sees it.
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        AppStart.processStart();
    }

    /**
     * Reads a private Auth field by name from the app's single Auth instance; null means that
     * store was never set up.
     */
    private static Object store(String name) throws Exception {
        Field store = Auth.class.getDeclaredField(name);
        store.setAccessible(true);
        return store.get(App.getAuth());
    }

    @Test
    public void amazonIsChosenAndAnswersUnavailable() throws Exception {
        AppStart.launch(null);
        assertNotNull(store("amazonAuthorisation"));
        assertNull(store("googlePlayAuthorisation"));
        assertFalse(App.getAuth().isAmazonStoreAvailable());
        assertNull(App.getAuth().activeStoreName());
    }

    @Test
    public void purchaseDeliveredWhileTheStoreIsUnavailableGivesNoAccess() throws Exception {
        AppStart.launch(null);
        // The response is built with the SDK's internal model builders: a SUCCESSFUL, ENTITLED
        // receipt for an edition SKU.
        PurchaseResponse response = new PurchaseResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("reader").setMarketplace("US").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("receipt-1").setSku("com.example.newsreader.edition.july2024")
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
                .build();
        ((PurchasingListener) store("amazonAuthorisation")).onPurchaseResponse(response);
        // Lets the main looper run any work that the listener posted before access is checked.
        AppStart.settle();

        // Even a successful purchase response leaves the reader unauthorised while the store
        // reports unavailable.
        assertFalse(App.getAuth().isAuthorisedByStore());
        assertFalse(App.getAuth().isAuthorisedForFeed("july-2024"));
    }
}
