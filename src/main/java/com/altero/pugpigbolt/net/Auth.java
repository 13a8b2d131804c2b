/*
 * Gathers the app's authorisation sources behind one object. These are a main and a voucher
 * PugpigAuthorisation built from config, plus at most one store authorisation for Google Play or
 * Amazon, and together they answer questions about access, pricing, purchases, login and receipt
 * linking. addProviders must run after construction to set them up; until then the store fields
 * are null, so every store availability check reports false. State changes arrive through the
 * login completion handler run(AuthError) or through AuthorisationUpdated broadcasts, and both can
 * end in callbackAuthChanges, which notifies the keyed listeners and rebuilds the static list of
 * icons the user may see. Much UI eligibility is read from userInfo(), which merges the attribute
 * maps of every enabled authorisation.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.ProductDetails;
import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.PricingPhaseExtensionKt;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigVoucherAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.net.tokenmigrator.TokenMigrator;
import com.altero.pugpigbolt.ui.util.AlertUtils;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Acts as its own login completion handler, so sign-ins started with this object as handler report
 * back into run(AuthError) below.
 */
public class Auth implements PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler {
    /**
     * Prefix for custom user-info attribute keys; userInfo() appends collection_access_token to it
     * to fill collectionAccessToken.
     */
    public static String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";
    /**
     * Query parameter name that getDefaultParams pairs with the encoded device identity.
     */
    private static final String KGAuthDeviceIdParamName = "uuid";

    /**
     * Coarse status computed by subscriberStatus(), which checks a third-party subscription first,
     * then Google Play, then Amazon, then an unsubscribed third-party login.
     */
    public enum VagueAuthState {
        ExistingSubscriber,
        GooglePlaySubscriber,
        AmazonSubscriber,
        InactiveSubscriber,
        None
    }

    /**
     * Selects which family of pricing messages is looked up for a subscription.
     */
    private enum PricingType {
        /**
         * The constant names are formatted into localisable string keys (paywall gives keys
         * beginning paywall_subscribe), and PricingType.valueOf matches the prefix of a
         * substitution name against them, so renaming a constant changes the keys that are looked
         * up.
         */
        subscribe,
        thereafter,
        storefront,
        paywall
    }

    /**
     * Becomes true once any provider is set up: a valid third-party entry, an Amazon store, or a
     * Google store with a base URL. Nothing resets it to false.
     */
    private boolean enabled = false;
    /**
     * Listeners keyed by caller-chosen ints; addOnAuthChanged rejects a repeated key. Each
     * receives a display error message, or null or an empty string when there is none.
     */
    private final Map<Integer, IRunnableWith<String>> onAuthChanged = new HashMap<>();

    /**
     * Both third-party objects always exist, so methods call them without null checks; whether
     * each is in use is read from its isEnabled().
     */
    private final PugpigAuthorisation pugpigAuthorisation = new PugpigAuthorisation();
    private final PugpigVoucherAuthorisation pugpigVoucherAuthorisation = new PugpigVoucherAuthorisation();
    /**
     * Each store field stays null unless addStoreAuths picks that store, and one addProviders call
     * creates at most one of the two; code reaches them through isGoogleStoreAvailable and
     * isAmazonStoreAvailable first.
     */
    private GooglePlayAuthorisation googlePlayAuthorisation;
    private AmazonAuthorisation amazonAuthorisation;
    /**
     * Amazon SKU lists that addStoreAuths fills from the child subscription entries in config. The
     * first is passed to updateProducts on access changes and in updateSubscriptions; the second
     * is what numberActiveStoreSubscriptions counts.
     */
    private List<String> amazonSubscriptionIds;
    private List<String> activeAmazonSubscriptionIds;
    /**
     * Configured active Google base plans; their count decides hasActiveStoreSubscriptions when
     * Google is the store.
     */
    private List<String> activeGoogleSubscriptionBasePlans;

    /**
     * Overwritten on each userInfo() call from the merged attribute map; null when no
     * authorisation supplies the attribute.
     */
    public String collectionAccessToken;

    /**
     * Built lazily by getDefaultParams on first use and then reused.
     */
    private String defaultParams;
    /**
     * Snapshots of each store's subscription flag and allowed-issue list as last seen. The
     * broadcast handler compares fresh values against them to decide whether to notify. The flags
     * are seeded when a store is added; the lists start null.
     */
    private boolean knownAmazonSubscriptionState;
    private boolean knownGoogleSubscriptionState;
    private List<String> knownAmazonAllowedIssues;
    private List<String> knownGoogleAllowedIssues;
    /**
     * Static, so the icon list and its listeners are shared by every Auth instance;
     * updateAvailableIcons clears and refills this same list in place.
     */
    private final static ArrayList<String> availableIcons = new ArrayList<>();
    private static final Map<Integer, Runnable> onAvailableIconsChanged = new HashMap<Integer, Runnable>();


