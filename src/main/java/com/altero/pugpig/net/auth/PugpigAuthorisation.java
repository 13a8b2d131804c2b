/*
 * Signs a user in against a Pugpig auth server, keeps the resulting token, subscription flag,
 * message, user info and issue grants, and answers entitlement questions from them. A login runs
 * from loginWithSubscriberData or a login provider's screen through getAuthToken (sign_in) and
 * loginWithAccessToken to verifyToken, which may pass through renewToken once. It then ends in the
 * active/inactive/suspended branch, signedOutByServer or updateFailed, and each of these hands its
 * result to the single stored pendingLoginCompletion through sendPendingLoginNotification. The
 * setters persist each changed value under its key plus the provider name and broadcast the
 * change. The no-arg constructor leaves the provider disabled and nameless until initWithName sets
 * the name the keys depend on and loads the saved state.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A Pugpig auth server: base_url with sign_in/?&lt;params&gt;, renew_token/?token=, verify_subscription/?token= and
 * receipt_postback_googleplay/. The token comes from sign_in (or from the {@link #loginProvider}) as
 * &lt;token&gt;...&lt;/token&gt;; verify_subscription answers
 * &lt;subscription state="active|inactive|suspended|stale|unknown" message=".."&gt; with optional issues/issue grants and
 * userinfo/category entries. State persists in UserDefaults per provider name; changes of the token, the subscription
 * and the issue grants are broadcast as AuthorisationUpdated of type login, user info as userinfo.
 * Products makes its providers with {@link #PugpigAuthorisation(String, String, String, String, String, boolean)}: they
 * post the changes as KGAuthChangeNotification, log through PPLog and also give edition credentials.
 */
public class PugpigAuthorisation implements Authorisation {
    /**
     * Sent as the "provider" of every change notification or broadcast.
     */
    public static final String ProviderName = "pugpig";
    /**
     * The state keys are stored in UserDefaults with the provider name appended, or a legacy hash
     * for state left by older apps.
     */
    private static final String KGPPAuthToken = "KGPPAuthToken";
    private static final String KGPPSubscriptionActive = "KGPPSubscriptionActive";
    private static final String KGPPSubscriptionMessage = "KGPPSubscriptionMessage";
    private static final String KGPPUserInfo = "KGPPUserInfo";
    private static final String KGPPAllowedIssues = "KGPPAllowedIssues";
    /**
     * Lists every state key so moveLegacyState can remove each one under the legacy hash after
     * copying.
     */
    private static final List<String> StateKeys = Arrays.asList(KGPPAuthToken, KGPPSubscriptionActive, KGPPSubscriptionMessage, KGPPUserInfo, KGPPAllowedIssues);
    // seconds before a failed update is tried again by updateSubscriptionStateIfPossible
    private static final float RetryAfterFailedUpdate = 60f;

    /**
     * Passed through loginIntent to the login provider; loginWithSubscriberData passes signIn.
     */
    public enum AuthSessionType {
        signIn,
        register,
        requiredAuth
    }

    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    /**
     * Set to SigningIn by getAuthToken and to Verifying by verifyToken;
     * sendPendingLoginNotification puts it back to Idle.
     */
    public enum AuthState {
        Idle,
        SigningIn,
        Verifying
    }

    /**
     * Suffix of every stored key and the "identifier" of every change notification.
     */
    public String name;
    /**
     * When set, loginIntent and a Products sign-in with no subscriber data go through it, and a
     * RenewProvider also renews stale tokens.
     */
    public LoginProvider loginProvider;
    /**
     * Target of linkTokenAndReceiptWithServer; an empty value makes that method complete with -1.
     */
    public String registerReceiptEndpoint;

    /**
     * Only initWithName sets it; loginIntent and updateSubscriptionStateIfPossible do nothing
     * while it is false.
     */
    protected boolean enabled = false;
    /**
     * Kept from the last loginWithSubscriberData so getAuthToken can build the sign_in query;
     * logout clears it.
     */
    protected Dictionary subscriberData;
    protected String activeToken;
    protected boolean subscriptionActive;
    protected String activeSubscriptionMessage;
    protected Dictionary activeUserInfo;
    /**
     * null means the server sent no issues element, so access falls back to the subscription flag;
     * an empty list means it sent one with no grants.
     */
    protected ArrayList<String> allowedIssues;
    /**
     * Holds one completion: a second login overwrites it, and sendPendingLoginNotification runs
     * and clears whichever one is stored.
     */
    protected PugpigAuthorisationLoginCompletionHandler pendingLoginCompletion;
    protected AuthState state = AuthState.Idle;

