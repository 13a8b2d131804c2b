package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * Subclass of {@link WebLoginProvider} which takes the access token
 * straight from the callback URL's query parameters.
 */
public class ImplicitFlowWithRenewableAccessTokenWebLoginProvider extends WebLoginProvider {
    public ImplicitFlowWithRenewableAccessTokenWebLoginProvider(BoltConfig.WebAuthConfig webAuthConfig) {
        super(webAuthConfig);
    }

    @Override
    protected void continueWithCallbackUrl(String callbackUrl, final LoginProvider.CompletionHandler completion) {
        Uri uri = Uri.parse(callbackUrl);
        // The token is read from the query parameter named by redirectUrlTokenParameterName. If it
        // is absent, the completion gets a null token and no error.
        String accessToken = uri.getQueryParameter(redirectUrlTokenParameterName);
        completion.run(accessToken, null);
    }
}
