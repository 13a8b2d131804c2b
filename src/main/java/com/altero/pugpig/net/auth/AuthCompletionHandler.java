package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.XMLDOMParser;

/** Gets the credentials that an Authorisation found for a product (user and password, or headers), or its error. */
public interface AuthCompletionHandler {
    void run(String productIdentifier, String userID, String password, Dictionary authorisationHeaders, AuthError error);

    /**
     * Runs with an edition_credentials answer: &lt;credentials&gt; with userid and password, or header elements; else
     * its error status (PurchaseCancelled -3, SubscriptionExpired -4, otherwise -1), or -2 without an answer.
     * @return whether it ran with credentials
     */
    default boolean runWithCredentialsResponse(String productIdentifier, byte[] data, Exception error) {
        if (data == null || error != null) {
            run(productIdentifier, null, null, null, new AuthError(-2, null, error, false));
            return false;
        }
        XMLDOMParser parser = new XMLDOMParser(data);
        String userID = parser.stringFromQuery("/credentials/userid");
        String password = parser.stringFromQuery("/credentials/password");
        Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
        if ((!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(password)) || (headers != null && headers.count() > 0)) {
            run(productIdentifier, userID, password, headers, null);
            return true;
        }
        String status = parser.stringFromQuery("/error/@status");
        if (status == null)
            status = parser.stringFromQuery("/credentials/error/@status");
        int code = "PurchaseCancelled".equalsIgnoreCase(status) ? -3 : "SubscriptionExpired".equalsIgnoreCase(status) ? -4 : -1;
        run(productIdentifier, null, null, null, new AuthError(code, parser.stringFromQuery("/credentials/error/@message"), null, false));
        return false;
    }
}
