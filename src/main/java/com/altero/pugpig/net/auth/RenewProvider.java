/*
 * Contract for renewing an access token asynchronously, reporting a new token, an error message or
 * an exception.
 */
package com.altero.pugpig.net.auth;

public interface RenewProvider {

    interface CompletionHandler {
        void run(String accessToken, String error, Exception exception);
    }

    void renewTokenWithCompletionHandler(String accessToken, final CompletionHandler completion);
}
