/*
 * Grants access to paid content through Google Play Billing, backed by a server that checks the
 * user's store receipts. The billing client is connected lazily, and its state is tracked in a
 * three-valued flag. Local caches hold product details, current purchases and purchase history.
 * These caches are packed into a Base64 JSON receipt, which is posted to a subscription-check
 * endpoint and to a per-product credentials endpoint; both replies are parsed as XML. Credential
 * requests wait in a queue and are handled one at a time: an owned product goes to the credentials
 * endpoint, a missing one starts a purchase flow, and the purchase result comes back through
 * onPurchasesUpdated, which resumes the queue. Notification observers refresh data on foreground,
 * refresh product details when the document catalogue changes, and tear everything down on
 * terminate.
 */
package com.altero.pugpig.net.auth.google;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.StoreSubscriptionAuthorization;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles: the app's authorisation provider, a store-subscription provider, and the
 * billing client's purchases listener, so launchBillingFlow results arrive in onPurchasesUpdated
 * on this same object.
 */
public class GoogleAuthorisation implements Authorisation, StoreSubscriptionAuthorization, PurchasesUpdatedListener {
    /**
     * Server-verified subscription state: active flag, message, user info and the lowercase list
     * of issue ids it unlocks, or null issues for full access.
     */
    private Subscription subscription = new Subscription("GooglePlay");

    private BillingClient billingClient;
    /**
     * Three-valued connection state: true means connected, false means not connected or the last
     * attempt failed, and null means a connection attempt is in progress, which makes
     * connectToGooglePlay poll instead of starting another.
     */
    private Boolean billingClientIsReady;

    /**
     * Full URL of the subscription-check endpoint, built once in the constructor.
     */
    String verifyEndpoint;
    /**
     * Format string with a single %s for the URL-encoded sku, optionally followed by a fixed uuid
     * parameter; validateAccess fills it in.
     */
    String editionCredentialsEndpoint;
    /**
     * Lowercased prefix that in-app skus must start with; null disables single-issue purchases in
     * canPurchaseProductIdentifier and requestCredentialsForProductIdentifier.
     */
    String skuPrefix;
    private ArrayList<String> subscriptionSkus;

    /**
     * Becomes true once the subscription endpoint has returned any body; the request queue waits
     * for it, and early rejection in requestCredentialsForProductIdentifier only applies after it.
     */
    boolean hasVerifiedSubscription = false;

    /**
     * True while the credential queue is being worked, so a new request only starts processing
     * when the queue is idle.
     */
    boolean processingRequests = false;

    /**
     * FIFO queue of credential requests; the head is the one being handled, and ids are unique
     * ignoring case.
     */
    ArrayList<CredentialsRequest> pendingCredentialsRequests = new ArrayList<>();
    /**
     * The single purchase flow in progress; while set, further purchases are ignored and billing
     * results are matched to it.
     */
    CredentialsRequest pendingPurchaseRequest;

    /**
     * Product details keyed by sku as returned by the store; entries are added or overwritten by
     * refreshSkuCache and never removed.
     */
    private HashMap<String, SkuDetails> inAppPurchasesProductsCache = new HashMap<>();
    private HashMap<String, SkuDetails> subscriptionProductsCache = new HashMap<>();
    /**
     * Verified current purchases keyed by their first sku, filled from purchase queries and
     * purchase updates.
     */
    private HashMap<String, Purchase> purchasesCache = new HashMap<>();
    /**
     * Purchase history keyed by each record's first sku; a later record with the same sku
     * overwrites the earlier one.
     */
    private HashMap<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<>();

