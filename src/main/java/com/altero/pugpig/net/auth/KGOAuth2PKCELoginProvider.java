/*
 * Signs in through a browser-based authorization-code flow with a code challenge, and keeps the
 * session alive with a refresh token. loginWithCompletionHandler creates a random verifier, stores
 * it in codeVerifier and adds its SHA-256 challenge to the URI chosen for the session type, then
 * hands off to the parent web login. When the callback URL arrives, continueWithCallbackUrl posts
 * the returned code plus that same verifier to the token exchange endpoint, so the two calls must
 * happen in that order on the same instance. Both the exchange and renewTokenWithCompletionHandler
 * save any refresh token into lazily opened preferences, which renewal reads back.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KGOAuth2PKCELoginProvider extends WebLoginProvider implements RenewProvider {
        /**
         * Endpoint that receives both the code exchange POST and the refresh POST.
         */
        private final URL tokenExchangeURL;
        /**
         * Extra form fields from configuration, placed first in every token request body.
         */
        private final Map<String, String> tokenExchangeQueryParams;
        /**
         * Null until the first login; each new login attempt replaces it, so a callback is always
         * paired with the most recent attempt's verifier.
         */
        private String codeVerifier = null;
        private final SecureRandom secureRandom;
        /**
         * Cached by getSharedPreferences and null until first use.
         */
        private SharedPreferences _sharedPreferences;

        public KGOAuth2PKCELoginProvider(BoltConfig.PKCEAuthConfig pkceAuthConfig) {
                super(pkceAuthConfig);
                tokenExchangeURL = pkceAuthConfig.tokenExchangeEndpoint;
                tokenExchangeQueryParams = pkceAuthConfig.tokenExchangePostParams;
                secureRandom = new SecureRandom();
        }

        /**
         * Opens an encrypted store on the first call and caches it, so later calls return the
         * cache. On a successful open, a refresh token still held in the app's plain preferences
         * is copied across if the encrypted store has none, and the plain copy is then deleted. If
         * key creation or opening throws, the failure is reported and the plain preferences are
         * cached instead, so tokens are still persisted, but unencrypted.
         */
        private SharedPreferences getSharedPreferences() {
                if (_sharedPreferences != null) {
                        return _sharedPreferences;
                }
                try {
                        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                        _sharedPreferences = EncryptedSharedPreferences.create(
                                "oidc_store",
                                masterKeyAlias,
                                App.getContext(),
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                        String refreshToken = _sharedPreferences.getString("refresh_token", null);

                        // Migrate a refresh token left in the plain shared preferences
                        if (refreshToken == null) {
                                String refreshTokenMigration = App.getSharedPreferences().getString("refresh_token", null);
                                if (refreshTokenMigration != null) {
                                        _sharedPreferences.edit()
                                                .putString("refresh_token", refreshTokenMigration)
                                                .commit();
                                }
                        }
                        // Runs whether or not a token was migrated, so the plain copy is cleared
                        // each time the encrypted store is first opened.
                        App.getSharedPreferences().edit().remove("refresh_token").commit();

                } catch (GeneralSecurityException | IOException e) {
                        App.trackNonFatalException(e);
                        // The plain store becomes the cache, so the encrypted open is not retried
                        // for this instance.
                        _sharedPreferences = App.getSharedPreferences();
                }
                return _sharedPreferences;
        }

        @Override
        public Intent loginWithCompletionHandler(Context context,
                                                 PugpigAuthorisation.AuthSessionType authSessionType,
                                                 LoginProvider.CompletionHandler completion) {
                // 32 random bytes give a 43-character verifier: 256 bits at 6 bits per Base64
                // character rounds up to 43, with no padding or line breaks and URL-safe
                // characters.
                byte[] randomBytes = new byte[32];
                secureRandom.nextBytes(randomBytes);
                codeVerifier = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                // The challenge is the SHA-256 of the verifier's bytes in the same encoding; the
                // 32-byte digest likewise becomes 43 characters.
                final String codeChallenge = Base64.encodeToString(DataUtils.SHA256Digest(codeVerifier.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                // Only one URI receives the challenge. requiredAuth and register fall back to
                // signInUri when their own URI is null or its text is empty. Because
                // appendCodeChallenge replaces rather than adds, repeated logins do not pile up
                // challenges on the overwritten URI fields.
                switch(authSessionType) {
                        case signIn:
                                signInUri = appendCodeChallenge(signInUri, codeChallenge);
                                break;
                        case requiredAuth:
                                if (requiredAuthUri != null && !TextUtils.isEmpty(requiredAuthUri.toString())) {
                                        requiredAuthUri = appendCodeChallenge(requiredAuthUri, codeChallenge);
                                } else {
                                        signInUri = appendCodeChallenge(signInUri, codeChallenge);
                                }
                                break;
                        case register:
                                if (registerUri != null && !TextUtils.isEmpty(registerUri.toString())) {
                                        registerUri = appendCodeChallenge(registerUri, codeChallenge);
                                } else {
                                        signInUri = appendCodeChallenge(signInUri, codeChallenge);
                                }
                                break;
                        default:
                                break;
                }
                // The rest of the login, including the returned intent, is left to the parent.
                return super.loginWithCompletionHandler(context, authSessionType, completion);
        }

        /**
         * Replaces any code_challenge already present on the URI with our own, keeping all other
         * query parameters.
         * @param uri Original URI passed to be used as a sign-in
         * @param codeChallenge proposed codeChallenge we want to add instead
         * @return modified URI
         */
        private Uri appendCodeChallenge(Uri uri, String codeChallenge) {
                Uri.Builder uriBuilder = uri.buildUpon();
                // Rebuilds the query from scratch: for example ?client_id=a&code_challenge=old
                // becomes ?client_id=a&code_challenge=new. Each name is kept once with only its
                // first value, since getQueryParameter returns the first match.
                uriBuilder.clearQuery();
                Set<String> queryParameterNames = uri.getQueryParameterNames();
                for (String queryParameterName : queryParameterNames) {
                        if (!queryParameterName.equals("code_challenge")) {
                                uriBuilder.appendQueryParameter(queryParameterName, uri.getQueryParameter(queryParameterName));
                        }
                }
                // Appended last, so the challenge always ends the query.
                uriBuilder.appendQueryParameter("code_challenge", codeChallenge);

                return uriBuilder.build();
        }

        @Override
        protected void continueWithCallbackUrl(String callbackUrl, final LoginProvider.CompletionHandler completion) {
                // Only the code parameter of the callback is read.
                Uri ur = Uri.parse(callbackUrl);
                String code = ur.getQueryParameter("code");

                URLRequest pkceLoginExchange = new URLRequest(tokenExchangeURL);
                pkceLoginExchange.setHTTPMethod("POST");
                Uri.Builder formBuilder = formBuilderWithDefaults();

                formBuilder.appendQueryParameter("grant_type", "authorization_code");
                formBuilder.appendQueryParameter("code", code);
                // Must be the verifier from the login that produced this callback, because its
                // SHA-256 has to match the challenge sent at login.
                formBuilder.appendQueryParameter("code_verifier", this.codeVerifier);

                // The form is encoded through the builder's query. For example, defaults
                // {client_id=a} give
                // client_id=a&grant_type=authorization_code&code=...&code_verifier=..., which is
                // sent as UTF-8 bytes.
                pkceLoginExchange.setHTTPBody(StringUtils.stringDataUsingEncoding(formBuilder.build().getEncodedQuery(), "UTF-8"));

                new AsynchronousDownloader(pkceLoginExchange, new AsynchronousDownloadCompletionHandler() {
                        @Override
                        public void run(URLResponse response, byte[] data, Exception errorData) {
                                // Each branch calls completion exactly once and returns: transport
                                // error, empty body, bad JSON, or success.
                                if (errorData != null) {
                                        App.getLog().d("PKCE login error: ", errorData.getLocalizedMessage());
                                        completion.run(null, errorData);
                                        return;
                                }

                                if (data == null) {
                                        App.getLog().d("PKCE login error: empty response");
                                        completion.run(null, new Exception("No data"));
                                        return;
                                }

                                // Exchange for creds
                                String accessToken;
                                try {
                                        JSONObject loginResult = new JSONObject(new String(data));
                                        // getString throws if access_token is absent, so a reply
                                        // without it ends in the JSON error branch.
                                        accessToken = loginResult.getString("access_token");
                                        String refreshToken = JSONUtils.string(loginResult, "refresh_token");
                                        // Only a null value is skipped here, so an empty string
                                        // would be stored; renewal skips empty values as well.
                                        if (refreshToken != null) {
                                                getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                                        }
                                } catch (JSONException jsonException) {
                                        completion.run(null, jsonException);
                                        return;
                                }
                                completion.run(accessToken, null);
                        }
                });
        }

        @Override
        public void renewTokenWithCompletionHandler(String _accessToken, final RenewProvider.CompletionHandler completion) {
                String refreshToken = getSharedPreferences().getString("refresh_token", null);
                // With no stored token, null or empty, renewal fails at once with an error message
                // and sends no request.
                if (TextUtils.isEmpty(refreshToken)) {
                        completion.run(null, "No refresh_token", null);
                        return;
                }

                URLRequest pkceLoginExchange = new URLRequest(tokenExchangeURL);
                pkceLoginExchange.setHTTPMethod("POST");
                Uri.Builder formBuilder = formBuilderWithDefaults();

                // Same endpoint and default fields as the code exchange, but with the refresh
                // grant.
                formBuilder.appendQueryParameter("grant_type", "refresh_token");
                formBuilder.appendQueryParameter("refresh_token", refreshToken);

                pkceLoginExchange.setHTTPBody(StringUtils.stringDataUsingEncoding(formBuilder.build().getEncodedQuery(), "UTF-8"));

                new AsynchronousDownloader(pkceLoginExchange, new AsynchronousDownloadCompletionHandler() {
                        @Override
                        public void run(URLResponse response, byte[] data, Exception errorData) {
                                if (errorData != null) {
                                        App.getLog().d("PKCE renew error: ", errorData.getLocalizedMessage());
                                        // Failures go in the exception argument; the error-message
                                        // argument is used only for the missing-token case above.
                                        completion.run(null, null, errorData);
                                        return;
                                }

                                if (data == null) {
                                        App.getLog().d("PKCE renew error: empty response");
                                        completion.run(null, null, new Exception("No data"));
                                        return;
                                }

                                // Swap for creds
                                String accessToken;
                                try {
                                        JSONObject loginResult = new JSONObject(new String(data));
                                        accessToken = loginResult.getString("access_token");
                                        String newRefreshToken = JSONUtils.string(loginResult, "refresh_token");
                                        // The stored token is replaced only when the server sends
                                        // a non-empty new one; otherwise the old one stays for the
                                        // next renewal.
                                        if (!TextUtils.isEmpty(newRefreshToken)) {
                                                getSharedPreferences().edit().putString("refresh_token", newRefreshToken).commit();
                                        }
                                } catch (JSONException jsonException) {
                                        completion.run(null, null, jsonException);
                                        return;
                                }
                                completion.run(accessToken, null, null);
                        }
                });
        }

        /**
         * Starts each request body with the configured fields in the map's iteration order;
         * callers then append their grant-specific fields.
         */
        private Uri.Builder formBuilderWithDefaults() {
                Uri.Builder formBuilder = new Uri.Builder();

                for (Map.Entry<String, String> stringStringEntry : tokenExchangeQueryParams.entrySet()) {
                        formBuilder.appendQueryParameter(stringStringEntry.getKey(), stringStringEntry.getValue());
                }

                return formBuilder;
        }
}