    private String signInEndpoint;
    private String renewTokenEndpoint;
    private String verifyEndpoint;
    private String defaultParams = "";
    /**
     * Seconds on the elapsedRealtime clock of the last failed verify; 0 means no failure is
     * holding back updateSubscriptionStateIfPossible.
     */
    private float lastUpdateFailedTimestamp = 0;
    /**
     * Stops updateSubscriptionStateIfPossible from starting a second verify while one runs; the
     * active branch, signedOutByServer and updateFailed each reset it.
     */
    private boolean updatingSubscriptionState = false;
    // Products' providers: sign_in is POSTed when shouldPost; edition_credentials takes the token and the product id
    private boolean products = false;
    private boolean shouldPost = false;
    private String editionCredentialsEndpoint;

    public PugpigAuthorisation() {
    }

    /**
     * A Products provider, enabled with its saved state.
     * @param editionCredentialsEndpoint edition_credentials URL, the first %s takes the token and the second the product id
     * @param shouldPost whether sign_in takes the subscriber data as a POSTed form rather than in its query
     */
    public PugpigAuthorisation(String name, String signInEndpoint, String renewTokenEndpoint, String verifyEndpoint, String editionCredentialsEndpoint, boolean shouldPost) {
        // Set before initWithName so the provider is already in Products mode when it is enabled;
        // the edition endpoint is stored here because initWithName ignores its resource argument.
        products = true;
        this.shouldPost = shouldPost;
        this.editionCredentialsEndpoint = editionCredentialsEndpoint;
        initWithName(name, signInEndpoint, renewTokenEndpoint, verifyEndpoint, editionCredentialsEndpoint);
    }

    /**
     * Moves the state an older Pugpig app kept under "KGPPAuthToken" + a 32 hex digit hash to the provider name,
     * unless the name already has a token.
     */
    public static void migratePublishAuthorisation(String name) {
        UserDefaults userDefaults = new UserDefaults();
        // Stops if the target name already holds a non-empty token, so a later run can't overwrite
        // a newer login.
        if (!TextUtils.isEmpty(userDefaults.stringForKey(KGPPAuthToken + name))) {
            return;
        }
        for (String key : userDefaults.allKeys()) {
            // Keys that don't start with KGPPAuthToken give an empty hash, which fails the
            // pattern; only exactly 32 lowercase hex digits after the prefix match.
            String legacyHash = key.startsWith(KGPPAuthToken) ? key.substring(KGPPAuthToken.length()) : "";
            if (legacyHash.matches("[0-9a-f]{32}")) {
                moveLegacyState(legacyHash, name);
                App.getLog().d("Pugpig Auth - migrated %s authorisation to %s", legacyHash, name);
                // Only the first matching key is migrated; any other legacy hashes stay where they
                // are.
                return;
            }
        }
    }

    /**
     * Moves this provider's state from where an older Pugpig app kept it under "KGPPAuthToken" + the legacy hash.
     */
    protected void migrateLegacyHash(String legacyHash) {
        // Unlike migratePublishAuthorisation, it copies even if this name already has a token; the
        // fields in memory change only when forceResetFromSettings runs again.
        moveLegacyState(legacyHash, name);
    }

