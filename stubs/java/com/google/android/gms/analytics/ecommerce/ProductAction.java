// Stand-in for com.google.android.gms:play-services-analytics (Google Analytics v4), which no registry serves.
// The e-commerce action of a hit (e.g. a purchase) and its transaction parameters.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    /**
     * Only the purchase constant is defined here, while the library also defines others such as
     * ACTION_ADD and ACTION_REFUND.
     */
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> params = new HashMap<>();

    public ProductAction(String action) {
        put("&pa", action);
    }

    private ProductAction put(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return this;
    }

    public ProductAction setTransactionId(String transactionId) {
        return put("&ti", transactionId);
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return put("&ta", affiliation);
    }

    public ProductAction setAffiliation(String affiliation) {
        return setTransactionAffiliation(affiliation);
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return put("&tr", String.valueOf(revenue));
    }

    public ProductAction setRevenue(double revenue) {
        return setTransactionRevenue(revenue);
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
