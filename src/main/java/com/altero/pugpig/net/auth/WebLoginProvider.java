package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.net.URL;

/**
 * Signs in through a web page: opens the sign-in, register or required-auth page in
 * {@link WebLoginProviderManagementActivity} and completes from the callback URL the page redirects to
 * (callback scheme, host and path from the config).
 */
public abstract class WebLoginProvider implements LoginProvider {

    /**
     * The original error of a login the user left without reaching the callback URL.
     */
    public static class CancelledException extends Exception {
        public CancelledException() {
            super("Sign in cancelled");
        }
    }

    // the provider whose login page is open, completed or cancelled by WebLoginProviderManagementActivity
    private static WebLoginProvider pendingProvider;

    protected Uri signInUri;
    protected Uri requiredAuthUri;
    protected Uri registerUri;
    protected String redirectUrlTokenParameterName;
    private final String callbackScheme;
    private final String callbackHost;
    private final String callbackPath;
    private LoginProvider.CompletionHandler pendingCompletion;

    public WebLoginProvider(BoltConfig.WebAuthConfig webAuthConfig) {
        this(uriFromURL(webAuthConfig.signInURL), uriFromURL(webAuthConfig.requiredAuthURL), uriFromURL(webAuthConfig.registerURL),
                webAuthConfig.callbackScheme, webAuthConfig.callbackHost, webAuthConfig.callbackPath, webAuthConfig.callbackParamName);
    }

    /**
     * @param params the provider parameters, named as in the Bolt config: sign_in_url, required_auth_url, register_url,
     *               callback_scheme, callback_host, callback_path, callback_param_name
     */
    public WebLoginProvider(Dictionary params) {
        this(uriFromString((String) params.objectForKey("sign_in_url")), uriFromString((String) params.objectForKey("required_auth_url")),
                uriFromString((String) params.objectForKey("register_url")), (String) params.objectForKey("callback_scheme"),
                (String) params.objectForKey("callback_host"), (String) params.objectForKey("callback_path"),
                (String) params.objectForKey("callback_param_name"));
    }

    private WebLoginProvider(Uri signInUri, Uri requiredAuthUri, Uri registerUri, String callbackScheme, String callbackHost, String callbackPath, String redirectUrlTokenParameterName) {
        this.signInUri = signInUri;
        this.requiredAuthUri = requiredAuthUri;
        this.registerUri = registerUri;
        this.callbackScheme = callbackScheme;
        this.callbackHost = callbackHost;
        this.callbackPath = callbackPath;
        this.redirectUrlTokenParameterName = redirectUrlTokenParameterName;
    }

    private static Uri uriFromURL(URL url) {
        return url != null ? Uri.parse(url.toExternalForm()) : null;
    }

    private static Uri uriFromString(String url) {
        return !TextUtils.isEmpty(url) ? Uri.parse(url) : null;
    }

    private static boolean isEmpty(Uri uri) {
        return uri == null || TextUtils.isEmpty(uri.toString());
    }

    /**
     * @return the intent of the screen that opens the page for the session type (register and required auth fall
     * back to the sign-in page), or null when there is no sign-in page. A login still pending is cancelled.
     */
    @Override
    public Intent loginWithCompletionHandler(Context context, PugpigAuthorisation.AuthSessionType authSessionType, LoginProvider.CompletionHandler completion) {
        Uri uri = signInUri;
        if (authSessionType == PugpigAuthorisation.AuthSessionType.register && !isEmpty(registerUri)) {
            uri = registerUri;
        } else if (authSessionType == PugpigAuthorisation.AuthSessionType.requiredAuth && !isEmpty(requiredAuthUri)) {
            uri = requiredAuthUri;
        }
        if (isEmpty(uri)) {
            return null;
        }

        cancelPendingLogin();
        pendingCompletion = completion;
        pendingProvider = this;
        return WebLoginProviderManagementActivity.createStartIntent(context, uri);
    }

    /**
     * @return true if the uri has the callback scheme, host and path of this provider
     */
    public boolean isRedirectUrl(Uri uri) {
        if (uri == null || TextUtils.isEmpty(callbackScheme) || !callbackScheme.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        if (!TextUtils.isEmpty(callbackHost) && !callbackHost.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        return TextUtils.isEmpty(callbackPath) || trimSlashes(callbackPath).equals(trimSlashes(uri.getPath()));
    }

    private static String trimSlashes(String path) {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    @Override
    public boolean handleAuthorisationRedirectUrl(Uri uri) {
        if (pendingCompletion == null || !isRedirectUrl(uri)) {
            return false;
        }
        LoginProvider.CompletionHandler completion = pendingCompletion;
        pendingCompletion = null;
        if (pendingProvider == this) {
            pendingProvider = null;
        }
        continueWithCallbackUrl(uri.toString(), completion);
        return true;
    }

    /**
     * Completes the login from the callback URL: the token is the callback parameter named by the config, in the
     * query or else in the fragment; an "error" parameter fails the login.
     */
    protected void continueWithCallbackUrl(String callbackUrl, final LoginProvider.CompletionHandler completion) {
        Uri uri = Uri.parse(callbackUrl);
        Uri fragment = Uri.parse("?" + (uri.getEncodedFragment() != null ? uri.getEncodedFragment() : ""));
        String accessToken = uri.getQueryParameter(redirectUrlTokenParameterName);
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = fragment.getQueryParameter(redirectUrlTokenParameterName);
        }
        if (!TextUtils.isEmpty(accessToken)) {
            completion.run(accessToken, null);
            return;
        }
        String error = uri.getQueryParameter("error_description");
        if (error == null) error = uri.getQueryParameter("error");
        if (error == null) error = fragment.getQueryParameter("error_description");
        if (error == null) error = fragment.getQueryParameter("error");
        completion.run(null, new Exception(error != null ? error : "No " + redirectUrlTokenParameterName + " in the callback URL"));
    }

    /**
     * Completes the pending login with the redirect uri.
     * @return false if no login is pending or the uri is not the pending provider's redirect
     */
    static boolean completePendingLogin(Uri uri) {
        WebLoginProvider provider = pendingProvider;
        return provider != null && provider.handleAuthorisationRedirectUrl(uri);
    }

    /**
     * Completes the pending login, if any, with a {@link CancelledException}.
     */
    static void cancelPendingLogin() {
        WebLoginProvider provider = pendingProvider;
        pendingProvider = null;
        if (provider != null && provider.pendingCompletion != null) {
            LoginProvider.CompletionHandler completion = provider.pendingCompletion;
            provider.pendingCompletion = null;
            completion.run(null, new CancelledException());
        }
    }
}
