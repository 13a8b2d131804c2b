/*
 * Declares what a store-backed authorisation offers beyond Authorisation: whether the user is
 * subscribed, purchase by product identifier, the encoded receipt, and each identifier's price,
 * introductory offer, free trial and subscription period.
 */
package com.altero.pugpig.net.auth;

/** A store's subscriptions: their prices and offers, the user's subscription, and buying one. */
public interface StoreSubscriptionAuthorization extends Authorisation {
    boolean isSubscribed();

    boolean hasPreviouslyOwned(String identifier);

    void subscribe(String identifier);

    String encodedReceiptData();

    String price(String identifier);

    String priceCurrency(String identifier);

    double priceValue(String identifier);

    String introductoryPrice(String identifier);

    String introductoryPricePeriod(String identifier);

    int introductoryPriceCycles(String identifier);

    String freeTrialPeriod(String identifier);

    String subscriptionPeriod(String identifier);
}