    /**
     * Builds the icon list at once, before any provider exists, then registers for authorisation
     * broadcasts so that changes made outside this class still reach listeners.
     */
    public Auth() {
        updateAvailableIcons();
        //watch broadcast intents as changes may happen without us being ultimately responsible
        Handler handler = new Handler(Looper.getMainLooper());
        // Each broadcast is reposted to the main looper, so listener callbacks, the alert dialog
        // and the store calls below all run on the main thread.
        Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastAuthorisation = new HashMap<>();
        broadcastAuthorisation.put(AppBroadcastReceiver.Action.AuthorisationUpdated, (bundle) -> {
            handler.post(() -> {
                // The bundle carries the provider (amazon or googleplay) and a ChangeType. For
                // purchases and subscriptions it also carries an identifier, plus, for Google
                // Play, an extra string that is forwarded to analytics.
                String provider = bundle.getString("provider");
                Authorisation.ChangeType type = (Authorisation.ChangeType) bundle.get("type");

                boolean subscriptionChanged = false;
                if (provider != null) {
                    if (provider.equals("amazon")) {
                        if (type == Authorisation.ChangeType.access) {
                            // On an Amazon access change, the configured subscription SKUs are
                            // refreshed first (skipped when none are configured), and then the
                            // catalogue's product ids for the store are re-queried.
                            if (amazonSubscriptionIds != null && !amazonSubscriptionIds.isEmpty()) {
                                amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds));
                            }
                            storeRefreshProducts();
                        }

                        boolean amazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
                        ArrayList<String> amazonAllowedIssues = amazonAuthorisation.entitlements();

                        // A change in either the purchased flag or the allowed-issue list counts.
                        // Objects.equals treats two nulls as equal, so a list that stays null is
                        // not a change, but the first non-null list is.
                        subscriptionChanged =
                                knownAmazonSubscriptionState != amazonSubscriptionState
                                        || !Objects.equals(knownAmazonAllowedIssues, amazonAllowedIssues);

                        // Listeners get a null error first; the snapshot is then refreshed, and
                        // the list is copied so that later changes to the store's returned list do
                        // not alter it.
                        if (subscriptionChanged) {
                            callbackAuthChanges(null);

                            knownAmazonSubscriptionState = amazonSubscriptionState;
                            knownAmazonAllowedIssues = amazonAllowedIssues == null ? null : new ArrayList<>(amazonAllowedIssues);
                        }
                    } else if (provider.equals("googleplay")) {
                        // Unlike Amazon, a Google access change only re-queries catalogue product
                        // ids; no subscription product list is refreshed here.
                        if (type == Authorisation.ChangeType.access) {
                            storeRefreshProducts();
                        }

                        boolean googleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
                        ArrayList<String> googleAllowedIssues = googlePlayAuthorisation.allowedIssues();

                        subscriptionChanged =
                                knownGoogleSubscriptionState != googleSubscriptionState
                                        || !Objects.equals(knownGoogleAllowedIssues, googleAllowedIssues);

                        if (subscriptionChanged) {
                            callbackAuthChanges(null);

                            knownGoogleSubscriptionState = googleSubscriptionState;
                            knownGoogleAllowedIssues = googleAllowedIssues == null ? null : new ArrayList<>(googleAllowedIssues);
                        }
                    }

                    // Purchase analytics runs after the state comparison. Amazon events carry an
                    // empty currency, a zero price and an empty order id, while Google events read
                    // currency and price from the store for the product.
                    if (type == Authorisation.ChangeType.purchase) {
                        String productId = bundle.getString("identifier");
                        if (provider.equals("amazon")) {
                            App.getAnalytics().trackSinglePurchase(productId, "", 0.0, "", provider);
                        } else if (provider.equals("googleplay")) {
                            String orderId = bundle.getString("extra");
                            App.getAnalytics().trackSinglePurchase(productId, googlePlayAuthorisation.priceCurrency(productId), googlePlayAuthorisation.priceValue(productId), orderId, provider);
                        }
                    } else if (type == Authorisation.ChangeType.subscribe) {
                        String productId = bundle.getString("identifier");
                        if (provider.equals("amazon")) {
                            App.getAnalytics().trackSubscriptionPurchase(productId, "", 0.0, "", provider);
                        } else if (provider.equals("googleplay")) {
                            String extra = bundle.getString("extra");
                            App.getAnalytics().trackSubscriptionPurchase(productId, googlePlayAuthorisation.priceCurrency(productId), googlePlayAuthorisation.priceValue(productId), extra, provider);

                            // After a Google subscription, a non-cancelable prompt offers to
                            // register the receipt; it needs a foreground activity and appears
                            // only while canLinkSubscription holds.
                            Activity activity = App.foregroundActivity();
                            if (activity != null && canLinkSubscription()) {
                                String title =  StringUtils.getLocalisableString(R.string.pugpig_title_receiptregistration);
                                String message =  StringUtils.getLocalisableString(R.string.pugpig_copy_receiptregistration);
                                String yesCaption = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_register);
                                String noCaption = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_cancel);

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                    .setCancelable(false)
                                    .setTitle(title)
                                    .setPositiveButton(yesCaption, (dialog, which) -> {
                                        // getLinkSubscriptionIntent returns null when the user is
                                        // already signed in, because the receipt is then posted
                                        // directly, so there is nothing to start.
                                        Intent intent = getLinkSubscriptionIntent(activity);
                                        if (intent != null) {
                                            activity.startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(noCaption, null);

                                // An empty copy string leaves the dialog with a title and buttons
                                // only.
                                if (!TextUtils.isEmpty(message)) {
                                    builder.setMessage(message);
                                }
                                builder.show();
                            }
                        }
                    } else if (type == Authorisation.ChangeType.login) {
                        // A login broadcast always notifies listeners, independent of the store
                        // comparison above.
                        callbackAuthChanges(null);
                    }

                }
            });
        });
        AppBroadcastReceiver.register(App.getContext(), broadcastAuthorisation);
    }

    /**
     * Sets up each configured third-party entry, then chooses and sets up a single store. The
     * constructor creates no store, so the store accessors report unavailable until this has run.
     */
    public void addProviders() {
        BoltConfig config = App.getConfig();

        for (BoltConfig.AuthConfig auth : config.authProviders) {
            addPugpigAuth(auth.key, auth.type, auth.url, auth.allowRegistration, auth.getLoginProvider());
        }

        addStoreAuths();
    }

    /**
     * Entries with an empty key or a missing URL are skipped entirely, leaving enabled and both
     * third-party objects untouched.
     */
    private void addPugpigAuth(String key, String type, URL url, boolean allowRegistration, LoginProvider loginProvider) {
        if (TextUtils.isEmpty(key) || url == null || TextUtils.isEmpty(url.toExternalForm())) {
            return;
        }

        // When the custom module is configured, its class is created by name and migrates the
        // stored token for this key before the standard publish migration runs; a null instance is
        // skipped.
        if (App.getConfig().customModules.contains("BGArcTokenMigrator")) {
            TokenMigrator migrator = ClassUtils.instanceFromName("BGArcTokenMigrator", "com.altero.pugpigbolt.net.custom", TokenMigrator.class);
            if (migrator != null) {
                migrator.migrateIfNeeded(key);
            }
        }

        PugpigAuthorisation.migratePublishAuthorisation(key);

        enabled = true;

        // Build and add the Auth details for 3rd-party Authorisation

        String base = url.toExternalForm();
        // Adding the missing trailing slash lets endpoint names be appended directly, so a base
        // ending in /auth and one ending in /auth/ both yield /auth/sign_in/?%s.
        if (!base.endsWith("/")) {
            base += "/";
        }

        // Each template keeps a %s placeholder, for the sign-in query string or for the token,
        // that the authorisation object formats later.
        String signInUrl   = base + "sign_in/?%s";
        String renewTokenUrl = base + "renew_token/?token=%s";
        String verifyUrl = base + "verify_subscription/?token=%s";

        PugpigAuthorisation authDetails;
        // Only the PugpigVoucher type selects the voucher object; any other type configures the
        // main one, and a second entry of the same type re-initialises the same object.
        if (type.equals("PugpigVoucher")) {
            authDetails = pugpigVoucherAuthorisation;
        } else {
            authDetails = pugpigAuthorisation;
        }
        // Default params are set before initWithName, and the login provider is assigned before
        // the registration check below, which reads the main authorisation's provider.
        authDetails.setDefaultParams(getDefaultParams());
        authDetails.initWithName(key, signInUrl, renewTokenUrl, verifyUrl, "");
        authDetails.loginProvider = loginProvider;
        // The receipt postback endpoint is set only when registration is allowed and the main
        // provider is a WebLoginProvider; hasRegisterReceiptEndpoint tests for its presence when
        // deciding whether receipts can be linked.
        if (allowRegistration && pugpigAuthorisationIsWebLoginProvider()) {
            authDetails.registerReceiptEndpoint = base + "receipt_postback_googleplay/";
        }
    }

    /**
     * Built once and shared by every authorisation: an ampersand, the uuid name, and the
     * URL-encoded device identity, shaped to append to an existing query string.
     */
    public String getDefaultParams() {
        if (defaultParams == null) {
            defaultParams = "&" + KGAuthDeviceIdParamName + "=" + DeprecatedUtils.urlEncode(DeviceIdentity.deviceIdentity());
        }

        return defaultParams;
    }

    /**
     * Chooses the store in three tiers: a forced_app_store localisable string, then the installing
     * package, then configuration and device maker. For example, a side-loaded build on a device
     * whose manufacturer is Amazon, with both Google and Amazon subscriptions configured, reaches
     * the subscription branch and picks Amazon.
     */
    private void addStoreAuths() {
        BoltConfig config = App.getConfig();
        // Only one store is added: either Google Play or Amazon
        String storeChoice = null;
        String storeChoiceDebug = null;
        String forcedStore = StringUtils.getNamedLocalisableString("forced_app_store");
        if("googleplay".equals(forcedStore)) {

            storeChoiceDebug = "selected by force";
            storeChoice = "googleplay";

        } else if("amazon".equals(forcedStore)) {

            storeChoiceDebug = "selected by force";
            storeChoice = "amazon";

        } else if ("amazon-test".equals(forcedStore)) {

            // The test value selects Amazon just as the plain amazon value does; only the logged
            // reason differs.
            storeChoiceDebug = "selected App Tester by force";
            storeChoice = "amazon";

        } else {

            // Installer checks run only when nothing is forced, and the Google installer is
            // checked first.
            if (isInstallingStore("com.android.vending")) {

                storeChoiceDebug = "selected from installer";
                storeChoice = "googleplay";

            } else if (isInstallingStore("com.amazon.venezia")) {

                storeChoiceDebug = "selected from installer";
                storeChoice = "amazon";

            } else {

                // Google counts as having subscriptions only with a store base URL and at least
                // one subscription id; Amazon needs only a non-empty subscription map.
                boolean hasGoogleSubscriptions = config.googleStoreBaseUrl != null
                        && config.googleSubscriptionIds.size() > 0;
                boolean hasAmazonSubscriptions = !config.activeAmazonSubscriptions.isEmpty();
                boolean isAmazonDevice = Build.MANUFACTURER.equals("Amazon");

                // With subscriptions configured for both stores, Google wins unless the device
                // manufacturer is reported as Amazon.
                if (hasGoogleSubscriptions) {

                    if (!hasAmazonSubscriptions) {

                        storeChoiceDebug = "selected from subscription config";
                        storeChoice = "googleplay";

                    } else if (!isAmazonDevice) {

                        storeChoiceDebug = "selected from subscription default";
                        storeChoice = "googleplay";

                    } else {

                        storeChoiceDebug = "selected from subscription config on an Amazon device";
                        storeChoice = "amazon";

                    }

                } else if (hasAmazonSubscriptions) {

                    storeChoiceDebug = "selected from subscription config";
                    storeChoice = "amazon";

                } else if (!config.hasGoogleConfig) {

                    // Reached with no subscriptions on either store and no Google config; if
                    // Amazon config is also absent, storeChoice stays null and no store is set up.
                    if (config.hasAmazonConfig) {
                        storeChoiceDebug = "selected from config";
                        storeChoice = "amazon";
                    }

                } else if (!config.hasAmazonConfig || !isAmazonDevice) {

                    // Google config alone, or both configs on a non-Amazon device, picks Google.
                    storeChoiceDebug = "selected from config";
                    storeChoice = "googleplay";

                } else {

                    storeChoiceDebug = "selected from config on an Amazon device";
                    storeChoice = "amazon";

                }
            }
        }

        if (storeChoice != null) {
            App.getLog().d(("googleplay".equals(storeChoice) ? "Google Play Store" : "Amazon Store") + " - " + storeChoiceDebug);

            // A Google choice still creates nothing when the base URL is null, since
            // addGoogleStoreAuth checks it; this can happen when Google is forced, detected as the
            // installer, or chosen from config without a URL.
            if ("googleplay".equals(storeChoice)) {
                addGoogleStoreAuth(config.googleStoreBaseUrl,
                        config.googleSubscriptionIds,
                        config.activeGoogleSubscriptionBasePlans);
            } else {
                addAmazonStoreAuth(config.activeAmazonSubscriptions,
                        config.amazonChildSubscriptionSkus,
                        config.activeAmazonChildSubscriptionSkus);
            }
        } else {
            App.getLog().d("No stores selected");
        }
    }

    /**
     * Creates the Amazon authorisation from the active subscription map and seeds the known
     * subscription flag, so the first broadcast compares against the state at setup.
     */
    private void addAmazonStoreAuth(LinkedHashMap<String, List<String>> activeAmazonSubscriptions, List<String> amazonSubscriptionIds, List<String> activeAmazonSubscriptionIds) {
        enabled = true;
        amazonAuthorisation = new AmazonAuthorisation(activeAmazonSubscriptions);
        this.amazonSubscriptionIds = amazonSubscriptionIds;
        this.activeAmazonSubscriptionIds = activeAmazonSubscriptionIds;
        knownAmazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
        amazonAuthorisation.setDefaultParams(getDefaultParams());
    }

    /**
     * A null base URL leaves Google unconfigured and enabled unchanged, even when this store was
     * the one chosen.
     */
    private void addGoogleStoreAuth(URL googleStoreBaseUrl, List<String> googleSubscriptionIds, List<String> activeGoogleSubscriptionBasePlans) {
        if (googleStoreBaseUrl != null) {
            enabled = true;
            googlePlayAuthorisation = new GooglePlayAuthorisation(googleStoreBaseUrl, googleSubscriptionIds);
            this.activeGoogleSubscriptionBasePlans = activeGoogleSubscriptionBasePlans;
            knownGoogleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
            googlePlayAuthorisation.setDefaultParams(getDefaultParams());
        }
    }

    //
    // Verification
    //

    public void verifySubscriptions() {
        // Both third-party objects are asked to update regardless of whether they are enabled;
        // among the stores only Google is refreshed, only when available, and with true passed to
        // its status update.
        pugpigAuthorisation.updateSubscriptionStateIfPossible();
        pugpigVoucherAuthorisation.updateSubscriptionStateIfPossible();
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateStoreStatus(true);
        }
    }

    //
    // Authorisation state
    //

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reflects only the main authorisation, never the voucher one.
     */
    public boolean isThirdPartyAuthEnabled() {
        return pugpigAuthorisation.isEnabled();
    }

    /**
     * True when third-party sign-in is configured but nobody has logged in; getLoginIntent
     * requires it, so a signed-in user gets a null login intent.
     */
    public boolean isEligibleForThirdPartySignIn() {
        return isThirdPartyAuthEnabled() && !isAuthorisedByThirdParty();
    }

    public boolean isStoreEnabled() {
        return isGoogleStoreAvailable() || isAmazonStoreAvailable();
    }


    public boolean isAuthorisedByThirdParty() {
        return pugpigAuthorisation.hasLoggedIn();
    }

    public boolean isThirdPartySubscriptionActive() {
        return pugpigAuthorisation.hasPurchasedSubscription();
    }

    public boolean isAuthorisedByVoucher() {
        return pugpigVoucherAuthorisation.hasLoggedIn();
    }

    /**
     * A store counts only while available; an unavailable or null store object never grants access
     * here.
     */
    public boolean isAuthorisedByStore() {
        return (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription())
                || isAuthorisedByGoogleStore();
    }

    public boolean isAuthorisedByGoogleStore() {
        return isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription();
    }

    /**
     * Vouchers do not count here, unlike in hasAccess.
     */
    public boolean isAuthorised() {
        return isAuthorisedByStore() || isAuthorisedByThirdParty();
    }

    /**
     * Tests the raw feed id against both third-party objects first, then switches to the store's
     * identifier for the feed when the catalogue has one. For example, feed f1 mapped to
     * googleplay id sku1 is tested on Google as sku1, while a feed with no mapping is tested under
     * its own id.
     */
    public boolean isAuthorisedForFeed(String feedId) {
        if (pugpigAuthorisation.hasPurchasedProductIdentifier(feedId)
                || pugpigVoucherAuthorisation.hasPurchasedProductIdentifier(feedId)) {
            return true;
        }

        // Prefer the store's product id for the feed, if there is one
        String storeId = storeProductId(feedId);
        if (!TextUtils.isEmpty(storeId)) {
            feedId = storeId;
        }

        if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedProductIdentifier(feedId)) {
            return true;
        }

        return isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedProductIdentifier(feedId);
    }

    /**
     * @return true if a valid PPAuth login provider is configured
     */
    public boolean hasPPAuthLoginProvider() {
        return pugpigAuthorisation.loginProvider != null;
    }

    /**
     * @return true if the configured PPAuth provider is a WebLoginProvider
     */
    public boolean pugpigAuthorisationIsWebLoginProvider() {
        boolean isWeb = hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof WebLoginProvider;
        return isWeb;
    }

    /**
     * Broader than isAuthorised: voucher subscriptions count, and third-party access needs a
     * purchased subscription rather than just a login.
     */
    public boolean hasAccess() {
        return pugpigAuthorisation.hasPurchasedSubscription()
                || pugpigVoucherAuthorisation.hasPurchasedSubscription()
                || isAuthorisedByStore();
    }

    /**
     * True only when config names a required authorisation, that name matches the main
     * authorisation's name, and the main authorisation has not logged in.
     */
    public boolean requiresLogin() {
        String requiredAuth = App.getConfig().requiredAuth;
        return (!TextUtils.isEmpty(requiredAuth))
                && requiredAuth.equals(pugpigAuthorisation.name)
                && !pugpigAuthorisation.hasLoggedIn();
    }

    //
    // Credentials
    //

    public boolean isLoggedIn() {
        // Tests for a non-empty token directly, whereas isAuthorisedByThirdParty asks hasLoggedIn.
        return !TextUtils.isEmpty(pugpigAuthorisation.activeToken());
    }

    public String activeThirdPartyToken() {
        return pugpigAuthorisation.activeToken();
    }

    /**
     * Only Google supplies receipts; with Amazon or no store this returns null, which
     * linkSubscription then parses.
     */
    public String activeStoreReceipt() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.receipts();
        }
        return null;
    }

    //
    // Logging
    //

    public String getLogAuthPreamble() {
        // Formats one log line per third-party object. State is uninitialised until logged in,
        // then active or inactive; issues are some when grants exist, all for a subscription
        // without grants, and none otherwise. A null message becomes empty, so a subscriber
        // without grants logs active, all, and then a blank message.
        Function<PugpigAuthorisation, String> authLine = (authorisationDetails) -> {
            String subscriptionState = "uninitialised";
            String issuesState = "none";
            if (authorisationDetails.hasLoggedIn()) {
                subscriptionState = authorisationDetails.hasPurchasedSubscription() ? "active" : "inactive";
                if (authorisationDetails.hasIssueGrants()) {
                    issuesState = "some";
                } else if (authorisationDetails.hasPurchasedSubscription()) {
                    issuesState = "all";
                }
            }
            String message = authorisationDetails.subscriptionMessage();
            if(message == null) {
                message = "";
            }
            return String.format("%s, %s, %s", subscriptionState, issuesState, message);
        };


        StringBuilder builder = new StringBuilder();
        String message = subscriptionMessage();
        if(message == null) {
            message = "";
        }
        // The header joins subscriberStatus with the main message, e.g. Authorisation (None)
        // followed by an empty message when nothing is configured.
        builder.append(String.format("Authorisation (%s) %s\n", subscriberStatus(), message));

        if (isGoogleStoreAvailable()) {
            String subscriptionState = googlePlayAuthorisation.hasPurchasedSubscription() ? "active" : "inactive";
            String issuesState = "none";
            // For Google, any non-null allowed-issue list counts as some, even an empty one.
            if (googlePlayAuthorisation.allowedIssues() != null) {
                issuesState = "some";
            } else if (googlePlayAuthorisation.hasPurchasedSubscription()) {
                issuesState = "all";
            }
            String storeMessage = googlePlayAuthorisation.subscriptionMessage();
            if(storeMessage == null) {
                storeMessage = "";
            }
            builder.append(String.format("GooglePlay Authorisation %s, %s, %s\n", subscriptionState, issuesState, storeMessage));
        }

        // Third-party and voucher lines appear only for enabled objects, and Amazon has no line of
        // its own.
        if (pugpigAuthorisation.isEnabled()) {
            builder.append("3rd-party Authorisation ");
            builder.append(authLine.apply(pugpigAuthorisation));
            builder.append("\n");
        }
        if (pugpigVoucherAuthorisation.isEnabled()) {
            builder.append("Voucher Authorisation ");
            builder.append(authLine.apply(pugpigVoucherAuthorisation));
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Only Google keeps a receipts file; other stores give null here, and therefore no export URI.
     */
    public File getReceiptsFile() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.getReceiptsFile();
        }
        return null;
    }

    public Uri getReceiptsExportUri() {
        File file = getReceiptsFile();
        if (file != null) {
            return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(file.getPath()));
        }
        return null;
    }

    //
    // User info
    //

    public Map<String, String> userInfo() {
        // Merges string attributes from enabled authorisations in the fixed order main, voucher,
        // Google, Amazon.
        Map<String, String> userInfo = new HashMap<String, String>();

        List<Authorisation> authorisations = new ArrayList<>();
        if (pugpigAuthorisation.isEnabled()) {
            authorisations.add(pugpigAuthorisation);
        }
        if (pugpigVoucherAuthorisation.isEnabled()) {
            authorisations.add(pugpigVoucherAuthorisation);
        }
        if (isGoogleStoreAvailable()) {
            authorisations.add(googlePlayAuthorisation);
        }
        if (isAmazonStoreAvailable()) {
            authorisations.add(amazonAuthorisation);
        }

        // Values from subscribed authorisations take precedence
        for (Authorisation authorisation : authorisations) {
            // putIfAbsent keeps the first value seen per key, so a subscribed source beats an
            // unsubscribed one and, among equals, the earlier source wins. For example, if main is
            // unsubscribed, Google is subscribed and both supply key k, Google's value stays; the
            // second pass only fills keys still missing.
            if (authorisation.hasPurchasedSubscription()) {
                Map<String, String> authMap = dictionaryToMap(authorisation.userInfo());
                authMap.forEach(userInfo::putIfAbsent);
            }
        }
        for (Authorisation authorisation : authorisations) {
            Map<String, String> authMap = dictionaryToMap(authorisation.userInfo());
            authMap.forEach(userInfo::putIfAbsent);
        }

        // Because every call rewrites this public field, methods that read userInfo() for some
        // other attribute also refresh it.
        this.collectionAccessToken = userInfo.get(CustomAttributeScheme + "collection_access_token");
        return userInfo;
    }

    /**
     * Reduces a multi-valued Dictionary to single strings. The first element of each list is kept,
     * an empty list becomes an empty string, and keys whose value is null are dropped; a null
     * dictionary gives an empty map. Values are cast to ArrayList<String>.
     */
    private static Map<String, String> dictionaryToMap(Dictionary dictionary) {
        Map<String, String> map = new HashMap<String, String>();
            if (dictionary != null) {
            for (String key : dictionary.allKeys()) {
                ArrayList<String> values = (ArrayList<String>) dictionary.objectForKey(key);
                String value = "";
                if (values != null) {
                    if (!values.isEmpty()) {
                        value = values.get(0);
                    }
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    //
    // Access to auth details (config and auth state)
    //

    public BoltConfig.PugpigAuthConfig getPupigAuthConfig() {
        // Returns the config only when it is the PugpigAuthConfig subtype; any other type, or
        // null, gives null.
        if (pugpigAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig) {
            return (BoltConfig.PugpigAuthConfig)pugpigAuthorisation.getAuthConfig();
        }
        return null;
    }

    public BoltConfig.PugpigAuthConfig getPugpigVoucherAuthConfig() {
        if (pugpigVoucherAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig) {
            return (BoltConfig.PugpigAuthConfig)pugpigVoucherAuthorisation.getAuthConfig();
        }
        return null;
    }

    //
    // UI-focused accessed
    //

    public VagueAuthState subscriberStatus() {
        // The order sets priority: a subscribed third-party login beats any store, and an
        // unsubscribed login is reported as InactiveSubscriber only when no available store has a
        // subscription.
        if (isAuthorisedByThirdParty() && pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.ExistingSubscriber;
        } else if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.GooglePlaySubscriber;
        } else if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.AmazonSubscriber;
        } else if (isAuthorisedByThirdParty() && !pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.InactiveSubscriber;
        }

        return VagueAuthState.None;
    }

    /**
     * @param initialPhase the introductory pricing phase, or null if there is none
     * @param recurringPhase the recurring pricing phase
     * @param type the pricing message family
     * @return A pair of the string key for property list lookup and an array of values
     */
    private Pair<String, String[]> googleOfferFromSubscription(ProductDetails.PricingPhase initialPhase,
                                             ProductDetails.PricingPhase recurringPhase,
                                             PricingType type) {

        // A thereafter message describes the price after an introduction, so without an
        // introductory phase there is nothing to say; returning null makes the substitution fall
        // back to the plain thereafter_subscribe string.
        if (type == PricingType.thereafter && initialPhase == null) {
            // We have no initial phase, so trying to get the thereafter values makes no sense
            return null;
        }

        // If there is no initial phase, we treat it as being the same as the recurring phase.
        ProductDetails.PricingPhase offerPhase = initialPhase != null ? initialPhase : recurringPhase;
        // Any recurrence mode other than finite or non-recurring is treated as an open-ended plan,
        // which gives the every key with this phase's price and cycle.
        int recurrenceMode = offerPhase.getRecurrenceMode();
        if (recurrenceMode != ProductDetails.RecurrenceMode.FINITE_RECURRING
                && recurrenceMode != ProductDetails.RecurrenceMode.NON_RECURRING) {
            return infiniteRecurringSubscriptionString(type, offerPhase);
        }

        // A single non-recurring introductory phase costing zero micros is a free trial; any
        // non-zero price is treated as paid up front.
        if (recurrenceMode == ProductDetails.RecurrenceMode.NON_RECURRING) {
            if (offerPhase.getPriceAmountMicros() == 0) {
                return introductoryFreeTrialSubscriptionString(type, offerPhase, recurringPhase);
            } else{
                return introductoryPayUpfrontSubscriptionString(type, offerPhase, recurringPhase);
            }
        } else {
            // This is some kind of introductory subscription phase, followed by a recurring phase
            if (offerPhase.getPriceAmountMicros() == 0) {
                // free trial
                return introductoryFreeTrialSubscriptionString(type, offerPhase, recurringPhase);

            } else {
                // A paid finite introduction of exactly one cycle counts as paid up front. More
                // cycles, such as three monthly cycles at a reduced price, give the pay-as-you-go
                // key with that price, its cycle, its duration and the later recurring price.
                int cycleCount = offerPhase.getBillingCycleCount();
                if (cycleCount == 1) {
                    return introductoryPayUpfrontSubscriptionString(type, offerPhase, recurringPhase);

                } else {
                    // Assume its pay as you go (PAY_AS_YOU_GO)
                    return introductoryPayAsYouGoSubscriptionString(type, offerPhase, recurringPhase);
                }
            }
        }
    }

    /**
     * For example, type paywall gives the key paywall_subscribe_from_every, with the formatted
     * price and the cycle as its two arguments.
     */
    private Pair<String, String[]> infiniteRecurringSubscriptionString(PricingType type,
               ProductDetails.PricingPhase recurringPhase) {
        return new Pair<>(
                String.format("%s_subscribe_from_every", type),
                new String[] {
                        recurringPhase.getFormattedPrice(),
                        PricingPhaseExtensionKt.getCycle(recurringPhase)
                });
    }

   /**
    * Arguments, in order: trial duration, recurring price, recurring cycle; the localisable format
    * must take them in that order unless it uses positional indices.
    */
   private Pair<String, String[]> introductoryFreeTrialSubscriptionString(PricingType type,
               ProductDetails.PricingPhase introductoryPhase,
               ProductDetails.PricingPhase recurringPhase) {
       return new Pair<>(
                String.format("%s_subscribe_price_introductory_free_trial", type),
                new String[] {
                        PricingPhaseExtensionKt.getDuration(introductoryPhase),
                        recurringPhase.getFormattedPrice(),
                        PricingPhaseExtensionKt.getCycle(recurringPhase)
                });
    }

   /**
    * Arguments, in order: introductory price, its duration, recurring price, recurring cycle.
    */
   private Pair<String, String[]> introductoryPayUpfrontSubscriptionString(PricingType type,
               ProductDetails.PricingPhase introductoryPhase,
               ProductDetails.PricingPhase recurringPhase) {
        return new Pair<>(
                String.format("%s_subscribe_price_introductory_pay_up_front", type),
                new String[] {
                        introductoryPhase.getFormattedPrice(),
                        PricingPhaseExtensionKt.getDuration(introductoryPhase),
                        recurringPhase.getFormattedPrice(),
                        PricingPhaseExtensionKt.getCycle(recurringPhase)
                });
    }

   /**
    * Arguments, in order: introductory price, introductory cycle, introductory duration, recurring
    * price; unlike the other introductory keys, no recurring cycle is passed.
    */
   private Pair<String, String[]> introductoryPayAsYouGoSubscriptionString(PricingType type,
               ProductDetails.PricingPhase introductoryPhase,
               ProductDetails.PricingPhase recurringPhase) {
        return new Pair<>(
                String.format("%s_subscribe_price_introductory_pay_as_you_go", type),
                new String[] {
                        introductoryPhase.getFormattedPrice(),
                        PricingPhaseExtensionKt.getCycle(introductoryPhase),
                        PricingPhaseExtensionKt.getDuration(introductoryPhase),
                        recurringPhase.getFormattedPrice()
                });
    }

    /**
     * Opens the Play subscriptions page only when Google is the available store; the link goes
     * through the app's deep-link handler, and that handler's result is returned.
     */
    public boolean launchGooglePlayStoreSubscriptions(Context context) {
        if (isGoogleStoreAvailable()) {
            return App.handleDeepLink(context, Uri.parse("https://play.google.com/store/account/subscriptions"), false);
        }
        return false;
    }

    public boolean hasActiveStoreSubscriptions() {
        return numberActiveStoreSubscriptions() > 0;
    }

    /**
     * Google takes precedence when available; the count is of configured active plans, not of the
     * user's purchases.
     */
    private int numberActiveStoreSubscriptions() {
        if (isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionBasePlans.size();
        } else if (isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.size();
        } else {
            return 0;
        }
    }

    /**
     * Each store filters through its own getActiveSubscriptionIds using the configured active
     * list; with no store, a new empty list is returned.
     */
    public List<String> getActiveSubscriptionIds() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.getActiveSubscriptionIds(activeGoogleSubscriptionBasePlans);
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation.getActiveSubscriptionIds(activeAmazonSubscriptionIds);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the store's title for the subscription id, or an empty string when no store is
     * available or the store gives null.
     */
    public String storeSubscriptionTitle(String subscriptionId) {
        String localizedPrice = null;
        if (isGoogleStoreAvailable()) {
            localizedPrice = googlePlayAuthorisation.title(subscriptionId);
        } else if (isAmazonStoreAvailable()) {
            localizedPrice = amazonAuthorisation.title(subscriptionId);
        }
        return localizedPrice == null ? "" : localizedPrice;
    }

    /**
     * Looks the feed up in the catalogue synchronously and returns its identifier for the active
     * store, or null when the feed is unknown or has no entry for that store name.
     */
    public String storeProductId(String feedId) {
        String storeName = activeStoreName();
        FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        if (feedReference != null) {
            return feedReference.storeIdentifiers.get(storeName);
        } else {
            return null;
        }
    }

    /**
     * With no store available this returns an empty string; otherwise it returns the store's price
     * for the id as given.
     */
    public String storePrice(String subscriptionId) {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.price(subscriptionId);
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation.price(subscriptionId);
        } else {
            return "";
        }
    }

    /**
     * The returned function maps a name of the form type/id to a pricing string. For example,
     * paywall/monthly splits into type paywall and id monthly; when pricing is found, that key's
     * format is filled with the values, and otherwise the plain paywall_subscribe string is
     * returned. A name with no slash yields null.
     */
    public ICallableWith<String, String> productPricingSubstitutions() {
        return (String subtitutionName) -> {
            int separatorIndex = subtitutionName.indexOf("/");
            if (separatorIndex == -1) {
                return null;
            }

            // Everything before the first slash is the pricing type; the id after it keeps any
            // further slashes.
            String pricingTypeName = subtitutionName.substring(0, separatorIndex - 0);
            Pair<String, String[]> keyAndValues = localizableStringNameFor(subtitutionName.substring(separatorIndex + 1), pricingTypeName);
            if (keyAndValues != null) {
                String localizableString = StringUtils.getNamedLocalisableString(keyAndValues.first);
                // The values array is spread as varargs, so each element fills one placeholder in
                // the looked-up format.
                return String.format(localizableString, (Object[])keyAndValues.second);
            } else {
                return StringUtils.getNamedLocalisableString(String.format("%s_subscribe", pricingTypeName));
            }
        };
    }


    /**
     * For Google, the id names a base plan whose introductory and recurring phases are fetched. An
     * offering that is not exactly a PricingType constant name, such as Subscribe with a capital,
     * makes valueOf throw and yields null. Amazon only ever yields the from key with its single
     * price.
     */
    private Pair<String, String[]> localizableStringNameFor(String productIdentifiers, String offering) {
        if (isGoogleStoreAvailable()) {
            Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> pricing = googlePlayAuthorisation.getSubscriptionPricingPhasesForBasePlan(productIdentifiers);
            if (pricing == null) {
                return null;
            }
            try {
                PricingType pricingType = PricingType.valueOf(offering);
                return googleOfferFromSubscription(
                        pricing.first,
                        pricing.second,
                        pricingType);
            } catch (java.lang.IllegalArgumentException e) {
                return null;
            }
        } else if (isAmazonStoreAvailable()) {
            String localisedPrice = amazonAuthorisation.price(productIdentifiers);
            if (localisedPrice == null) {
                return null;
            } else {
                // For example, offering subscribe with an Amazon price gives the key
                // subscribe_subscribe_from, with that price as its only argument.
                return new Pair<String, String[]>(String.format("%s_subscribe_from", offering), new String[] { localisedPrice });
            }
        } else {
            return null;
        }
    }

    /**
     * Refreshes the active store's products for the store ids found in the catalog.
     */
    public void storeRefreshProducts() {
        // Collects the catalogue's identifiers for the active store and hands them to that store
        // once the catalogue reports; nothing happens without an available store.
        if (isGoogleStoreAvailable()) {
            getProductIdsForStore("googleplay", (ids) -> {
                googlePlayAuthorisation.queryProducts(ids);
            });
        } else if (isAmazonStoreAvailable()) {
            getProductIdsForStore("amazon", (ids) -> {
                amazonAuthorisation.updateProducts(ids);
            });
        }
    }

    /**
     * Waits for the catalogue feed state and calls back once with the set of non-empty identifiers
     * for the named store; a failed result still calls back, with an empty set.
     */
    public static void getProductIdsForStore(String storeName, IRunnableWith<Set<String>> onCompletion) {
        LiveData<FeedResult> result = App.getCatalogFeed().getState();
        Observer<FeedResult> observer = new Observer<FeedResult>() {
            // LiveData delivers onChanged on the main thread, and if the feed state already holds
            // a value it is delivered as soon as the observer is attached.
            @Override
            public void onChanged(FeedResult feedResult) {
                Set<String> ids = feedResult.fold(
                        feedReferences -> {
                            Set<String> newIds = new HashSet<String>();
                            for (FeedReference reference:feedReferences) {
                                String id = reference.storeIdentifiers.get(storeName);
                                if (!TextUtils.isEmpty(id)) {
                                    newIds.add(id);
                                }
                            }
                            return newIds;
                        },
                        failure -> {
                            return new HashSet<String>();
                        }
                );

                onCompletion.run(ids);
                // Removing itself after the first value makes this a one-shot observer, so later
                // catalogue updates do not re-run onCompletion.
                result.removeObserver(this);
            }
        };

        // observeForever must be called on the main thread, so calls from other threads are posted
        // there first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                result.observeForever(observer);
            });
        } else {
            result.observeForever(observer);
        }
    }

    /**
     * Buys a single feed through the available store, using that store's identifier from the feed;
     * a feed without one does nothing.
     */
    public void storePurchase(Activity activity, FeedReference feedReference) {
        if (isGoogleStoreAvailable()) {
            String productId = feedReference.storeIdentifiers.get("googleplay");
            if (!TextUtils.isEmpty(productId)) {
                googlePlayAuthorisation.purchaseProduct(activity, productId);
            }
        } else if (isAmazonStoreAvailable()) {
            String productId = feedReference.storeIdentifiers.get("amazon");
            if (!TextUtils.isEmpty(productId)) {
                amazonAuthorisation.buy(productId);
            }
        }
    }

    /**
     * Google subscription ids are parsed to extract the product id for analytics; if parsing gives
     * null, the purchase still starts but nothing is tracked. Amazon ids are tracked as given.
     */
    public void storeSubscribe(Activity activity, String subscriptionId) {
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.subscribe(activity, subscriptionId);
            GooglePlayAuthorisation.Subscription subscription = GooglePlayAuthorisation.Subscription.parse(subscriptionId);
            if (subscription != null) {
                App.getAnalytics().trackSubscriptionChosen(subscription.getProductId());
            }
        } else if (isAmazonStoreAvailable()) {
            amazonAuthorisation.subscribe(subscriptionId);
            App.getAnalytics().trackSubscriptionChosen(subscriptionId);
        }
    }

    public String subscriptionMessage() {
        return pugpigAuthorisation.subscriptionMessage();
    }
    public String voucherMessage() {
        return pugpigVoucherAuthorisation.subscriptionMessage();
    }
    /**
     * Amazon has no per-user message here, so any available Amazon store shows the fixed
     * active-subscription string.
     */
    public String storeMessage() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.subscriptionMessage();
        } else if (isAmazonStoreAvailable()) {
            return StringUtils.getLocalisableString(R.string.settings_subscribe_active);
        } else {
            return "";
        }
    }

    //
    // State monitoring
    //

    /**
     * @param key Identifier to prevent duplicate calls and remove callbacks for.
     * @param auth Called when the authorisation state changes.
     */
    public void addOnAuthChanged(int key, IRunnableWith<String> auth) throws IllegalArgumentException {
        // A repeated key throws instead of replacing, so a caller must remove its callback before
        // registering again under the same key.
        if (onAuthChanged.containsKey(key)) {
            throw new IllegalArgumentException("repeated auth monitoring for key " + key);
        }
        onAuthChanged.put(key, auth);
    }

    public void removeOnAuthChanged(int key) {
        onAuthChanged.remove(key);
    }

    //
    // Actions
    //

    public void launchLoginActivity(Context context) {
        launchLoginActivity(context, PugpigAuthorisation.AuthSessionType.signIn);
    }

    /**
     * Launch login activity and using the given sessionType. If no appropriate login activity can be created
     * then no action is taken (login activity is not launched).
     * @param context Context to launch the activity from.
     * @param sessionType Type of the login session. @see {@link com.altero.pugpig.net.auth.PugpigAuthorisation.AuthSessionType}
     * @return true if the login activity was launched, or false if it wasn't
     */
    public boolean launchLoginActivity(Context context, PugpigAuthorisation.AuthSessionType sessionType) {
        // A null intent, for instance when a user is already signed in, means nothing is started
        // and false is returned.
        Intent loginIntent = getLoginIntent(context, sessionType);
        if (loginIntent != null) {
            context.startActivity(loginIntent);
            return true;
        }
        return false;
    }

    /**
     * Gets the intent the LoginActivity will get launched with. If no appropriate login activity can be created
     * then this will return null. See {@link Auth#getLoginIntent(Context, PugpigAuthorisation.AuthSessionType)}
     */
    public Intent getLoginIntent(Context context) {
        return getLoginIntent(context, PugpigAuthorisation.AuthSessionType.signIn);
    }

    /**
     * @param context Context to create the login intent from, must not be null
     * @param sessionType Type of login session to start. @see {@link com.altero.pugpig.net.auth.PugpigAuthorisation.AuthSessionType}
     * @return Intent for invoking the login activity, or null if a suitable login activity wasn't created
     */
    public Intent getLoginIntent(Context context, PugpigAuthorisation.AuthSessionType sessionType) {
        return getLoginIntent(context, sessionType, this);
    }

    /**
     * @param context Context to create the login intent from, must not be null
     * @param sessionType Type of login session to start. @see {@link com.altero.pugpig.net.auth.PugpigAuthorisation.AuthSessionType}
     * @return Intent for invoking the login activity, or null if it wasn't created
     */
    private Intent getLoginIntent(Context context, PugpigAuthorisation.AuthSessionType sessionType, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completionHandler) {
        // The handler passed here receives the sign-in result; the public overloads pass this
        // Auth, so results reach run(AuthError), while linkSubscription supplies its own handler.
        Intent loginIntent = null;
        if (isEligibleForThirdPartySignIn()) {
            loginIntent = pugpigAuthorisation.loginIntent(context, sessionType, completionHandler);
        }
        return loginIntent;
    }

    public Intent getVoucherCodeIntent(Context context) {
        return getVoucherCodeIntent(context, null);
    }

    public Intent getVoucherCodeIntent(Context context, String voucherCode) {
        // The voucher flow passes no completion handler and makes no eligibility check; the code,
        // which may be null, is attached under a fixed extra name.
        Intent voucherCodeIntent = pugpigVoucherAuthorisation.loginIntent(context, PugpigAuthorisation.AuthSessionType.signIn, null);
        if (voucherCodeIntent != null) {
            voucherCodeIntent.putExtra("RedeemVoucherActivity.PARAM_CODE", voucherCode);
        }
        return voucherCodeIntent;
    }

    /**
     * Copies the map into a Dictionary with setObject, which takes the value before the key, and
     * signs in with this Auth as completion handler.
     */
    public void login(HashMap<String, String> parameters) {
        Dictionary dictionary = new Dictionary();
        for (String key : parameters.keySet()) {
            dictionary.setObject(parameters.get(key), key);
        }
        pugpigAuthorisation.loginWithSubscriberData(dictionary, this);
    }

    public void submitVoucherCodeRequest(HashMap<String, String> parameters, IRunnableWith<Boolean> onCompletion) {
        Dictionary dictionary = new Dictionary();
        for (String key : parameters.keySet()) {
            dictionary.setObject(parameters.get(key), key);
        }
        // The caller learns success as a boolean first; the error then goes through run, so
        // listeners are notified and analytics, which reads the main authorisation's login state,
        // is recorded.
        pugpigVoucherAuthorisation.loginWithSubscriberData(dictionary, (error) -> {
            onCompletion.run(error==null);
            run(error);
        });
    }

    /**
     * Logs out of the third-party authorisation.
     */
    public void logout() {
        // Analytics is tracked before the logout, and listeners then receive an empty string
        // rather than null as the error.
        App.getAnalytics().trackLogout();
        pugpigAuthorisation.logout();
        callbackAuthChanges("");
    }

    /**
     * Attempt to link the latest known subscription receipt from Google Play Store to the configured Auth server.
     * If the user isn't signed in with the third-party auth provider, they are asked to sign in first.
     * @param context the context used to create the sign-in intent and present the result alerts.
     * @return an intent for launching a sign-in activity, ONLY if no user is currently signed in.
     * Otherwise, if there is a user already signed in, it posts the currently active receipt to the Auth server
     * for linking, and returns null instead.
     */
    public Intent linkSubscription(Context context) {
        String receipt = activeStoreReceipt();
        // The receipt must parse as a non-empty JSON array; an empty array stops linking before
        // any sign-in is offered.
        if (JSONUtils.parseArray(receipt).length() == 0) {
            App.getLog().w("Link subscription failed: no receipt");
            return null;
        }

        // Reports the server's outcome: an exception's localised message, or an empty string when
        // it has none, goes into an error alert; no exception shows a success alert.
        IRunnableWith<Exception> completionHandler = (exception) -> {
            if (exception != null) {
                String message = exception.getLocalizedMessage();
                AlertUtils.presentAuthErrorAlert(context, message == null ? "" : message);
            } else {
                AlertUtils.presentSuccessAlert(context, R.string.link_subscription_success);
            }
        };

        Intent loginIntent = null;
        if (!isAuthorisedByThirdParty()) {
            // ask them to sign-in first
            loginIntent = getLoginIntent(context, PugpigAuthorisation.AuthSessionType.register, (authError) -> {
                // upon successful sign-in, link the receipt
                if (authError == null && isAuthorisedByThirdParty()) {
                    // Linking runs only after a sign-in that succeeded and left the user signed
                    // in, using the receipt captured before sign-in. The error is then passed to
                    // run so that the usual notification and analytics still happen.
                    pugpigAuthorisation.linkTokenAndReceiptWithServer(receipt, completionHandler);
                }
                run(authError);
            });
        } else {
            // already signed in, so link straight away
            pugpigAuthorisation.linkTokenAndReceiptWithServer(receipt, completionHandler);
        }

        // Non-null only when sign-in is needed, and the caller must start it for linking to go
        // ahead.
        return loginIntent;
    }

    private boolean hasRegisterReceiptEndpoint() {
        return !TextUtils.isEmpty(pugpigAuthorisation.registerReceiptEndpoint);
    }

    /**
     * All four must hold: a receipt endpoint, a web login provider, a Google subscription, and
     * eligibility, which is automatic when signed out and otherwise read from user info.
     */
    public boolean canLinkSubscription() {
        return hasRegisterReceiptEndpoint()
                && pugpigAuthorisationIsWebLoginProvider()
                && isAuthorisedByGoogleStore()
                && isEligibleForLinkingReceipt();
    }

    /**
     * Prefers linking a Google receipt; otherwise a signed-out user with a web provider gets a
     * register-type sign-in. Any other case, including a null context, logs a warning and returns
     * null.
     */
    public Intent getAuthRegisterIntent(Context context) {
        if (context != null) {
            if (canLinkSubscription()) {
                return linkSubscription(context);
            } else if (!isAuthorisedByThirdParty() && pugpigAuthorisationIsWebLoginProvider()) {
                return getLoginIntent(context, PugpigAuthorisation.AuthSessionType.register);
            }
        }

        App.getLog().w("Link subscription failed: unlinkable, user already signed in or no context");
        return null;
    }

    /**
     * Unlike getAuthRegisterIntent, this offers no register sign-in when linking is not possible.
     */
    public Intent getLinkSubscriptionIntent(Context context) {
        if (context != null && canLinkSubscription()) {
            return linkSubscription(context);
        } else {
            App.getLog().w("Link subscription failed: unlinkable or no context");
        }
        return null;
    }

    /// callbacks

    private void callbackAuthChanges(String error) {
        // Listeners run in HashMap iteration order, and the icon list is rebuilt afterwards so
        // that it follows the new user info.
        for (IRunnableWith<String> callback : onAuthChanged.values()) {
            callback.run(error);
        }
        updateAvailableIcons();
    }

    /**
     * Turns an AuthError into a display message in stages. Codes -2, -9 and -1 take fixed
     * localisable strings, with -1 adding the original error's message when there is one. Other
     * codes use the error's custom message, and if that is empty, codes -7 and -4 have fallback
     * strings; any remaining code leaves the message null or empty.
     */
    @Override
    public void run(AuthError error) {
        String errorMessage = null;
        if (error != null) {
            if (error.code() == -2)
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_networkfailure);
            else if (error.code() == -9)
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_error_no_internet_connection);
            else if (error.code() == -1) {
                if (error.originalError() != null) {
                    errorMessage = error.originalError().getLocalizedMessage();
                }
                if (errorMessage != null) {
                    errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown_detailed, errorMessage);
                } else {
                    errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown);
                }
            }
        }

        if (error != null && TextUtils.isEmpty(errorMessage)) {
            errorMessage = error.customMessage();
        }

        if (error != null && TextUtils.isEmpty(errorMessage)) {
            if (error.code() == -7)
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_signin);
            else if (error.code() == -4)
                errorMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_subscriptionexpired);
        }

        // Listeners, and the icon rebuild inside callbackAuthChanges, are skipped when nobody is
        // registered.
        if (onAuthChanged.size() > 0) {
            callbackAuthChanges(errorMessage);
        }
        // Analytics reads only the main authorisation's login state, whatever flow produced the
        // call. When it is not logged in, a missing error is replaced by code -1 so
        // trackLoginFailed always receives one, and a WebLoginProvider cancellation is reported as
        // dismissed instead.
        if (pugpigAuthorisation.hasLoggedIn()) {
            App.getAnalytics().trackLogin();
        } else {
            if (error == null) {
                error = new AuthError(-1);
            }
            if ((error.originalError() instanceof WebLoginProvider.CancelledException)){
                App.getAnalytics().trackLoginDismissed();
            }  else {
                App.getAnalytics().trackLoginFailed(error);
            }
        }
    }

    /**
     * @return Whether a Store is available and enabled
     */
    public boolean isGoogleStoreAvailable() {
        return googlePlayAuthorisation != null && googlePlayAuthorisation.isStoreAvailable();
    }

    /**
     * @return Whether a Store is available and enabled
     */
    public boolean isAmazonStoreAvailable() {
        return amazonAuthorisation != null && amazonAuthorisation.isStoreAvailable();
    }

    /**
     * Returns the key used in feed storeIdentifiers maps; Google takes precedence, and null means
     * no store is available.
     */
    public String activeStoreName() {
        if (isGoogleStoreAvailable()) {
            return "googleplay";
        } else if (isAmazonStoreAvailable()) {
            return "amazon";
        }
        return null;
    }

    /**
     * @return true if the app was installed by the store with the given package name
     */
    private boolean isInstallingStore(String storePackageName) {
        // Compares the recorded installer package name; any exception, or a null installer as for
        // a side-loaded install, gives false.
        try {
            if (storePackageName.equals(App.getContext().getPackageManager().getInstallerPackageName(App.getContext().getPackageName()))) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Determines whether the user is eligible for a store subscription purchase.
     *
     * @return True if the user is eligible for a store subscription
     */
    public boolean isEligibleForStoreSubscriptionPurchase() {
        // Can subscribe if store is available and we have active store subscriptions on offer
        if (!isStoreEnabled() || !hasActiveStoreSubscriptions()) {
            return false;
        }

        // With a store and active offers present, the user qualifies if an upgrade is offered, if
        // user info marks store purchase as eligible, or if no third-party or store authorisation
        // exists yet.
        return isSubscriptionUpgradeAvailable()
                || isStoreSubscriptionPurchaseAvailable()
                || (!isAuthorisedByThirdParty() && !isAuthorisedByStore());
    }

    /**
     * Determines whether the user is eligible for linking a subscription purchase.
     *
     * @return True if the user is eligible to link an existing subscription.
     */
    public Boolean isEligibleForLinkingReceipt() {
        // Users not signed in with third party auth are always eligible
        if (!isAuthorisedByThirdParty()) {
            return true;
        }

        // The attribute may be 1 or true (parseBoolean ignores case); when it is missing, a
        // signed-in user is not eligible.
        String canLink = userInfo().get("http://schema.pugpig.com/link_receipt_eligible");
        if (canLink == null) {
            return false;
        }

        return "1".equals(canLink) || Boolean.parseBoolean(canLink);
    }

    /**
     * Gets the paywall upgrade message from the user info.
     *
     * @return Paywall upgrade offer string
     */
    public String getPaywallUpgradeMessage() {
        return userInfo().get("http://schema.pugpig.com/paywall_upgrade_message");
    }

    private boolean isStoreSubscriptionPurchaseAvailable() {
        String canPurchase = userInfo().get("http://schema.pugpig.com/store_subs_purchase_eligible");
        // Existing store subscribers never qualify through this path, whatever the attribute says.
        if (canPurchase == null || isAuthorisedByStore()) {
            return false;
        }

        return "1".equals(canPurchase) || Boolean.parseBoolean(canPurchase);
    }

    /**
     * Determines whether a subscription upgrade is available for the current store subscriber.
     *
     * @return True if the current subscriber is eligible for a subscription upgrade.
     */
    public boolean isSubscriptionUpgradeAvailable() {
        if (isGoogleStoreAvailable()) {
            // Unlike the other eligibility flags, only a true string counts here; 1 does not.
            String available = userInfo().get("http://schema.pugpig.com/googleplay_subscription_upgrade_available");
            return Boolean.parseBoolean(available);
        }

        return false;
    }

    private String getStoreSubscriptionLevel() {
        // The level name comes from user info and is read only for an available Google store with
        // a store subscription, so with Amazon it is always null.
        if (!isGoogleStoreAvailable() || !isAuthorisedByStore()) {
            return null;
        }
        return userInfo().get("http://schema.pugpig.com/googleplay_subscribed_level");
    }

    public BoltConfig.SubscriptionLevelGroup getSubscriptionLevelGroup() {
        if (isGoogleStoreAvailable()) {
            return App.getConfig().googleSubscriptionLevelGroup;
        }

        if (isAmazonStoreAvailable()) {
            return App.getConfig().amazonSubscriptionLevelGroup;
        }

        return null;
    }

    /**
     * Gets the currently subscribed subscription level according to the user info details, and finds the corresponding
     * level in the subscription group.
     * @return The subscription level configuration for the user's currently subscribed plan, or null if
     * no level is found, or if the user isn't subscribed.
     */
    public BoltConfig.SubscriptionLevel getCurrentlySubscribedLevel() {
        // Get the levels in the current context
        BoltConfig.SubscriptionLevelGroup levelGroup = getSubscriptionLevelGroup();
        if (levelGroup == null) {
            return null;
        }

        // Get the vendor reference for the user's subscription
        String subscribedLevel = getStoreSubscriptionLevel();
        // With no subscribed level, as always with Amazon, no level is returned even when a group
        // exists. Otherwise the group's levels are matched by exact, case-sensitive name, the
        // first match wins, and no match gives null.
        if (subscribedLevel == null) {
            return null;
        }

        // Look for the corresponding subscription level config from the name
        return levelGroup.subscriptionLevels.stream()
                .filter(level -> subscribedLevel.equals(level.name))
                .findFirst()
                .orElse(null);
    }


    /**
     * Get a list of icon tags from the user info's comma-separated
     * custom_tags/icons value, e.g. "READER, GUEST"
     */
    public List<String> getActiveTagsForIcons() {
        // Splitting on commas with any surrounding whitespace turns READER, GUEST into READER and
        // GUEST. Arrays.asList gives a fixed-size list, and an absent attribute gives an empty
        // one.
        List<String> activeTags = new ArrayList<>();

        String tags = userInfo().get("http://schema.pugpig.com/custom_tags/icons");
        if (!TextUtils.isEmpty(tags)) {
            activeTags = Arrays.asList(tags.split("\\s*,\\s*"));
        }
        return activeTags;
    }

    /**
     * Updates which icons are available to the user.
     */
    private void updateAvailableIcons() {
        // Rebuilds the shared list from scratch: an untagged icon is always included, and a tagged
        // one only when one of its tags is among the user's tags. The user's tags are re-read
        // through userInfo() for each tagged icon.
        availableIcons.clear();
        for (String icon : AppUtils.getAllIconNames()) {
            List<String> iconTags = AppUtils.getTagsForIcon(icon);
            if (!iconTags.isEmpty()) {
                // If there are tags, only include the icon if the user has any matching tags
                List<String> userTags = getActiveTagsForIcons();
                for (String iconTag : iconTags) {
                    if (userTags.contains(iconTag)) {
                        availableIcons.add(icon);
                        break;
                    }
                }
            } else {
                // If there are no tags on this icon, everyone can see it
                availableIcons.add(icon);
            }
        }
        // Icon listeners run once the list is complete, including during construction, before any
        // provider is configured.
        for (Runnable callback : onAvailableIconsChanged.values()) {
            callback.run();
        }
    }

    /**
     * Gets the list of available icon names accessible by the signed-in user.
     *
     * @return ArrayList of button icon names available to the user.
     */
    public ArrayList<String> getAvailableIcons() {
        // Returns the shared list itself, so holders see it change in place on the next update.
        return availableIcons;
    }

    /**
     * Adds a callback on a given key will be called when the user's available icons change.
     * @param key Unique identifier which can specify the callback to be removed
     * @param callback Callback which is run on available icons changed
     */
    public void addOnCustomIconsChanged(int key, Runnable callback) {
        // Unlike addOnAuthChanged, a repeated key silently replaces the earlier callback.
        onAvailableIconsChanged.put(key, callback);
    }

    /**
     * Removes a callback for a given key.
     * @param key Unique identifier used to register the callback
     */
    public void removeOnCustomIconsChanged(int key) {
        onAvailableIconsChanged.remove(key);
    }

    public boolean isRedirectUrl(Uri data) {
        return pugpigAuthorisation.isRedirectUrl(data);
    }

    /**
     * A URI that is the main authorisation's redirect is handed to the web login management
     * activity and reported as consumed; any other URI is left to the caller.
     */
    public boolean consumedWebAuthRedirectUrl(Context context, Uri uri) {
        if (isRedirectUrl(uri)) {
            Intent redirectHandler = WebLoginProviderManagementActivity.createResponseHandlingIntent(context, uri);
            context.startActivity(redirectHandler);
            return true;
        }
        return false;
    }

    /**
     * Refresh subscriptions from their respective stores
     */
    public void updateSubscriptions(Runnable onCompletion) {
        // Google takes precedence. Amazon refreshes its configured subscription SKUs and passes
        // onCompletion to that call, and with no store available onCompletion is not run.
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateSubscriptions(onCompletion);
        } else if (isAmazonStoreAvailable()) {
            amazonAuthorisation.updateProducts(new HashSet(amazonSubscriptionIds), onCompletion);
        }
    }
}
