/*
 * Extends PugpigAuthorisation with a server sign-out endpoint, migration of legacy tokens stored
 * under old preference keys, automatic login and a guarded subscription refresh. The inherited
 * state and activeToken fields gate the work: refresh needs an idle state and a token, automatic
 * login needs an idle state, no token, autoLogin set and a reachable network. logout sends a
 * sign-out request to the server before running the base logout.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.net.URLEncoder;

public class PPPugpigAuthorisation extends PugpigAuthorisation {
    public boolean autoLogin;
    public String parameterFormatting;
    public String passwordParameter;
    public String registrationEndpoint;
    public String userIDParameter;
    public String signOutEndpoint;

    public PPPugpigAuthorisation(String baseUrl, String loginEndpoint, String username, String password, String salt, String signOutEndpoint, boolean autoLogin) {
        super(baseUrl, loginEndpoint, username, password, salt, autoLogin);
        this.signOutEndpoint = signOutEndpoint;
    }

    void migrateFromAnyProvider() {
        UserDefaults userDefaults = new UserDefaults();

        String oldPPTokenKey = "KGPPAuthToken";

        // Only the first key that matches is migrated, because the loop breaks after it.
        for (String key : userDefaults.allKeys()) {
            // Legacy keys are the prefix followed by a 32 character hex hash
            int legacyHashSize = "KGPPAuthToken".length() + 32;
            if (key.length() == legacyHashSize && key.startsWith(oldPPTokenKey)) {
                String legacyHash = key.substring(oldPPTokenKey.length());
                // Removing every lowercase hex digit leaves an empty string only when the suffix
                // is all hex, so uppercase or other characters are rejected.
                String reducedString = legacyHash.replaceAll("[abcdef0123456789]", "");
                if (reducedString.length() == 0) {
                    migrateLegacyHash(legacyHash);
                    // After migrating, the inherited forceResetFromSettings is called before the
                    // loop stops.
                    forceResetFromSettings();
                    break;
                }
            }
        }
    }

    private void signOutOfServer() {

        try {
            // Nothing is sent unless both the endpoint and the active token are non-empty.
            if (signOutEndpoint != null && !signOutEndpoint.equals("")) {
                if (activeToken != null && !activeToken.equals("")) {

                    // The token is URL-encoded and substituted into the endpoint pattern through
                    // machineFormat.
                    String encodedToken = URLEncoder.encode(activeToken, "UTF-8");
                    URL url = URLUtils.URLWithString(StringUtils.machineFormat(signOutEndpoint, encodedToken));
                    URLRequest request = new URLRequest(url, false, 30.0f);
                    // The completion handler ignores the response, so the sign-out result has no
                    // effect on local state.
                    new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
                        @Override
                        public void run(URLResponse response, byte[] data, Exception error) {

                        }
                    });
                }
            }
        }
        catch (Exception ex) {
        }
    }
    public String activeToken() {
        return activeToken;
    }

    void setUserIDParameter(String userIDParameter) {
        this.userIDParameter = userIDParameter;
    }

    void setPasswordParameter(String passwordParameter) {
        this.passwordParameter = passwordParameter;
    }

    void setParameterFormatting(String parameterFormatting) {
        this.parameterFormatting = parameterFormatting;
    }

    public boolean hasValidToken() {
        // An empty string counts as no token, as null does.
        return  activeToken != null && activeToken.length() != 0;
    }

    public void updateSubscriptionStateIfPossible() {
        // A refresh is started only when no other auth work is in progress and a token exists.
        if (state == AuthState.Idle && hasValidToken()) {
            updateSubscriptionState();
        }
    }


    // Send login request if all of below is true
    // 1) It's idle
    // 2) We have no auth token and flag for auto login is set to true
    // 3) There is an internet connection
    public void loginAutomaticallyIfPossible() {

        // If there is no internet/network connection then don't try a request
        if (state == AuthState.Idle && autoLogin && !hasValidToken() && NetworkReachability.isNetworkReachable()) {
            Dictionary parameters = new Dictionary();

            if (userIDParameter != null)
                parameters.setObject("LOCATION", userIDParameter);

            if (passwordParameter != null)
                parameters.setObject("LOCATION", passwordParameter);

            // Failures are only logged; the caller is not told about them.
            loginWithSubscriberData(parameters, authError -> {
                if (authError != null) {
                    PPLog.Log("automatic sign-in failed: %s", authError.toString());
                }
            });
        }
    }

    @Override
    public void logout() {
        // Sign out of server
        signOutOfServer();

        // Runs after signOutOfServer, so the request is built from the token as it stands before
        // the base logout.
        super.logout();
    }
}
