package com.altero.pugpigbolt.net.analytics;

/**
 * An analytics provider that accepts an auth token
 */
public interface AnalyticsAuthToken extends Analytics {

    /**
     * Passes an auth token to this provider. How the token is used is up to the implementation.
     */
    void setAuthToken(String authToken);

}
