/*
 * Sends events and screen views to Google Analytics through one Tracker created from the
 * configured tracking id. Purchase events become ecommerce hits with a single product and a
 * purchase action. All other hits carry custom dimensions whose numeric slots come from
 * Dimension.numericDimensionFor.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsGoogle extends AnalyticsProvider {
	private final Tracker tracker;

	public AnalyticsGoogle(@NonNull BoltConfig.GoogleConfig config) {
		super(config);

		final Context context = App.getContext();
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		App.getLog().i("Google Analytics tracker id: %s", config.UA);
		tracker = ga.newTracker(config.UA);

		tracker.setAppVersion(AnalyticsDispatcher.getAppVersion(context));
		tracker.enableAdvertisingIdCollection(config.allowIDFA);
		// getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on a
		// separate thread. Its result is only logged, and any exception is logged rather than
		// rethrown.
		if (config.allowIDFA) {
			new Thread(() -> {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					App.getLog().i("Advertising ID (IDFA): %s (limited ? %s)", adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				} catch (Exception e) {
					App.getLog().i("Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
				}
			}).start();
		}
	}

	/**
	 * For BoltSubscriptionPurchase and BoltSinglePurchase, the label's value is the product id.
	 * Price, transaction id and store come from internal dimensions, and quantity is fixed at 1.
	 * Price, transaction id and affiliation are set only when present. Purchase hits carry no
	 * custom dimensions.
	 */
	@Override
	public void sendEvent(String event_name, String category, String label, Map<String, String> params) {
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		eventBuilder.setAction(event_name);
		eventBuilder.setCategory(category);

		if (label != null && params.get(label) != null) {
			eventBuilder.setLabel(params.get(label));
		}

		if (event_name.equals("BoltSubscriptionPurchase") || event_name.equals("BoltSinglePurchase")) {
			Product p = new Product();
			ProductAction pa = new ProductAction("purchase");

			String product_id = params.get(label);
			String product_title = App.getAuth().storeSubscriptionTitle(product_id);
			String transaction_id = Dimension.stringValue("internalTransactionId", params);
			Double price = Dimension.doubleValue("internalPriceAmount", params);
			String storeProvider = Dimension.stringValue("internalStoreProvider", params);

			p.setId(product_id).setName(product_title).setQuantity(1).setCategory("Subscription");
			if (price != null) p.setPrice(price);
			if (transaction_id != null) pa.setTransactionId(transaction_id);
			if (storeProvider != null) pa.setTransactionAffiliation(storeProvider);
			if (price != null) pa.setTransactionRevenue(price);

			eventBuilder.addProduct(p).setProductAction(pa);
			eventBuilder.setAction(event_name);
		}
		else {
			Map<Integer, String> customDimensions = dimensionsToCustomDimensions(params);
			for (int key : customDimensions.keySet()) {
				eventBuilder.setCustomDimension(key, customDimensions.get(key));
			}
		}
		tracker.send(eventBuilder.build());
	}

	/**
	 * The screen name is set on the tracker itself, so it also applies to later hits from this
	 * tracker until the next setScreen.
	 */
	@Override
	public void setScreen(Activity activity, String identifier, Map<String, String> params) {
		tracker.setScreenName(identifier);
		HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
		Map<Integer, String> customDimensions = dimensionsToCustomDimensions(params);
		for (int key : customDimensions.keySet()) {
			screenViewBuilder.setCustomDimension(key, customDimensions.get(key));
		}
		tracker.send(screenViewBuilder.build());
	}

	/**
	 * Keys that map to -1 have no numeric slot and are dropped. If two keys map to the same slot,
	 * the one iterated last wins, which depends on the caller's map order.
	 */
	private static Map<Integer, String> dimensionsToCustomDimensions(Map<String, String> params) {
		Map<Integer, String> map = new HashMap<>();
		for (Map.Entry<String, String> entry : params.entrySet())	{
			String key = entry.getKey();
			int dimensionId = Dimension.numericDimensionFor(key);
			if (dimensionId != -1) {
				map.put(dimensionId, entry.getValue());
			}
		}
		return map;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// not supported
	}
}