    private static void moveLegacyState(String legacyHash, String name) {
        UserDefaults userDefaults = new UserDefaults();
        // The token and flag are copied unconditionally; the message, user info and issues are
        // copied only when the legacy key had a value, so a missing legacy value doesn't replace
        // an existing one.
        userDefaults.setObject(userDefaults.stringForKey(KGPPAuthToken + legacyHash), KGPPAuthToken + name);
        userDefaults.setBool(userDefaults.boolForKey(KGPPSubscriptionActive + legacyHash), KGPPSubscriptionActive + name);
        String message = userDefaults.stringForKey(KGPPSubscriptionMessage + legacyHash);
        if (message != null)
            userDefaults.setObject(message, KGPPSubscriptionMessage + name);
        Dictionary userInfo = userDefaults.dictionaryForKey(KGPPUserInfo + legacyHash);
        if (userInfo != null)
            userDefaults.setObject(userInfo, KGPPUserInfo + name);
        ArrayList<String> allowedIssues = userDefaults.stringsForKey(KGPPAllowedIssues + legacyHash);
        if (allowedIssues != null)
            userDefaults.setObject(allowedIssues, KGPPAllowedIssues + name);
        // The legacy keys are removed only after every copy, and synchronize then persists the
        // whole move.
        for (String stateKey : StateKeys)
            userDefaults.remove(stateKey + legacyHash);
        userDefaults.synchronize();
    }

    /**
     * Enables the provider and loads its saved state.
     * @param signInEndpoint sign_in URL, %s takes the subscriber data query
     * @param renewTokenEndpoint renew_token URL, %s takes the token
     * @param verifyEndpoint verify_subscription URL, %s takes the token
     * @param resource edition credentials URL, unused by Bolt
     */
    public void initWithName(String name, String signInEndpoint, String renewTokenEndpoint, String verifyEndpoint, String resource) {
        this.name = name;
        this.signInEndpoint = signInEndpoint;
        this.renewTokenEndpoint = renewTokenEndpoint;
        this.verifyEndpoint = verifyEndpoint;
        this.enabled = true;
        forceResetFromSettings();
    }

    /**
     * Loads the saved state again.
     */
    protected void forceResetFromSettings() {
        UserDefaults userDefaults = new UserDefaults();
        // The fields are assigned directly rather than through the setters, so loading neither
        // saves again nor broadcasts.
        activeToken = userDefaults.stringForKey(KGPPAuthToken + name);
        subscriptionActive = userDefaults.boolForKey(KGPPSubscriptionActive + name);
        activeSubscriptionMessage = userDefaults.stringForKey(KGPPSubscriptionMessage + name);
        activeUserInfo = userDefaults.dictionaryForKey(KGPPUserInfo + name);
        allowedIssues = userDefaults.stringsForKey(KGPPAllowedIssues + name);
    }

    @Override
    public void setDefaultParams(String defaultParams) {
        // null becomes "" because endpointURL and the receipt form append defaultParams verbatim,
        // e.g. "&app=x" after the substituted URL.
        this.defaultParams = defaultParams != null ? defaultParams : "";
    }

    public BoltConfig.AuthConfig getAuthConfig() {
        // null until a name is set; otherwise the config is looked up with the name as its key.
        return name != null ? App.getConfig().getAuthConfigForKey(name) : null;
    }

    //
    // State
    //

    public String name() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasLoggedIn() {
        // Only the token marks a login; the subscription and issue state count only alongside it.
        return !TextUtils.isEmpty(activeToken);
    }

    public String activeToken() {
        return activeToken;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return hasLoggedIn() && subscriptionActive;
    }

