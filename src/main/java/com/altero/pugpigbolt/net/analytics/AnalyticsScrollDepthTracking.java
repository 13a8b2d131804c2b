/*
 * Analytics back end that also receives scroll offset and content size for an activity.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

public interface AnalyticsScrollDepthTracking extends Analytics {
	void didScroll(Activity activity, Point offset, Size contentSize);
}
