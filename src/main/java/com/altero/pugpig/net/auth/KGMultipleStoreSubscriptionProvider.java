/*
 * Holds one store's authorisation handler, together with the SKU list and subscription entries
 * parsed from product dictionaries. The multi-store class reads these package-private fields
 * directly and calls availableSubscriptions to get the entries not marked unavailable.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/*
 This class contains a StoreSubscriptionAuthorization instance for a specific back end store and its
 set of supported SKUs.  The methods contained in this class affect only that specific back
 end store.
 */

public class KGMultipleStoreSubscriptionProvider {

    StoreSubscriptionAuthorization authorisationHandler;
    String store;
    ArrayList<String> subscriptionSkus = new ArrayList<String>();
    private ArrayList<KGMultipleStoreSubscription> subscriptions = new ArrayList<KGMultipleStoreSubscription>();

    KGMultipleStoreSubscriptionProvider(String aStore, ArrayList<Dictionary> subscriptionData) {
        // Lowercased so lookups by store name see one form.
        store = aStore.toLowerCase();

        for (Dictionary object : subscriptionData) {
            String identifier = (String) object.objectForCaseInsensitiveStringKey("Identifier");
            // Entries with a missing or empty Identifier are left out of both the SKU list and the
            // subscriptions.
            if (identifier == null || identifier.isEmpty()) continue;
            subscriptionSkus.add(identifier);
            // A missing Available key counts as available; only a present key that reads false
            // excludes the subscription.
            boolean available = object.objectForCaseInsensitiveStringKey("Available") == null || object.boolForKey("Available");
            String name = (String) object.objectForCaseInsensitiveStringKey("Name");
            KGMultipleStoreSubscription newSubscription = new KGMultipleStoreSubscription(identifier, name, available);
            subscriptions.add(newSubscription);
        }
    }

    ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        // A new list is built on each call, so callers never hold the internal subscriptions list.
        ArrayList<KGMultipleStoreSubscription> availableSubs = new ArrayList<KGMultipleStoreSubscription>();

        for (KGMultipleStoreSubscription subscription : subscriptions) {
            if (!subscription.available) continue;
            availableSubs.add(subscription);
        }

        return availableSubs;
    }
}
