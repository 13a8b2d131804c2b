/*
 * Builds a dialog that lists the shared purchases manager's available subscriptions and buys the
 * one tapped. Each row's index matches its place in the subscriptions list, so the click handler
 * maps which straight back to that subscription's sku.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/** The subscribe popup: the store's available subscriptions with their prices; choosing one buys it. */
public class SubscriptionModalPopup {

    /** Shows the popup over the top screen: PPPurchasesManager.buySubscription's default. */
    public static class Factory implements Runnable {
        @Override
        public void run() {
            final PPPurchasesManager manager = PPPurchasesManager.sharedManager();
            final ArrayList<KGMultipleStoreSubscription> subscriptions = manager.availableSubscriptions();
            String[] items = new String[subscriptions.size()];
            for (int i = 0; i < items.length; i++) {
                KGMultipleStoreSubscription subscription = subscriptions.get(i);
                // A subscription without a description is listed by its sku.
                String name = TextUtils.isEmpty(subscription.description) ? subscription.sku : subscription.description;
                String price = manager.priceStringForSubscription(subscription.sku);
                // A row without a price shows only the name, for example "Monthly" rather than
                // "Monthly - 4.99".
                items[i] = TextUtils.isEmpty(price) ? name : name + " - " + price;
            }
            // The dialog is built on the top activity, and Cancel simply dismisses it without
            // buying.
            new AlertDialog.Builder(Application.topActivity())
                    .setTitle(StringUtils.getLocalizedString("pugpig_title_settings_subscribe", "Subscriptions"))
                    .setItems(items, (dialog, which) -> manager.buySubscription(subscriptions.get(which).sku))
                    .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), null)
                    .show();
        }
    }
}
