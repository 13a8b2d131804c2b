/*
 * Sends analytics events, screen views and user properties to Firebase Analytics, and also handles
 * incoming Firebase Cloud Messaging pushes. Event names and dimension keys are rewritten by
 * escapedKey into Firebase-safe names, and values are bounded by escapedValue. buildEventBundle
 * then turns the resulting map into the Bundle that logEvent takes. Three user-level dimensions
 * are also sent as user properties, but only when their value differs from the last one this
 * instance sent. The cached status fields hold those last values and are shared by sendEvent and
 * setScreen. A push becomes a local notification only when both a title and a body are found.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsFirebase extends AnalyticsProvider implements AnalyticsUserInfo, Push {
    /**
     * Dimension keys that replace the reported screen name and screen class, but only on
     * article-view screens; see setScreen.
     */
    private static final String ScreenNameOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_name";
    private static final String ScreenClassOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_class";

    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Limits passed to StringUtils.prefix and suffix: 40 for event names and parameter keys, 24
     * for user-property keys and 100 for any value.
     */
    private static final int MAX_PARAMKEY_LENGTH = 40;
    private static final int MAX_EVENTNAME_LENGTH = 40;
    private static final int MAX_USERKEY_LENGTH = 24;
    private static final int MAX_VALUE_LENGTH = 100;

    /**
     * Last value sent as a user property for each mirrored dimension. Each starts as null, so the
     * first value seen is always forwarded.
     */
    private String cachedSubscriberStatus, cachedNotificationStatus, cachedHasSingleIssuePurchases;

    public AnalyticsFirebase(@NonNull BoltConfig.EmptyConfig config) {
        super(config);
        Context context = App.getContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * label is not a value but a key into dimensions. Its entry, if non-empty, is sent as KGLabel,
     * escaped with tail set for BoltAudioPlay and BoltAudioPause. addDimensions runs afterwards,
     * so a dimension whose escaped key equals KGLabel or category would replace these entries.
     * dimensions must not be null.
     */
    @Override
    public void sendEvent(String name, String category, String label, Map<String, String> dimensions) {
        Map<String, String> renamedDimensions = new HashMap<>();

        if (label != null && !TextUtils.isEmpty(dimensions.get(label))) {
            renamedDimensions.put("KGLabel", escapedValue(dimensions.get(label), name.equals("BoltAudioPlay") || name.equals("BoltAudioPause")));
        }
        if (!TextUtils.isEmpty(category)) {
            renamedDimensions.put("category", escapedValue(category, false));
        }
        addDimensions(renamedDimensions, dimensions);
        Bundle params = buildEventBundle(renamedDimensions);
        firebaseAnalytics.logEvent(escapedKey(name, MAX_EVENTNAME_LENGTH), params);
    }

    /**
     * Override dimensions are used only for the three article-view path prefixes; every other
     * screen uses its name as given. screen_class falls back to the escaped display name, so
     * "/Timeline/ArticleView/x" with no overrides puts that path in both parameters.
     */
    @Override
    public void setScreen(Activity activity, String name, Map<String, String> dimensions) {
        Map<String, String> renamedDimensions = new HashMap<>();

        String screenOverrideName, screenOverrideClass;
        if (name.startsWith("/Timeline/ArticleView/") || name.startsWith("/SavedTimeline/ArticleView/") || name.startsWith("/Deeplink/ArticleView/")) {
            screenOverrideName = dimensions.get(ScreenNameOverrideDimension);
            screenOverrideClass = dimensions.get(ScreenClassOverrideDimension);
        }
        else {
            screenOverrideName = null;
            screenOverrideClass = null;
        }

        String displayName = escapedValue(screenOverrideName != null ? screenOverrideName : name, false);
        renamedDimensions.put("screen_name", displayName);
        renamedDimensions.put("screen_class", screenOverrideClass != null ? escapedValue(screenOverrideClass, false) : displayName);

        // The override dimensions are not removed, so they are also sent as ordinary parameters,
        // for example under a KGU_-prefixed key.
        addDimensions(renamedDimensions, dimensions);
        Bundle params = buildEventBundle(renamedDimensions);
        // Logged as the predefined SCREEN_VIEW event, with parameters built the same way as in
        // sendEvent.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public void setEnabled(boolean enabled) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Nullable
    @Override
    public String getPushIdentifier() {
        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        activity.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage msg, String key) {
        return msg.getData().get(key);
    }


    @Override
    public void onNewToken(String s) {
    }

    /**
     * Title and body from the data payload take precedence over those in the notification payload.
     * The deepLink and PPCampaign data entries are passed on to the intent used when the
     * notification is tapped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        String title = null;
        String message = null;

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        String deepLink = null;
        String campaignId = null;
        if (remoteMessage.getData().size() > 0) {
            final Map<String, String> data = remoteMessage.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", data);
            if (data.get("title") != null) { title = data.get("title"); }
            if (data.get("body") != null) { message = data.get("body"); }
            deepLink = data.get("deepLink");
            campaignId = data.get("PPCampaign");
        }

        if (title != null && message != null) {
            Uri uri = deepLink == null ? null : Uri.parse(deepLink);
            sendNotification(title, message, uri, campaignId);
        }
    }

    private void sendNotification(String title, String message, @Nullable Uri deepLink, @Nullable String campaignId) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", title, message, deepLink);
        AppUtils.showNotification(App.getContext(),
                101,
                title,
                message,
                null,
                AppUtils.getNotificationPendingIntent(deepLink, campaignId));
    }

    /**
     * Null values are dropped. The four elapsed and total seconds keys are stored as doubles via
     * StringUtils.doubleFromString with 0 as the fallback, so "12.5" becomes 12.5. Every other key
     * is stored as a string. The keys matched here are the already escaped ones.
     */
    private Bundle buildEventBundle(Map<String, String> params)   {
        Bundle bundle = new Bundle();

        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null) {
                continue;
            }

            switch (key) {
                case "KGVideoElapsedSeconds":
                case "KGVideoTotalSeconds":
                case "KGAudioElapsedSeconds":
                case "KGAudioTotalSeconds":
                    bundle.putDouble(key, StringUtils.doubleFromString(value, 0));
                    break;
                default:
                    bundle.putString(key, value);
            }



        }
        return bundle;
    }

    /**
     * Copies each dimension into dest under its escaped key with its value bounded to 100
     * characters. An entry is skipped, before any user property is touched, if its value is null
     * or its escaped key comes out empty because every character became a leading underscore.
     */
    private void addDimensions(Map<String, String> dest, Map<String, String> dimensions) {
        for (Map.Entry<String, String> entry : dimensions.entrySet())
        {
            String key = entry.getKey();
            String escapedKey = escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_PARAMKEY_LENGTH);
            String value = entry.getValue();
            if (escapedKey.isEmpty() || value == null) {
                continue;
            }

            // user properties are only sent again when their value changes
            switch (key) {
                case "pugpigNotificationsAllowedStatus":
                    if (!value.equals(cachedNotificationStatus)) {
                        cachedNotificationStatus = value;
                        // The user-property key is escaped again with the 24-character limit, and
                        // the value is sent without escapedValue.
                        firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), entry.getValue());
                    }
                    break;
                case "pugpigSubscriberStatus#4":
                    if (!value.equals(cachedSubscriberStatus)) {
                        cachedSubscriberStatus = value;
                        firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), entry.getValue());
                    }
                    break;
                case "pugpigHasSingleIssuePurchases":
                    if (!value.equals(cachedHasSingleIssuePurchases)) {
                        cachedHasSingleIssuePurchases = value;
                        firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), entry.getValue());
                    }
                    break;
            }

            // This runs for every kept entry, including the three mirrored user properties, so
            // those are sent as event parameters too.
            dest.put(escapedKey, escapedValue(value, false));
        }
    }

    /**
     * Reserved prefixes (google_, ga_, firebase) are returned untouched, with no escaping or
     * truncation. Otherwise the schema custom-analytics prefix becomes "KGU_", the custom-tags
     * prefix becomes "KGT_" and a leading "pugpig" becomes "KG"; the offsets 42 and 37 equal those
     * prefixes' lengths. Each character that Character.isLetterOrDigit rejects (it also accepts
     * non-ASCII letters) becomes '_', and underscores are dropped until something has been
     * appended. For example, "pugpigSubscriberStatus#4" becomes "KGSubscriberStatus_4" and "_x"
     * becomes "x". The result is then passed to StringUtils.prefix with maxLength.
     */
    private static String escapedKey(String name, final int maxLength) {
        if (name.startsWith("google_") || name.startsWith("ga_") || name.startsWith("firebase")) {
            return name;
        }
        if (name.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            name = "KGU_" + name.substring(42);
        } else if (name.startsWith("http://schema.pugpig.com/custom_tags/")) {
            name = "KGT_" + name.substring(37);
        } else if (name.startsWith("pugpig")) {
            name = "KG" + name.substring(6);
        }

        StringBuilder nameBuilder = new StringBuilder(name.length());

        for (int i = 0; i < name.length(); i++ ) {
            char ch = name.charAt(i);
            ch = Character.isLetterOrDigit(ch) ? ch : '_';
            if (ch != '_' || nameBuilder.length() > 0) {
                nameBuilder.append(ch);
            }
        }
        return StringUtils.prefix(nameBuilder.toString(), maxLength);
    }

    /**
     * tail selects StringUtils.suffix instead of StringUtils.prefix; both are given
     * MAX_VALUE_LENGTH (100).
     */
    private static String escapedValue(String value, boolean tail) {
        return tail ? StringUtils.suffix(value, MAX_VALUE_LENGTH) : StringUtils.prefix(value, MAX_VALUE_LENGTH);
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle extras) {
        if (extras != null) {
            String deeplinkStr = extras.getString("deepLink");
            if (deeplinkStr != null) {
                return Uri.parse(deeplinkStr);
            }
        }
        return null;
    }

    /**
     * The user id entry goes to setUserId. Every other entry becomes a user property keyed by its
     * short name (custom user prefix stripped) and escaped with the 24-character limit. Values are
     * sent without escapedValue.
     */
    @Override
    public void setUserInfo(Map<String,String> schemaUserAnalytics, Map<String,List<String>> schemaUserCustomTags) {
        for (Map.Entry<String, String> schemaEntry : schemaUserAnalytics.entrySet()) {
            switch (schemaEntry.getKey()) {
                case UserDimension.ID:
                    firebaseAnalytics.setUserId(schemaEntry.getValue());
                    break;
                default:
                    firebaseAnalytics.setUserProperty(escapedKey(UserDimension.shortDimensionFor(schemaEntry.getKey()), MAX_USERKEY_LENGTH), schemaEntry.getValue());
                    break;
            }
        }
    }
}
