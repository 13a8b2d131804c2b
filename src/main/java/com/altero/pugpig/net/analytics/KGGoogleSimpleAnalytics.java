/*
 * Sends SimpleAnalytics calls to Google Analytics through one Tracker built in init from config.
 * Screens and events carry custom dimensions: fixed context keys numbered by array position from 1
 * to 15, plus custom analytics properties whose key ends in "#n" with n of at least 18. The user
 * id comes from a UserID custom analytics property. Purchases are sent as enhanced e-commerce
 * purchase actions on a screen view hit.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.HitBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KGGoogleSimpleAnalytics extends SimpleAnalytics {
	private Tracker _tracker;
	
	/**
	 * Position i is dimension i+1: Feed is 1, Author is 11, the two nulls leave 12 and 13 unset,
	 * and the audio seconds are 14 and 15. Reordering the array renumbers the dimensions.
	 */
	private final String[] gaTrackedDimensions = 
		{
			"KGAnalyticsContextFeed",
			"KGAnalyticsContextOrientation",
			"KGAnalyticsContextConnectivity",
			"KGAnalyticsContextSubscriberStatus",
			"KGAnalyticsContextEditionName",
			"KGAnalyticsContextEditionCost",
			"KGAnalyticsContextPageType",
			"KGAnalyticsContextPageNumber",
			"KGAnalyticsContextPageName",
			"KGAnalyticsContextSection",
			"KGAnalyticsContextAuthor",
			null, null,
			"KGAnalyticsContextAudioElapsedSeconds",
			"KGAnalyticsContextAudioTotalSeconds"
		};


	private void applyCustomDimensionsFromContext(HitBuilder builder, Map<String, Object> data) 
	{
		// Add dimensions according to the customDimensions array
		for (int i = 0; i < gaTrackedDimensions.length; i++) 
		{
			String key = gaTrackedDimensions[i];
			if (key != null)
			{
				// The value is null when data lacks the key or holds neither a String nor a
				// non-empty list.
				builder.setCustomDimension(i + 1, safeStringContextValue(data, key));
			}
		}

		// Add dimensions derived from the key pattern where the key is a custom screen property
		for(String key : customScreenProperties().allKeys() )
		{
			int dimensionIndex = customDimensionIndexFromKey(key);
			if( dimensionIndex != -1) {
				// Only the first list element is used. User properties are applied after screen
				// properties.
				ArrayList<String> array = (ArrayList<String>)customScreenProperties().objectForKey(key);
				if(!array.isEmpty()) {
					builder.setCustomDimension(dimensionIndex, array.get(0));
				}
			}
		}

		// Add dimensions derived from the key pattern where the key is a custom user property
		for(String key : customUserProperties().allKeys() )
		{
			int dimensionIndex = customDimensionIndexFromKey(key);
			if( dimensionIndex != -1) {
				ArrayList<String> array = (ArrayList<String>)customUserProperties().objectForKey(key);
				if(!array.isEmpty()) {
					builder.setCustomDimension(dimensionIndex, array.get(0));
				}
			}
		}
	}

	/**
	 * For example, a custom_analytics key ending "Region#20" gives 20. A key ending "#5" gives -1
	 * because it is below 18, and a key with no '#' also gives -1.
	 */
	private int customDimensionIndexFromKey( String key ) {
		// Custom analytics keys carry their dimension index after a '#'

		if( !key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
			return -1;
		}
		int i = key.indexOf('#');
		if( i == -1 ) {
			return -1;
		}

		// Only indices from 18 up are used for custom dimensions
		int j = StringUtils.stringIntegerValue(key.substring(i+1));
		if(j >= 18) {
			return j;
		}

		return -1;
	}

	/**
	 * A non-empty list gives its first element cast to String, and a String gives itself. Null
	 * data, an empty list or any other type gives null.
	 */
	private String safeStringContextValue(Map<String, Object> data, String key)
	{
		Object contextValue = data != null ? data.get(key) : null;
		if (contextValue != null && contextValue instanceof ArrayList) 
		{
			if (((ArrayList) contextValue).size() > 0 )
			{
				return (String) ((ArrayList) contextValue).get(0);
			}
		}
		
		if (contextValue instanceof String) {
			return (String)contextValue;
		}
		
		return null;
	}
	
	@Override
	public Object init(Dictionary config) 
	{
		String trackingID = (String)config.objectForKey("Google Analytics Tracking ID");

		// Defaults when a config key is missing: IP anonymising on, dispatch period -1 (library
		// default kept) and advertising features off.
		boolean anonymizeIP = true;
		if (config.objectForKey("Anonymize IP") != null) 
		{
			anonymizeIP = config.boolForKey("Anonymize IP");
		}
		int interval = -1;
		if (config.objectForKey("Dispatch Period") != null) 
		{
			interval = config.integerForKey("Dispatch Period");
		}
		boolean advertiserTracking = false;
		if (config.objectForKey("Enable Advertising Features") != null) 
		{
			advertiserTracking = config.boolForKey("Enable Advertising Features");
		}

		GoogleAnalytics ga = GoogleAnalytics.getInstance(Application.context());

		// _tracker must exist before any override such as setAppName or setVersion runs, because
		// they use it without a null check, so super.init is called last.
		_tracker = ga.newTracker(trackingID);
		_tracker.setAnonymizeIp(anonymizeIP);
		_tracker.enableAdvertisingIdCollection(advertiserTracking);

		// AdvertisingIdClient.getAdvertisingIdInfo must not run on the main thread. Here it runs
		// on its own thread, and the result is only logged.
		new Thread(() -> {
			try {
				Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.context());
				PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)", adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
			} catch (Exception e) {
				PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
			}
		}).start();

		// A missing or negative period leaves the dispatch setting unchanged.
		if (interval >= 0) {
			// If this field is set to zero, the Google Analytics client immediately dispatches hits from memory.
			// If this field is set to a positive number, the Google Analytics client dispatches stored events at
			// the number of seconds specified in the field value.
			ga.setLocalDispatchPeriod(interval);
		}

		return super.init(config);
	}
	
	@Override
	public void setAppName(String name) {
		super.setAppName(name);
		_tracker.setAppName(name);
	}


	/**
	 * The user id is taken only from keys that pass customDimensionIndexFromKey, so a UserID key
	 * also needs a "#n" suffix with n of at least 18. If several keys match, the last one in key
	 * order wins.
	 */
	@Override
	public void setCustomUserProperties(Dictionary customUserProperties) {
		super.setCustomUserProperties(customUserProperties);

		// The user ID is taken from the UserID custom analytics property, if present
		String userId = null;

		Dictionary properties = customUserProperties();
		if( properties != null) {
			for (String key : properties.allKeys()) {
				int dimensionIndex = customDimensionIndexFromKey(key);
				if (dimensionIndex != -1){
					String value = safeStringContextValue(properties.map(), key);
					if (value != null && key.startsWith("http://schema.pugpig.com/custom_analytics/UserID") ) {
						userId = value;
					}
				}
			}
		}
		// Runs on every call, so null is passed when no property matched.
		_tracker.set("&uid", userId);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Opt-out is set on the GoogleAnalytics instance, not on this tracker, and super is not
		// called.
		GoogleAnalytics ga = GoogleAnalytics.getInstance(Application.context());
		ga.setAppOptOut(!enabled);
	}

	@Override
	public void setVersion(String version) {
		super.setVersion(version);
		_tracker.setAppVersion(version);
	}


	@Override
	public void trackScreen(String name, HashMap<String, Object> data)
	{
		// A screen name set on the tracker stays on it for the hits sent after this one.
		_tracker.setScreenName(name);
		HitBuilder builder = new ScreenViewBuilder();
		applyCustomDimensionsFromContext(builder, data);
		_tracker.send(builder.build());
	}
	
	@Override
	public void trackEvent(String category, HashMap<String, Object> data)
	{
		// The label is "" only when data is null. When data lacks the key the label is null, and a
		// non-String value fails the cast.
		String label = "";
		if (data != null) 
		{
			label = (String) data.get("KGAnalyticsContextLabel");
		}
		EventBuilder builder = new EventBuilder();
		builder.setCategory(category).setLabel(label);
		applyCustomDimensionsFromContext(builder, data);
		
		_tracker.send(builder.build());
	}
	
	/**
	 * Sends one product with quantity 1, using the price as both product price and revenue.
	 * Currency is set on the tracker only when it is non-empty, so an earlier currency stays on
	 * the tracker when a later call passes none.
	 */
	private void trackPurchaseForTransaction(String storeID, String productID, String currencyCode, double recurringPrice, String transactionID, String affiliation, String category) 
	{
		// & cu Product currency A suitable ISO 4217 currency code. Example: &cu=USD.
		ScreenViewBuilder builder = new ScreenViewBuilder();
		Product product = new Product();
		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
		product.setId(storeID).setName(productID).setQuantity(1).setPrice(recurringPrice).setCategory(category);
		productAction.setTransactionId(transactionID).setAffiliation(affiliation).setRevenue(recurringPrice);
		builder.addProduct(product).setProductAction(productAction);

		if (!TextUtils.isEmpty(currencyCode)) {
			_tracker.set("&cu", currencyCode);
		}

		_tracker.send(builder.build());

		PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s",
				storeID, affiliation, productID, transactionID, recurringPrice, currencyCode);
	}

	@Override
	public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String transactionID, String storeID)
	{
		super.trackSingleIssuePurchase(productIdentifier, currencyCode, price, transactionID, storeID);

		// The store id without spaces prefixes the product id, so "My Store" gives
		// "MyStoreSinglePurchase" and an empty store gives "SinglePurchase". The raw store id
		// becomes the affiliation.
		String providerID = "";
		if (!TextUtils.isEmpty(storeID)) {
			providerID = storeID.replace(" ", "");
		}
		trackPurchaseForTransaction(providerID + "SinglePurchase", productIdentifier, currencyCode, price, transactionID, storeID, "Single Issue");
	}

	@Override
	public void trackSubscriptionPurchase(String marketReference, String currencyCode, double price, String transactionID, String storeID)
	{
		super.trackSubscriptionPurchase(marketReference, currencyCode, price, transactionID, storeID);

		String providerID = "";
		if (!TextUtils.isEmpty(storeID)) {
			providerID = storeID.replace(" ", "");
		}

		// Same scheme with the suffix "Subscriber" and the category "Subscription".
		trackPurchaseForTransaction(providerID + "Subscriber", marketReference, currencyCode, price, transactionID, storeID, "Subscription");
	}
}
