package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * A source of access: a Pugpig auth server, a voucher or a store.
 * Changes are broadcast as AuthorisationUpdated with a "type" extra of {@link ChangeType}.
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

    boolean hasPurchasedSubscription();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    Dictionary userInfo();

    void setDefaultParams(String defaultParams);
}
