/*
 * Sells and verifies Google Play subscriptions and one-time products for the app's authorisation
 * layer, caching store product details and keeping a server-confirmed access state. The
 * constructor restores the saved state, connects the BillingClient and, once connected, refreshes
 * subscription details, current purchases and purchase history. When both history queries succeed
 * and a check is pending, the history is turned into a JSON receipt array, Base64-encoded and
 * posted to the verify endpoint. The XML reply sets the active flag, message, user info and
 * allowed issues, which are persisted under name-suffixed keys and broadcast. New purchases arrive
 * through onPurchasesUpdated, which acknowledges them and forces a verified refresh. A background
 * thread drains productRequestQueue to load in-app product details on demand.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

/**
 * The BillingClient is built with this object as its listener, so purchase results from
 * launchBillingFlow come back through onPurchasesUpdated below.
 */
public class GooglePlayAuthorisation implements Authorisation, PurchasesUpdatedListener {
    /**
     * Used as the suffix of every persisted key, so the active flag is stored under
     * "KGPPSubscriptionActiveGooglePlay".
     */
    private final String name = "GooglePlay";
    /**
     * Sent as the "provider" extra of every broadcast, so receivers can tell which store raised an
     * update.
     */
    public static final String StoreName = "googleplay";

    /**
     * Built in the constructor by resolving "verify_subscription" against the base URL;
     * updateSubscriptionState POSTs receipts here.
     */
    private final URL verifyEndpoint;
    private final BillingClient billingClient;
    /**
     * Maps a subscription product id to the purchase token that owns it, filled by
     * processPurchases only for ids in subscriptionIds; subscribe passes the token as the old
     * purchase when switching levels.
     */
    private final HashMap<String, String> activeSubscriptionSkuTokens = new HashMap<>();
    /**
     * storeAvailable turns true only after a successful billing setup and false on any disconnect;
     * updatingStoreStatus makes updateStoreStatus return early while it is set.
     */
    private boolean storeAvailable = false, updatingStoreStatus = false;
    private boolean updatingSubscriptionStatus = false;
    private String defaultParams;
    /**
     * Set before updateStoreStatus's guards so a request made during a refresh can still be
     * honoured by that refresh's history callback; cleared only once the server has answered.
     */
    private boolean pendingVerifySubscriptionCheck = false;
    private Dictionary activeUserInfo;
    private String activeSubscriptionMessage;
    private boolean subscriptionActive;
    /**
     * Null means the server sent no issue list, and then access follows subscriptionActive; an
     * empty list grants no issues at all.
     */
    private ArrayList<String> allowedIssues;
    /**
     * Product ids handled as subscriptions rather than one-time products; the constructor replaces
     * null with an empty list, so later code never null-checks it.
     */
    public List<String> subscriptionIds;
    /**
     * Only subscription products from subscriptionIds, keyed by product id;
     * getSubscriptionFromBasePlan resolves "product/plan" ids against it.
     */
    public Map<String, ProductDetails> availableSubscriptions = new HashMap<>();
    /**
     * Holds both subscription and in-app details; it is written from billing callbacks and from
     * the updater thread and read by the title and price lookups.
     */
    public ConcurrentHashMap<String, ProductDetails> productCache = new ConcurrentHashMap<>();
    /**
     * Each element is a set of product ids not yet cached; the constructor's thread takes sets one
     * at a time and passes them to queryProductSkus.
     */
    final BlockingQueue<Set<String>> productRequestQueue = new LinkedBlockingQueue<>();
    /**
     * One record per product id, with a later record for the same id replacing the earlier one;
     * receipts() serialises these.
     */
    private final Map<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<String, PurchaseHistoryRecord>();


    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    /**
     * Writes to UserDefaults only when the value changes; unlike the other setters it sends no
     * broadcast.
     */
    private void setSubscriptionActive(boolean subscriptionActive) {
        if(this.subscriptionActive!=subscriptionActive) {
            this.subscriptionActive = subscriptionActive;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(this.subscriptionActive, String.format("KGPPSubscriptionActive%s", name));
            userDefaults.synchronize();
        }
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return subscriptionActive;
    }

