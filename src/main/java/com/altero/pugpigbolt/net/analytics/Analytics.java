/*
 * Defines the contract an analytics provider implements (an enable switch, screen changes and
 * events with string metadata) together with shared constant names. Event names and dimension
 * names are string constants held on enums that declare no constants. Dimension's static helpers
 * treat a trailing "#N" on a dimension name as an optional numeric slot, so keys are compared and
 * looked up by their base name. AnalyticsParamsMap can build string metadata maps while dropping
 * null values.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public interface Analytics {

    /**
     * All pugpig custom tags are of the form:
     * "http://schema.pugpig.com/custom_tags/my_tag"
     */
    String CustomTagScheme = "http://schema.pugpig.com/custom_tags/";


    /**
     * Enables or disables this analytics provider
     */
    void setEnabled(boolean enabled);

    /**
     * Use this for navigation and screen changes
     *
     * @param activity the current activity
     * @param screenName the screen that has changed
     * @param metadata the current metadata of the articles. Metadata is a 
     *                 map string keys and string values
     */
    void setScreen(Activity activity, String screenName, Map<String, String> metadata);

    /**
     * Use this to send an event
     *
     * @param category the category of the event. Providers may or may not support this
     * @param action the action taken. Providers may or may not support this
     * @param label the label of the event
     * @param metadata the metadata. Metadata is a map string keys and string values
     */
    void sendEvent(String category, String action, String label, Map<String, String> metadata);

    /**
     * Event names
     */
    enum EventName {
        /**
         * The lone semicolon declares zero enum constants, so EventName cannot be instantiated and
         * serves only as a namespace for the event name strings below.
         */
        ;

        /**
         * Each value is the same text as its field name.
         */
        public static final String BoltAudioPlay = "BoltAudioPlay";
        public static final String BoltAudioPause = "BoltAudioPause";
        public static final String BoltAudioOfflineToggle = "BoltAudioOfflineToggle";
        public static final String BoltAudioSeekForward15 = "BoltAudioSeekForward15";
        public static final String BoltAudioSeekBack15 = "BoltAudioSeekBack15";
        public static final String BoltAudioSkipForward = "BoltAudioSkipForward";
        public static final String BoltAudioSkipBack = "BoltAudioSkipBack";
        public static final String BoltAudioStartedPlaying = "BoltAudioStartedPlaying";
        public static final String BoltAudioTrackComplete = "BoltAudioTrackComplete";
        public static final String BoltAudioAddToQueue = "BoltAudioAddToQueue";
        public static final String BoltAudioClear = "BoltAudioClear";

        /**
         * Video event names follow the same pattern as the audio ones: plain strings whose text
         * matches the field name.
         */
        public static final String BoltVideoPlay = "BoltVideoPlay";
        public static final String BoltVideoPause = "BoltVideoPause";
        public static final String BoltVideoComplete = "BoltVideoComplete";
        public static final String BoltVideoBuffer = "BoltVideoBuffer";

        public static final String BoltSubscriptionClicked = "BoltSubscriptionClicked";
        public static final String BoltSubscriptionChosen = "BoltSubscriptionChosen";
        public static final String BoltSubscriptionPurchase = "BoltSubscriptionPurchase";
        public static final String BoltSinglePurchase = "BoltSinglePurchase";
        public static final String BoltSubscriptionDismissed = "BoltSubscriptionDismissed";
        public static final String BoltSinglePurchaseSelected = "BoltSinglePurchaseSelected";
        public static final String BoltSubscriptionLinked = "BoltSubscriptionLinked";
        public static final String BoltRenewFailed = "BoltRenewFailed";
        public static final String BoltRenewStarted = "BoltRenewStarted";
        public static final String BoltRenewCompleted = "BoltRenewCompleted";
        public static final String BoltLoginSelected = "BoltLoginSelected";
        public static final String BoltLogin = "BoltLogin";
        public static final String BoltLoginDismissed = "BoltLoginDismissed";
        public static final String BoltLoginFailed = "BoltLoginFailed";
        public static final String BoltLogout = "BoltLogout";
        public static final String BoltVoucherRedemptionSuccess = "BoltVoucherRedemptionSuccess";
        public static final String BoltVoucherRedemptionFail = "BoltVoucherRedemptionFail";
        public static final String BoltSettingsSelected = "BoltSettingsSelected";
        public static final String BoltEditionAutoArchived = "BoltEditionAutoArchived";
        public static final String BoltNotificationOpen = "BoltNotificationOpen";
        public static final String BoltNotificationStatusChange = "BoltNotificationStatusChange";
        public static final String BoltIconChanged = "BoltIconChanged";
        public static final String BoltDownloadStarted = "BoltDownloadStarted";
        public static final String BoltDownloadCompleted = "BoltDownloadCompleted";
        public static final String BoltDownloadFailed = "BoltDownloadFailed";
        public static final String BoltEditionDeleted = "BoltEditionDeleted";
        public static final String BoltDeleteAllEditions = "BoltDeleteAllEditions";
        public static final String BoltTimelinePickerTapped = "BoltTimelinePickerTapped";
        public static final String BoltTimelineSetChosen = "BoltTimelineSetChosen";
        public static final String BoltTimelinePullToRefresh = "BoltTimelinePullToRefresh";
        public static final String BoltDarkModeToggle = "BoltDarkModeToggle";
        public static final String BoltStorefrontFilterTapped = "BoltStorefrontFilterTapped";
        public static final String BoltShareOpened = "BoltShareOpened";
        public static final String BoltShare = "BoltShare";
        public static final String BoltExternalLinkOpened = "BoltExternalLinkOpened";
        public static final String BoltScroll = "BoltScroll";
        public static final String BoltScrubberOpen = "BoltScrubberOpen";
        public static final String BoltScrubberClose = "BoltScrubberClose";
        public static final String BoltScrubberSectionSelected = "BoltScrubberSectionSelected";
        public static final String BoltScrubberItemSelected = "BoltScrubberItemSelected";
        public static final String BoltSwipeForward = "BoltSwipeForward";
        public static final String BoltSwipeBackward = "BoltSwipeBackward";
        public static final String BoltSave = "BoltSave";
        public static final String BoltUnsave = "BoltUnsave";
        public static final String BoltTabTapped = "BoltTabTapped";
        public static final String BoltToolbarIconTapped = "BoltToolbarIconTapped";
        public static final String BoltMeterDisplayShown = "BoltMeterDisplayShown";
        public static final String BoltMeterDisplayTapped = "BoltMeterDisplayTapped";
        public static final String BoltPaywallDisplayed = "BoltPaywallDisplayed";
        public static final String BoltPaywallDismissed = "BoltPaywallDismissed";
        public static final String BoltAppFirstOpen = "BoltAppFirstOpen";
        public static final String BoltAppUpdated = "BoltAppUpdated";
        public static final String BoltTrackingToggled = "BoltTrackingToggled";
        public static final String BoltOnboardingSkipped = "BoltOnboardingSkipped";
        public static final String BoltOnboardingActionTapped = "BoltOnboardingActionTapped";
        public static final String BoltOnboardingCompleted = "BoltOnboardingCompleted";
        public static final String BoltEditionDownloadCancelled = "BoltEditionDownloadCancelled";

    }


    /**
     * Dimension names
     */
    enum Dimension {
        /**
         * As in EventName, no enum constants are declared; Dimension only groups dimension name
         * strings and the static helpers that parse them.
         */
        ;

        /**
         * Custom dimension keys may start with this prefix. shortDimensionFor strips it, but
         * stringDimensionFor and equals keep it.
         */
        public final static String customAnalyticsDimensionPrefix = "http://schema.pugpig.com/custom_analytics/";

        /**
         * The digits after '#' are the numeric slot returned by numericDimensionFor, so
         * pugpigCollectionSet#1 gives 1 and pugpigID#17 gives 17. stringDimensionFor drops the
         * suffix, giving pugpigCollectionSet.
         */
        public final static String pugpigCollectionSet = "pugpigCollectionSet#1";
        public final static String pugpigOrientation = "pugpigOrientation#2";
        public final static String pugpigConnectivity = "pugpigConnectivity#3";
        public final static String pugpigSubscriberStatus = "pugpigSubscriberStatus#4";
        public final static String pugpigEditionName = "pugpigEditionName#5";
        public final static String pugpigEditionCost = "pugpigEditionCost#6";
        public final static String pugpigPageType = "pugpigPageType#7";
        public final static String pugpigPageNumber = "pugpigPageNumber#8";
        public final static String pugpigPageName = "pugpigPageName#9";
        public final static String pugpigSection = "pugpigSection#10";
        public final static String pugpigAuthor = "pugpigAuthor#11";
        public final static String pugpigURL = "pugpigURL#12";
        public final static String pugpigError = "pugpigError#13";
        public final static String pugpigAudioElapsedSeconds = "pugpigAudioElapsedSeconds#14";
        public final static String pugpigAudioTotalSeconds = "pugpigAudioTotalSeconds#15";
        public final static String pugpigID = "pugpigID#17";

        /**
         * These names have no '#' suffix, so numericDimensionFor returns -1 for them and their
         * base name is the whole string.
         */
        public final static String internalPriceAmount = "internalPriceAmount";
        public final static String internalPriceCurrency = "internalPriceCurrency";
        public final static String internalTransactionId = "internalTransactionId";
        public final static String internalStoreProvider = "internalStoreProvider";

        /**
         * Like the internal names, these have no numeric slot: numericDimensionFor gives -1 and
         * stringDimensionFor returns them unchanged.
         */
        public final static String pugpigSubscriptionID = "pugpigSubscriptionID";
        public final static String pugpigCollectionType = "pugpigCollectionType";
        public final static String pugpigTriggerMethod = "pugpigTriggerMethod";
        public final static String pugpigScreenName = "pugpigScreenName";
        public final static String pugpigEditionID = "pugpigEditionID";
        public final static String pugpigDestinationURL = "pugpigDestinationURL";
        public final static String pugpigVideoElapsedSeconds = "pugpigVideoElapsedSeconds";
        public final static String pugpigVideoTotalSeconds = "pugpigVideoTotalSeconds";
        public final static String pugpigToggleState = "pugpigToggleState";
        public final static String pugpigStoryCost = "pugpigStoryCost";
        public final static String pugpigHasSingleIssuePurchases = "pugpigHasSingleIssuePurchases";
        public final static String pugpigTabGroup = "pugpigTabGroup";
        public final static String pugpigNotificationsAllowedStatus = "pugpigNotificationsAllowedStatus";
        public final static String pugpigAppearance = "pugpigAppearance";
        public final static String pugpigTrackName = "pugpigTrackName";
        public final static String pugpigFilterGroup = "pugpigFilterGroup";
        public final static String pugpigProductSKU = "pugpigProductSKU";

        /**
         * Returns the numeric ID for a dimension name
         *
         * @param dimensionName the dimension name
         * @return the dimension that it maps to, else -1
         */
        static int numericDimensionFor(String dimensionName) {
            // Only the first '#' is used, and the rest of the string must parse as an int.
            // 'pugpigSection#10' gives 10; 'a#b' or 'a#' gives -1 via NumberFormatException; a
            // name without '#' gives -1. A null name throws NullPointerException.
            int index = dimensionName.indexOf("#");
            if (index != -1) {
                String rest = dimensionName.substring(index + 1);
                try {
                    return Integer.parseInt(rest);
                } catch (NumberFormatException ex) {
                    return -1;
                }
            }
            return -1;
        }

        /**
         * Returns the string name for a dimension name
         *
         * @param dimensionName the dimension name
         * @return the name without any "#" numeric suffix
         */
        static String stringDimensionFor(String dimensionName) {
            // Cuts at the first '#', so 'pugpigAuthor#11' becomes 'pugpigAuthor' and 'x#1#2'
            // becomes 'x'. Names without '#' come back as the same string.
            int index = dimensionName.indexOf("#");
            if (index != -1) {
                return dimensionName.substring(0, index);
            }
            return dimensionName;
        }

        /**
         * Returns the short dimension name for a dimension name
         *
         * @param dimensionName the full dimension name
         * @return the short dimension
         */
        static String shortDimensionFor(String dimensionName) {
            // The suffix is removed before the prefix check. So the custom prefix followed by
            // 'rating#3' yields 'rating', and names without the prefix come back as their base
            // name.
            String stringDimension = stringDimensionFor(dimensionName);
            if (stringDimension.startsWith(customAnalyticsDimensionPrefix)) {
                return stringDimension.substring(customAnalyticsDimensionPrefix.length());
            }
            return stringDimension;
        }

        /**
         * Compares base names only, so 'pugpigAuthor#11' matches both 'pugpigAuthor' and
         * 'pugpigAuthor#99'. This is a static two-argument method, separate from the equals the
         * enum inherits. Both arguments must be non-null.
         */
        public static boolean equals(String identifier, String other) {
            return stringDimensionFor(identifier).equals(stringDimensionFor(other));
        }

        /**
         * Returns null when map holds no key with identifier's base name or when none of those
         * keys' values parse. map and identifier must be non-null.
         */
        public static Double doubleValue(String identifier, Map<String, String> map) {
            // Scans every key rather than calling get, because a stored key may carry a different
            // '#N' suffix than identifier, or none. The first matching key whose value parses as a
            // double wins. If several keys share the base name, the map's iteration order decides
            // which is tried first.
            for (String key : map.keySet()) {
                if (equals(key, identifier)) {
                    try {
                        // Double.valueOf accepts forms such as '3', '2.5' or '1e3'. A non-numeric
                        // value like 'n/a' is skipped and the scan moves on to any later matching
                        // key, ending in null if none parses.
                        return Double.valueOf(map.get(key));
                    } catch (NumberFormatException e) {
                        // Cope with numbers being something unexpected
                    }
                }
            }

            return null;
        }

        /**
         * Matches keys by base name like doubleValue, but returns the value of the first matching
         * key in iteration order even if that value is null. A null result means either no key
         * matched or the stored value was null.
         */
        public static String stringValue(String identifier, Map<String, String> map) {
            for (String key : map.keySet()) {
                if (equals(key, identifier)) {
                    return map.get(key);
                }
            }

            return null;
        }

    }

    /**
     * Three fixed cost categories with no values or behaviour attached.
     */
    enum Cost {
        Paid,
        Free,
        Sample
    }

    /**
     * A parameter map that skips null values
     */
    final class AnalyticsParamsMap extends HashMap<String, String> {

        /**
         * Each of factory puts a pair only when its value is non-null, so of("a", null) returns an
         * empty map. A null key with a non-null value is still stored, since HashMap allows one
         * null key. Only these factories filter nulls; the inherited put stores them as usual.
         */
        static AnalyticsParamsMap of(String key_one, String value_one) {
            AnalyticsParamsMap map = new AnalyticsParamsMap();
            if (value_one != null) {
                map.put(key_one, value_one);
            }
            return map;
        }

        /**
         * If both keys are equal and both values are non-null, the second value replaces the
         * first: of("k", "1", "k", "2") holds {k=2}.
         */
        static AnalyticsParamsMap of(String key_one, String value_one, String key_two, String value_two) {
            AnalyticsParamsMap map = new AnalyticsParamsMap();
            if (value_one != null) {
                map.put(key_one, value_one);
            }
            if (value_two != null) {
                map.put(key_two, value_two);
            }
            return map;
        }

        /**
         * There is no three- or four-pair overload, so callers needing fewer pairs can pass null
         * values, which are skipped. Later pairs overwrite earlier ones with the same key.
         */
        static AnalyticsParamsMap of(String key_one, String value_one, String key_two, String value_two,
                                     String key_three, String value_three, String key_four, String value_four,
                                     String key_five, String value_five) {
            AnalyticsParamsMap map = new AnalyticsParamsMap();
            if (value_one != null) {
                map.put(key_one, value_one);
            }
            if (value_two != null) {
                map.put(key_two, value_two);
            }
            if (value_three != null) {
                map.put(key_three, value_three);
            }
            if (value_four != null) {
                map.put(key_four, value_four);
            }
            if (value_five != null) {
                map.put(key_five, value_five);
            }
            return map;
        }
    }
}
