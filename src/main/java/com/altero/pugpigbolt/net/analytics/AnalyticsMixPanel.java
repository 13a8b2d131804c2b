/*
 * Forwards analytics to Mixpanel. Every event and screen view becomes a tracked event whose
 * properties are built by props, and user info becomes people properties under an explicit
 * identity. props also copies three status dimensions into people properties when their value
 * changes, using cached fields shared across calls. The instance registers for activity lifecycle
 * callbacks so queued data is flushed whenever an activity is destroyed.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel  extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks, AnalyticsUserInfo {
	private final MixpanelAPI mixpanel;
	/**
	 * Last value set as a people property for each mirrored dimension. Each starts as null, so the
	 * first value is always sent.
	 */
	private String cachedSubscriberStatus, cachedNotificationStatus, cachedHasSingleIssuePurchases;

	public AnalyticsMixPanel(@NonNull BoltConfig.MixPanelConfig config) {
		super(config);

		// Verbose library logging in debug mode, warnings only otherwise.
		MPLog.setLevel(AppUtils.isDebugMode() ? MPLog.VERBOSE : MPLog.WARN);
		mixpanel = MixpanelAPI.getInstance(App.getContext(), config.token, false);

		if (!TextUtils.isEmpty(config.server)) {
			mixpanel.setServerURL(config.server);
		}

		// Identifies both events and people with the current distinct id, so people updates made
		// in props land on the same profile as the events.
		mixpanel.identify(mixpanel.getDistinctId());
		mixpanel.getPeople().identify(mixpanel.getDistinctId());

		// Registration needs the Application; with any other context, nothing is flushed on
		// activity destruction.
		if (App.getContext() instanceof Application) {
			((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
		}

		App.getLog().i("Mixpanel Identity %s", mixpanel.getDistinctId());
	}

	/**
	 * The event is tracked under its raw name. On BoltLogout it is tracked before reset, so the
	 * logout is still recorded under the old identity.
	 */
	@Override
	public void sendEvent(String event_name, String category, String label, Map<String, String> params) {
		// This is a mapping between Analytics and Mixpanel as the latter has a different metadata representation
		JSONObject properties = props(category, params);
		mixpanel.track(event_name, properties);

		if ("BoltLogout".equals(event_name)) {
			mixpanel.reset();
		}
	}

	/**
	 * Adds the screen name to the caller's params map, so that map must be mutable and keeps the
	 * extra entry afterwards. The empty category is then left out by props.
	 */
	@Override
	public void setScreen(Activity activity, String identifier, Map<String, String> params) {
		params.put("pugpigScreenName", identifier);
		sendEvent("setScreen", "", null, params);
	}

	/**
	 * Queued events are flushed before the opt-in state changes.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (mixpanel != null) {
			mixpanel.flush();
			if(enabled)
				mixpanel.optInTracking();
			else
				mixpanel.optOutTracking();
		}
	}

	/**
	 * Properties are added in this order: fixed version fields, then category if non-empty, then
	 * each non-null parameter under its short dimension name, then the app identifiers. Because
	 * the identifiers come last, a parameter whose short name matches an identifier label is
	 * overwritten. The bolt version is a fixed literal.
	 */
	private JSONObject props(String category, Map<String, String> params) {
		JSONObject props = new JSONObject();
		JSONUtils.put(props, "pugpigBoltVersion", "3.23.2");
		JSONUtils.put(props, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
		JSONUtils.put(props, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());

		if (!TextUtils.isEmpty(category)) {
			JSONUtils.put(props, "category", category);
		}

		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey(), value = entry.getValue();
			if (key == null || value == null)
				continue;

			// first retrieve and store the following specific User properties
			switch (key) {
				case "pugpigNotificationsAllowedStatus":
					if (!value.equals(cachedNotificationStatus)) {
						cachedNotificationStatus = value;
						// Only a changed value reaches the people profile; the entry is still
						// added as an event property below.
						mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
					}
					break;
				case "pugpigSubscriberStatus#4":
					if (!value.equals(cachedSubscriberStatus)) {
						cachedSubscriberStatus = value;
						mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
					}
					break;
				case "pugpigHasSingleIssuePurchases":
					if (!value.equals(cachedHasSingleIssuePurchases)) {
						cachedHasSingleIssuePurchases = value;
						mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
					}
					break;
			}

			// and register in this session as Event Property
			JSONUtils.put(props, Analytics.Dimension.shortDimensionFor(key), value);
		}

		// push these app Properties in this session / Event
		BoltConfig.AppIdentifiersConfig appIds = App.getConfig().appIdentifiers;
		JSONUtils.put(props, "Pugpig App Name", appIds.app_name);
		JSONUtils.put(props, "Pugpig Account Name",  appIds.account_name);
		JSONUtils.put(props, "Pugpig Account Code",  appIds.account_code);
		JSONUtils.put(props, "Pugpig Account External ID", appIds.account_external_id);
		JSONUtils.put(props, "Pugpig Publication Name",  appIds.publication_name);
		JSONUtils.put(props, "Pugpig Publication Code",  appIds.publication_code);
		JSONUtils.put(props, "Pugpig Publication External ID", appIds.publication_external_id);
		return props;
	}

	/**
	 * Does nothing without a non-empty user id. identify is called only when the id differs from
	 * the current distinct id, and the id is then also stored as the "User ID" people property.
	 * All other keys become people properties under their short names, followed by the app
	 * identifiers.
	 */
	@Override
	public void setUserInfo(Map<String, String> schemaUserAnalytics, Map<String, List<String>> schemaUserCustomTags) {
		final String userId = UserDimension.userID(schemaUserAnalytics);
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		MixpanelAPI.People people = mixpanel.getPeople();

		if (!TextUtils.equals(userId, mixpanel.getDistinctId())) {
			mixpanel.identify(userId);
			people.set("User ID",  userId);
			App.getLog().d("Mixpanel explicit identity: %s", userId);
		}

		for (String key : schemaUserAnalytics.keySet()) {
			if (!key.equals(UserDimension.ID))
				people.set(UserDimension.shortDimensionFor(key), UserDimension.stringValue(key, schemaUserAnalytics));
		}

		BoltConfig.AppIdentifiersConfig appIds = App.getConfig().appIdentifiers;
		people.set("Pugpig App Name", appIds.app_name);
		people.set("Pugpig Account Name",  appIds.account_name);
		people.set("Pugpig Account Code",  appIds.account_code);
		people.set("Pugpig Account External ID", appIds.account_external_id);
		people.set("Pugpig Publication Name",  appIds.publication_name);
		people.set("Pugpig Publication Code",  appIds.publication_code);
		people.set("Pugpig Publication External ID", appIds.publication_external_id);
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {

	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {

	}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {

	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

	}

	/**
	 * Runs for each destroyed activity, so queued data is flushed every time, not only when the
	 * app closes.
	 */
	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {
		mixpanel.flush();
	}
}
