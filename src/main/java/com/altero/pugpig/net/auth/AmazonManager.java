/*
 * Keeps the single Appstore SDK listener behind registerInstance, holding the user id, a map from
 * each owned SKU to its receipt id, and cached product prices. After the user-data response, it
 * refreshes receipts by paging them into pendingReceiptIds, which replaces the live map only on
 * the last page, and it fetches prices for any SKUs asked for earlier. Purchases are tracked by
 * request id so that their results name the requested SKU. Access, purchase, error and restore
 * changes are posted through NotificationCenter with this instance as sender, where
 * AmazonAuthorisation's endpoint mode listens.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Products' one listener of the Amazon Appstore SDK: the user, the receipts of what they own (a subscription under its
 * parent SKU), product prices and purchases. Changes are posted as KGAuthChangeNotification from provider "Amazon".
 */
public class AmazonManager implements PurchasingListener {
    /** Null until the store answers; then whether it knows the user (false: no store, as in a sandbox). */
    public static Boolean storeIsAvailableFlag = null;

    private static AmazonManager instance;

    private String userId;
    /**
     * Maps each owned SKU to its receipt id, which is used as the token in credential requests.
     * Each completed refresh replaces the whole map, while a successful purchase adds to it.
     */
    private Map<String, String> receiptIds = new ConcurrentHashMap<>();
    private final Map<String, String> pendingReceiptIds = new HashMap<>();
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    private final Set<String> productSkus = new HashSet<>();
    /**
     * Links each purchase request to the SKU asked for, since the receipt may name another SKU,
     * such as a subscription's parent.
     */
    private final Map<RequestId, String> purchaseSkus = new HashMap<>();

    /**
     * SDK errors are caught so that the instance still exists. The flag then stays null, and
     * purchase posts errors.
     */
    public static AmazonManager registerInstance() {
        if (instance == null) {
            instance = new AmazonManager();
            try {
                PurchasingService.registerListener(Application.context(), instance);
                PurchasingService.getUserData();
            } catch (RuntimeException | LinkageError e) {
                PPLog.Log("AmazonManager: Appstore SDK unavailable: %s", e);
            }
        }
        return instance;
    }

