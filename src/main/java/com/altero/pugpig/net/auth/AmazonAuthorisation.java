/*
 * Tracks Amazon Appstore access in one of two modes. With the subscription map, the object is
 * itself the SDK listener. It asks for user data, then pages through all receipts into pending
 * sets that replace the live subscription and entitlement sets only when the last page arrives,
 * and it broadcasts each change as an AuthorisationUpdated Bundle. With the endpoint, it leaves
 * the SDK to AmazonManager and listens for its KGAuthChangeNotification. A credential request for
 * an owned edition goes straight to the endpoint; otherwise it waits in pendingPurchases until the
 * manager reports the edition owned or failed.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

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
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Amazon Appstore purchases through the Appstore SDK. Access comes only from the SDK's receipts: a subscription
 * receipt, not cancelled, for one of the configured parent subscriptions (or their terms), and entitlement receipts
 * for single purchases. Changes are broadcast as AuthorisationUpdated from provider "amazon".
 * Products' single editions go through {@link AmazonManager} instead (see the constructor with the endpoint).
 */
public class AmazonAuthorisation implements Authorisation, PurchasingListener {
    public static final String StoreName = "amazon";

    /**
     * Maps each parent subscription SKU to its term SKUs. It is empty in the endpoint mode, so no
     * subscription receipt counts there.
     */
    private final LinkedHashMap<String, List<String>> activeSubscriptions;
    private final Map<String, Product> productCache = new ConcurrentHashMap<>();
    /**
     * Holds the completions of updateProducts, keyed by the SDK request id so that
     * onProductDataResponse runs the right one. Every access holds this map's lock.
     */
    private final Map<RequestId, Runnable> productRequestCompletions = new HashMap<>();
    /**
     * Live sets read by hasPurchasedSubscription and hasPurchasedProductIdentifier. Each is
     * replaced by a new collection when a receipt refresh finishes, while onPurchaseResponse adds
     * to the current ones.
     */
    private Set<String> activeSubscriptionSkus = new HashSet<>();
    private ArrayList<String> entitledSkus = new ArrayList<>();
    /**
     * Receipts gathered across the pages of one refresh, swapped into the live sets only on the
     * last page.
     */
    private final Set<String> pendingSubscriptionSkus = new HashSet<>();
    private final ArrayList<String> pendingEntitledSkus = new ArrayList<>();
    /**
     * Set only by onUserDataResponse, so it stays false in the endpoint mode, where
     * storeIsAvailable asks AmazonManager instead.
     */
    private boolean storeAvailable = false;
    private String userId;
    private String defaultParams;
    private AmazonManager manager;
    private String credentialsEndpoint;
    private String skuPrefix;
    private String accountHash;
    /**
     * Maps each edition SKU to the handler waiting for its purchase. A second request for the same
     * SKU before the first one ends replaces the stored handler.
     */
    private final Map<String, AuthCompletionHandler> pendingPurchases = new HashMap<>();

    /**
     * @param activeSubscriptions parent subscription SKUs, each with its term SKUs on sale
     */
    public AmazonAuthorisation(LinkedHashMap<String, List<String>> activeSubscriptions) {
        this.activeSubscriptions = activeSubscriptions != null ? activeSubscriptions : new LinkedHashMap<>();
        try {
            PurchasingService.registerListener(App.getContext(), this);
            PurchasingService.getUserData();
        } catch (RuntimeException | LinkageError e) {
            // the store stays unavailable, with no purchases
            App.getLog().w("Amazon Store - Appstore SDK unavailable: %s", e);
        }
    }

    /**
     * Products' single editions: SKUs of the prefix, bought through AmazonManager, opened with the credentials that
     * the endpoint gives for the user's receipt.
     */
    public AmazonAuthorisation(String credentialsEndpoint, String skuPrefix, String accountHash) {
        activeSubscriptions = new LinkedHashMap<>();
        this.credentialsEndpoint = credentialsEndpoint;
        this.skuPrefix = skuPrefix;
        this.accountHash = accountHash;
        // The manager comes from registerInstance, so every endpoint-mode instance sees the same
        // flag, user and receipts. The observer is registered by method name, with the manager
        // passed as the object.
        manager = AmazonManager.registerInstance();
        NotificationCenter.addObserver(this, "purchasesChanged", "KGAuthChangeNotification", manager);
    }