    public boolean hasIssueGrants() {
        // True even for an empty grant list, as long as the server sent an issues element.
        return hasLoggedIn() && allowedIssues != null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        if (!hasLoggedIn())
            return false;

        // Without grants, any product is open exactly when the subscription is active.
        if (allowedIssues == null)
            return subscriptionActive;

        // With grants present, a null id can't match any of them.
        if (productIdentifier == null)
            return false;

        for (String allowedIssue : allowedIssues) {
            // A trailing * makes the grant a prefix, so "news-*" opens "news-12", and a lone "*"
            // opens every product because every id starts with the empty prefix.
            if (allowedIssue.endsWith("*")) {
                if (productIdentifier.startsWith(allowedIssue.substring(0, allowedIssue.length() - 1)))
                    return true;
            } else if (allowedIssue.equals(productIdentifier)) {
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

    protected void setActiveToken(String token) {
        // Saves and broadcasts only on a real change, so setting the same token again, such as a
        // renewed token equal to the old one, sends nothing.
        if (!Objects.equals(activeToken, token)) {
            activeToken = token;
            save(KGPPAuthToken, token);
            broadcastAuthorisationUpdated(ChangeType.login, null);
        }
    }

    protected void setSubscriptionActive(boolean subscriptionActive) {
        if (this.subscriptionActive != subscriptionActive) {
            this.subscriptionActive = subscriptionActive;
            // Stored with setBool rather than save because a boolean can't be null; a change
            // broadcasts login, as the token and grants do.
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(subscriptionActive, KGPPSubscriptionActive + name);
            userDefaults.synchronize();
            broadcastAuthorisationUpdated(ChangeType.login, null);
        }
    }

    protected void setActiveSubscriptionMessage(String message) {
        // The message is saved but not broadcast.
        if (!Objects.equals(activeSubscriptionMessage, message)) {
            activeSubscriptionMessage = message;
            save(KGPPSubscriptionMessage, message);
        }
    }

    protected void setActiveUserInfo(Dictionary userInfo) {
        // Compares the dictionaries' maps rather than the Dictionary objects, so an equal user
        // info parsed anew is neither saved nor broadcast; the new map goes out as the broadcast's
        // extra.
        if (!Objects.equals(activeUserInfo != null ? activeUserInfo.map : null, userInfo != null ? userInfo.map : null)) {
            activeUserInfo = userInfo;
            save(KGPPUserInfo, userInfo);
            broadcastAuthorisationUpdated(ChangeType.userinfo, userInfo != null ? userInfo.map : null);
        }
    }

    protected void setAllowedIssues(ArrayList<String> allowedIssues) {
        // Objects.equals on lists compares the elements in order, so the same grants parsed again
        // don't cause a save.
        if (!Objects.equals(this.allowedIssues, allowedIssues)) {
            this.allowedIssues = allowedIssues;
            save(KGPPAllowedIssues, allowedIssues);
            broadcastAuthorisationUpdated(ChangeType.login, null);
        }
    }

    protected void setLastUpdateFailedTimestamp(float timestamp) {
        lastUpdateFailedTimestamp = timestamp;
    }

    private static float now() {
        // Seconds since boot, not wall-clock time, so changing the device clock doesn't shift the
        // retry delay.
        return SystemClock.elapsedRealtime() / 1000f;
    }

    private void save(String key, Object value) {
        UserDefaults userDefaults = new UserDefaults();
        // A null value removes the key instead of storing null, so forceResetFromSettings later
        // reads it as absent.
        if (value == null)
            userDefaults.remove(key + name);
        else
            userDefaults.setObject(value, key + name);
        userDefaults.synchronize();
    }

    private void clearState() {
        // Each setter acts only on a change, so clearing an already cleared provider sends
        // nothing; otherwise up to three login broadcasts and one userinfo broadcast go out.
        setActiveToken(null);
        setSubscriptionActive(false);
        setActiveSubscriptionMessage(null);
        setActiveUserInfo(null);
        setAllowedIssues(null);
    }

    protected void broadcastAuthorisationUpdated(ChangeType type, Serializable extra) {
        // Products providers post to NotificationCenter with the type enum itself in the user info
        // and return early; the others broadcast a Bundle with the same provider, type, identifier
        // and extra keys.
        if (products) {
            Dictionary userInfo = Dictionary.withObjectsAndKeys(ProviderName, "provider", type, "type", name, "identifier");
            if (extra != null)
                userInfo.setObject(extra, "extra");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, userInfo);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("provider", ProviderName);
        extras.putSerializable("type", type);
        extras.putString("identifier", name);
        if (extra != null) {
            extras.putSerializable("extra", extra);
        }
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras);
    }

    //
    // Sign in and out
    //

    /**
     * @return the intent of the login provider's sign-in screen, or null if there is no login provider
     */
    public Intent loginIntent(Context context, AuthSessionType authSessionType, PugpigAuthorisationLoginCompletionHandler completion) {
        // Needs both initWithName and a login provider; otherwise it returns null, and
        // loginWithSubscriberData then falls back to its own path.
        if (!enabled || loginProvider == null) {
            return null;
        }
        return loginProvider.loginWithCompletionHandler(context, authSessionType, (accessToken, error) -> {
            if (error == null && !TextUtils.isEmpty(accessToken)) {
                // The completion is stored only on success, so it fires after loginWithAccessToken
                // has verified the token.
                pendingLoginCompletion = completion;
                loginWithAccessToken(accessToken);
            } else if (completion != null) {
                // A null error with an empty token gives -7, a WebLoginProvider.CancelledException
                // -3, an IOException -2, and anything else -1.
                int code = error == null ? -7 : error instanceof WebLoginProvider.CancelledException ? -3 : error instanceof IOException ? -2 : -1;
                completion.run(errorForErrorCode(code, null, error));
            }
        });
    }

    /**
     * Signs in at sign_in with the subscriber data as its query; with none, a Products provider's login provider signs
     * in on its page, else it completes with the present state.
     */
    public void loginWithSubscriberData(Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completion) {
        // Checked first, so an offline login completes at once with -9 and leaves the pending
        // completion untouched.
        if (!NetworkReachability.isNetworkReachable()) {
            completion.run(errorForErrorCode(-9, null, null));
            return;
        }
        // subscriberData must not be null, since count() is called on it; only Products providers
        // with an empty dictionary try the login provider's screen.
        Intent providerLogin = products && subscriberData.count() == 0 ? loginIntent(Application.context(), AuthSessionType.signIn, completion) : null;
        if (providerLogin != null) {
            // The screen's completion later runs the handler, so nothing is stored here.
            Application.context().startActivity(providerLogin);
            return;
        }

        this.subscriberData = subscriberData;
        this.pendingLoginCompletion = completion;
        // Resets the failure timestamp so that an earlier failure doesn't hold back the verify
        // after this login.
        setLastUpdateFailedTimestamp((float) 0);

        if (this.subscriberData.count() != 0) {
            getAuthToken();
        } else {
            // With no data, the completion reports the current state: success if a token is
            // already saved, else -7.
            sendPendingLoginNotification();
        }
    }

    private void loginWithAccessToken(String accessToken) {
        // The token is set and broadcast before verifying, so hasLoggedIn is already true while
        // verify_subscription runs.
        setLastUpdateFailedTimestamp((float) 0);
        setActiveToken(accessToken);
        updateSubscriptionState();
    }

    /**
     * Asks sign_in for a token with the subscriber data, then verifies it.
     */
    protected void getAuthToken() {
        Uri.Builder query = new Uri.Builder();
        // Each entry becomes a query parameter, with a null value sent as an empty string.
        for (String key : subscriberData.allKeys()) {
            Object value = subscriberData.objectForKey(key);
            query.appendQueryParameter(key, value != null ? value.toString() : "");
        }
        String form = query.build().getEncodedQuery();
        // When posting, the %s in the sign_in URL gets nothing and the same encoded form goes in
        // the body instead.
        URL url = endpointURL(signInEndpoint, shouldPost ? "" : form);
        if (url == null) {
            // An empty sign_in endpoint ends the login with -1 before any request is made.
            sendPendingLoginNotification(errorForErrorCode(-1, null, null));
            return;
        }

        log("%s sign in", name);
        state = AuthState.SigningIn;
        URLRequest request = newRequest(url);
        if (shouldPost) {
            request.setHTTPMethod("POST");
            request.setHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
            request.setHTTPBody(StringUtils.stringDataUsingEncoding(form, "UTF-8"));
        }
        new AsynchronousDownloader(request, (response, data, error) -> {
            // A transport failure or an empty body gives -2 and keeps the existing state.
            if (error != null || data == null) {
                sendPendingLoginNotification(errorForErrorCode(-2, null, error));
                return;
            }
            XMLDOMParser parser = new XMLDOMParser(data);
            String token = trimmed(parser.stringFromQuery("/token"));
            if (TextUtils.isEmpty(token)) {
                log("%s sign in refused (%d)", name, response != null ? response.statusCode() : 0);
                // A refused sign in wipes all saved state, so an earlier login on this provider is
                // lost as well.
                clearState();
                // A 503 answer without a token gives -1, while a 200 or 401 gives -7; the message
                // comes from the token element's message attribute.
                sendPendingLoginNotification(errorForErrorCode(response != null && response.statusCode() >= 500 ? -1 : -7,
                        parser.stringFromQuery("/token/@message"), null));
                return;
            }
            loginWithAccessToken(token);
        });
    }

    public void logout() {
        // Drops the subscriber data and every stored value, broadcasting the changes; it neither
        // contacts the server nor touches a pending completion.
        subscriberData = null;
        clearState();
    }

    /**
     * Completes the pending login: with no error if signed in, else a sign in error.
     */
    protected void sendPendingLoginNotification() {
        sendPendingLoginNotification(hasLoggedIn() ? null : errorForErrorCode(-7, null, null));
    }

    protected void sendPendingLoginNotification(AuthError error) {
        // Resets the state and clears the pending completion before running it, so a completion
        // that starts a new login can store its own.
        state = AuthState.Idle;
        PugpigAuthorisationLoginCompletionHandler completion = pendingLoginCompletion;
        pendingLoginCompletion = null;
        if (error != null) {
            log("%s login error %d", name, error.code());
        }
        if (completion != null) {
            completion.run(error);
        }
    }

    protected AuthError errorForErrorCode(int code, String message, Exception originalError) {
        // Every error is built with suppressDisplay false; subclasses can override this method to
        // change that.
        return new AuthError(code, message, originalError, false);
    }

    public boolean isRedirectUrl(Uri uri) {
        // Only a WebLoginProvider can claim a redirect; any other provider gives false.
        return loginProvider instanceof WebLoginProvider && ((WebLoginProvider) loginProvider).isRedirectUrl(uri);
    }

    //
    // Subscription state
    //

    /**
     * Verifies the token, unless signed out, already verifying or after a failure less than a minute ago.
     */
    public void updateSubscriptionStateIfPossible() {
        // A failure at 100 s holds updates back until now() passes 160 s, while a timestamp of 0
        // lets the update run at once.
        if (enabled && hasLoggedIn() && !updatingSubscriptionState
                && (lastUpdateFailedTimestamp == 0 || now() - lastUpdateFailedTimestamp > RetryAfterFailedUpdate)) {
            updateSubscriptionState();
        }
    }

    /**
     * Verifies the token at verify_subscription (renewing a stale one once) and completes the pending login.
     */
    protected void updateSubscriptionState() {
        // Starts with renewing allowed, so a stale token gets one renew attempt.
        verifyToken(true);
    }

    private void verifyToken(final boolean mayRenew) {
        // The token is URL-encoded into the %s of the verify URL; a null token gives an empty
        // parameter.
        URL url = endpointURL(verifyEndpoint, encoded(activeToken));
        if (url == null) {
            updateFailed(errorForErrorCode(-1, null, null));
            return;
        }
        // Set only once a request is actually made; the null-URL path never sets it.
        updatingSubscriptionState = true;
        state = AuthState.Verifying;
        new AsynchronousDownloader(newRequest(url), (response, data, error) -> {
            if (error != null || data == null) {
                updateFailed(errorForErrorCode(-2, null, error));
                return;
            }
            XMLDOMParser parser = new XMLDOMParser(data);
            // This local holds the server's answer and shadows the AuthState field, which stays
            // Verifying until sendPendingLoginNotification.
            String state = parser.stringFromQuery("/subscription/@state");
            String message = parser.stringFromQuery("/subscription/@message");
            log("%s subscription state %s", name, state);

            // A stale answer first triggers a renew; on the second verify, with mayRenew false,
            // stale is treated like unknown and signs out.
            if ("stale".equals(state) && mayRenew) {
                renewToken();
            } else if ("stale".equals(state) || "unknown".equals(state)) {
                signedOutByServer(errorForErrorCode(-7, message, null));
            } else if ("active".equals(state) || "inactive".equals(state) || "suspended".equals(state)) {
                // An issues element with no issue children yields an empty list, which grants
                // nothing but still makes hasIssueGrants true; without the element the list is
                // null and access rests on the subscription flag.
                boolean hasIssues = parser.stringFromQuery("/subscription/issues") != null;
                ArrayList<String> issues = hasIssues ? parser.stringsFromXPath("/subscription/issues/issue") : null;
                if (issues == null && hasIssues)
                    issues = new ArrayList<>();
                boolean hasUserInfo = parser.stringFromQuery("/subscription/userinfo") != null;

                // Everything is stored before the completion runs, and inactive and suspended both
                // count as not active.
                setActiveSubscriptionMessage(message);
                setActiveUserInfo(hasUserInfo ? parser.categoriesFromQuery("/subscription/userinfo/category") : null);
                setAllowedIssues(issues);
                setSubscriptionActive("active".equals(state));
                // A good answer clears both the failure hold and the in-progress guard.
                setLastUpdateFailedTimestamp((float) 0);
                updatingSubscriptionState = false;

                // An inactive answer that grants issue-1 completes successfully, while an inactive
                // answer with no issues completes with -4 and the server message; in both cases
                // the new state has already been saved.
                boolean hasAccess = subscriptionActive || (issues != null && !issues.isEmpty());
                sendPendingLoginNotification(hasAccess ? null : errorForErrorCode(-4, message, null));
            } else {
                // Any other state, or none, counts as a failed update: the stored state is kept
                // and retries wait a minute.
                updateFailed(errorForErrorCode(-1, message, null));
            }
        });
    }

    /**
     * Renews the token with the login provider if it renews, else at renew_token, then verifies the new token.
     */
    private void renewToken() {
        // A login provider that also implements RenewProvider renews in place of renew_token; its
        // error text becomes the message, and an IOException maps to -2 and anything else to -7.
        if (loginProvider instanceof RenewProvider) {
            ((RenewProvider) loginProvider).renewTokenWithCompletionHandler(activeToken, (accessToken, error, exception) ->
                    renewed(accessToken, errorForErrorCode(exception instanceof IOException ? -2 : -7, error, exception)));
            return;
        }

        URL url = endpointURL(renewTokenEndpoint, encoded(activeToken));
        if (url == null) {
            // Without a renew_token URL the stale token is kept and the update counts as failed.
            updateFailed(errorForErrorCode(-1, null, null));
            return;
        }
        new AsynchronousDownloader(newRequest(url), (response, data, error) -> {
            if (error != null || data == null) {
                renewed(null, errorForErrorCode(-2, null, error));
                return;
            }
            XMLDOMParser parser = new XMLDOMParser(data);
            // As with sign_in, a 5xx answer without a token gives -1 and any other answer -7; the
            // error is built even when a token came back, and renewed then ignores it.
            renewed(trimmed(parser.stringFromQuery("/token")), errorForErrorCode(response != null && response.statusCode() >= 500 ? -1 : -7,
                    parser.stringFromQuery("/token/@message"), null));
        });
    }

    private void renewed(String token, AuthError failure) {
        // A new token is verified once more with renewing off, so a token that is still stale
        // after renewal signs out rather than looping.
        if (!TextUtils.isEmpty(token)) {
            log("%s token renewed", name);
            setActiveToken(token);
            verifyToken(false);
        } else if (failure.code() == -7) {
            signedOutByServer(failure);
        } else {
            updateFailed(failure);
        }
    }

    // the server no longer knows the token
    private void signedOutByServer(AuthError error) {
        log("%s token refused, signing out", name);
        // Clears the guard first; clearState then removes the token, so no verify can start again
        // until a new login.
        updatingSubscriptionState = false;
        clearState();
        sendPendingLoginNotification(error);
    }

    // the state is kept as it was
    private void updateFailed(AuthError error) {
        updatingSubscriptionState = false;
        // The timestamp makes updateSubscriptionStateIfPossible wait RetryAfterFailedUpdate
        // seconds; an explicit login resets it to 0.
        setLastUpdateFailedTimestamp(now());
        sendPendingLoginNotification(error);
    }

    //
    // Edition credentials
    //

    /**
     * Asks edition_credentials for the credentials of the product, with the token.
     */
    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        // Only the Products constructor sets editionCredentialsEndpoint, so providers made with
        // the no-arg constructor get -1 when logged in and -7 when not.
        URL url = hasLoggedIn() && !TextUtils.isEmpty(editionCredentialsEndpoint)
                ? URLUtils.URLWithString(StringUtils.machineFormat(editionCredentialsEndpoint, encoded(activeToken), encoded(productIdentifier)))
                : null;
        if (url == null) {
            handler.run(productIdentifier, null, null, null, errorForErrorCode(hasLoggedIn() ? -1 : -7, null, null));
            return;
        }
        log("%s edition credentials for %s", name, productIdentifier);
        // runWithCredentialsResponse parses the answer and calls the handler's run, so every
        // outcome reaches the handler.
        new AsynchronousDownloader(newRequest(url), (response, data, error) -> handler.runWithCredentialsResponse(productIdentifier, data, error));
    }

    /**
     * Feed-wide credentials to go with the token: none of the auth answers above carries them.
     */
    public String globalCredentials() {
        // Returns null here; a subclass can override it.
        return null;
    }

    //
    // Receipts
    //

    /**
     * Posts the store receipt with the token to the receipt endpoint, then verifies the token again.
     * @param completion gets null on success, else the error
     */
    public void linkTokenAndReceiptWithServer(String receipt, IRunnableWith<Exception> completion) {
        // A missing endpoint is reported as -1 before the login check, so -7 means the endpoint
        // exists but there is no token or no receipt.
        URL url = TextUtils.isEmpty(registerReceiptEndpoint) ? null : URLUtils.URLWithString(registerReceiptEndpoint);
        if (url == null || !hasLoggedIn() || receipt == null) {
            completion.run(errorForErrorCode(url == null ? -1 : -7, null, null));
            return;
        }

        URLRequest request = newRequest(url);
        request.setHTTPMethod("POST");
        request.setHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("token", activeToken)
                .appendQueryParameter("receipt", Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipt, "UTF-8"), Base64.NO_WRAP));
        // defaultParams is appended directly to the body, e.g. token=a&receipt=b followed by
        // &app=x.
        request.setHTTPBody(StringUtils.stringDataUsingEncoding(form.build().getEncodedQuery() + defaultParams, "UTF-8"));

