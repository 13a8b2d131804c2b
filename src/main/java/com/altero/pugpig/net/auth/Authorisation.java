package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * A source of access: a Pugpig auth server, a voucher or a store.
 * Changes are broadcast as AuthorisationUpdated with a "type" extra of {@link ChangeType} (Bolt), or posted as
 * KGAuthChangeNotification with the type in its user info (Products).
 */
public interface Authorisation {
    enum ChangeType {
        access,
        userinfo,
        purchase,
        subscribe,
        login,
        restore,
        error
    }

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    default boolean hasPurchasedSubscription() {
        return false;
    }

    default Dictionary userInfo() {
        return null;
    }

    default void setDefaultParams(String defaultParams) {
    }

    /** The scheme of the edition category that holds this source's product id; null: the edition's uuid is its id. */
    default String key() {
        return null;
    }

    /** Asks for the credentials that open the product's content: the handler gets them, or the error. */
    default void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        handler.run(productIdentifier, null, null, null, new AuthError(-5));
    }
}
