/*
 * Writes every analytics call to the app log instead of sending it anywhere. A null category or
 * label is shown as "(null)" and null params as "(empty)".
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

public class AnalyticsLog extends AnalyticsProvider implements AnalyticsUserInfo {
	public AnalyticsLog(@NonNull BoltConfig.EmptyConfig config) {
		super(config);
	}

	@Override
	public void sendEvent(String event_name, String category, String label, Map<String, String> params) {
		App.getLog().i("Analytics event: %s %s %s %s", event_name, category == null ? "(null)": category,
				label == null ? "(null)" : label, params != null ? params.toString() : "(empty)");
	}

	@Override
	public void setScreen(Activity activity, String identifier, Map<String, String> params) {
		App.getLog().i("Analytics screen: %s %s", identifier, params != null ? params.toString() : "(empty)");
	}

	/**
	 * Both maps must be non-null, because toString is called on them directly.
	 */
	@Override
	public void setUserInfo(Map<String,String> schemaUserAnalytics, Map<String,List<String>> schemaUserCustomTags) {
		App.getLog().i("Analytics custom analytics:%s, custom tags:%s", schemaUserAnalytics.toString(), schemaUserCustomTags.toString());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// not supported
	}
}