    /**
     * Example: with allowed issues ["mag2023*", "special"], "mag2023-05" matches the prefix
     * "mag2023" and "special" matches exactly, while "mag2022-12" returns false.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // Without a server issue list any product counts as purchased exactly when the
        // subscription is active, even for a null identifier.
        if (allowedIssues == null)
            return subscriptionActive;

        if (productIdentifier == null)
            return false;

        for (String allowedIssue: allowedIssues) {
            if (allowedIssue.endsWith("*")) {
                // Check against prefix
                String prefix = allowedIssue.substring(0, allowedIssue.length() - 1);
                if (productIdentifier.startsWith(prefix)) {
                    return true;
                }
            }
            else if (allowedIssue.equals(productIdentifier)) {
                return true;
            }
        }

        return false;
    }

    public String subscriptionMessage() {
        return activeSubscriptionMessage;
    }

    @Override
    public Dictionary userInfo() {
        return activeUserInfo;
    }

    /**
     * Compares references, so a freshly parsed list from each server reply counts as a change and
     * is saved and broadcast again, even with the same contents.
     */
    private void setAllowedIssues(ArrayList<String> allowedIssues) {
        if (this.allowedIssues!=allowedIssues) {
            this.allowedIssues = allowedIssues;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.allowedIssues, String.format("KGPPAllowedIssues%s", name));
            userDefaults.synchronize();
            broadcastAuthorisationUpdated(ChangeType.access, null, allowedIssues);
        }
    }

    public ArrayList<String> allowedIssues() {
        return this.allowedIssues;
    }

    private void setActiveSubscriptionMessage(String message) {
        // Compares by value and handles nulls, so repeated identical messages are not written
        // again.
        if (!Objects.equals(this.activeSubscriptionMessage, message)) {
            this.activeSubscriptionMessage = message;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.activeSubscriptionMessage, String.format("KGPPSubscriptionMessage%s", name));
            userDefaults.synchronize();
        }
    }

    private void setActiveUserInfo(Dictionary userInfo) {
        // Compares references like setAllowedIssues; the broadcast carries the dictionary's
        // backing map, or null when user info is cleared.
        if (this.activeUserInfo!=userInfo) {
            this.activeUserInfo = userInfo;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(this.activeUserInfo, String.format("KGPPUserInfo%s", name));
            userDefaults.synchronize();

            broadcastAuthorisationUpdated(ChangeType.userinfo, null, activeUserInfo!=null ? activeUserInfo.map : null);
        }
    }

    /**
     * Gets the subscription {@link ProductDetails.PricingPhase}s for a subscription base plan.
     * @param baseplanId subscription identifier with format "$product/$plan"
     * @return indexer 1st: free trial, indexer 2nd: subscription pricing phase
     */
    public Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> getSubscriptionPricingPhasesForBasePlan(String baseplanId) {
        // Returns null for an unparseable id, an unknown product or plan, or an offer with no
        // pricing phases.
        var productDetails = getSubscriptionFromBasePlan(baseplanId);
        if(productDetails==null) return null;
        var offer = productDetails.second;
        var phases = offer.getPricingPhases().getPricingPhaseList();
        if(phases.isEmpty()) return null;
        var subscriptionPhase = phases.get(0);
        // With two or more phases the first is treated as the trial and the second as the
        // recurring price, so [free for 1 week, 4.99 monthly] gives (free, 4.99); with one phase
        // the trial is null and that phase is the recurring one; phases after the second are
        // ignored.
        var freeTrialPhase = phases.size() > 1 ? phases.get(0) : null;
        if(freeTrialPhase!=null)
            subscriptionPhase = phases.get(1);
        return new Pair<>(freeTrialPhase, subscriptionPhase);
    }

    /**
     * Prefers the trial phase when there is one, so price, priceValue and priceCurrency report the
     * trial price (possibly zero) rather than the recurring one.
     */
    private ProductDetails.PricingPhase getBestSubscriptionPricingPhaseForBasePlan(String baseplanId) {
        var phases = getSubscriptionPricingPhasesForBasePlan(baseplanId);
        return phases!=null ? (ProductDetails.PricingPhase)(phases.first!=null ? phases.first : phases.second) : null;
    }

    /**
     * Splits "product/plan", finds the product in availableSubscriptions and narrows its offers to
     * that base plan.
     */
    private Pair<ProductDetails, ProductDetails.SubscriptionOfferDetails> getSubscriptionFromBasePlan(String baseplanId) {
        Subscription subscription = Subscription.parse(baseplanId);
        if (subscription == null) {
            App.getLog().d("Google Play - failed to retrieve base plan '%s' : is malformed", baseplanId);
            return null;
        }
        var productName = subscription.getProductId();
        var basePlanName = subscription.getBasePlanId();
        var productDetails = availableSubscriptions.get(productName);
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null) {
            App.getLog().d("Google Play - failed to retrieve to '%s' : doesn't exist or have base plan '%s'", productName, basePlanName);
            return null;
        }
        var offers = productDetails.getSubscriptionOfferDetails()
                .stream()
                .filter(o -> o.getBasePlanId().equals(basePlanName))
                .collect(Collectors.toList());
        ProductDetails.SubscriptionOfferDetails offer = null;
        // Keeps the first offer with an offer id, otherwise the last one seen: offers [base-only,
        // trial "t"] pick the trial, [base-only] picks the base offer.
        for (var o : offers) {
            offer = o;
            if (offer.getOfferId() != null) {
                // prefer offer with free trial/intro price
                break;
            }
        }
        if (offer == null) {
            App.getLog().d("Google Play - failed to retrieve to '%s' : base plan '%s' doesn't exist", productName, basePlanName);
            return null;
        }
        return new Pair<>(productDetails, offer);
    }

    /**
     * Does nothing but log when the plan id is unknown or subscription details have not yet been
     * loaded.
     */
    public void subscribe(Activity activity, String subscriptionPlanId) {
        Pair<ProductDetails, ProductDetails.SubscriptionOfferDetails> productDetails = getSubscriptionFromBasePlan(subscriptionPlanId);

        if (productDetails == null) {
            App.getLog().d("Google Play - failed to subscribe to '%s'", subscriptionPlanId);
            return;
        }

        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails.first)
                    .setOfferToken(productDetails.second.getOfferToken())
                    .build()));

        // Check if this is an upgrade or downgrade
        BoltConfig.SubscriptionLevelGroup levelGroup = App.getAuth().getSubscriptionLevelGroup();
        // Without a level group the purchase launches as a new subscription with no replacement.
        if (levelGroup!=null) {
            BoltConfig.SubscriptionLevel targetSubscriptionLevel = subscriptionLevelForSku(productDetails.first.getProductId(), levelGroup);
            String activeSku=null, activeToken=null;
            BoltConfig.SubscriptionLevel activeSubscriptionLevel=null;
            // Takes the first owned subscription that belongs to any level; HashMap order decides
            // which one when several do, and if none belongs the token is not used.
            for (Map.Entry<String, String> entry: activeSubscriptionSkuTokens.entrySet()) {
                activeSku = entry.getKey();
                activeToken = entry.getValue();
                activeSubscriptionLevel = subscriptionLevelForSku(activeSku, levelGroup);
                if (activeSubscriptionLevel!=null)
                    break;
            }

            if (targetSubscriptionLevel !=null && activeSubscriptionLevel !=null && !targetSubscriptionLevel.equals(activeSubscriptionLevel)) {
                // Levels rank by list position, so with [basic, premium], moving from basic (index
                // 0) to premium (index 1) is an upgrade and the reverse is a downgrade; equal
                // levels launch as a normal purchase.
                boolean isUpgrade = levelGroup.subscriptionLevels.indexOf(targetSubscriptionLevel) > levelGroup.subscriptionLevels.indexOf(activeSubscriptionLevel);

                // replacement mode 1: immediate with time proration (upgrade), 6: deferred (downgrade)
                int subscriptionReplacementMode = isUpgrade ? 1 : 6;

                // The old token links the new purchase to the subscription it replaces, so the
                // store swaps the plans instead of adding a second subscription.
                flowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(activeToken)
                        .setSubscriptionReplacementMode(subscriptionReplacementMode)
                        .build());
                App.getLog().d("Google Play - purchase will %s from %s to %s", isUpgrade ? "upgrade" : "downgrade", activeSku, productDetails.first.getProductId());
            }
        }

        // The outcome is not returned here; it arrives asynchronously in onPurchasesUpdated.
        buy(activity, subscriptionPlanId, flowParamsBuilder.build());
    }

    /**
     * Works only for ids already loaded into productCache with a one-time offer, so queryProducts
     * must have been called and answered first.
     */
    public void purchaseProduct(Activity activity, String identifier) {
        ProductDetails productDetails = productCache.get(identifier);

        if (productDetails==null || productDetails.getOneTimePurchaseOfferDetails()==null) {
            App.getLog().d("Google Play - failed to purchase '%s' : product doesn't exist", identifier);
            return;
        }

        buy(activity, identifier, BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()))
                .build());
    }

    /**
     * Drops the request without logging when the store is unavailable; since storeAvailable is
     * checked first, executeServiceRequest always runs the launch directly.
     */
    private void buy(Activity activity, String sku, BillingFlowParams flowParams) {
        if (isStoreAvailable()) {
            executeServiceRequest(() -> {
                BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    App.getLog().d("Google Play - failed to buy to %s : (%d)", sku, billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * Matches by prefix, so product id "mag" finds a level whose subs contain "mag/monthly"; the
     * first level in list order that matches is returned.
     */
    private BoltConfig.SubscriptionLevel subscriptionLevelForSku(String sku, BoltConfig.SubscriptionLevelGroup levelGroup) {
        for (BoltConfig.SubscriptionLevel level: levelGroup.subscriptionLevels) {
            Optional<String> targetSku = level.subs.stream().filter(l -> l.startsWith(sku)).findAny();
            if (targetSku.isPresent())
                return level;
        }

        return null;
    }

    /**
     * Produces a JSON array such as [{"r":{...},"s":"sig1"},{"r":{...},"s":"sig2"}], or "[]" when
     * there is no history; a record covering several products appears once per product id.
     */
    public String receipts() {
        StringBuilder sb = new StringBuilder();

        sb.append('[');
        Iterator<String> it = purchaseHistory.keySet().iterator();
        while (it.hasNext()) {
            // After the opening bracket the length is 1, so commas go only before the second and
            // later entries.
            if (sb.length() > 1) {
                sb.append(',');
            }
            PurchaseHistoryRecord purchase = purchaseHistory.get(it.next());
            sb.append("{");
            sb.append("\"r\":");
            sb.append(purchase.getOriginalJson());
            sb.append(",\"s\":\"");
            sb.append(purchase.getSignature());
            sb.append("\"}");
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * Overwrites the file each time; on an IOException the file is removed, so the path may then
     * point to nothing.
     */
    private void writeReceipt(String filename) {
        String receipt = receipts();

        try {
            FileOutputStream fis = new FileOutputStream(filename, false);
            FileChannel channel = fis.getChannel();
            channel.write(ByteBuffer.wrap(receipt.getBytes(StandardCharsets.UTF_8)));
            channel.close();
        } catch (IOException e) {
            FileUtils.removeItemAtPath(new File(filename));
        }
    }

    /**
     * Rewrites googlereceipt.txt in the app's files directory on every call from the current
     * in-memory history.
     */
    public File getReceiptsFile() {
        String filePath = FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "googlereceipt.txt");

        writeReceipt(filePath);

        return new File(filePath);
    }

    /**
     * Null until the product's details have been loaded into productCache.
     */
    public String title(String productId) {
        ProductDetails productDetails = productCache.get(productId);
        return productDetails != null ? productDetails.getTitle() : null;
    }

    /**
     * Accepts either a "product/plan" subscription id or a plain product id; a plain id first
     * fails Subscription.parse, which logs a malformed-id message, and then the one-time price is
     * used.
     */
    public String price(String productId) {
        ProductDetails.PricingPhase pricingPhase = getBestSubscriptionPricingPhaseForBasePlan(productId);
        if(pricingPhase!=null) {
            return pricingPhase.getFormattedPrice();
        }
        ProductDetails productDetails = productCache.get(productId);
        return productDetails != null && productDetails.getOneTimePurchaseOfferDetails()!=null ? productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() : null;
    }

    /**
     * Converts micro-units, so 4990000 becomes 4.99; returns 0 both for unknown products and for a
     * free trial phase.
     */
    public double priceValue(String productId) {
        double val = priceValueMicro(productId);
        if(val!=0) val /= 1000000;
        return val;
    }

    /**
     * Returns micro-units from the preferred subscription phase, else from the one-time offer,
     * else 0.
     */
    private double priceValueMicro(String productId) {
        long priceMicros = 0;
        ProductDetails.PricingPhase pricingPhase = getBestSubscriptionPricingPhaseForBasePlan(productId);
        if(pricingPhase!=null) {
            priceMicros = pricingPhase.getPriceAmountMicros();
        } else {
            ProductDetails productDetails = productCache.get(productId);
            if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
                priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            } else {
                return 0;
            }
        }
        return priceMicros;
    }

    /**
     * Falls back to an empty string, not null as price does, when nothing is known.
     */
    public String priceCurrency(String productId) {
        ProductDetails.PricingPhase pricingPhase = getBestSubscriptionPricingPhaseForBasePlan(productId);
        if(pricingPhase!=null) {
            return pricingPhase.getPriceCurrencyCode();
        }
        ProductDetails productDetails = productCache.get(productId);
        return productDetails != null && productDetails.getOneTimePurchaseOfferDetails()!=null ? productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() : "";
    }

    /**
     * Queues only ids missing from productCache; ids already queued but not yet answered can be
     * queued again.
     */
    public void queryProducts(Set<String> skuIds) {
        Set<String> missingProducts = new HashSet<>();

        for (String skuId: skuIds) {
            if(!productCache.containsKey(skuId))
                missingProducts.add(skuId);
        }

        if (!missingProducts.isEmpty())
            productRequestQueue.add(missingProducts);
    }

    public void updateStoreStatus(boolean checkSubscription) {
        updateStoreStatus(checkSubscription, null);
    }

    /**
     * The completion handler runs only if verification actually happens, never when the refresh is
     * skipped because one is running or the store is down.
     */
    protected void updateStoreStatus(boolean checkSubscription, IRunnableWith<Boolean> completionHandler) {
        if(checkSubscription)
            pendingVerifySubscriptionCheck = true;

        // check if subscription update is in-progress
        if(updatingStoreStatus)
            return;

        // no store, no entries.
        if (!storeAvailable)
            return;

        updatingStoreStatus = true;

        // storeAvailable is true here, so the runnable runs at once on the calling thread.
        executeServiceRequest(() -> {
            // The three queries are asynchronous and their callbacks may arrive in any order
            // relative to each other.
            querySubscriptionSkus(null);
            queryAllPurchases();
            queryPurchaseHistory((purchasesQueried -> {
                // Verification needs both history queries to succeed, since the receipt posted to
                // the server is built from that history.
                if(purchasesQueried && pendingVerifySubscriptionCheck) {
                    // check subscription
                    updatingSubscriptionStatus = true;
                    updateSubscriptionState(subscribed -> {
                        pendingVerifySubscriptionCheck = false;
                        updatingSubscriptionStatus = false;
                        if(completionHandler!=null)
                            completionHandler.run(subscribed);

                    });
                }
            }));
            // Reset as soon as the queries are issued, before their callbacks run.
            updatingStoreStatus = false;
        });
    }

    /**
     * Posts a form body "receipt=<Base64 JSON>" followed by the default params, then reads state,
     * message, issues and user info from the XML reply.
     */
    private void updateSubscriptionState(IRunnableWith<Boolean> completion) {
        URLRequest request = new URLRequest(verifyEndpoint , false, 30f);
        request.setHTTPMethod("POST");

        request.setHTTPHeaderField("User-Agent", WebViewHelper.getUserAgent());

        if (!TextUtils.isEmpty(BoltBundle.activeBundle.localeTag)) {
            request.setHTTPHeaderField("Accept-Language", BoltBundle.activeBundle.localeTag);
        }

        Uri.Builder uriBuilder = new Uri.Builder();

        // Base64 without line breaks is then percent-encoded by Uri.Builder, so its "+", "/" and
        // "=" survive in the form body.
        uriBuilder.appendQueryParameter("receipt", Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipts(),"UTF-8"), Base64.NO_WRAP));

        // The default params are appended with no separator, so they must supply their own leading
        // "&" to form separate fields.
        String endpointParams = uriBuilder.build().getEncodedQuery() + getDefaultParams();

        request.setHTTPBody(StringUtils.stringDataUsingEncoding(endpointParams,"UTF-8"));

        App.getLog().d("Google Play - Store UpdateSubscription %s :\n%s", String.format(verifyEndpoint.toString(), "???"), endpointParams);

        // Completion gets false on a network error, an empty body or a missing state attribute.
        new AsynchronousDownloader(request,(response, body, error) -> {
            if(error!=null) {
                App.getLog().d("Google Play - Store UpdatedSubscription error: %s", error.getLocalizedMessage());
                if(completion!=null)
                    completion.run(false);
                return;
            }

            if(body==null) {
                App.getLog().d("Google Play - Store UpdatedSubscription error: No data");
                if(completion!=null)
                    completion.run(false);
                return;
            }

            App.getLog().d("Google Play - Store UpdatedSubscription: %s", StringUtils.stringWithData(body, "UTF-8"));

            XMLDOMParser parser = new XMLDOMParser(body);
            String state = parser.stringFromQuery("/subscription/@state");
            String message = parser.stringFromQuery("/subscription/@message");

            // An issues element with no issue children yields an empty list, which denies every
            // product, while no issues element yields null, which defers to the subscription flag.
            boolean hasIssues = parser.stringFromQuery("/subscription/issues") != null;
            ArrayList<String> allowedIssues = hasIssues ? parser.stringsFromXPath("/subscription/issues/issue") : null;
            if (allowedIssues==null && hasIssues)
                allowedIssues = new ArrayList<>();

            boolean hasUserInfo = parser.stringFromQuery("/subscription/userinfo") != null;
            Dictionary userInfo = hasUserInfo ?  parser.categoriesFromQuery("/subscription/userinfo/category") : null;

            // Only "active", "inactive" and "suspended" are applied; any other state stores
            // nothing and completion is not called, so a pending check stays set.
            if (state != null) {
                if (Arrays.asList("active", "inactive", "suspended").contains(state)) {
                    // Message, user info and issues are stored before the flag, so listeners of
                    // their broadcasts may still see the previous flag.
                    setActiveSubscriptionMessage(message);
                    setActiveUserInfo(userInfo);
                    setAllowedIssues(allowedIssues);
                    switch (state) {
                        case "active":
                            setSubscriptionActive(true);
                            break;
                        case "inactive":
                        case "suspended":
                            setSubscriptionActive(false);
                            break;
                    }
                    // True here means the server answered, not that the user is subscribed.
                    if(completion!=null)
                        completion.run(true);
                }
            }
            else {
                App.getLog().d("Google Play - Store UpdatedSubscription error: Could not parse response");
                if(completion!=null)
                    completion.run(false);
            }
        });
    }

    //BillingClient.PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // A null product type leaves the stored subscription tokens in place, since this list
            // covers only the purchases just made.
            processPurchases(true, purchases, null);
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            App.getLog().d("Google Play - Store unavailable for purchase updates");
            storeAvailable = false;
            updatingStoreStatus = false;
        } else {
            App.getLog().d("Google Play - failed to update purchases (%d)", responseCode);
        }
    }

    /**
     * Skips unspecified and pending purchases, acknowledges unacknowledged completed ones, records
     * subscription tokens and, when asked, verifies again before broadcasting.
     */
    private void processPurchases(boolean checkSubscription, @NonNull List<Purchase> purchases, @Nullable String productType) {
        final StringBuilder sb = new StringBuilder();
        final List<Purchase> validatedPurchases = new ArrayList<>();

        // invalidate previous tokens
        if(BillingClient.ProductType.SUBS.equals(productType))
            activeSubscriptionSkuTokens.clear();

        for (Purchase purchase: purchases) {
            String skuIds = String.join(":", purchase.getProducts());
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    App.getLog().d("Google Play - %s purchase is in unspecified state", skuIds);
                    break;
                case Purchase.PurchaseState.PENDING:
                    App.getLog().d("Google Play - %s purchase is in pending state", skuIds);
                    break;
                default:
                    if (sb.length() != 0)
                        sb.append(':');

                    // For purchases of [a, b] and then [c] the log line reads "a:b:c".
                    sb.append(skuIds);

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                        // Acknowledgement runs asynchronously and its result is only logged; the
                        // purchase is counted as valid either way.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResult -> {
                            if (ackPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                App.getLog().d("Google Play - %s purchase was acknowledged", skuIds);
                            } else {
                                App.getLog().d("Google Play - Failed to acknowledge purchase %s", skuIds);
                            }
                        });
                    }

                    for (String sku: purchase.getProducts()) {
                        if (subscriptionIds.contains(sku))
                            activeSubscriptionSkuTokens.put(sku, purchase.getPurchaseToken());
                    }

                    validatedPurchases.add(purchase);
                    break;
            }
        }

        // The broadcasts run only if updateStoreStatus reaches verification; they go out whatever
        // the server answered, as subscribe for subscription ids and purchase otherwise, with the
        // order id as extra.
        if (checkSubscription && !validatedPurchases.isEmpty()) {
            updateStoreStatus(true, (success -> {
                for (Purchase purchase: validatedPurchases) {
                    for (String sku: purchase.getProducts()) {
                        broadcastAuthorisationUpdated(subscriptionIds.contains(sku) ? ChangeType.subscribe : ChangeType.purchase, sku, purchase.getOrderId());
                    }
                }
            }));
        }

        App.getLog().d("Google Play - validated skus %s", sb.toString());
    }

    private void queryAllPurchases() {
        // Both queries are asynchronous, so their processing order is not fixed.
        queryPurchases(BillingClient.ProductType.SUBS);
        queryPurchases(BillingClient.ProductType.INAPP);
    }

    private void queryPurchases(@NonNull String type) {
        QueryPurchasesParams getPurchases =
                QueryPurchasesParams.newBuilder()
                        .setProductType(type)
                        .build();

        billingClient.queryPurchasesAsync(getPurchases, (result, purchases) -> {
            int responseCode = result.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Passing false stops a purchase refresh from starting another verified refresh
                // from within itself.
                processPurchases(false, purchases, type);
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                App.getLog().d("Google Play - Store unavailable for %s queryPurchases", type);
                storeAvailable = false;
                updatingStoreStatus = false;
            } else {
                App.getLog().d("Google Play - failed to query %s purchases (%d)", type, responseCode);
            }
        });
    }

    /**
     * Queries subscription history and then in-app history; completion gets true only if both
     * succeed, and the second query is skipped when the first fails.
     */
    private void queryPurchaseHistory(IRunnableWith<Boolean> completion) {
        queryPurchaseHistory(BillingClient.ProductType.SUBS, (receiptsUpdated -> {
            if(receiptsUpdated) {
                queryPurchaseHistory(BillingClient.ProductType.INAPP, (receiptsUpdated2 -> {
                    if(receiptsUpdated2) {
                        App.getLog().d("Google Play - updated purchase history: %s", purchaseHistory.keySet().toString());
                        completion.run(true);
                    }
                    else {
                        completion.run(false);
                    }

                    // notify external observers
                    broadcastAuthorisationUpdated(ChangeType.access, null, null);
                }));
            }
            else {
                completion.run(false);
            }
        }));
    }

    /**
     * Merges records into purchaseHistory and never removes entries; an OK result with a null list
     * still counts as success.
     */
    private void queryPurchaseHistory(@NonNull String type, IRunnableWith<Boolean> completion) {
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(type)
                        .build();

        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, (result, list) -> {
            int responseCode = result.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (list != null) {
                    for (PurchaseHistoryRecord historyRecord: list) {
                        for(String skuId: historyRecord.getProducts())
                            purchaseHistory.put(skuId, historyRecord);
                    }
                }
                completion.run(true);
            } else {
                App.getLog().d("Google Play - failed to update %s purchase history (%d)", type, responseCode);
                completion.run(false);
            }
        });
    }

    /**
     * Runs on the updater thread; if the store is unavailable it reconnects first, and the request
     * is dropped when setup fails.
     */
    private void queryProductSkus(Set<String> queryIds) {
        if(queryIds.isEmpty()) return;

        executeServiceRequest(() -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId: queryIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }

            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            // A failed query is ignored and its ids stay uncached until queryProducts asks for
            // them again.
            billingClient.queryProductDetailsAsync(productDetailsParams, (result, list) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    StringBuilder sb = new StringBuilder("Google Play - Updated details for ");

                    for (ProductDetails productDetails: list) {
                        productCache.put(productDetails.getProductId(), productDetails);
                        sb.append(productDetails.getProductId());
                        sb.append("; ");
                    }

                    App.getLog().d(sb.toString());
                }
            });
        });
    }

    /**
     * With no subscription ids nothing is queried and completion is never run; otherwise
     * completion runs after any response, successful or not.
     */
    private void querySubscriptionSkus(Runnable completion) {
        if(!subscriptionIds.isEmpty()) {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId: subscriptionIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }

            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(productDetailsParams, (result, list) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : list) {
                        String skuId = productDetails.getProductId();
                        // Subscription details go into productCache as well, so
                        // getActiveSubscriptionIds and title can see them.
                        productCache.put(skuId, productDetails);

                        if(subscriptionIds.contains(skuId)) {
                            App.getLog().d("Google Play - Updated details for " + skuId);
                            availableSubscriptions.put(skuId, productDetails);
                        }
                    }
                }

                if(completion!=null) {
                    completion.run();
                }
            });
        }
    }

    /**
     * The runnable runs only after a successful setup; on a failed setup it is dropped without a
     * log.
     */
    private void startBillingClient(Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    App.getLog().d("Google Play - Store ready");
                    storeAvailable = true;
                    
                    // broadcast access notification
                    broadcastAuthorisationUpdated(ChangeType.access, null, null);

                    runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                App.getLog().d("Google Play - Store unavailable");
                storeAvailable = false;
                // Clearing both flags lets the next executeServiceRequest reconnect and lets
                // updateStoreStatus run again.
                updatingStoreStatus = false;
            }
        });
    }

    /**
     * Runs the request directly when connected, otherwise connects and runs it after setup
     * succeeds.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (storeAvailable)
            runnable.run();
        else
            startBillingClient(runnable);
    }

    /**
     * The bundle always carries provider and type; identifier and extra are added only when not
     * null.
     */
    protected static void broadcastAuthorisationUpdated(ChangeType type, String identifier, Serializable extra) {
        Bundle extras = new Bundle();
        extras.putString("provider", StoreName);
        extras.putSerializable("type", type);

        if (identifier != null) {
            extras.putString("identifier", identifier);
        }

        if (extra!=null) {
            extras.putSerializable("extra", extra);
        }

        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras);
    }

    public String getDefaultParams() {
        return defaultParams;
    }

    @Override
    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams;
    }

    /**
     * Refreshes subscription details outside a full store refresh; completion is skipped when
     * there are no subscription ids.
     */
    public void updateSubscriptions(Runnable completion) {
        querySubscriptionSkus(completion);
    }

    /**
     * Saved state is restored first, so the accessors answer before the store connects; the first
     * refresh after connecting does not verify with the server.
     */
    public GooglePlayAuthorisation(URL url, List<String> subscriptionIds) {
        UserDefaults userDefaults = new UserDefaults();
        activeUserInfo = userDefaults.dictionaryForKey(String.format("KGPPUserInfo%s", name));
        activeSubscriptionMessage = userDefaults.stringForKey(String.format("KGPPSubscriptionMessage%s", name));
        subscriptionActive = userDefaults.boolForKey(String.format("KGPPSubscriptionActive%s", name));
        allowedIssues = userDefaults.stringsForKey(String.format("KGPPAllowedIssues%s", name));

        this.subscriptionIds = subscriptionIds!=null ? subscriptionIds : new ArrayList<>();
        verifyEndpoint = URLUtils.URLWithString("verify_subscription", url);
        billingClient = BillingClient.newBuilder(App.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // startup connection
        startBillingClient(() -> updateStoreStatus(false));

        // The updater thread blocks on the queue and only stops when interrupted.
        new Thread(() -> {
            try {
                Thread.currentThread().setName("GooglePlay product updater thread");
                while (true) {
                    Set<String> idSet = productRequestQueue.take();
                    queryProductSkus(idSet);
                }
            } catch (InterruptedException ignored) {}
        }).start();
    }
    /**
     * Returns all active subscription ids for a set of ids.
     * @param ids subscription ids to filter
     * @return List of active subscription ids for the parameter set
     */
    public List<String> getActiveSubscriptionIds(List<String> ids) {
        // Keeps ids that parse as "product/plan" and whose product details are cached, for example
        // ["mag/monthly", "bad", "news/yearly"] with only "mag" cached gives ["mag/monthly"];
        // purchase state is not checked.
        return ids.stream()
                .map(Subscription::parse)
                .filter(Objects::nonNull)
                .filter(s -> productCache.containsKey(s.productId))
                .map(Subscription::toString)
                .collect(Collectors.toList())
        ;
    }

    /**
     * A subscription with a {@link #basePlanId} linked to a google play subscription product ({@link #productId})<br/>
     * Formats:
     * <ul>
     *     <li>{@code toString} formats the subscription to `productId/basePlanId`</li>
     *     <li>{@code parse} parses the argument into the Subscription field `productId` and `basePlanId`, subscription ids format must be `productId/basePlanId`</li>
     * </ul>
     */
    public static class Subscription {
        private final String productId;
        private final String basePlanId;

        /**
         * Private, so parse is the only way to create one.
         */
        private Subscription(String productId, String basePlanId){
            this.productId = productId;
            this.basePlanId = basePlanId;
        }

        /**
         * @return formatted as `productId/basePlanId`
         */
        @Override
        @NonNull
        public String toString() {
            return productId + "/" + basePlanId;
        }

        /**
         * parses a subscription id into a Subscription
         * @param id subscription id to parse (format: `productId/basePlanId`)
         * @return id parse as Subscription
         */
        public static Subscription parse(String id) {
            // "mag/monthly" gives (mag, monthly); "mag", "a/b/c", "/monthly" and null give null,
            // and "mag/" also gives null because split drops the trailing empty part.
            var args = (id!=null ? id.split("/") : new String[0]);
            if(args.length==2 && !TextUtils.isEmpty(args[0]) && !TextUtils.isEmpty(args[1])) {
                return new Subscription(args[0], args[1]);
            }
            return null;
        }

        public String getProductId() {
            return productId;
        }

        public String getBasePlanId() {
            return basePlanId;
        }
    }
}