    /**
     * Builds the notification info for an auth change with no product identifier attached.
     */
    protected static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, Object extra) {
        return buildNotificationDictionary(changeType, null, extra);
    }

    /**
     * Fills the "provider", "type" and optional "identifier" and "extra" keys; null identifier or
     * extra leaves that key out.
     */
    private static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, String productIdentifier, Object extra) {
        Dictionary notificationInfo = new Dictionary();
        notificationInfo.setObject("Google Play", "provider");

        if (productIdentifier != null)
            notificationInfo.setObject(productIdentifier, "identifier");

        notificationInfo.setObject(changeType, "type");

        if (extra != null)
            notificationInfo.setObject(extra, "extra");

        return notificationInfo;
    }

    /**
     * Derives both endpoints from endpointBase, normalises the sku prefix, then connects to the
     * store and refreshes data once connected. A base such as "api" becomes "api/" first, so the
     * check endpoint is "api/verify_subscription". subscriptionSkus must not be null.
     */
    public GoogleAuthorisation(String endpointBase, String skuPrefix, ArrayList<String> subscriptionSkus, String secure_id) {

        if (!endpointBase.endsWith("/"))
            endpointBase += "/";

        this.verifyEndpoint = endpointBase + "verify_subscription";
        // The %s stays literal here and is replaced by the encoded sku in validateAccess, so the
        // uuid always follows it.
        this.editionCredentialsEndpoint = endpointBase + "edition_credentials?sku=%s";

        // A null or empty secure_id adds no uuid; UTF-8 is always supported by Java, so the catch
        // is not expected to run.
        if (secure_id != null && secure_id.length() != 0) {
            try {
                this.editionCredentialsEndpoint += "&uuid=" + URLEncoder.encode(secure_id, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {}
        }

        // Lowercased so that it compares equal to the lowercased ids that consistentProductId
        // produces in refreshSkuCache and requestCredentialsForProductIdentifier.
        if (skuPrefix != null)
            skuPrefix = GoogleAuthorisation.consistentProductId(skuPrefix);
        else
            Log.log("GooglePlay: Single issue purchases are not enabled in the config");
        this.skuPrefix = skuPrefix;

        // Stored as given; isSubscriptionProduct compares lowercased ids against it, so only
        // entries that are already lowercase can match.
        this.subscriptionSkus = subscriptionSkus;
        if (subscriptionSkus.isEmpty())
            Log.log("GooglePlay: Subscription purchases are not enabled in the config");

        // If the connection fails, onReady is never run, so this first refresh waits for the next
        // foreground notification.
        this.connectToGooglePlay(() -> {
            refreshData();
        });

        // Observe these notifications
        NotificationCenter.addObserver(this, "refreshData", Application.WillEnterForegroundNotification, null);
        // Observers are wired by method name, so renaming refreshData, refreshSkuCaches or
        // removeAuthReferences silently disconnects them.
        NotificationCenter.addObserver(this, "refreshSkuCaches", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "removeAuthReferences", Application.WillTerminateNotification, null);

    }

    /**
     * Canonical form of every product id used as a cache key or comparison value: lowercase, null
     * passed through, so "Issue_12" becomes "issue_12".
     */
    protected static String consistentProductId(String product_id) {
        if (product_id == null)
            return null;

        product_id = product_id.toLowerCase();

        return product_id;
    }

    private void disconnectFromGooglePlay() {
        if (this.billingClient != null)
            this.billingClient.endConnection();
    }

    // Returns true if we already have a request for the product_id
    private boolean hasCredentialsRequestForIdentifier(String identifier) {
        // Ignores case, so "ISSUE_1" and "issue_1" count as the same pending request.
        for (CredentialsRequest request : this.pendingCredentialsRequests) {
            if (request.identifier.equalsIgnoreCase(identifier))
                return true;
        }
        return false;
    }

    /**
     * Starts the store purchase UI for skuDetails. Only one flow may run at a time; a call made
     * while another is in progress returns without running the new request's handler.
     */
    private void initiatePurchase(SkuDetails skuDetails, CredentialsRequest pendingPurchaseRequest) {

        if (this.pendingPurchaseRequest != null) {
            Log.log("GooglePlayBilling: purchase request is ignored while another is currently in progress");
            return;
        }

        // Set before launching so that onPurchasesUpdated can tie the store's result back to this
        // request.
        this.pendingPurchaseRequest = pendingPurchaseRequest;

        this.makeBillingClientRequest(() -> {
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // Needs a foreground activity to show the store sheet; the outcome arrives later in
            // onPurchasesUpdated.
            this.billingClient.launchBillingFlow(Application.topActivity(), params);
        });
    }

    /**
     * Handles one purchase: it skips pending and unspecified states, caches the purchase under its
     * first sku, and acknowledges it with the store if that has not been done yet.
     */
    private void processPurchase(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        int purchaseState = purchase.getPurchaseState();

        // Any other state, including purchased, falls through to caching and acknowledgement.
        switch (purchaseState) {
            case 2: // pending
                Log.log("GooglePlayBilling: user has pending purchase - %s", sku);
                return;

            case 0: // unspecified state
                Log.log("GooglePlayBilling: user has purchase in unspecified state %s", sku);
                return;

            default:
                break;
        }

        if (!this.verifyPurchase(purchase)) {
            Log.log("GooglePlayBilling: could not verify payload - %s", purchase.getDeveloperPayload());
            return;
        }

        // Cached before acknowledgement, so hasPurchasedProductIdentifier and the receipt see it
        // even if acknowledging fails.
        this.purchasesCache.put(sku, purchase);

        if (purchase.isAcknowledged())
            return;

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        // Response code 0 is the billing library's OK code; the outcome is only logged and a
        // failed acknowledgement is not retried here.
        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            if (billingResult.getResponseCode() == 0)
                Log.log("GooglePlayBilling: purchase was acknowledged - %s", sku);
            else
                Log.log("GooglePlayBilling: acknowledgment of purchase failed - %s", billingResult.getDebugMessage());
        });

    }

    private void processPurchases(List<Purchase> purchaseList) {
        this.processPurchases(purchaseList, null);
    }

    /**
     * With a null type the whole purchase cache is replaced. With a type, only the entries for
     * incoming skus that have details in that type's product cache are removed before being
     * re-added. Cached skus absent from the list are kept. A restore notification is posted every
     * time, even for an empty list.
     */
    private void processPurchases(List<Purchase> purchaseList, String type) {

        if (type == null)
            this.purchasesCache.clear();
        else {
            // Any type other than "inapp" selects the subscription product cache.
            HashMap<String, SkuDetails> productsCache = type.equals("inapp") ? this.inAppPurchasesProductsCache : subscriptionProductsCache;

            for (Purchase purchase : purchaseList) {
                String sku = purchase.getSkus().get(0);
                SkuDetails skuDetails = productsCache.get(sku);
                if (skuDetails != null)
                    this.purchasesCache.remove(sku);
            }
        }

        for (Purchase purchase : purchaseList) {
            this.processPurchase(purchase);
        }

        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.restore, null));
    }

    /**
     * Picks the subscription or in-app detail cache by whether the lowercased id is a configured
     * subscription sku; returns null when no details are cached.
     */
    private SkuDetails skuDetails(String productIdentifier) {
        String sku = GoogleAuthorisation.consistentProductId(productIdentifier);
        HashMap<String, SkuDetails> products = this.isSubscriptionProduct(sku) ? this.subscriptionProductsCache : this.inAppPurchasesProductsCache;
        return products.get(sku);
    }

    private boolean verifyPurchase(Purchase purchase) {
        return true;
    }

    private void verifySubscription() {
        this.verifySubscription(null);
    }

    /**
     * Posts the receipt as a form-encoded "receipt" field and updates subscription from the XML
     * reply. success, when given, runs on every outcome, including network errors and malformed
     * replies, so callers can chain on it unconditionally.
     */
    private void verifySubscription(Runnable success) {

        String encodedReceiptData = this.encodedReceiptData();

        URL verifyURL = URLUtils.URLWithString(this.verifyEndpoint);
        URLRequest request = new URLRequest(verifyURL);
        request.setHTTPMethod("POST");

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("receipt", encodedReceiptData);

        String httpBody = builder.build().getEncodedQuery();
        request.setHTTPBody(StringUtils.stringDataUsingEncoding(httpBody, "UTF-8"));
        Log.log("GoogleAuth VerifyingSubscription %s :\n%s", verifyURL, httpBody != null ? httpBody : "???");

        new AsynchronousDownloader(request, (response, data, exception) -> {
            // On network failure hasVerifiedSubscription stays as it was, so a queue still waiting
            // on it keeps polling.
            if (data == null || exception != null) {
                Log.log("GoogleAuth: error: %s", exception != null ? exception.getLocalizedMessage() : "(null)");
                NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));

                if (success != null)
                    success.run();

                return;
            }

            Log.log("GoogleAuth VerifyingSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));

            // Set as soon as any body arrives, before the XML is checked, so a malformed reply
            // still unblocks the credential queue.
            this.hasVerifiedSubscription = true;

            // Modify the state of the subscription object based on the result we get back from the API
            XMLDOMParser parser = new XMLDOMParser(data);

            // A body whose root is not a subscription element is an error and leaves the
            // subscription state untouched.
            if (parser.stringFromQuery("/subscription") == null) {
                Log.log("GoogleAuth: invalid response from server");
                NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));

                if (success != null)
                    success.run();

                return;
            }

            if (parser.stringFromQuery("/subscription/userinfo") != null) {
                this.subscription.setUserInfo(parser.categoriesFromQuery("/subscription/userinfo/category"));
            }

            // Message is taken from the root attribute and may be null.
            this.subscription.setSubscriptionMessage(parser.stringFromQuery("/subscription/@message"));

            String state = parser.stringFromQuery("/subscription/@state");

            if (state == null) {
                Log.log("GoogleAuth: invalid response from server, no state attribute");
                NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));

                if (success != null)
                    success.run();

                return;
            }

            // Only a state equal to "active", ignoring case, marks the subscription active; any
            // other value clears it.
            this.subscription.setSubscriptionActive(state.equalsIgnoreCase("active"));

            // No issues element means the subscription grants full access, which is shown by
            // setting issues to null rather than an empty list.
            if (parser.stringFromQuery("/subscription/issues") == null) {
                this.subscription.setIssues(null);
                // Full subscription
                NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));

                if (success != null)
                    success.run();

                return;
            }

            // A missing or empty issue list becomes empty, granting no individual issues.
            ArrayList<String> issues = parser.stringsFromXPath("/subscription/issues/issue");
            if (issues == null)
                issues = new ArrayList<>();

            Log.log("GoogleAuth: user has access to %d issues via subscription", issues.size());

            ArrayList<String> lowercaseIssues = new ArrayList<>();

            for (String issue : issues) {
                // Lowercased and trimmed to match consistentProductId output, so " Issue_3 "
                // becomes "issue_3".
                lowercaseIssues.add(issue.toLowerCase().trim());
            }

            this.subscription.setIssues(lowercaseIssues);

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));

            if (success != null)
                success.run();
        });
    }

    /**
     * Runs action at once when connected, otherwise after a connection is made; if the connection
     * fails the action is dropped.
     */
    private void makeBillingClientRequest(Runnable action) {
        if (this.storeIsAvailable()) {
            action.run();
            return;
        }

        this.connectToGooglePlay(action);
    }

    /**
     * Creates the client on first use, then starts a connection unless one is already pending, in
     * which case it re-calls itself every 0.2 seconds until the state leaves null. onReady runs
     * only after a successful setup.
     */
    private void connectToGooglePlay(Runnable onReady) {
        if (this.storeIsAvailable()) {
            onReady.run();
            return;
        }

        // Built once with this object as purchases listener; pending purchases must be enabled or
        // the billing library refuses to build.
        if (this.billingClient == null) {
            this.billingClient = BillingClient.newBuilder(Application.context())
                .setListener(this)
                .enablePendingPurchases()
                .build();
            this.billingClientIsReady = false;
        }

        // A connection attempt is in progress, try again shortly
        if (this.billingClientIsReady == null) {
            // Retries by method name with onReady as argument, so the same callback eventually
            // runs once the pending attempt succeeds.
            Dispatch.performSelectorAfterDelay(this, "connectToGooglePlay", onReady, 0.2f);
            return;
        }

        // Marked in progress before startConnection so any concurrent caller polls instead of
        // opening a second connection.
        this.billingClientIsReady = null;
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int billingResponseCode = result.getResponseCode();

                // Code 0 is OK; on failure the flag returns to false and onReady is not run, so a
                // later request triggers a new attempt.
                if (billingResponseCode == 0) {
                    GoogleAuthorisation.this.billingClientIsReady = true;
                    Log.log("GooglePlayBilling: service has connected");
                    onReady.run();
                }
                else {
                    GoogleAuthorisation.this.billingClientIsReady = false;
                    Log.log("GooglePlayBilling: service connection could not be made - %s", result.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the next makeBillingClientRequest reconnects, because
                // storeIsAvailable is then false.
                GoogleAuthorisation.this.billingClientIsReady = false;
                Log.log("GooglePlayBilling: service was disconnected");
            }

        });
    }

    /**
     * A subscription sku needs cached details; an in-app sku also needs a configured prefix,
     * though the prefix itself is not checked here.
     */
    public boolean canPurchaseProductIdentifier(String productIdentifier) {

        boolean isSubscriptionProduct =  this.isSubscriptionProduct(GoogleAuthorisation.consistentProductId(productIdentifier));

        if (!isSubscriptionProduct && this.skuPrefix == null)
            return false;

        return this.skuDetails(productIdentifier) != null;
    }

    /**
     * Removes only the first request whose id matches ignoring case; ids are unique in the queue,
     * so that is the only one.
     */
    protected void clearCredentialsRequest(String product_id) {
        for (int index = 0; index < this.pendingCredentialsRequests.size(); index++) {
            CredentialsRequest request = this.pendingCredentialsRequests.get(index);
            if (request.identifier.equalsIgnoreCase(product_id)) {
                this.pendingCredentialsRequests.remove(index);
                break;
            }
        }
    }

    /**
     * Packs purchase history first and then current purchases into a JSON array of {"r": original
     * purchase JSON, "s": signature}, one entry per first sku, so a history record wins over a
     * cached purchase with the same sku. The array text is Base64-encoded with default flags,
     * which insert line breaks. With no data the result encodes "[]".
     */
    @Override
    public String encodedReceiptData() {
        ArrayList<String> included = new ArrayList<>();
        JSONArray purchases = new JSONArray();

        for (PurchaseHistoryRecord record : this.purchaseHistory.values()) {
            String sku = record.getSkus().get(0);

            if (included.contains(sku))
                continue;

            JSONObject jsonPurchase = new JSONObject();
            try {
                jsonPurchase.put("r", new JSONObject(record.getOriginalJson()));
                jsonPurchase.put("s", record.getSignature());
            } catch (JSONException e) {
                // A record whose original JSON will not parse is left out of the receipt and its
                // sku is not marked as included.
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", record.getSkus().get(0));
                continue;
            }

            included.add(sku);
            purchases.put(jsonPurchase);
        }

        for (Purchase purchase : this.purchasesCache.values()) {
            String sku = purchase.getSkus().get(0);

            if (included.contains(sku))
                continue;

            JSONObject jsonPurchase = new JSONObject();
            try {
                jsonPurchase.put("r", new JSONObject(purchase.getOriginalJson()));
                jsonPurchase.put("s", purchase.getSignature());
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", purchase.getSkus().get(0));
                continue;
            }

            included.add(sku);
            purchases.put(jsonPurchase);
        }

        String purchaseLog = purchases.toString();
        // Uses the platform default charset for the bytes; the callers then form-encode the Base64
        // text.
        return Base64.encodeToString(purchaseLog.getBytes(), Base64.DEFAULT);

    }

    @Override
    public String freeTrialPeriod(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getFreeTrialPeriod() : null;
    }

    @Override
    public boolean hasPreviouslyOwned(String productIdentifier) {
        // Looks up the id exactly as given, without lowercasing, against the first sku of each
        // history record.
        return this.purchaseHistory.get(productIdentifier) != null;
    }

    /**
     * A cached purchase proves ownership only for subscription skus; any other id counts as owned
     * only when the server-verified subscription grants it.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        String sku = GoogleAuthorisation.consistentProductId(productIdentifier);

        if (this.isSubscriptionProduct(sku)) {
            if (this.purchasesCache.get(sku) != null)
                return true;
        }

        return this.subscription.grantsAccessToIdentifier(sku);
    }

    @Override
    public String introductoryPrice(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getIntroductoryPrice() : null;
    }

    @Override
    public int introductoryPriceCycles(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        // Returns 0 cycles when no product details are cached.
        return skuDetails != null ? skuDetails.getIntroductoryPriceCycles() : 0;
    }

    @Override
    public String introductoryPricePeriod(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getIntroductoryPricePeriod() : null;
    }

    /**
     * True if any configured subscription sku is owned locally or through the server, or if the
     * server reported the subscription active.
     */
    @Override
    public boolean isSubscribed() {
        for (String sku : this.subscriptionSkus) {
            if (this.hasPurchasedProductIdentifier(sku))
                return true;
        }
        return this.subscription.subscriptionActive();
    }

    public boolean isSubscriptionProduct(String productIdentifier) {
        return this.subscriptionSkus.contains(GoogleAuthorisation.consistentProductId(productIdentifier));
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/google";
    }

    public String message() {
        return this.subscription.message();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int billingResponseCode = billingResult.getResponseCode();

        if (billingResponseCode == 0) {
            if (purchases == null) {
                Log.log("GooglePlayBilling: received updated purchases, but the list was null");
                return;
            }

            Log.log("GooglePlayBilling: received updated purchases, returned %d purchases", purchases.size());

            // With no purchase in progress, or a list of other than one purchase, this is treated
            // as a general refresh and the purchase cache is fully replaced.
            if (this.pendingPurchaseRequest == null || purchases.size() != 1)
                this.processPurchases(purchases);
            else {
                Purchase purchase = purchases.get(0);
                this.processPurchase(purchase);

                String product_id = this.pendingPurchaseRequest.identifier;

                Runnable action;
                ChangeType changeType;

                // For a subscription, the request's success handler runs only after purchase
                // history is refreshed, and the pending request stays set until then, blocking
                // another purchase.
                if (this.isSubscriptionProduct(product_id)) {
                    action =  () -> {
                        this.pendingPurchaseRequest.runSuccess(null, null, null);
                        this.pendingPurchaseRequest = null;
                    };
                    changeType = ChangeType.subscribe;
                }
                else {
                    // non-subscription product
                    action =  () -> {
                        // For a single item, history is refreshed and then the server re-checked,
                        // after which the queue resumes with this same request still at its head,
                        // now likely owned.
                        this.verifySubscription(() -> {
                            this.processPendingCredentialRequests();
                        });
                    };
                    changeType = ChangeType.purchase;
                    // Cleared before the history query, unlike the subscription branch, so another
                    // purchase may start while verification runs.
                    this.pendingPurchaseRequest = null;
                }

                this.queryPurchaseHistory(action);

                // Posted at once, before history and verification finish, with the raw Purchase as
                // extra.
                NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(changeType, product_id, purchase));
            }

            return;
        }

        Log.log("GooglePlayBilling: received updated purchases - %s", billingResult.getDebugMessage());

        // A failure with no purchase in progress has nothing to report to and is only logged.
        if (this.pendingPurchaseRequest == null)
            return;

        // Maps each billing failure code to a code passed to the pending request's failure
        // handler; cancellation uses the variant that shows no error to the user.
        switch (billingResponseCode) {
            case 1: // user cancelled
                this.pendingPurchaseRequest.runFailureWithoutDisplay(-3);
                break;

            case -3: // service timeout
            case -1: // service disconnected
            case 2: // service unavailable
                this.pendingPurchaseRequest.runFailure(-2);
                break;

            case 4: // item unavailable
                this.pendingPurchaseRequest.runFailure(-5);
                break;

            case 7: // item already owned
                this.pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."));
                // Re-queries purchases so that the already-owned item enters the cache and later
                // checks see it.
                this.queryPurchases();
                break;

            default:
                this.pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."));
                break;
        }

        // Subscription purchases are not resumed through the queue here; for other products the
        // failed request is removed and the next queued one is processed.
        String product_id = this.pendingPurchaseRequest.identifier;
        this.pendingPurchaseRequest = null;

        if (this.isSubscriptionProduct(product_id))
            return;

        this.clearCredentialsRequest(product_id);
        this.processPendingCredentialRequests();
    }

    @Override
    public String price(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    @Override
    public String priceCurrency(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
    }

    @Override
    public double priceValue(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getPriceAmountMicros() / 100000.0 : 0;
    }

    /**
     * Works the head of the credential queue. It cancels any scheduled copy of itself first, so at
     * most one poll is pending, then polls every 0.2 seconds until the store is connected and the
     * subscription has been verified once. An owned product goes to validateAccess, which removes
     * it and calls back here. A product with no details fails and is skipped. Otherwise a purchase
     * starts, and the head stays queued until onPurchasesUpdated handles the result.
     */
    void processPendingCredentialRequests() {

        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);

        if (!this.storeIsAvailable() || !this.hasVerifiedSubscription) {
            Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            return;
        }

        // An empty queue ends processing, so the next request restarts it.
        if (this.pendingCredentialsRequests.isEmpty()) {
            this.processingRequests = false;
            return;
        }

        this.processingRequests = true;
        CredentialsRequest request = this.pendingCredentialsRequests.get(0);
        String product_id = request.identifier;

        if (this.hasPurchasedProductIdentifier(product_id)) {
            this.validateAccess(request);
            return;
        }

        SkuDetails skuDetails = this.skuDetails(product_id);
        if (skuDetails == null) {
            // If we couldn't pick up product meta-data just fail the credentials report with a general error
            request.runFailure(-1);

            this.pendingCredentialsRequests.remove(0);

            Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);

            return;
        }

        // Start the purchase flow for the product
        this.initiatePurchase(skuDetails, request);
    }

    /**
     * Refreshes in-app purchase history only, then runs success.
     */
    void queryInAppPurchaseHistory(Runnable success) {
        this.queryPurchaseHistory("inapp", success);
    }

    /**
     * Runs the in-app then the subscription history queries one after the other, so success runs
     * once after both have finished; the subscription query is skipped when no subscription skus
     * are configured.
     */
    void queryPurchaseHistory(Runnable success) {
        if (!this.subscriptionSkus.isEmpty()) {
            this.queryInAppPurchaseHistory(() -> {
                this.querySubsPurchaseHistory(success);
            });
        }
        else
            this.queryInAppPurchaseHistory(success);
    }

    /**
     * Merges the history records of one sku type into purchaseHistory. success runs whether the
     * query succeeds or fails, but not if the store connection cannot be made.
     */
    void queryPurchaseHistory(String skuType, Runnable success) {
        this.makeBillingClientRequest(() -> {
            this.billingClient.queryPurchaseHistoryAsync(skuType, (billingResult, purchaseHistoryRecords) -> {
                int billingResponseCode = billingResult.getResponseCode();

                if (billingResponseCode == 0) {
                    Log.log("GooglePlayBilling: %s purchase history query returned %d items", skuType, purchaseHistoryRecords != null ? purchaseHistoryRecords.size() : 0);

                    if (purchaseHistoryRecords != null) {
                        for (PurchaseHistoryRecord record : purchaseHistoryRecords)
                            this.purchaseHistory.put(record.getSkus().get(0), record);
                    }
                }
                else {
                    Log.log("GooglePlayBilling: bad response from %s purchase history query - %s", skuType, billingResult.getDebugMessage());
                }

                if (success != null)
                    success.run();
            });
        });
    }

    /**
     * Starts the in-app and subscription queries side by side with no completion callback; each
     * updates the cache and posts its own restore notification.
     */
    void queryPurchases() {

        this.queryPurchases("inapp");

        if (!this.subscriptionSkus.isEmpty())
            this.queryPurchases("subs");
    }

    void queryPurchases(String skuType) {
        this.makeBillingClientRequest(() -> {
            // Passes skuType so that only entries of that type are replaced in the purchase cache.
            this.billingClient.queryPurchasesAsync(skuType, (billingResult, purchaseList) -> {
            int billingResponseCode = billingResult.getResponseCode();

            if (billingResponseCode == 0) {
                Log.log("GooglePlayBilling: %s purchases query returned %d", skuType, purchaseList != null ? purchaseList.size() : 0);

                if (purchaseList != null)
                    this.processPurchases(purchaseList, skuType);
            } else {
                Log.log("GooglePlayBilling: bad response from %s purchases query - %s", skuType, billingResult.getDebugMessage());
            }
            });
        });
    }

    void querySubsPurchaseHistory(Runnable success) {
        this.queryPurchaseHistory("subs", success);
    }

    /**
     * Refreshes product details and current purchases in parallel. The server check runs only
     * after both history queries finish, so the receipt it sends includes the full history.
     */
    void refreshData() {
        this.refreshSkuCaches();

        this.queryPurchases();

        this.queryPurchaseHistory(() -> {
            // Check for a subscription
            this.verifySubscription();
        });
    }

    /**
     * Queries store details for one sku type. Subscription skus come from config. In-app skus come
     * from every document that requires authorisation and has a product id, lowercased and, when a
     * prefix is set, starting with it: with prefix "issue_", "Issue_7" is kept as "issue_7" and
     * "bundle_1" is skipped. With no prefix every such id is queried.
     */
    void refreshSkuCache(String skuType) {
        ArrayList<String> skuList = new ArrayList<>();

        if (skuType.equals("subs"))
            skuList.addAll(this.subscriptionSkus);
        else {
            for (Document photo : DocumentManager.sharedManager().documents()) {
                String s = photo.productIdForAuthoriser(this);
                s = GoogleAuthorisation.consistentProductId(s);

                if (s == null)
                    continue;

                if (this.skuPrefix != null && !s.startsWith(this.skuPrefix))
                    continue;

                if (!photo.requiresAuthorisation())
                    continue;

                skuList.add(s);
            }
        }

        // With no skus nothing is queried and no notification is posted.
        if (skuList.isEmpty()) {
            Log.log("GooglePlayBilling: no %s skus to query", skuType);
            return;
        }

        this.makeBillingClientRequest(() -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType);

            this.billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                int billingResponseCode = billingResult.getResponseCode();

                if (billingResponseCode == 0) {
                    Log.log("GooglePlayBilling: sku details query returned %d %s purchases", skuDetailsList != null ? skuDetailsList.size() : 0, skuType);
                    if (skuDetailsList != null) {
                        HashMap<String, SkuDetails> cache = skuType.equals("inapp") ? this.inAppPurchasesProductsCache : this.subscriptionProductsCache;
                        for (SkuDetails details : skuDetailsList) {
                            cache.put(details.getSku(), details);
                        }
                    }

                    // A restore notification is posted after every successful query so listeners
                    // can re-read prices and availability.
                    NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(ChangeType.restore, null, null));
                }
                else {
                    Log.log("GooglePlayBilling: invalid response from %s sku details query - %s", skuType, billingResult.getDebugMessage());
                    return;
                }
            });
        });
    }

    void refreshSkuCaches() {
        this.refreshSkuCache("inapp");

        if (!this.subscriptionSkus.isEmpty())
            this.refreshSkuCache("subs");
    }

    /**
     * Runs on app termination: closes the store connection and fails every queued request.
     * Exceptions thrown by a handler are swallowed so that every remaining request still gets its
     * failure call.
     */
    void removeAuthReferences() {
        this.disconnectFromGooglePlay();

        while (this.pendingCredentialsRequests.size() > 0) {
            try {
                CredentialsRequest request = this.pendingCredentialsRequests.get(0);
                request.runFailure(-1);
            } catch (Exception e) {
            }
            this.pendingCredentialsRequests.remove(0);
        }

        this.processingRequests = false;
    }

    /**
     * Queues a credential request for a product, with early rejection when the verified
     * subscription does not grant it: no cached details fails with one code, and an id not
     * matching the single-issue prefix fails with another. Before the first verification nothing
     * is rejected here, because the queue waits for verification anyway. A request whose id is
     * already queued is not stored, and its handler is not called.
     */
    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {

        String sku = GoogleAuthorisation.consistentProductId(productIdentifier);
        SkuDetails skuDetails = this.skuDetails(sku);

        CredentialsRequest request = new CredentialsRequest(sku, completionHandler);

        // check the subscription object, but only catch errors if they contradict the subscription
        if (this.hasVerifiedSubscription && !this.subscription.grantsAccessToIdentifier(sku)) {
            if (skuDetails == null) {
                request.runFailure(-6);
                return;
            }
            if (this.skuPrefix == null || !sku.startsWith(this.skuPrefix)) {
                request.runFailure(-5);
                return;
            }
            // otherwise allow the purchase to continue
        }

        if (!this.hasCredentialsRequestForIdentifier(sku)) {
            this.pendingCredentialsRequests.add(request);
            if (!this.processingRequests)
                this.processPendingCredentialRequests();
        }
    }

    // Returns true if the plugin has successfully connected to the Google Play billing service
    public Boolean storeIsAvailable() {
        return this.billingClientIsReady != null && this.billingClientIsReady && this.billingClient != null && this.billingClient.isReady();
    }

    /**
     * Starts a subscription purchase outside the credential queue. It shows an error and stops if
     * the sku has no cached subscription details, is not a configured subscription, or is already
     * owned. The request's handler shows any error and then re-checks the subscription with the
     * server, whether the purchase succeeded or failed.
     */
    @Override
    public void subscribe(String productIdentifier) {
        String sku = GoogleAuthorisation.consistentProductId(productIdentifier);

        SkuDetails subscriptionDetails = this.subscriptionProductsCache.get(sku);
        if (subscriptionDetails == null || !this.isSubscriptionProduct(sku)) {
            AuthHelper.displayAuthError(new AuthError(-5));
            return;
        }

        if (this.hasPurchasedProductIdentifier(sku)) {
            AuthHelper.displayAuthError(new AuthError(-1));
            return;
        }

        CredentialsRequest request = new CredentialsRequest(sku,  (String identifier, String userid, String password, Dictionary http_headers, AuthError error) -> {
            if (error != null)
                AuthHelper.displayAuthError(error);

            this.verifySubscription();
        });

        this.initiatePurchase(subscriptionDetails, request);
    }

    @Override
    public String subscriptionPeriod(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
    }

    public Dictionary userInfo() {
        return this.subscription.userInfo();
    }

    /**
     * Exchanges the receipt for credentials for one product by posting it to the edition
     * credentials URL for that sku. The request succeeds if the XML reply holds a non-empty userid
     * and password, or at least one header. Either way the request is removed from the queue and
     * the queue resumes.
     */
    protected void validateAccess(CredentialsRequest request) {
        String id = GoogleAuthorisation.consistentProductId(request.identifier);
        String encodedReceiptData = this.encodedReceiptData();

        try {
            URL credentialsUrl = URLUtils.URLWithString(String.format(editionCredentialsEndpoint, URLEncoder.encode(id, "UTF-8")));

            // The logged URL uses the raw id, while the request uses the URL-encoded one.
            Log.log("GoogleAuth RequestCredentials %s", String.format(this.editionCredentialsEndpoint, id));

            URLRequest urlRequest = new URLRequest(credentialsUrl);
            urlRequest.setHTTPMethod("POST");

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("receipt", encodedReceiptData);
            urlRequest.setHTTPBody(StringUtils.stringDataUsingEncoding(builder.build().getEncodedQuery(), "UTF-8"));

            new AsynchronousDownloader(urlRequest, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception exception) {
                    boolean authed = false;
                    int errorCode = -1;
                    String message = null;

                    // A network failure or empty body uses the same failure code that the billing
                    // timeout and unavailable cases pass.
                    if (data == null || exception != null) {
                        Log.log("GoogleAuth RequestedCredentials error: %s", exception != null ? exception.getLocalizedMessage() : "(null)");
                        errorCode = -2;
                    }
                    else {
                        Log.log("GoogleAuth RequestedCredentials: received %d bytes", data.length);

                        // Check to see if there is an error
                        XMLDOMParser parser = new XMLDOMParser(data);
                        // A top-level error status takes precedence over one nested inside the
                        // credentials element.
                        String strError = parser.stringFromQuery("/error/@status");
                        if (strError == null)
                            strError = parser.stringFromQuery("/credentials/error/@status");

                        message = parser.stringFromQuery("/credentials/error/@message");

                        // Only the two named statuses change the code; any other status keeps the
                        // default general code.
                        if (strError != null && strError.length() > 0) {
                            if (strError.equalsIgnoreCase("PurchaseCancelled"))
                                errorCode = -3;
                            else if (strError.equalsIgnoreCase("SubscriptionExpired"))
                                errorCode = -4;
                        }

                        String userid = parser.stringFromQuery("/credentials/userid");
                        String password = parser.stringFromQuery("/credentials/password");

                        // Headers are collected from the credentials header elements, keyed by
                        // their name attribute.
                        Dictionary http_headers = parser.dictionaryFromQuery("/credentials/header", "@name");

                        // Because && binds tighter than ||, success needs either both userid and
                        // password non-empty, or a non-empty header dictionary on its own.
                        if (((userid != null && password != null) && (userid.length() > 0 && password.length() > 0)) || http_headers != null && http_headers.count() > 0) {
                            request.runSuccess(userid, password, http_headers);
                            authed = true;

                            // If we succeed at getting credentials we can clear the request
                            GoogleAuthorisation.this.clearCredentialsRequest(id);
                        }
                    }

                    if (!authed) {
                        request.runFailure(errorCode, message);

                        // If we fail at getting credentials we can clear the request
                        GoogleAuthorisation.this.clearCredentialsRequest(id);

                        NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(ChangeType.error, id, null));
                    }

                    // Resumes the queue after success, failure and network errors alike, so one
                    // request's outcome never stalls the ones behind it.
                    processPendingCredentialRequests();
                }
            });
        } catch (UnsupportedEncodingException e) {
        }
    }

}