    public static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, String identifier, Object extra) {
        Dictionary dictionary = new Dictionary();
        // The provider is spelled Amazon here, unlike AmazonAuthorisation's amazon broadcast. The
        // change type is stored as the enum itself, which purchasesChanged compares by identity.
        dictionary.setObject("Amazon", "provider");
        if (identifier != null)
            dictionary.setObject(identifier, "identifier");
        dictionary.setObject(changeType, "type");
        if (extra != null)
            dictionary.setObject(extra, "extra");
        return dictionary;
    }

    private void postNotification(Authorisation.ChangeType changeType, String identifier, Object extra) {
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(changeType, identifier, extra));
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    public String activeUserId() {
        return userId;
    }

    public boolean hasPurchased(String sku) {
        return sku != null && receiptIds.containsKey(sku);
    }

    /** The receipt id of the user's purchase of the SKU, or null. */
    public String tokenForSku(String sku) {
        return sku != null ? receiptIds.get(sku) : null;
    }

    public String price(String sku) {
        Product product = sku != null ? products.get(sku) : null;
        return product != null ? product.getPrice() : null;
    }

    /** Fetches the prices of the SKUs, now or once the store knows the user. */
    public void updateProducts(Set<String> skus) {
        // SKUs are remembered even before the store is ready, so onUserDataResponse can fetch them
        // all. Once the store is ready, only the given SKUs are fetched at once, and their prices
        // arrive later in onProductDataResponse.
        if (skus == null || skus.isEmpty())
            return;
        productSkus.addAll(skus);
        if (Boolean.TRUE.equals(storeIsAvailableFlag))
            PurchasingService.getProductData(skus);
    }

    public void purchase(String sku) {
        // A null or false flag posts an error for the SKU straight away, which AmazonAuthorisation
        // turns into AuthError(-3) for a pending edition.
        if (Boolean.TRUE.equals(storeIsAvailableFlag)) {
            PPLog.Log("AmazonManager: buy %s", sku);
            purchaseSkus.put(PurchasingService.purchase(sku), sku);
        } else {
            postNotification(Authorisation.ChangeType.error, sku, null);
        }
    }

    /** Buys the subscription term; its receipt comes under the parent SKU. */
    public void subscribe(String identifier, String parentSku) {
        PPLog.Log("AmazonManager: subscribe to %s (%s)", identifier, parentSku);
        // parentSku is only logged; the purchase goes through the term identifier like any other.
        purchase(identifier);
    }

    // asks for all the user's receipts, which replace the known ones
    private void refreshPurchases() {
        // Clearing first keeps the receipts of an unfinished earlier pass out of the next swap.
        pendingReceiptIds.clear();
        PurchasingService.getPurchaseUpdates(true);
    }

    private static boolean isValid(Receipt receipt) {
        return receipt != null && !receipt.isCanceled();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL && response.getUserData() != null) {
            PPLog.Log("AmazonManager: store ready (%s)", response.getUserData().getMarketplace());
            userId = response.getUserData().getUserId();
            // The flag is set before the access notification, so observers that check
            // storeIsAvailable see TRUE.
            storeIsAvailableFlag = true;
            refreshPurchases();
            if (!productSkus.isEmpty())
                PurchasingService.getProductData(new HashSet<>(productSkus));
            postNotification(Authorisation.ChangeType.access, null, null);
        } else {
            PPLog.Log("AmazonManager: store unavailable (%s)", response.getRequestStatus());
            storeIsAvailableFlag = false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            products.putAll(response.getProductData());
            if (!response.getUnavailableSkus().isEmpty())
                PPLog.Log("AmazonManager: unavailable %s", response.getUnavailableSkus());
        } else {
            PPLog.Log("AmazonManager: failed to update products (%s)", response.getRequestStatus());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // The SKU is removed first, so the map drops the request whatever the outcome. It is null
        // for a request that this instance did not start.
        String sku = purchaseSkus.remove(response.getRequestId());
        Receipt receipt = response.getReceipt();
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                if (isValid(receipt)) {
                    // The receipt is keyed by its own SKU. The notification names the requested
                    // SKU when it is known and carries the whole response as extra.
                    receiptIds.put(receipt.getSku(), receipt.getReceiptId());
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    boolean subscription = receipt.getProductType() == ProductType.SUBSCRIPTION;
                    postNotification(subscription ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase,
                            sku != null ? sku : receipt.getSku(), response);
                    return;
                }
                break;
            case ALREADY_PURCHASED:
                PPLog.Log("AmazonManager: %s already purchased, refreshing purchases", sku);
                // No error is posted here. The refresh ends with a restore notification, after
                // which a pending edition whose receipt has arrived is sent on for credentials.
                refreshPurchases();
                return;
            default:
                break;
        }
        // Reached both by a successful response without a valid receipt and by every status other
        // than SUCCESSFUL or ALREADY_PURCHASED.
        PPLog.Log("AmazonManager: purchase of %s failed (%s)", sku, response.getRequestStatus());
        postNotification(Authorisation.ChangeType.error, sku, null);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            PPLog.Log("AmazonManager: failed to update purchases (%s)", response.getRequestStatus());
            return;
        }
        // Cancelled receipts are skipped. When a SKU has several receipts, the last one seen wins.
        for (Receipt receipt : response.getReceipts()) {
            if (isValid(receipt))
                pendingReceiptIds.put(receipt.getSku(), receipt.getReceiptId());
        }
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
            return;
        }
        // The copy becomes the live map, so the pending map can be cleared for the next refresh.
        receiptIds = new ConcurrentHashMap<>(pendingReceiptIds);
        pendingReceiptIds.clear();
        PPLog.Log("AmazonManager: purchases %s", receiptIds.keySet());
        postNotification(Authorisation.ChangeType.restore, null, null);
    }
}