    public Boolean storeIsAvailable() {
        // Can return null, because AmazonManager's flag stays null until the store answers; the
        // subscription mode always gives TRUE or FALSE.
        return manager != null ? AmazonManager.storeIsAvailableFlag : Boolean.valueOf(storeAvailable);
    }

    public boolean canPurchaseProductIdentifier(String identifier) {
        // TRUE.equals treats a null flag as unavailable. The prefix check means the subscription
        // mode, which has no prefix, never allows a purchase here.
        return Boolean.TRUE.equals(storeIsAvailable()) && skuPrefix != null && identifier != null && identifier.startsWith(skuPrefix);
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/amazon";
    }

    /**
     * Buys the edition unless the user owns it, then asks the endpoint for its credentials with the receipt.
     */
    @Override
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler handler) {
        // The order matters. With no manager or no user, the handler gets AuthError(-1) at once;
        // an owned edition goes straight to the endpoint; otherwise the purchase starts and the
        // handler waits in pendingPurchases.
        if (manager == null || !manager.isLoggedIn()) {
            handler.run(identifier, null, null, null, new AuthError(-1));
        } else if (manager.hasPurchased(identifier)) {
            requestCredentials(identifier, handler);
        } else {
            pendingPurchases.put(identifier, handler);
            manager.purchase(identifier);
        }
    }

    // a pending edition is now owned, or its purchase failed
    private void purchasesChanged(Notification notification) {
        // Only an error change carries a failed identifier; for any other change, failed stays
        // null and only owned editions are resolved. Example: with A and B pending, an error for B
        // and A already owned, A goes to the endpoint and B's handler gets AuthError(-3).
        Object failed = notification.userInfo().objectForKey("type") == ChangeType.error ? notification.userInfo().objectForKey("identifier") : null;
        // Iterates over a copy because entries are removed from pendingPurchases inside the loop.
        for (String identifier : new ArrayList<>(pendingPurchases.keySet())) {
            if (manager.hasPurchased(identifier))
                requestCredentials(identifier, pendingPurchases.remove(identifier));
            else if (identifier.equals(failed))
                pendingPurchases.remove(identifier).run(identifier, null, null, null, new AuthError(-3));
        }
    }

    private void requestCredentials(String identifier, AuthCompletionHandler handler) {
        // The query carries the manager's user id, the SKU and its receipt id as token, giving
        // endpoint?user_id=U&product_sku=S&token=R, then &uuid=H when an account hash is set.
        Uri.Builder uri = Uri.parse(credentialsEndpoint).buildUpon()
                .appendQueryParameter("user_id", manager.activeUserId())
                .appendQueryParameter("product_sku", identifier)
                .appendQueryParameter("token", manager.tokenForSku(identifier));
        if (!TextUtils.isEmpty(accountHash))
            uri.appendQueryParameter("uuid", accountHash);
        URL url = URLUtils.URLWithString(uri.build().toString());
        new AsynchronousDownloader(new URLRequest(url), (response, data, error) -> {
            // When the handler returns false for the response, an error change for the edition is
            // posted with this object as sender.
            if (!handler.runWithCredentialsResponse(identifier, data, error))
                NotificationCenter.postNotification("KGAuthChangeNotification", this, AmazonManager.buildNotificationDictionary(ChangeType.error, identifier, null));
        });
    }

    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return !activeSubscriptionSkus.isEmpty();
    }

    /**
     * @return the SKUs of the single purchases the user owns
     */
    public ArrayList<String> entitlements() {
        // Returns the live list, not a copy. After a refresh this field points to a new list, so a
        // list already held by a caller stops tracking changes.
        return entitledSkus;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // In the endpoint mode, only the manager's receipts decide. Otherwise any active
        // subscription opens every identifier, and a single purchase needs an exact SKU match.
        if (manager != null)
            return manager.hasPurchased(productIdentifier);
        return hasPurchasedSubscription() || (productIdentifier != null && entitledSkus.contains(productIdentifier));
    }

    @Override
    public Dictionary userInfo() {
        // the Appstore has no user info for the app
        return null;
    }

    public String getDefaultParams() {
        return defaultParams;
    }

    @Override
    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams;
    }

    public void updateProducts(Set<String> skus) {
        updateProducts(skus, null);
    }

    /**
     * Fetches the store's details (title, price) of the SKUs.
     * @param completion run when the details arrive, or at once if there is nothing to fetch
     */
    public void updateProducts(Set<String> skus, Runnable completion) {
        // Nothing is fetched when the store is down or there are no SKUs, but a given completion
        // still runs at once, on the caller's thread.
        if (skus == null || skus.isEmpty() || !storeAvailable) {
            if (completion != null)
                completion.run();
            return;
        }
        // The completion is stored under the request id, and onProductDataResponse runs it whether
        // the fetch succeeded or not.
        RequestId requestId = PurchasingService.getProductData(skus);
        if (completion != null) {
            synchronized (productRequestCompletions) {
                productRequestCompletions.put(requestId, completion);
            }
        }
    }

    /**
     * @return the ids whose store details are known
     */
    public List<String> getActiveSubscriptionIds(List<String> ids) {
        // Keeps the caller's order. For ids [a, b, c] with details cached for a and c, the result
        // is [a, c].
        return ids.stream()
                .filter(productCache::containsKey)
                .collect(Collectors.toList());
    }

    public String title(String sku) {
        Product product = productCache.get(sku);
        return product != null ? product.getTitle() : null;
    }

    public String price(String sku) {
        if (manager != null)
            return manager.price(sku);
        Product product = productCache.get(sku);
        return product != null ? product.getPrice() : null;
    }

    public void buy(String sku) {
        if (storeAvailable) {
            App.getLog().d("Amazon Store - buy %s", sku);
            PurchasingService.purchase(sku);
        }
    }

    public void subscribe(String sku) {
        if (storeAvailable) {
            App.getLog().d("Amazon Store - subscribe to %s", sku);
            PurchasingService.purchase(sku);
        }
    }

    private boolean isConfiguredSubscription(Receipt receipt) {
        for (Map.Entry<String, List<String>> entry : activeSubscriptions.entrySet()) {
            // A receipt matches an entry if its SKU is the parent or one of the terms, or if its
            // term SKU is one of the terms. Example: with parent P mapped to [T1, T2], a receipt
            // with SKU P, or with term SKU T1, matches.
            if (entry.getKey().equals(receipt.getSku())
                    || entry.getValue().contains(receipt.getSku())
                    || (receipt.getTermSku() != null && entry.getValue().contains(receipt.getTermSku())))
                return true;
        }
        return false;
    }

    // adds a valid receipt to the sets; true if it gives access
    private boolean addReceipt(Receipt receipt, Set<String> subscriptionSkus, List<String> entitlementSkus) {
        // Cancelled receipts and subscriptions outside the configured map give no access.
        // Entitlements give access and are added only once. Any other product type is ignored.
        if (receipt == null || receipt.isCanceled())
            return false;
        if (receipt.getProductType() == ProductType.SUBSCRIPTION && isConfiguredSubscription(receipt)) {
            subscriptionSkus.add(receipt.getSku());
            return true;
        }
        if (receipt.getProductType() == ProductType.ENTITLED) {
            if (!entitlementSkus.contains(receipt.getSku()))
                entitlementSkus.add(receipt.getSku());
            return true;
        }
        return false;
    }

    // asks for all the user's receipts, which replace the known ones
    private void refreshPurchases() {
        // The pending sets are cleared first so that leftovers of an earlier, unfinished pass are
        // not swapped in. Passing true asks the SDK for receipts from the start rather than since
        // the last call.
        pendingSubscriptionSkus.clear();
        pendingEntitledSkus.clear();
        PurchasingService.getPurchaseUpdates(true);
    }

    //
    // PurchasingListener
    //

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL && response.getUserData() != null) {
            App.getLog().d("Amazon Store - Store ready (%s)", response.getUserData().getMarketplace());
            storeAvailable = true;
            userId = response.getUserData().getUserId();
            // The refresh starts only after userId is stored, because onPurchaseUpdatesResponse
            // drops pages that belong to a different user.
            refreshPurchases();
            broadcastAuthorisationUpdated(Authorisation.ChangeType.access, null, null);
        } else {
            App.getLog().d("Amazon Store - Store unavailable (%s)", response.getRequestStatus());
            storeAvailable = false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            productCache.putAll(response.getProductData());
            App.getLog().d("Amazon Store - Updated details for %s", response.getProductData().keySet());
            if (!response.getUnavailableSkus().isEmpty()) {
                App.getLog().d("Amazon Store - Unavailable %s", response.getUnavailableSkus());
            }
        } else {
            App.getLog().d("Amazon Store - failed to update products (%s)", response.getRequestStatus());
        }

        Runnable completion;
        synchronized (productRequestCompletions) {
            // The completion is removed under the lock and run outside it, so a completion that
            // calls updateProducts again does not run while the lock is held.
            completion = productRequestCompletions.remove(response.getRequestId());
        }
        if (completion != null)
            completion.run();
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                if (receipt == null) {
                    App.getLog().d("Amazon Store - purchase without receipt");
                } else if (addReceipt(receipt, activeSubscriptionSkus, entitledSkus)) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    boolean subscription = receipt.getProductType() == ProductType.SUBSCRIPTION;
                    broadcastAuthorisationUpdated(subscription ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase,
                            subscription && receipt.getTermSku() != null ? receipt.getTermSku() : receipt.getSku(), receipt.getReceiptId());
                } else {
                    // Receipts that give no access are answered to the SDK as UNAVAILABLE.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                }
                break;
            case ALREADY_PURCHASED:
                App.getLog().d("Amazon Store - already purchased, refreshing purchases");
                // The store already has the item, so a full refresh brings its receipt into the
                // live sets and ends with a restore broadcast.
                refreshPurchases();
                break;
            default:
                // Other statuses are only logged; no broadcast reports the failure.
                App.getLog().d("Amazon Store - purchase failed (%s)", response.getRequestStatus());
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            App.getLog().d("Amazon Store - failed to update purchases (%s)", response.getRequestStatus());
            return;
        }
        // Pages for a different user than the one from getUserData are dropped. With no known
        // user, or no user data on the page, they are kept.
        if (userId != null && response.getUserData() != null && !userId.equals(response.getUserData().getUserId())) {
            return;
        }

        for (Receipt receipt : response.getReceipts()) {
            addReceipt(receipt, pendingSubscriptionSkus, pendingEntitledSkus);
        }

        if (response.hasMore()) {
            // More pages follow with false, which continues from the current position; the live
            // sets stay untouched until the last page.
            PurchasingService.getPurchaseUpdates(false);
            return;
        }

        // Copies are taken so that clearing the pending sets does not empty the live ones.
        activeSubscriptionSkus = new HashSet<>(pendingSubscriptionSkus);
        entitledSkus = new ArrayList<>(pendingEntitledSkus);
        pendingSubscriptionSkus.clear();
        pendingEntitledSkus.clear();
        App.getLog().d("Amazon Store - subscriptions %s, entitlements %s", activeSubscriptionSkus, entitledSkus);
        broadcastAuthorisationUpdated(Authorisation.ChangeType.restore, null, null);
    }

    /**
     * The Bundle's provider is always amazon; identifier and extra are added only when non-null.
     */
    private static void broadcastAuthorisationUpdated(Authorisation.ChangeType type, String identifier, Serializable extra) {
        Bundle extras = new Bundle();
        extras.putString("provider", StoreName);
        extras.putSerializable("type", type);

        if (identifier != null) {
            extras.putString("identifier", identifier);
        }

        if (extra != null) {
            extras.putSerializable("extra", extra);
        }

        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras);
    }
}
