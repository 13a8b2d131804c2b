/*
 * Base class for analytics back ends; the constructor accepts a config but keeps nothing from it.
 */
package com.altero.pugpigbolt.net.analytics;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.domain.BoltConfig;

public abstract class AnalyticsProvider implements Analytics {
	public AnalyticsProvider(@NonNull BoltConfig.ThirdPartyAnalyticsConfig config) {

	}
}