        log("%s linking receipt", name);
        new AsynchronousDownloader(request, (response, data, error) -> {
            // A transport error reaches the completion as it is, not wrapped in an AuthError.
            if (error != null) {
                completion.run(error);
                return;
            }
            int status = response != null ? response.statusCode() : 0;
            // Any status outside 200-299 fails with -1 and the message attribute of the answer's
            // root element, if there is one.
            if (status < 200 || status >= 300) {
                String message = data != null ? new XMLDOMParser(data).stringFromQuery("/*/@message") : null;
                completion.run(errorForErrorCode(-1, message, null));
                return;
            }
            // Success is reported before the re-verify, which then runs with no pending completion
            // unless a login has stored one.
            completion.run(null);
            updateSubscriptionState();
        });
    }

    //
    // Requests
    //

    private URL endpointURL(String endpoint, String parameter) {
        // Without an endpoint no URL is built, and callers map that to -1.
        if (TextUtils.isEmpty(endpoint)) {
            return null;
        }
        // Every %s gets the parameter and defaultParams goes on the end, so
        // verify_subscription/?token=%s with abc and &x=1 becomes
        // verify_subscription/?token=abc&x=1.
        return URLUtils.URLWithString(endpoint.replace("%s", parameter != null ? parameter : "") + defaultParams);
    }

    private static String encoded(String value) {
        // null becomes "", so the %s is filled with nothing rather than the text null.
        return value != null ? Uri.encode(value) : "";
    }

    private static String trimmed(String value) {
        // Keeps null as null, so callers' TextUtils.isEmpty checks still catch a missing token.
        return value != null ? value.trim() : null;
    }

    private void log(String format, Object... args) {
        // Products providers log through PPLog, the others through App.getLog().
        if (products)
            PPLog.Log("Pugpig Auth - " + format, args);
        else
            App.getLog().d("Pugpig Auth - " + format, args);
    }

    private URLRequest newRequest(URL url) {
        URLRequest request = new URLRequest(url, false, 30f);
        // Products providers get the bare request; the others also send the web view's User-Agent
        // and, when the active bundle has a locale tag, Accept-Language.
        if (products)
            return request;
        request.setHTTPHeaderField("User-Agent", WebViewHelper.getUserAgent());
        if (BoltBundle.activeBundle != null && !TextUtils.isEmpty(BoltBundle.activeBundle.localeTag)) {
            request.setHTTPHeaderField("Accept-Language", BoltBundle.activeBundle.localeTag);
        }
        return request;
    }
}
