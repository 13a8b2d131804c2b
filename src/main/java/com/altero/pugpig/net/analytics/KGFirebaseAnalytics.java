/*
 * Sends SimpleAnalytics screen and event calls to Firebase Analytics. init starts FirebaseApp if
 * needed and keeps the FirebaseAnalytics instance, which every other override uses, so init must
 * run first. dimensions turns context data into a Bundle: it drops some property keys, joins lists
 * with commas, renames keys with escapedKey and cuts values to 100 characters. Custom user
 * properties also set the Firebase user id.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KGFirebaseAnalytics extends SimpleAnalytics {
	private FirebaseAnalytics _firebaseAnalytics;


	@Override
	public Object init(Dictionary config) 
	{
		super.init(config);

 		startFirebase();

		_firebaseAnalytics = FirebaseAnalytics.getInstance(Application.context());
		if (PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGFirebaseAnalytics: To enable Firebase's analytics logging use these adb commands:\nadb shell setprop log.tag.FA VERBOSE\nadb shell setprop log.tag.FA-SVC VERBOSE");
		}
		return this;
	}

	/**
	 * FirebaseApp.getInstance throws IllegalStateException when the default app has not been
	 * initialised, and that case triggers initializeApp.
	 */
	private void startFirebase() {
		try{
			FirebaseApp.getInstance();
		}
		catch( IllegalStateException e) {
			FirebaseApp.initializeApp((Application.context()));
		}
	}

	private static final int MaxCustomProperties = 25;

	/**
	 * Iterates a HashMap, so the order is unspecified and which keys survive the 25-entry cap is
	 * not fixed. The counter also counts non-null values that are neither lists nor strings, which
	 * are not put in the bundle, so the bundle can hold fewer than 25 entries.
	 */
	private Bundle dimensions(HashMap<String, Object> data)
	{
		Bundle bundle = new Bundle();

		int i = 0;
		for(String key : data.keySet())
		{
			// Custom screen properties and custom user properties outside the custom analytics namespace are skipped
			String dimensionName = key;
			if (customScreenProperties().objectForKey(key) != null) {
				dimensionName = null;
			}
			else if (customUserProperties().objectForKey(key) != null && !key.startsWith("http://schema.pugpig.com/custom_analytics/"))
			{
				dimensionName = null;
			}

			Object dimensionValue = null;
			if (dimensionName != null) {
				dimensionValue = data.get(dimensionName);
			}

			if (dimensionValue != null)
			{
				if (dimensionValue instanceof ArrayList) {
					// For example, a list ["a","b"] becomes the single value "a,b".
					dimensionValue = StringUtils.componentsJoinedByString((ArrayList)dimensionValue, ",");
				}

				if (dimensionValue instanceof String) {
					bundle.putString(escapedKey(dimensionName), escapedValue((String) dimensionValue));
				}

				i++;
				if( i == MaxCustomProperties) {
					break;
				}
			}
		}
		return bundle;
	}

	/**
	 * Prefix rewrites cut off the known prefix length: 18 for "KGAnalyticsContext", 42 for the
	 * custom_analytics URL and 37 for the custom_tags URL. For example,
	 * "KGAnalyticsContextPageName" becomes "KGPageName", and a custom_analytics key "User ID"
	 * becomes "KGU_User ID" and then "KGU_User_ID". Keys starting with google_, ga_ or firebase
	 * get a "pp_" prefix instead.
	 */
	private static String escapedKey(String key) {
		String newKey = key;

		if (key.startsWith("KGAnalyticsContext")) {
			newKey = "KG" + key.substring(18);
		}
		else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
			newKey = "KGU_" + key.substring(42);
		}
		else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
			newKey = "KGT_" + key.substring(37);
		}
		if( key.startsWith("google_") ||
				key.startsWith("ga_") ||
				key.startsWith("firebase")) {
			newKey = "pp_" + key;
		}

		// Sanitise key: only alphanumeric and underscore, no leading underscores, max 40 chars.

		StringBuilder sb = new StringBuilder(newKey.length());
		for(int i=0; i < newKey.length();i++){
			char ch = newKey.charAt(i);
			if (!Character.isLetterOrDigit(ch)) {
				ch = '_';
			}
			// Underscores are dropped only while the builder is empty, including underscores that
			// replaced other characters. For example, "_x" and "-x" both become "x".
			if (ch == '_' && sb.length() == 0) {
				continue;
			}
			sb.append(ch);
		}

		newKey = sb.toString();
		if (newKey.length() > 40) {
			newKey = newKey.substring(0, 40);
		}

		return newKey;
	}

	private static String escapedScreenName(String screenName) {
		if (screenName.length() > 100) {
			// Name cannot be longer than 100 chars. Truncate - so no silent failures
			screenName = screenName.substring(0,100);
		}
		return screenName;
	}

	private static String escapedValue(String value) {
		if (value.length() > 100) {
			// Name cannot be longer than 100 chars. Truncate - so no silent failures
			value = value.substring(0, 100);
		}
		return value;
	}

	@Override
	public void setCustomUserProperties(Dictionary customUserProperties) {
		super.setCustomUserProperties(customUserProperties);

		// Only the first UserID property sets the Firebase user ID
		if (customUserProperties != null) {
			for (String key : customUserProperties.map().keySet()) {
				if (key.startsWith("http://schema.pugpig.com/custom_analytics/UserID")) {
					Object values = customUserProperties.objectForKey(key);
					// The value is used only when it is a non-empty ArrayList, and its first
					// element is cast to String. The loop breaks at the first matching key even
					// when that value is unusable.
					if (values instanceof ArrayList) {
						if (((ArrayList) values).size() > 0) {
							String userId = (String) ((ArrayList) values).get(0);

							_firebaseAnalytics.setUserId(userId);
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super is not called; the flag goes straight to Firebase collection.
		_firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
	}

	@Override
	public void setVersion(String version) {
		super.setVersion(version);

		// For example, "Android PP 3.1 rev 42" becomes "A.PP 3.1 r42".
		version = version.replace("Android PP ", "A.PP ");
		version = version.replace(" rev ", " r");
		_firebaseAnalytics.setUserProperty("PP_Version", version);
	}

	@Override
	public void trackScreen(String name, HashMap<String, Object> data) {
		// Screens are only tracked while an activity is in front
		Activity activity = Application.topActivity();
		if (activity != null) {
			Bundle params = dimensions(data);

			name = escapedScreenName(name);

			// The same truncated name is used as both the screen name and the screen class.
			params.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
			params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, name);

			_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
		}
	}

	@Override
	public void trackEvent(String category, HashMap<String, Object> data) {

		Bundle params = dimensions(data);

		// The event name is the category run through escapedKey, so it is renamed, sanitised and
		// cut to 40 characters the same way parameter keys are.
		_firebaseAnalytics.logEvent(escapedKey(category), params);
	}
}
