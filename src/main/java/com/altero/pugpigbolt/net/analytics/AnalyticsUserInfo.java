/*
 * Analytics back ends that accept user-level data. UserDimension is an enum with no constants,
 * used to hold the user schema keys and helpers that read them.
 */
package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsUserInfo extends Analytics {
	void setUserInfo(Map<String,String> schemaUserAnalytics, Map<String,List<String>> schemaUserCustomTags);

	public enum UserDimension {
		;
		public static final String customPrefix = "http://schema.pugpig.com/user/";
		public static final String ID = "http://schema.pugpig.com/user/id";
		public static final String email = "http://schema.pugpig.com/user/email";
		public static final String name = "http://schema.pugpig.com/user/name";
		@Deprecated public static final String firstName = "http://schema.pugpig.com/user/first_name";
		@Deprecated public static final String lastName = "http://schema.pugpig.com/user/last_name";

		/**
		 * Strips the custom user prefix, so the email key becomes "email" and the id key becomes
		 * "id". Keys outside that prefix come back unchanged, since stringDimensionFor returns its
		 * argument.
		 */
		static String shortDimensionFor(String key) {
			String dimName = stringDimensionFor(key);
			if (dimName.startsWith(customPrefix)) {
				return dimName.substring(customPrefix.length());
			}
			return dimName;
		}

		static String stringDimensionFor(String key) {
			return key;
		}

		static String stringValue(String key, Map<String, String> params) {
			return params.get(key);
		}

		static public String userID(Map<String, String> params) {
			return UserDimension.stringValue(UserDimension.ID, params);
		}

		/**
		 * Maps the first key through this enum and the second through Analytics.Dimension, then
		 * compares the results.
		 */
		public static boolean equals(String dimension1, String dimension2) {
			return UserDimension.stringDimensionFor(dimension1)
					.equals(Analytics.Dimension.stringDimensionFor(dimension2));
		}
	}
}
