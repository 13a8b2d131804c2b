/*
 * Routes store billing calls across several per-store providers registered through addGoogle and
 * addProvider. Purchase-facing calls (receipt data, prices, available subscriptions, subscribe,
 * offer text) go to the provider whose store matches the inherited findStoreToBuyFrom result.
 * Credential requests and purchase checks go instead to the first registered provider whose
 * handler reports an active subscription, so registration order decides which store wins when
 * several are subscribed. Per-store lists of available subscriptions are cached on first read and
 * cleared when that store is registered. With no matching provider, callers get an empty string,
 * null, 0.0, an empty list, false or an AuthError, depending on the method.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPeriodUtils;
import com.altero.pugpig.util.StringUtils;

import org.threeten.bp.Period;

import java.util.ArrayList;
import java.util.HashSet;

/*
 This class wraps multiple store authorisation handlers.  It defers calls to each of the authorisation
 handlers for different methods.  An array of KGMultipleStoreSubscriptionProvider objects is maintained,
 each of which contains an authorisation handler for a specific back end store.

 For each call, the best store to buy from is determined.  Credential requests and purchase checks use
 the store the user is subscribed to instead.  If no stores are available, an empty string or null is
 returned from the applicable methods.
 */

public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation
{
    /**
     * Providers in registration order; both lookups below return the first match, so when a store
     * is added twice the earlier provider is the one found.
     */
    private final ArrayList<KGMultipleStoreSubscriptionProvider> subscriptionProviders = new ArrayList<KGMultipleStoreSubscriptionProvider>();

    /**
     * Each cache holds the list first returned for that store by availableSubscriptions; null
     * means not yet read, or reset by registering that store again.
     */
    private ArrayList<KGMultipleStoreSubscription> availableGoogleCache;
    private ArrayList<KGMultipleStoreSubscription> availableAmazonCache;
    private ArrayList<KGMultipleStoreSubscription> availableTestStoreCache;

    // This function allows adding a Google subscription receipt handler (GoogleAuthorisation)

    public void addGoogle(GoogleAuthorisation googleAuthorisation, ArrayList<Dictionary> subscriptionProducts)
    {
        // The provider parses the product dictionaries into its SKU list and subscription entries,
        // skipping entries without an Identifier.
        KGMultipleStoreSubscriptionProvider subscriptionProvider = new KGMultipleStoreSubscriptionProvider("google", subscriptionProducts);

        subscriptionProvider.authorisationHandler = googleAuthorisation;
        // Also recorded in the inherited googleAuthorisation field, next to the handler held by
        // the provider.
        this.googleAuthorisation = googleAuthorisation;
        // Reset so the next availableSubscriptions call for Google rebuilds the cached list.
        availableGoogleCache = null;

        subscriptionProviders.add(subscriptionProvider);
    }

    // This function allows adding an Amazon or test store subscription handler

    public void addProvider(String store, String algorithm, ArrayList<Dictionary> subscriptionProducts, String secret)
    {
        // Google needs a ready-made GoogleAuthorisation, so it cannot be built here from algorithm
        // and secret; InstantiationError is an Error, so a catch of Exception will not stop it.
        if (store.equals("google"))
        {
            throw new InstantiationError("Google provider must be added via the addGoogle function");
        }

        KGMultipleStoreSubscriptionProvider subscriptionProvider = new KGMultipleStoreSubscriptionProvider(store, subscriptionProducts);

        // The device identity is handed to the Amazon handler as its app id.
        String appId = DeviceIdentity.deviceIdentity();

        if (store.equals("amazon"))
        {
            // Amazon's handler gets its own HashSet copy of the SKUs, so later changes to the
            // provider's list do not reach it.
            subscriptionProvider.authorisationHandler = new AmazonSubscriptionAuthorisation(algorithm, secret, appId, new HashSet<String>(subscriptionProvider.subscriptionSkus));
            amazonAuthorisation = (AmazonSubscriptionAuthorisation) subscriptionProvider.authorisationHandler;
            availableAmazonCache = null;
        }
        else if (store.equals("teststore"))
        {
            // The test store uses only the first SKU; a product list with no usable Identifier
            // leaves subscriptionSkus empty and get(0) throws IndexOutOfBoundsException.
            subscriptionProvider.authorisationHandler = new TestStoreAuthorisation(subscriptionProvider.subscriptionSkus.get(0));
            availableTestStoreCache = null;
        }

        subscriptionProviders.add(subscriptionProvider);
    }

    // MARK: - Method passthrough

    public String encodedReceiptData()
    {
        // Stays empty when no provider matches the store to buy from.
        String receiptData = "";
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        if (removeProvider != null)
        {
            receiptData = removeProvider.authorisationHandler.encodedReceiptData();
        }
        else
        {
            // storeToBuyFrom is the inherited store value, logged to show which store had no
            // provider.
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", storeToBuyFrom);
        }

        return receiptData;
    }

    @Override
    public String price(String productIdentifier)
    {
        // Stays null when no provider matches, and the handler itself may also return null, logged
        // as "NULL".
        String price = null;
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        if (removeProvider != null)
        {
            price = removeProvider.authorisationHandler.price(productIdentifier);
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s subs price %s -> %s (store: %s)", removeProvider.store, productIdentifier, price == null ? "NULL" : price, storeToBuyFrom);
        }
        else
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", storeToBuyFrom);
        }

        return price;
    }

    @Override
    public String getPriceCurrency(String productIdentifier)
    {
        String priceCurrency = null;
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        if (removeProvider != null)
        {

            priceCurrency = removeProvider.authorisationHandler.priceCurrency(productIdentifier);
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s item price currency %s -> %s (store: %s)", removeProvider.store, productIdentifier, priceCurrency, storeToBuyFrom);
        }
        else
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", storeToBuyFrom);
        }

        return priceCurrency;
    }

    @Override
    public double getPriceValue(String productIdentifier)
    {
        // 0.0 is returned when no provider matches, so callers cannot tell a missing store from a
        // zero price.
        double priceValue = 0.0;
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        if (removeProvider != null)
        {

            priceValue = removeProvider.authorisationHandler.priceValue(productIdentifier);
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s item price value %s -> %s (store: %s)", removeProvider.store, productIdentifier, priceValue, storeToBuyFrom);
        }
        else
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", storeToBuyFrom);
        }

        return priceValue;
    }

    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions()
    {
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        if (removeProvider != null)
        {
            // A new filtered list is built on every call, but it is used only when the cache for
            // that store is still empty.
            ArrayList<KGMultipleStoreSubscription> candidate = removeProvider.availableSubscriptions();
            switch (removeProvider.store)
            {
                case "amazon":
                    if (availableAmazonCache == null)
                        availableAmazonCache = candidate;
                    // The same cached instance is returned each time, so a caller that modifies it
                    // changes what later calls return.
                    return availableAmazonCache;

                case "google":
                    if (availableGoogleCache == null)
                        availableGoogleCache = candidate;
                    return availableGoogleCache;

                case "teststore":
                    if (availableTestStoreCache == null)
                        availableTestStoreCache = candidate;
                    return availableTestStoreCache;
            }
        }
        // Reached when no provider matches or the provider's store is not one of the three cached
        // names; a new empty list is returned each time.
        return new ArrayList<KGMultipleStoreSubscription>();
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler)
    {
        // Here we need to use the subscribed store to perform the authentication, not the best store

        KGMultipleStoreSubscriptionProvider removeProvider = subscribedStore();
        // subscribedStore is used because credentials must come from the store holding the
        // subscription, which may differ from the store to buy from.
        if (removeProvider != null)
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Subscribed store requestCredentialsForProductIdentifier: %s", removeProvider.store);
            removeProvider.authorisationHandler.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
        }
        else
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: No subscribed store");
            // With no subscribed store the completion handler runs at once, on the calling thread,
            // with null results and an AuthError built with -1.
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
        }
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        KGMultipleStoreSubscriptionProvider removeProvider = subscribedStore();
        if (removeProvider == null)
        {
            // No provider reports a subscription, so no product counts as purchased.
            return false;
        }
        // Only the Google handler is asked about the specific product
        if (removeProvider.store.equalsIgnoreCase("google"))
        {
            // Google is asked about the specific product, so one Google subscription does not
            // imply every product.
            return removeProvider.authorisationHandler.hasPurchasedProductIdentifier(productIdentifier);
        }
        // Any other subscribed store treats every product identifier as purchased.
        return true;
    }

    public void subscribe(String productIdentifier)
    {
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        // Logged before the provider check, so the attempt is recorded even when no store is
        // available.
        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s subscription, %s", storeToBuyFrom, productIdentifier);
        if (removeProvider != null)
        {
            removeProvider.authorisationHandler.subscribe(productIdentifier);
        }
        else
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: %s not available", storeToBuyFrom);
        }
    }

    public String offerDescriptionFromSku(String sku)
    {
        // Offer text is chosen in a fixed order: previously owned gives null, then free trial,
        // then pay-as-you-go cycles, then a single up-front introductory price, otherwise null.
        KGMultipleStoreSubscriptionProvider removeProvider = bestSubscriptionProvider();
        StoreSubscriptionAuthorization authorizationHandler = null;
        if (removeProvider != null)
        {
            authorizationHandler = removeProvider.authorisationHandler;
        }

        if (authorizationHandler != null)
        {
            //if user has previously subscribed, dont show any offer
            if (authorizationHandler.hasPreviouslyOwned(sku))
            {
                return null;
            }

            String regularPrice = authorizationHandler.price(sku);
            String ownershipPrice = authorizationHandler.introductoryPrice(sku);
            // Period.ZERO is passed as the fallback, so a missing trial or introductory period
            // counts as zero and fails the isPositive checks below.
            Period ownershipDurationPeriod = PPPeriodUtils.periodFromString(authorizationHandler.freeTrialPeriod(sku), Period.ZERO);
            Period oneCyclePeriod = PPPeriodUtils.periodFromString(authorizationHandler.introductoryPricePeriod(sku), Period.ZERO);
            // Period.multipliedBy scales each unit, so a one-month introductory period with 3
            // cycles gives a three-month cycleDurationPeriod; 0 cycles gives zero and skips the
            // pay-as-you-go case.
            Period cycleDurationPeriod = oneCyclePeriod.multipliedBy(authorizationHandler.introductoryPriceCycles(sku));

            //this is a free trial case

            if (PPPeriodUtils.isPositive(ownershipDurationPeriod))
            {
                // Checked first, so a positive free trial wins over any introductory price.
                return String.format(StringUtils.getLocalizedString("pugpig_action_subscription_freetrial", "Try free for %s"),
                        PPPeriodUtils.durationStringFromPeriod(ownershipDurationPeriod));

            }

            //this is the pay as you go "rental" case

            if (PPPeriodUtils.isPositive(cycleDurationPeriod))
            {
                // The localized string is looked up by key, with the English pattern as the
                // default.
                return String.format(StringUtils.getLocalizedString("pugpig_action_subscription_payg", "%s every %s for %s"),
                        ownershipPrice,
                        PPPeriodUtils.cycleStringFromPeriod(oneCyclePeriod),
                        PPPeriodUtils.durationStringFromPeriod(cycleDurationPeriod),
                        regularPrice);
            }

            // Reached when there is no trial and no positive cycle duration; an introductory price
            // alone still yields an up-front offer over one introductory period.
            if (!TextUtils.isEmpty(ownershipPrice))
            {

                // The store's regular subscription period, zero on fallback, is formatted as a
                // cycle for the up-front text.
                Period standardCyclePeriod = PPPeriodUtils.periodFromString(authorizationHandler.subscriptionPeriod(sku), Period.ZERO);
                return String.format(StringUtils.getLocalizedString("pugpig_action_subscription_payupfront", "%s for %s"),
                        ownershipPrice,
                        PPPeriodUtils.durationStringFromPeriod(oneCyclePeriod),
                        regularPrice,
                        PPPeriodUtils.cycleStringFromPeriod(standardCyclePeriod));

            }
        }
        return null;
    }

    // MARK: - Utilities

    // Return best supported store, regardless of user subscription state.

    private KGMultipleStoreSubscriptionProvider bestSubscriptionProvider()
    {
        String store;
        // findStoreToBuyFrom is inherited; any value other than the three store constants means
        // there is no store to buy from.
        switch (findStoreToBuyFrom())
        {
            default:
                return null;

            case GOOGLE_STORE:
                store = "google";
                break;

            case AMAZON_STORE:
                store = "amazon";
                break;

            case TEST_STORE:
                store = "teststore";
                break;
        }

        // Null when the chosen store was never registered, which every caller checks.
        KGMultipleStoreSubscriptionProvider candidate = subscriptionProvider(store);
        return candidate;
    }

    // Return the supported store for which the user has a valid subscription.  If none are found, return null.

    public boolean isSubscribed()
    {
        // True when any registered provider's handler reports an active subscription.
        return (subscribedStore() != null);
    }

    private KGMultipleStoreSubscriptionProvider subscribedStore()
    {
        // Providers are tried in registration order and the first subscribed one wins.
        for (KGMultipleStoreSubscriptionProvider storeSubscriptionProvider : subscriptionProviders)
        {
            StoreSubscriptionAuthorization authorizationHandler = storeSubscriptionProvider.authorisationHandler;
            if (authorizationHandler.isSubscribed())
            {
                return storeSubscriptionProvider;
            }
        }
        return null;
    }

    private KGMultipleStoreSubscriptionProvider subscriptionProvider(String store)
    {
        for (KGMultipleStoreSubscriptionProvider storeSubscriptionProvider : subscriptionProviders)
        {
            // The comparison ignores case; provider store names are already lowercased on
            // construction.
            if (storeSubscriptionProvider.store.equalsIgnoreCase(store))
            {
                return storeSubscriptionProvider;
            }
        }
        return null;
    }
}
