/*
 * Keeps one shared instance that turns configured auth provider dictionaries into authorisation
 * objects, then answers login, subscription, purchase and price questions from them. setup takes
 * the provider list from user defaults, or from the app config when none is stored, and hands it
 * to applyProviders. applyProviders rebuilds the state: Pugpig providers become
 * PPPugpigAuthorisation objects, held in pugpigAuths and registered with DocumentManager. Google,
 * Amazon and test-store providers feed one shared single-purchase authoriser and one shared
 * subscription authoriser, both placed at the front of PPDocumentUtils.authProviders. The queries
 * walk pugpigAuths in configuration order or delegate to those store objects, and every
 * KGAuthChangeNotification pushes the merged user info to analytics.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

public class PPPurchasesManager {
    /**
     * User-defaults key that resetAuthorisationProviders removes together with the stored provider
     * list; nothing in this class writes it.
     */
    private static final String KGActiveAuthProvidersHash = "KGActiveAuthProvidersHash";

    /**
     * Created on the first sharedManager call and reused afterwards.
     */
    private static PPPurchasesManager sharedInstance = null;

    /**
     * User-defaults key holding the JSON array of provider dictionaries read by setup; when it
     * yields nothing, the config's provider list is used.
     */
    private static final String KGActiveAuthProviderList = "KGActiveAuthProviderList";

    /**
     * Kept in configuration order, and the lookups below scan it front to back, so an earlier
     * logged-in provider wins over a later one.
     */
    public final ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();
    /**
     * Shared single-purchase authoriser for every store; it stays null until a store provider has
     * a single-purchase prefix or is a Google store.
     */
    public KGMultipleStoreAuthorisation appStoreSingleAuth;
    /**
     * Shared subscription authoriser; it stays null unless some store provider lists
     * Subscriptions.
     */
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;
    /**
     * Holds at most one Google store; applyMultipleStoreProvider logs and ignores a second Google
     * provider.
     */
    public GoogleAuthorisation googleStore;

    /* Delegate to buy subscription */
    private Runnable buySubscriptionDelegate = null;

    /**
     * Keys looked up case-insensitively in a provider's "Methods" dictionary to find each method's
     * path or URL.
     */
    private static final String KGAuthMethodKeySignIn = "Sign In";
    private static final String KGAuthMethodKeyVerify = "Verify Subscription";
    private static final String KGAuthMethodKeyEditionCredentials = "Edition Credentials";
    private static final String KGAuthMethodKeyRenew = "Renew Token";
    private static final String KGAuthMethodKeySignOut = "Sign Out";
    /**
     * The provider's "Parameters" dictionary maps logical names such as "Token" or "Product ID" to
     * the query parameter names used in method URLs.
     */
    private static final String KGAuthProviderParameters = "Parameters";
    private static final String KGAuthProviderParametersUserId = "User ID";
    private static final String KGAuthProviderParametersPassword = "User Password";
    private static final String KGAuthProviderSingleAuthProductPrefix = "Single Purchase Prefix";
    private static final String KGAuthParameterProductId = "Product ID";
    private static final String KGAuthParameterToken = "Token";
    private static final String KGAuthParameterAutoLogin = "Automatic Login";
    private static final String KGAuthParameterShouldPost = "Should POST";
    private static final String KGAuthParameterAllowsRegistration = "Allows Registration";
    private static final String KGAuthParameterDeviceId = "Device ID";
    /**
     * When this provider flag is present and true, every '?' in a method URL is replaced by '/'.
     */
    private static final String KGAuthProviderRestMode = "NoQuery";
    private static final String KGAuthProviderParameterFormatting = "Parameter Formatting";
    private static final String KGAuthProviderMethods = "Methods";
    private static final String KGAuthProviderEndpoint = "Endpoint";
    private static final String KGAuthProviderStorePugpig = "pugpig";
    /**
     * A provider's Store value picks its handler: missing or "pugpig" gives a Pugpig provider, and
     * google, amazon and teststore give store providers.
     */
    static final String KGAuthProviderStore = "Store";
    static final String KGAuthProviderStoreAmazon = "amazon";
    static final String KGAuthProviderStoreGoogle = "google";
    static final String KGAuthProviderStoreTestStore = "teststore";
    static final String KGAuthProviderName = "Name";
    private static final String KGAuthProviderSubscriptions = "Subscriptions";
    private static final String KGAuthProviderSubscriptionsParent = "Subscriptions Parent";
    static final String KGSubscriptionName = "Name";
    static final String KGSubscriptionAvailable = "Available";
    static final String KGSubscriptionIdentifier = "Identifier";

    /**
     * Private so that instances only come from sharedManager.
     */
    private PPPurchasesManager() {}

    private PPPurchasesManager init() {
        return this;
    }

    /**
     * The observer is registered only once, when the instance is first built. The method-name
     * string must keep matching authChangeNotification below.
     */
    public static PPPurchasesManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new PPPurchasesManager().init();
            NotificationCenter.addObserver(sharedInstance,
                    "authChangeNotification",
                    "KGAuthChangeNotification",
                    null);
        }

        return sharedInstance;
    }

    /**
     * The test store is enabled before the list is read, and a stored list takes precedence over
     * the config.
     */
    public void setup() {
        TestStoreAuthorisation.enableIfInConfigAndDebugMode();
        UserDefaults defaults = new UserDefaults();
        // A null result here means nothing usable was stored, and the config list is used instead.
        ArrayList<Dictionary> installedProviders = PPJSONSerialization.deserializeArrayList(defaults.stringForKey(KGActiveAuthProviderList));
        if (installedProviders == null) {
            installedProviders = PPConfig.sharedConfig().authProviders();
        }

        if (installedProviders != null) {
            this.applyProviders(installedProviders);
        }

        // Initial Authorisation change
        authChangeNotification(null);
    }

    /**
     * Ignores the notification's contents and re-sends the current merged userInfo, which may be
     * null, to analytics as custom user properties.
     */
    private void authChangeNotification(Notification notification) {
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(this.userInfo());
    }

    /**
     * Starts from the Google store's user info and merges one Pugpig provider's info over it. If
     * there is no Google info, the Pugpig info alone is returned, and null if neither exists.
     * Example: provider A is logged in without a subscription and B is logged in with an active
     * one, so B's info is chosen.
     */
    public Dictionary userInfo()
    {
        Dictionary subGoogleInfo = null;
        if (this.googleStore != null)
            subGoogleInfo = this.googleStore.userInfo();

        Dictionary subUserInfo = null;
        for (Object obj : pugpigAuths)
        {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation)obj;
            if (!auth.hasLoggedIn()) {
                continue;
            }
            // A logged-in provider with an active subscription wins outright, so the scan stops.
            if (auth.subscriptionActive) {
                subUserInfo = auth.userInfo();
                break;
            }

            // Otherwise the first logged-in provider is kept as a fallback, and later ones without
            // an active subscription cannot replace it.
            if (subUserInfo == null) {
                subUserInfo = auth.userInfo();
            }
        }

        // Google user info is the base; logged-in Pugpig user info is merged on top of it
        if (subGoogleInfo != null) {
            if (subUserInfo != null) {
                subGoogleInfo.addEntriesFromDictionary(subUserInfo);
            }
        }
        else {
            subGoogleInfo = subUserInfo;
        }

        return subGoogleInfo;
    }

    /**
     * Values are stored as lists of strings, and the first element is returned. Google is checked
     * first, then each logged-in Pugpig provider in order, so here Google wins, unlike in
     * userInfo. Example: Google info maps the key to ["a","b"], so the result is "a". The result
     * is null when no source has a non-empty list.
     */
    public String userInfoKey(String key)
    {
        if (this.googleStore != null) {
            Dictionary userInfo = this.googleStore.userInfo();
            if (userInfo != null) {
                // The unchecked cast means a value that is not a list throws ClassCastException.
                ArrayList<String> info = (ArrayList<String>) userInfo.objectForKey(key);
                if (info != null && !info.isEmpty()) {
                    return info.get(0);
                }
            }
        }

        for (Object obj : pugpigAuths) {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation) obj;
            if (!auth.hasLoggedIn()) {
                continue;
            }

            Dictionary userInfo = auth.userInfo();
            if (userInfo != null) {
                ArrayList<String> info = (ArrayList<String>) userInfo.objectForKey(key);
                if (info != null && !info.isEmpty()) {
                    return info.get(0);
                }
            }
        }

        return null;
    }

    /**
     * Clears the in-memory providers and both stored keys, and resets the preferred store to
     * UNDEFINED. The next setup then falls back to the config's provider list.
     */
    public void resetAuthorisationProviders() {
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }
        appStoreSingleAuth = null;
        appStoreSubsAuth = null;
        googleStore = null;
        pugpigAuths.clear();

        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;

        UserDefaults defaults = new UserDefaults();
        defaults.remove(KGActiveAuthProviderList);
        defaults.remove(KGActiveAuthProvidersHash);
        // Writes the removals out so they outlast the process.
        defaults.synchronize();
    }

    /**
     * Clears every field first, so the result depends only on arrayProviders, even when it is
     * called again.
     */
    private void applyProviders(ArrayList<Dictionary> arrayProviders) {
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }
        appStoreSingleAuth = null;
        appStoreSubsAuth = null;
        googleStore = null;
        pugpigAuths.clear();

        // Called before the loop, so any test-store entry it adds is applied like a configured
        // one.
        TestStoreAuthorisation.addTestStoreToProviders(arrayProviders);

        // apply each provider by its store type; unknown stores are skipped
        for (Object provider : arrayProviders) {
            Dictionary currentProvider = (Dictionary) provider;
            String providerStore = (String) currentProvider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
            // Example: Store "Amazon" goes to applyMultipleStoreProvider, an unknown value such as
            // "other" is skipped, and a missing Store or "pugpig" falls through to
            // applyPugpigProvider.
            if (providerStore != null &&
                    (providerStore.equalsIgnoreCase(KGAuthProviderStorePugpig) == false)) {
                if (providerStore.equalsIgnoreCase(KGAuthProviderStoreGoogle) ||
                        providerStore.equalsIgnoreCase(KGAuthProviderStoreAmazon) ||
                        providerStore.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                    applyMultipleStoreProvider(currentProvider);
                }
                continue;
            }
            applyPugpigProvider(currentProvider);
        }

        // Runs only after all Pugpig providers exist, so a provider without a valid token can
        // migrate one from any of the others.
        for (Object obj : pugpigAuths) {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation) obj;
            if (!auth.hasValidToken()) {
                auth.migrateFromAnyProvider();
            }
        }

        // Auto-login runs after migration, so tokens migrated above can be used.
        for (Object obj : pugpigAuths) {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation) obj;
            auth.loginAutomaticallyIfPossible();
        }
    }

    /**
     * The caller has already checked that storeName is non-null. A test store is always accepted,
     * while other stores need an Endpoint plus a single-purchase prefix or a Subscriptions list.
     */
    private void applyMultipleStoreProvider(Dictionary dict) {
        String storeName = (String) dict.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
        String endpoint = (String) dict.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);
        String addPrefix = (String) dict.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix);
        String defaultParent = (String) dict.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptionsParent);
        ArrayList<Dictionary> subscriptionsList = (ArrayList<Dictionary>) dict.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);
        if (storeName.equalsIgnoreCase(KGAuthProviderStoreTestStore) ||
                (endpoint != null && (addPrefix != null || subscriptionsList != null))) {
            if (storeName.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                if (googleStore != null) {
                    Log.log("PPPurchasesManager: Multiple Google store authentications are not supported");
                    return;
                }
                // The endpoint is non-null here, because only a test store can get past the check
                // above without one.
                if (endpoint.endsWith("edition_credentials")) {
                    Log.log("PPPurchasesManager: Old style google play auth endpoint config is not supported, remove 'edition_credentials' from 'Endpoint' config");
                    return;
                }
                // Subscription identifiers are lower-cased, and missing or empty ones are dropped.
                ArrayList<String> productIds = new ArrayList<String>();
                if (subscriptionsList != null) {
                    for (Dictionary subscription : subscriptionsList) {
                        String productId = (String)subscription.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier);
                        if (productId != null && !productId.isEmpty()) {
                            productIds.add(productId.toLowerCase());
                        }
                    }
                }
                googleStore = new GoogleAuthorisation(endpoint, addPrefix, productIds, DeviceIdentity.deviceIdentity());
            }

            // single-purchase support for any store
            if (addPrefix != null) {
                if (appStoreSingleAuth == null) {
                    appStoreSingleAuth = new KGMultipleStoreAuthorisation();
                }

                if (storeName.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                    appStoreSingleAuth.addAmazon(endpoint, addPrefix);
                }
                else if (storeName.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                    appStoreSingleAuth.addGoogle(googleStore);
                }
                else if (storeName.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {
                    appStoreSingleAuth.addTestStore(endpoint, addPrefix);
                }

                // Put at index 0 of the shared provider list, ahead of anything already there.
                PPDocumentUtils.authProviders().add(0, appStoreSingleAuth);
            }
            else if (storeName.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                if (appStoreSingleAuth == null) {
                    appStoreSingleAuth = new KGMultipleStoreAuthorisation();
                }
                appStoreSingleAuth.addGoogle(googleStore);
                PPDocumentUtils.authProviders().add(0, appStoreSingleAuth);
            }


            if (subscriptionsList != null) {
                if (appStoreSubsAuth == null) {
                    appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation();
                    // Example: if a single-purchase authoriser exists, the subscription authoriser
                    // goes at index 1, just behind it, and otherwise at 0. This happens only when
                    // it is first created.
                    int insertIndex = (appStoreSingleAuth != null) ? 1 : 0;
                    PPDocumentUtils.authProviders().add(insertIndex, appStoreSubsAuth);     // Subscriptions go right after single purchases, if any.
                }

                // Google subscriptions go through the shared GoogleAuthorisation, while other
                // stores are added by lower-case name, endpoint, list and default parent.
                if (storeName.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {
                    appStoreSubsAuth.addGoogle(googleStore, subscriptionsList);
                }
                else {
                    appStoreSubsAuth.addProvider(storeName.toLowerCase(), endpoint, subscriptionsList, defaultParent);
                }
            }
        }
    }

    /**
     * authMethodForKey and authMethodForKeyWithParameters build the full URL of a Pugpig auth method
     * as a format string; '%' in the URL is escaped internally.
     **/

    //Gets the Uri (auth method) for something that doesn't need parameters
    private static String authMethodForKey(String methodKey, Dictionary providerInfo) {
        Dictionary methods = (Dictionary) providerInfo.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
        String provider = (String) providerInfo.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);

        String methodString = (String) methods.objectForCaseInsensitiveStringKey(methodKey);
        // Fail if no method found.
        if (methodString == null || methodString.length() == 0) {
            return null;
        }

        URL baseURL = null;
        URL fullMethodURL = null;

        // A relative method is resolved against the Endpoint, and an absolute one is used as it
        // stands.
        if (provider != null && provider.length() != 0) {
            baseURL = URLUtils.URLWithString(provider);
        }

        if (baseURL != null) {
            fullMethodURL = URLUtils.URLWithString(methodString, baseURL);
        } else {
            fullMethodURL = URLUtils.URLWithString(methodString);
        }

        if (fullMethodURL == null || fullMethodURL.getHost() == null) {
            return null;
        }

        methodString = fullMethodURL.toString();

        String joiner = "?";
        // check for presence of query  separator
        if (methodString.lastIndexOf("?") != -1) {
            joiner = "&";
        }

        // Escaping keeps any '%' in the URL literal through the format call below and through
        // later formatting. Example: "a%20b" becomes "a%%20b", which formats back to "a%20b".
        methodString = methodString.replace("%", "%%");
        // The %%s becomes a literal %s, which is the placeholder that
        // authMethodForKeyWithParameters fills.
        methodString = StringUtils.machineFormat("%s%s%%s", methodString, joiner);

        boolean restFormatting = false;

        // The flag is read only when present, and a missing flag keeps the query style.
        if (providerInfo.objectForKey(KGAuthProviderRestMode) != null) {
            restFormatting = providerInfo.boolForKey(KGAuthProviderRestMode);
        }

        if (methodString != null && restFormatting) {
            methodString = methodString.replace("?", "/");
        }

        if (methodString != null) {
            Dictionary parameters = (Dictionary) providerInfo.objectForKey(KGAuthProviderParameters);

            if (parameters != null) {
                String deviceId = (String) parameters.objectForKey(KGAuthParameterDeviceId);
                if (!PPStringUtils.isNullOrEmpty(deviceId)) {
                    // The device pair goes after the placeholder. Example:
                    // "...verify?%s&devid=123", where "devid" is the configured parameter name.
                    methodString = methodString + StringUtils.machineFormat("&%s=%s", deviceId, DeviceIdentity.deviceIdentity());
                }
            }
        }

        return methodString;
    }

    private static String authMethodForKeyWithParameters(String methodKey, String[] methodParameter, Dictionary providerInfo) {
        String result = null;
        result = authMethodForKey(methodKey, providerInfo);

        if (result != null && methodParameter != null) {
            // A provider that asks for parameters must have a Parameters dictionary, or the lookup
            // in the loop throws NullPointerException.
            Dictionary parameters = (Dictionary) providerInfo.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
            StringBuilder parameterValues = new StringBuilder();

            for (String param : methodParameter) {
                if (parameterValues.length() != 0) {
                    parameterValues.append("&");
                }

                parameterValues.append(StringUtils.machineFormat("%s=%%s", (String) parameters.objectForCaseInsensitiveStringKey(param)));
            }
            // Formatting the base with the pairs also turns any escaped %% from authMethodForKey
            // back into a single %.
            result = StringUtils.machineFormat(result, parameterValues.toString());
        }

        return result;
    }

    /**
     * Sign-in takes no parameters, verify, renew and sign-out take the token, and edition
     * credentials take the token and a product ID. Missing flags default to POST on, auto-login
     * off and registration off.
     */
    static PPPugpigAuthorisation initPugpigAuthorisation(Dictionary authSettings) {
        String signinMethod = authMethodForKey(KGAuthMethodKeySignIn, authSettings);
        String verifyMethod = authMethodForKeyWithParameters(KGAuthMethodKeyVerify, new String[]{KGAuthParameterToken}, authSettings);
        String iapCredentialsMethod = authMethodForKeyWithParameters(KGAuthMethodKeyEditionCredentials, new String[]{KGAuthParameterToken, KGAuthParameterProductId}, authSettings);
        String renewMethod = authMethodForKeyWithParameters(KGAuthMethodKeyRenew, new String[]{KGAuthParameterToken}, authSettings);
        String logoutMethod = authMethodForKeyWithParameters(KGAuthMethodKeySignOut, new String[]{KGAuthParameterToken}, authSettings);

        // If there is no should post flag we post, so only set the flag false if really set
        boolean shouldPost = true;
        if (authSettings.objectForKey(KGAuthParameterShouldPost) != null) {
            shouldPost = authSettings.boolForKey(KGAuthParameterShouldPost);
        }

        boolean autoLogin = false;
        if (authSettings.objectForKey(KGAuthParameterAutoLogin) != null) {
            autoLogin = authSettings.boolForKey(KGAuthParameterAutoLogin);
        }

        PPPugpigAuthorisation newAuth = new PPPugpigAuthorisation((String) authSettings.objectForCaseInsensitiveStringKey(KGAuthProviderName),
                signinMethod,
                renewMethod,
                verifyMethod,
                iapCredentialsMethod,
                logoutMethod,
                shouldPost);

        String loginProviderConfig = null;
        // The optional LoginProvider entry names a class that is built with its Parameters, or an
        // empty dictionary when those are missing. If building it fails, this is logged and the
        // authorisation has no login provider.
        Dictionary loginProviderClass = (Dictionary)authSettings.objectForCaseInsensitiveStringKey("LoginProvider");
        if (loginProviderClass != null) {
            loginProviderConfig = StringUtils.stringByTrimmingWhitespaceCharacters((String) loginProviderClass.objectForCaseInsensitiveStringKey("Class"));
            Dictionary loginProviderParams = (Dictionary) loginProviderClass.objectForCaseInsensitiveStringKey("Parameters");
            if (loginProviderParams == null) {
                loginProviderParams = new Dictionary();
            }

            newAuth.loginProvider = PPCustomClassHelper.instanceFromNameWithParams(loginProviderConfig, "com.altero.pugpig.net.auth", LoginProvider.class, loginProviderParams);
            if (newAuth.loginProvider == null) {
                PPLog.Log("Authentication provider error: bad login provider for %s", (String) authSettings.objectForCaseInsensitiveStringKey(KGAuthProviderName));
            }
        }

        // Copied as it stands, and may be null.
        newAuth.parameterFormatting = (String) authSettings.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting);

        Dictionary parameters = (Dictionary) authSettings.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
        if (parameters != null) {
            // The configured names of the user ID and password fields.
            newAuth.userIDParameter = (String) parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId);
            newAuth.passwordParameter = (String) parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword);
        }

        newAuth.autoLogin = autoLogin;

        boolean allowsRegistration = false;
        if (authSettings.objectForKey(KGAuthParameterAllowsRegistration) != null) {
            allowsRegistration = authSettings.boolForKey(KGAuthParameterAllowsRegistration);
        }

        // the receipt registration endpoint is resolved relative to the provider endpoint
        if (allowsRegistration) {
            String signInEndpoint = authSettings.stringForKey(KGAuthProviderEndpoint);
            URL baseURL = null;

            if (!TextUtils.isEmpty(signInEndpoint)) {
                baseURL = URLUtils.URLWithString(signInEndpoint);
            }

            URL finalURL = URLUtils.URLWithString("register_googleplay_receipt", baseURL);

            // If no URL can be built, registrationEndpoint stays null, so
            // receiptRegistrationProvider skips this provider.
            if (finalURL != null) {
                newAuth.registrationEndpoint = finalURL.toExternalForm();
            }
        }

        return newAuth;
    }

    /**
     * Registered with DocumentManager and also kept in pugpigAuths in configuration order.
     */
    private void applyPugpigProvider(Dictionary authSettings) {
        PPPugpigAuthorisation newAuth = initPugpigAuthorisation(authSettings);

        DocumentManager.sharedManager().addAuthorisation(newAuth);
        pugpigAuths.add(newAuth);
    }

    public boolean hasPugpigProviders() {
        return (pugpigAuths.size() > 0);
    }

    /**
     * True only when at least one Pugpig provider exists and none has logged in.
     */
    public boolean canLogin() {
        return hasPugpigProviders() && !isLoggedIn();
    }

    public boolean isLoggedIn() {
        for (Object obj : pugpigAuths) {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation) obj;
            if (auth.hasLoggedIn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first provider with non-empty global credentials and returns "token:credentials".
     * Example: token "abc" and credentials "xyz" give "abc:xyz".
     */
    public String globalAuthCredentials() {
        for (Object obj : pugpigAuths) {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation) obj;
            String credentials = auth.globalCredentials();
            if (credentials != null && credentials.length() > 0) {
                return StringUtils.machineFormat("%s:%s",
                        auth.activeToken(),
                        credentials);
            }
        }

        return null;
    }

    /**
     * Returns an empty string rather than null when there is no subscription authoriser.
     */
    public String encodedReceiptData() {
        return (appStoreSubsAuth != null) ? appStoreSubsAuth.encodedReceiptData() : "";
    }

    /**
     * The first Pugpig provider whose registration endpoint was built in initPugpigAuthorisation.
     */
    public PPPugpigAuthorisation receiptRegistrationProvider() {
        for (Object obj : pugpigAuths) {
            PPPugpigAuthorisation auth = (PPPugpigAuthorisation) obj;
            if (auth.registrationEndpoint != null) {
                return auth;
            }
        }
        return null;
    }

    /**
     * Offers the redirect URI to each provider's login provider in order and stops at the first
     * that handles it. A null URI, or no taker, returns false.
     */
    public boolean forwardExternalUri(Uri inUri) {
        if (inUri != null) {
            for (Object provider : pugpigAuths) {
                PPPugpigAuthorisation auth = (PPPugpigAuthorisation)provider;

                if (auth.loginProvider != null && auth.loginProvider.handleAuthorisationRedirectUrl(inUri)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps the store chosen by the authoriser to a display name, and a null authoriser gives
     * "None".
     */
    private String deriveAppStoreName(final KGMultipleStoreAuthorisation inAuth) {
        String derivedStoreName = "None";
        if (inAuth != null) {
            switch (inAuth.findStoreToBuyFrom()) {
                case AMAZON_STORE:
                    derivedStoreName = "Amazon";
                    break;
                case GOOGLE_STORE:
                    derivedStoreName = "GooglePlay";
                    break;
                case TEST_STORE:
                    derivedStoreName = "TestStore";
                    break;
                case UNDEFINED:
                    derivedStoreName = "Undefined";
                    break;
            }
        }

        return derivedStoreName;
    }

    public String nameOfSubscriptionAppStore() {
        return (appStoreSubsAuth != null) ? deriveAppStoreName(appStoreSubsAuth) : "None";
    }

    public String nameOfSingleItemAppStore() {
        return (appStoreSingleAuth != null) ? deriveAppStoreName(appStoreSingleAuth) : "None";
    }

    /**
     * Falls back to a string resource when there is no single-purchase authoriser, and otherwise
     * returns whatever that authoriser reports for the document's product ID.
     */
    public String priceStringForDocument(Document inDocument) {
        String priceStr = Application.context().getResources().getString(R.string.pugpig_if_no_price);

        if (appStoreSingleAuth != null) {
            priceStr = appStoreSingleAuth.price(documentProductIdForAuthoriser(inDocument, appStoreSingleAuth));
        }

        return priceStr;
    }

    public String priceStringForSubscription(String identifier) {
        String priceStr = Application.context().getResources().getString(R.string.pugpig_if_no_price);

        if (appStoreSubsAuth != null) {
            priceStr = appStoreSubsAuth.price(identifier);
        }

        return priceStr;
    }

    public String offerDescriptionFromSku(String sku) {
        String priceStr = null;
        if (appStoreSubsAuth != null) {
            priceStr = appStoreSubsAuth.offerDescriptionFromSku(sku);
        }

        return priceStr;
    }
    /**
     * Counts either a Pugpig subscription or an app-store subscription.
     */
    public boolean isSubscriber() {
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    public boolean hasStoreSupport() {
        return (appStoreSubsAuth != null && appStoreSubsAuth.availableSubscriptions().size() > 0);
    }

    /**
     * Same check as hasStoreSupport, but also false for someone who already subscribes.
     */
    public boolean canBuySubscription() {
        return (appStoreSubsAuth != null && appStoreSubsAuth.availableSubscriptions().size() > 0) && !isSubscriber();
    }

    public boolean canBuySingleIssues() {
        return (appStoreSingleAuth != null);
    }

    /**
     * Also requires the store to accept the document's product ID, and a null document gives
     * false.
     */
    public boolean canBuySingleDocument(Document inDocument) {
        boolean canAttemptBuy = (inDocument != null && canBuySingleIssues());

        if (canAttemptBuy) {
            canAttemptBuy = appStoreSingleAuth.canPurchaseProductIdentifier(documentProductIdForAuthoriser(inDocument, appStoreSingleAuth));
        }

        return canAttemptBuy;
    }

    /**
     * True as soon as any Pugpig provider reports a purchased subscription.
     */
    public boolean isPugpigSubscriber() {
        for (Object obj : pugpigAuths) {
            PugpigAuthorisation auth = (PugpigAuthorisation) obj;
            if (auth.hasPurchasedSubscription()) {
                return true;
            }
        }

        return false;
    }

    public boolean isAppStoreSubscriber() {
        return (appStoreSubsAuth != null && appStoreSubsAuth.isSubscribed());
    }

    public void setBuySubscriptionDelegate(Runnable delegate) {
        buySubscriptionDelegate = delegate;
    }

    /**
     * Uses the injected delegate, or a SubscriptionModalPopup factory when none is set, and only
     * when subscriptions exist. Otherwise it logs and shows an alert.
     */
    public void buySubscription() {
        if (this.availableSubscriptions().size() > 0) {
            KGAnalyticsManager.sharedInstance().trackSubscriptionAction();

            Runnable delegate = buySubscriptionDelegate;
            if (delegate == null) {
                // default factory
                delegate = new SubscriptionModalPopup.Factory();
            }

            delegate.run();
        } else {
            PPLog.Log("PPPurchasesManager: buySubscription: No subscriptions found!");

            AlertView noSubsNotice = new AlertView("Subscriptions",
                    "No active subscriptions have been defined.", null, PPStringUtils.get(R.string.pugpig_button_ok), new String[]{null});
            noSubsNotice.show();
        }
    }

    /**
     * Analytics are tracked before subscribing. A null appStoreSubsAuth throws
     * NullPointerException here, so callers need one configured.
     */
    public void buySubscription(String subscriptionId) {
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(subscriptionId);

        appStoreSubsAuth.subscribe(subscriptionId);
    }

    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        return (appStoreSubsAuth != null) ? appStoreSubsAuth.availableSubscriptions() : new ArrayList<KGMultipleStoreSubscription>();
    }

    /**
     * Example: if the authoriser's key is "com.x" and the document has "issue-12" under that
     * scheme, the result is "issue-12". With no such category, or no authoriser or key, the uuid
     * is used. inDocument must be non-null.
     */
    public static String documentProductIdForAuthoriser(Document inDocument, Authorisation inAuth) {
        String authKey = (inAuth != null) ? inAuth.key() : null;
        return (authKey != null) ? ((inDocument.categoryWithScheme(authKey) != null) ? inDocument.categoryWithScheme(authKey) : inDocument.uuid()) : inDocument.uuid();
    }

    /**
     * A document flagged as purchased counts, as does one that any provider currently authorises,
     * and a null document gives false.
     */
    public boolean hasPurchasedDocument(Document document) {
        if (document != null) {
            return (document.isPurchased() || isCurrentlyAuthorisedFor(document));
        }

        return false;
    }

    /**
     * Every provider is asked about the same product ID, derived from the single-purchase
     * authoriser's key.
     */
    public boolean isCurrentlyAuthorisedFor(Document document) {
        // check all auth providers to see if we can report whether it's already authorised.
        for (Object authProvider : PPDocumentUtils.authProviders()) {
            Authorisation auth = (Authorisation)authProvider;

            if (auth.hasPurchasedProductIdentifier(documentProductIdForAuthoriser(document, appStoreSingleAuth))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null when there is no subscription authoriser.
     */
    public String storeSubscriptionMessage() {
        return (appStoreSubsAuth != null) ? appStoreSubsAuth.message() : null;
    }

}
