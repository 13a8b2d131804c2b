/*
 * Fans analytics calls out to a list of registered providers and adds a common set of dimensions
 * to every event. Each track method builds a small params map and passes it through
 * eventDimensions or audioDimensions, which merge per-user dimensions, device and subscription
 * state, and feed and story details. The result goes to sendEvent, which forwards it to every
 * provider while tracking is enabled. Optional capabilities such as user info, auth tokens, scroll
 * depth and deep links reach only the providers that implement the matching interface. The enabled
 * flag and a screen counter are persisted in user defaults, and authorisation broadcasts refresh
 * user dimensions and the auth token on the main thread.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.util.TimeUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements the same Analytics interface as the providers it collects, so one instance can stand
 * wherever a single provider is expected while delegating to many.
 */
public class AnalyticsDispatcher implements Analytics,
                                            AudioPlayerAnalytics,
                                            AnalyticsScrollDepthTracking,
                                            AnalyticsUserInfo,
                                            DeeplinkHandler
{
    /**
     * Optional push component; when it is null, the screen counter that leads to a push permission
     * request is skipped entirely.
     */
    public Push pushDispatcher;

    /**
     * User defaults key for the persisted enabled flag; read in the constructor and written by
     * setEnabled only when the value actually changes.
     */
    private static final String ANALYTICS_TRACKING_ENABLED = "ANALYTICS_TRACKING_ENABLED";

    /**
     * Registered providers in insertion order; every dispatch loop walks this list, and optional
     * interfaces are detected per provider with instanceof.
     */
    private final ArrayList<Analytics> providers = new ArrayList<>();
    /**
     * Last screen passed to setScreen, used both to drop repeated calls for the same screen and to
     * derive the event category in screenCategory.
     */
    private String currentScreen = "unknown";
    /**
     * Master switch: when false, events, screens, user info, scroll depth and auth tokens are not
     * forwarded to providers, while deep links still are.
     */
    private boolean enabled;
    /**
     * Last user info snapshot seen; starts null so the first refresh rebuilds the dimensions,
     * unless the auth layer also returns null.
     */
    private Map<String, String> userInfo = null;
    /**
     * Last forwarded third-party token; it starts empty, so the first non-empty token always
     * differs and is forwarded.
     */
    private String authToken = "";

    /**
     * Per-user custom analytics dimensions taken from user info; every event map is seeded with a
     * copy of this, so later keys in eventDimensions override them. It is replaced by a new map,
     * not cleared, on each user info change.
     */
    private Map<String,String> userAnayticsDimensions = new HashMap<>();


    /**
     * Reads the enabled flag before any provider is added, so addProvider can hand the right state
     * on, and runs both refreshes once so user dimensions and the token are ready before the first
     * event.
     */
    public AnalyticsDispatcher() {
        // Once setEnabled has stored a value, the persisted flag wins over the configured default.
        enabled = new UserDefaults().boolForKeyWithDefault(ANALYTICS_TRACKING_ENABLED, App.getConfig().analyticsTrackingDefault);
        updateDimensionsFromUserInfo();
        updateAnalyticsAuthToken();
        // Posting through a handler on the main looper runs the refreshes, and the provider calls
        // they trigger, on the main thread whatever thread delivers the broadcast.
        Handler handler = new Handler(Looper.getMainLooper());
        AppBroadcastReceiver.register(App.getContext(),
                AppBroadcastReceiver.Action.AuthorisationUpdated,
                (Bundle b) -> {
                    // The change type decides which refresh runs; the two checks are independent,
                    // and any other type triggers nothing.
                    Object o = b.get("type");
                    if (o == Authorisation.ChangeType.userinfo) {
                        // A userinfo change refreshes only the user dimensions, and a login change
                        // refreshes only the token.
                        handler.post(this::updateDimensionsFromUserInfo);
                    }
                    if (o == Authorisation.ChangeType.login) {
                        handler.post(this::updateAnalyticsAuthToken);
                    }
                });
    }

    /**
     * Splits the auth layer's user info into three groups by key prefix and pushes them to
     * providers. Keys under the custom_tags prefix become lists of trimmed comma-separated tags,
     * keys under custom_analytics are kept as per-event dimensions, and keys under the user prefix
     * become simple tags; all other keys are ignored. Full keys, prefix included, stay as the map
     * keys.
     */
    private void updateDimensionsFromUserInfo() {
        Map<String, String> map = App.getAuth().userInfo();
        // Comparison is by map contents, so a new map holding the same entries also returns early.
        if(Objects.equals(this.userInfo, map)) { // No change in the userinfo tags we don't need to notify!
            return;
        }
        this.userInfo = map;
        // Assigning a fresh map keeps dimensions from a previous user out of the new set.
        this.userAnayticsDimensions = new HashMap<>();

        Map<String, String> simpleTags = new HashMap<>(); // Non category tags
        Map<String, List<String>> categoryTags = new HashMap<>(); // Category tags

        for(String key: this.userInfo.keySet()) {

            if(key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                String tags = this.userInfo.get(key);
                if(tags == null) {
                    tags = "";
                }
                // Example: the value "news, sport ,tech" splits into three entries, trimmed to
                // news, sport and tech. A null value becomes the empty string, which splits into a
                // single empty entry rather than an empty list.
                String[] tagsSplit = tags.split(",");
                for(int i = 0; i < tagsSplit.length; i++) {
                    tagsSplit[i] = tagsSplit[i].trim();
                }
                // Arrays.asList gives a fixed-size list backed by the array, so receivers cannot
                // add or remove tags.
                categoryTags.put(key, Arrays.asList(tagsSplit));
            } else if(key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                userAnayticsDimensions.put(key, this.userInfo.get(key));

            } else if(key.startsWith("http://schema.pugpig.com/user/")) {
                simpleTags.put(key, this.userInfo.get(key));
            }
        }
        // This is forwarded only while enabled; if tracking is off now, the parsed tags are not
        // replayed when it is turned back on, because later calls return early unless the user
        // info itself changes.
        setUserInfo(simpleTags, categoryTags);
    }


    /**
     * Refreshes the stored third-party token from the auth layer and forwards it only when it
     * changed. A null token is ignored, so the previously stored token stays in place.
     */
    public void updateAnalyticsAuthToken()
    {
        String token = App.getAuth().activeThirdPartyToken();
        if(token != null && !this.authToken.equals(token)) {
            this.authToken = token;
            setAnalyticsAuthToken();
        }
    }

    /**
     * Pushes the stored token to providers that implement AnalyticsAuthToken. When disabled
     * nothing is sent, but the token is already stored, so a later direct call can forward it.
     */
    public void setAnalyticsAuthToken()
    {
        if (!isEnabled()) {
            return;
        }

        // Providers without the token interface are skipped silently.
        for (Analytics provider : providers) {
            if (provider instanceof AnalyticsAuthToken) {
                ((AnalyticsAuthToken)provider).setAuthToken(this.authToken);
            }
        }
    }

    /**
     * The provider receives the current enabled state before it is added, so one added while
     * tracking is off starts disabled. Order of addition sets the order of every later dispatch.
     */
    public void addProvider(Analytics provider)
    {
        provider.setEnabled(enabled);
        providers.add(provider);
    }

    /**
     * True only when at least one provider is registered and the config turns consent on; with no
     * providers, consent is reported as off.
     */
    public boolean isConsentEnabled() {
        return providers.size() > 0 && App.getConfig().analyticsConsentEnabled;
    }

    /**
     * Matches on the canonical class name, so callers must pass the fully qualified name; returns
     * the first match, or null when none matches. className must not be null, since equals is
     * called on it.
     */
    public Analytics getProviderByName(String className) {
        for (Analytics a : providers) {
            if (className.equals(a.getClass().getCanonicalName())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Builds a version label from the version name string resource followed by a parenthesised
     * suffix made of two fixed strings.
     */
    static String getAppVersion(Context context) {
        String versionName = context.getString(R.string.app_version_name);
        return String.format("%s (Android Bolt %s rev %s)",
                versionName,
                "3.23.2",
                "8b0d6b99");
    }

    /// Track an event
    public void sendEvent(String event, String category, Map<String, String> params)
    {
        // Passes a null nonFatalAction, so providers receive no label key name for events sent
        // through this overload.
        sendEvent(event, category, null, params);
    }

    /// Track an event
    @Override
    public void sendEvent(String event, String category, String nonFatalAction, Map<String, String> params)
    {
        // Events are dropped, not queued, while disabled; nothing sent now is replayed after
        // re-enabling.
        if (!isEnabled()) {
            return;
        }

        // Across the track methods, nonFatalAction carries the name of the params key that holds
        // the event's main value, and each provider gets the same params map instance.
        for (Analytics provider : providers) {
            provider.sendEvent(event, category, nonFatalAction, params);
        }
    }

    // ***************************************************************************
    // ******************          Analytics PROTOCOL           ******************
    // ***************************************************************************

    @Override
    public void setScreen(Activity activity, String screen, Map<String, String> params)
    {
        // Repeat calls for the same screen are ignored; TextUtils.equals also treats two nulls as
        // equal.
        if (!TextUtils.equals(currentScreen, screen)) {
            // The screen and the push counter update even while tracking is disabled, so
            // screenCategory stays current regardless of the enabled flag.
            currentScreen = screen;

            countScreenForPushRequest(activity);

            if (isEnabled()) { // Only track screens if we are enabled
                // Only the provider calls are gated on the enabled flag, not the bookkeeping
                // above.
                for (Analytics provider : providers) {
                    provider.setScreen(activity, screen, params);
                }
            }
        }
    }

    /**
     * Count how many times we have viewed a screen.
     * When the count reaches 3, request push permission.
     */
    private void countScreenForPushRequest(Activity activity)
    {
        if (pushDispatcher == null) {
            return; // No Push library present
        }

        if (!(activity instanceof BaseActivity) || activity instanceof OnboardingActivity) {
            return; // Not Bolt-compatible or is onboarding
        }

        // The counter lives in user defaults, so it keeps counting across app launches rather than
        // per session.
        UserDefaults userDefaults = new UserDefaults();
        int screenCount = userDefaults.intForKey("BOLT-6931") + 1;
        userDefaults.setInt(screenCount, "BOLT-6931");
        userDefaults.synchronize();

        // Testing for equality rather than a threshold makes the request fire once, on the third
        // counted screen change; later counts pass it by.
        if (screenCount == 3) {
            pushDispatcher.requestPermission((BaseActivity)activity);
        }
    }

    @Override
    public void setUserInfo(Map<String, String> simpleParams, Map<String, List<String>> categoryParams)
    {
        if (!isEnabled()) {
            return;
        }

        for (Analytics provider : providers) {
            // Providers without the user info interface receive nothing, and the whole call is
            // skipped while disabled.
            if (provider instanceof AnalyticsUserInfo)
                ((AnalyticsUserInfo)provider).setUserInfo(simpleParams, categoryParams);
        }
    }

    // ***************************************************************************
    // *********        AnalyticsScrollDepthTracking PROTOCOL           **********
    // ***************************************************************************

    @Override
    public void didScroll(Activity activity, Point pos, Size area) {

        // Scroll positions are dropped while disabled, and only AnalyticsScrollDepthTracking
        // providers receive them.
        if (!isEnabled()) {
            return;
        }

        for (Analytics provider : providers) {
            if (provider instanceof AnalyticsScrollDepthTracking)
                ((AnalyticsScrollDepthTracking)provider).didScroll(activity, pos, area);
        }

    }

    // ***************************************************************************
    // ************************** DeeplinkHandler PROTOCOL **********************
    // ***************************************************************************

    /**
     * Return true if any provider handled the URI.
     */

    @Override
    public boolean openUri(Context context, Uri uri) {
        // Unlike the tracking calls, this ignores the enabled flag. Providers are asked in order,
        // and the first that reports handling the URI ends the search, so later providers never
        // see it.
        for (Analytics provider : providers) {
            if (provider instanceof DeeplinkHandler &&
                    ((DeeplinkHandler)provider).openUri(context, uri))
            {
                return true;
            }
        }

        return false;
    }

    // ***************************************************************************
    // ************************** PUBLIC REPORTING METHODS ***********************
    // ***************************************************************************


    // Helper for reporting screens that require lots of params
    public void setScreen(Activity activity,
                          String screen,
                          @Nullable String feedId,
                          @Nullable Story story)
    {
        // The four-argument eventDimensions leaves tab and filter groups null, so neither group
        // key is added.
        setScreen(activity, screen, eventDimensions(feedId, story, null, null));
    }

    public void setScreen(Activity activity,
                          String screen,
                          @Nullable String feedId,
                          @Nullable Story story,
                          @Nullable String tabGroup,
                          @Nullable String filterGroup)
    {
        // Tab and filter groups become dimensions only when they are non-empty.
        setScreen(activity, screen, eventDimensions(feedId, story, null, null, tabGroup, filterGroup));
    }

    // BoltTrackingToggled
    // Params: pugpigToggleState
    public void trackAnalyticsTrackingToggled(boolean newState)
    {
        final String ACTION = "BoltTrackingToggled";

        // The state is sent as YES or NO rather than true or false.
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigToggleState", stringFromBoolean(newState)
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        // The label names the params key that carries the value, here the toggle state.
        sendEvent(ACTION, screenCategory(), "pugpigToggleState", dimensions);
    }

    
    // BoltScroll
    public void trackScrollDepth(String mark, Story story)
    {
        final String ACTION = "BoltScroll";
        final String LABEL = "/ArticleView";

        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigScrollDepth", mark
        );

        Map<String,String> dimensions = eventDimensions(null, story,null, params);
        // The category is the fixed article label rather than screenCategory, and the mark itself
        // is passed as the label, not a key name as in most other methods.
        sendEvent(ACTION, LABEL, mark, dimensions);
    }

    /* General purpose tracker */
    public void trackSendTimelineAnalyticsEvent(String category,
                                                String jsonStringAnalytics,
                                                @Nullable String tabGroup,
                                                @Nullable String filterGroup)
    {
        // Empty or null JSON returns early; so does JSON without a type, because the type becomes
        // the event name.
        if (TextUtils.isEmpty(jsonStringAnalytics)) {
            return;
        }

        // optString returns an empty string for a missing key, which the isEmpty checks treat as
        // absent.
        JSONObject json = JSONUtils.parse(jsonStringAnalytics);
        String type = json.optString("type");
        if (TextUtils.isEmpty(type)) {
            return;
        }

        // contruct params for event tracker
        JSONObject storyJson = json.optJSONObject("story");
        String param = json.optString("param");
        Story s = null;
        Integer ordinal = null;

        // The story, the category override and the index are read only when a story object is
        // present; without one, ordinal stays null and no story dimensions are added.
        if (storyJson != null) {
            s = new Story(storyJson);
            if (storyJson.optBoolean("isLatestStory", false)) {
                // A latest-story flag replaces the caller's category with /Latest for this event
                // only.
                category = "/Latest";
            }
            // A missing index defaults to -1, which becomes null so eventDimensions falls back to
            // the story's own timeline index. Example: index 2 gives page number 3, and no index
            // with indexInTimeline 0 gives page number 1.
            ordinal = json.optInt("index",-1);
            if (ordinal == -1) {
                ordinal = null;
            }
        }

        // JSON dimensions go in as extras, so generic and story dimensions set later in
        // eventDimensions override any JSON key of the same name.
        Map<String, String> dimensions = dimensionsFromJSONObject(json.optJSONObject("dimensions"));
        Map<String,String> eventFields = eventDimensions(null, s, ordinal, dimensions, tabGroup, filterGroup);
        if (!TextUtils.isEmpty(param)) {
            // The param is added after eventDimensions, so nothing there can overwrite it.
            eventFields.put("param", param);
        }
        sendEvent(type, category, "param", eventFields);
    }

    /**
     * Track an event described by an arbitrary JSON string.
     */

    public void trackSendJSONAnalyticsEvent(String jsonStringAnalytics,
                                            Story story,
                                            @Nullable String tabGroup,
                                            @Nullable String filterGroup)
    {
        // The JSON may hold name, category, param and dimensions; name is required and becomes the
        // event name, and the rest are optional.
        if (TextUtils.isEmpty(jsonStringAnalytics)) {
            return;
        }

        JSONObject json = JSONUtils.parse(jsonStringAnalytics);
        String name = json.optString("name");
        if (TextUtils.isEmpty(name)) {
            return; // we need name otherwise it is useless for us.
        }

        // constuct params for event tracker, available fields: name, param, category and dimensions
        String category = json.optString("category");
        String param = json.optString("param");
        Map<String,String> dimensions = dimensionsFromJSONObject(json.optJSONObject("dimensions"));
        Map<String,String> eventFields = eventDimensions(null, story, null, dimensions);
        if (!TextUtils.isEmpty(param)) {
            eventFields.put("param", param);
        }
        // An empty category falls back to the category of the current screen.
        sendEvent(name,
                TextUtils.isEmpty(category) ? screenCategory() : category,
                "param",
                eventFields);
    }


    // BoltExternalLinkOpened
    // Params: pugpigDestinationURL
    public void trackExternalLinkOpened(String destinationUrl, String screen, Story story, Integer ordinal,
                                        @Nullable String tabGroup,
                                        @Nullable String filterGroup)
    {
        final String ACTION = "BoltExternalLinkOpened";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigDestinationURL", destinationUrl
        );

        // The screen argument is used directly as the category, without being reduced through
        // screenCategory.
        Map<String,String> dimensions = eventDimensions(null, story, ordinal, params, tabGroup, filterGroup);
        sendEvent(ACTION, screen, "pugpigDestinationURL", dimensions);
    }

    // BoltEditionAutoArchived
    public void trackEditionAutoArchived(String feedId)
    {
        // Edition events pass only a feed id; eventDimensions looks the feed up to add its name,
        // cost and collection type, or only the id when the feed is not found.
        Map<String,String> dimensions = eventDimensions(feedId, null,null, null);
        sendEvent("BoltEditionAutoArchived", "Internal", dimensions);
    }

    // BoltEditionDeleted
    public void trackEditionDeleted(String feedId)
    {
        Map<String,String> dimensions = eventDimensions(feedId, null,null, null);
        sendEvent("BoltEditionDeleted", screenCategory(), dimensions);
    }

    // BoltDownloadStarted
    public void trackDownloadStarted(String feedId, DownloadMethod method, String screen)
    {
        final String ACTION = "BoltDownloadStarted";
        // method.name() sends the enum constant's name, and method must not be null here.
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigTriggerMethod", method.name()
        );

        Map<String,String> dimensions = eventDimensions(feedId, null, null, params);
        sendEvent(ACTION, screen, "pugpigTriggerMethod", dimensions);
    }

    // BoltDownloadCompleted
    // Params: pugpigTriggerMethod
    public void trackDownloadCompleted(String feedId, DownloadMethod method, String screen)
    {
        final String ACTION = "BoltDownloadCompleted";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigTriggerMethod", method.name()
        );
        Map<String,String> dimensions = eventDimensions(feedId, null,null, params);
        sendEvent(ACTION, screen, "pugpigTriggerMethod", dimensions);
    }

    // BoltDownloadFailed
    // Params: pugpigTriggerMethod, pugpigError
    public void trackDownloadFailed(String feedId, DownloadMethod method, String screen, String error)
    {
        final String ACTION = "BoltDownloadFailed";
        // The error goes under its own key, while the label still names the trigger method key.
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigTriggerMethod", method.name(),
                "pugpigError#13", error
        );

        Map<String,String> dimensions = eventDimensions(feedId, null,null, params);
        sendEvent(ACTION, screen, "pugpigTriggerMethod", dimensions);
    }

    // BoltEditionDownloadCancelled
    public void trackEditionDownloadCancelled(String feedId)
    {
        Map<String,String> dimensions = eventDimensions(feedId, null,null, null);
        sendEvent("BoltEditionDownloadCancelled", screenCategory(), dimensions);
    }

    // BoltDeleteAllEditions
    public void trackDeleteAllEditions()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltDeleteAllEditions", screenCategory(), dimensions);
    }

    // BoltShareOpened
    public void trackShareOpened(String feedId, Story story, Integer ordinal)
    {
        // An ordinal passed here wins over the story's own index; when it is null, eventDimensions
        // falls back to indexInTimeline.
        Map<String,String> dimensions = eventDimensions(feedId, story,ordinal, null);
        sendEvent("BoltShareOpened", screenCategory(), dimensions);
    }

    // BoltShare
    public void trackShare(String feedId, Story story, Integer ordinal)
    {
        Map<String,String> dimensions = eventDimensions(feedId, story,ordinal, null);
        sendEvent("BoltShare", screenCategory(), dimensions);
    }

    // BoltSave
    public void trackSave(String feedId, Story story, Integer ordinal)
    {
        Map<String,String> dimensions = eventDimensions(feedId, story,ordinal, null);
        sendEvent("BoltSave", screenCategory(), dimensions);
    }

    // BoltUnsave
    public void trackUnsave(String feedId, Story story, Integer ordinal)
    {
        Map<String,String> dimensions = eventDimensions(feedId, story,ordinal, null);
        sendEvent("BoltUnsave", screenCategory(), dimensions);
    }

    // BoltSinglePurchaseSelected
    // Params: pugpigProductSKU
    public void trackSinglePurchaseSelected(String sku, Story story)
    {
        final String ACTION = "BoltSinglePurchaseSelected";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigProductSKU", sku
        );

        Map<String,String> dimensions = eventDimensions(null, story,null, params);
        sendEvent(ACTION, screenCategory(), "pugpigProductSKU", dimensions);
    }

    // BoltSinglePurchase
    public void trackSinglePurchase(String sku, String currency, double cost, String transactionId, String storeProvider)
    {
        final String ACTION = "BoltSinglePurchase";
        // Double.toString keeps a decimal form, so 4.99 becomes "4.99" and 5 becomes "5.0".
        String costStr = Double.toString(cost);
        // Store, price, currency and transaction id go out as params next to the SKU; no story is
        // attached, so only generic dimensions are added.
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigProductSKU", sku,
                "internalStoreProvider", storeProvider,
                "internalPriceAmount", costStr,
                "internalPriceCurrency", currency,
                "internalTransactionId", transactionId
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, screenCategory(), "pugpigProductSKU", dimensions);
    }

    // BoltSubscriptionClicked
    public void trackSubscriptionClicked()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltSubscriptionClicked", screenCategory(), dimensions);
    }

    // BoltSubscriptionChosen
    // Params: pugpigSubscriptionID
    public void trackSubscriptionChosen(String subscriptionId)
    {
        final String ACTION = "BoltSubscriptionChosen";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigSubscriptionID", subscriptionId
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, screenCategory(), "pugpigSubscriptionID", dimensions);
    }

    // BoltSubscriptionDismissed
    public void trackSubscriptionDismissed()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltSubscriptionDismissed", screenCategory(), dimensions);
    }

    // BoltSubscriptionPurchase
    // Params: pugpigSubscriptionID, internalTransactionId
    public void trackSubscriptionPurchase(String subscriptionId,
                                          String currency,
                                          double cost,
                                          String transactionId,
                                          String storeProvider)
    {
        final String ACTION = "BoltSubscriptionPurchase";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigSubscriptionID", subscriptionId,
                "internalStoreProvider", storeProvider,
                "internalPriceAmount", Double.toString(cost),
                "internalPriceCurrency", currency,
                "internalTransactionId", transactionId
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, screenCategory(), "pugpigSubscriptionID", dimensions);
    }

    // BoltSubscriptionLinked
    // Params: pugpigError
    public void trackSubscriptionLinked(String error)
    {
        final String ACTION = "BoltSubscriptionLinked";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigError#13", error
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        // This event uses a fixed category, and the three-argument sendEvent passes no label key.
        sendEvent(ACTION, "/Account/AppStorePurchases", dimensions);
    }

    // BoltMeterDisplayShown
    // Params: pugpigLimitCount
    public void trackMeteredDisplayShown(Story story, int limitCount)
    {
        final String ACTION = "BoltMeterDisplayShown";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigLimitCount", String.valueOf(limitCount)
        );

        // The ordinal comes from the story's timeline index; a null story gives null, and
        // eventDimensions then adds no story keys.
        Map<String,String> dimensions = eventDimensions(null, story, story != null ? story.indexInTimeline : null, params);
        sendEvent(ACTION, screenCategory(), "pugpigLimitCount", dimensions);
    }

    // BoltMeterDisplayTapped
    public void trackMeterDisplayTapped(Story story)
    {
        Map<String,String> dimensions = eventDimensions(null, story,story != null ? story.indexInTimeline : null, null);
        sendEvent("BoltMeterDisplayTapped", screenCategory(), dimensions);
    }

    // BoltPaywallDisplayed
    public void trackPaywallDisplayed(@Nullable Story story,
                                      @Nullable String tabGroup,
                                      @Nullable String filterGroup)
    {
        // The paywall event is the only story event here that also carries tab and filter groups.
        Map<String,String> dimensions = eventDimensions(null, story,null, null, tabGroup, filterGroup);
        sendEvent("BoltPaywallDisplayed", screenCategory(), dimensions);
    }

    // BoltPaywallDismissed
    public void trackPaywallDismissed(Story story)
    {
        Map<String,String> dimensions = eventDimensions(null, story,null, null);
        sendEvent("BoltPaywallDismissed", screenCategory(), dimensions);
    }

    // BoltLoginSelected
    // Params: pugpigSource
    public void trackLoginSelected(Story story, String source)
    {
        final String ACTION = "BoltLoginSelected";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigSource", source
        );

        Map<String,String> dimensions = eventDimensions(null, story,null, params);
        sendEvent(ACTION, screenCategory(), "pugpigSource", dimensions);
    }

    // BoltSwipeForward
    // Params: pugpigDestinationURL
    public void trackSwipeForward(Story story)
    {
        // Nothing is sent for a null story; otherwise the destination, feed and index all come
        // from the story.
        if (story != null) {
            trackSwipeForward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
        }
    }

    // BoltSwipeForward
    // Params: pugpigDestinationURL
    public void trackSwipeForward(String screen, String destinationUrl, String feedId, Story story, Integer ordinal)
    {
        final String ACTION = "BoltSwipeForward";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigDestinationURL", destinationUrl
        );

        // The screen argument becomes the category as given, so callers choose between a detailed
        // screen name and screenCategory.
        Map<String,String> dimensions = eventDimensions(feedId, story,ordinal, params);
        sendEvent(ACTION, screen, "pugpigDestinationURL", dimensions);
    }

    // BoltSwipeBackward
    // Params: pugpigDestinationURL
    public void trackSwipeBackward(Story story)
    {
        if (story != null) {
            trackSwipeBackward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
        }
    }

    // BoltSwipeBackward
    // Params: pugpigDestinationURL
    public void trackSwipeBackward(String screen, String destinationUrl, String feedId, Story story, Integer ordinal)
    {
        final String ACTION = "BoltSwipeBackward";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigDestinationURL", destinationUrl
        );

        Map<String,String> dimensions = eventDimensions(feedId, story,ordinal, params);
        sendEvent(ACTION, screen, "pugpigDestinationURL", dimensions);
    }

    // BoltLogin
    public void trackLogin()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltLogin", screenCategory(), dimensions);
    }

    // BoltLoginFailed
    // Params: pugpigError
    public void trackLoginFailed(AuthError authError)
    {
        final String ACTION = "BoltLoginFailed";
        // Known auth error codes map to fixed error names; any other code maps to null.
        int code = authError.code();
        String errStr;
        switch (code) {
            case -9: errStr = "KGAuthErrorNoInternetConnection"; break;
            case -7: errStr = "KGAuthErrorSignIn"; break;
            case -4: errStr = "KGAuthErrorSubscriptionExpired"; break;
            case -2: errStr = "KGAuthErrorNetworkFailure"; break;
            case -1: errStr = "KGAuthErrorUnknown"; break;
           default: { errStr = null;}
        }
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigError#13", errStr
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        // Unlike most error events, no label key is passed for a login failure.
        sendEvent(ACTION, screenCategory(), dimensions);
    }

    // BoltLoginDismissed
    public void trackLoginDismissed()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltLoginDismissed", screenCategory(), dimensions);
    }

    // BoltLogout
    public void trackLogout()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltLogout", screenCategory(), dimensions);
    }

    // BoltScrubberOpen
    public void trackScrubberOpen(String feedId)
    {
        Map<String,String> dimensions = eventDimensions(feedId, null,null, null);
        // Scrubber events use the fixed Scrubber category instead of the current screen.
        sendEvent("BoltScrubberOpen", "Scrubber", dimensions);
    }

    // BoltScrubberClose
    public void trackScrubberClose(String feedId)
    {
        Map<String,String> dimensions = eventDimensions(feedId, null,null, null);
        sendEvent("BoltScrubberClose", "Scrubber", dimensions);
    }

    // BoltScrubberItemSelected
    // Params: pugpigPageNumber
    public void trackScrubberItemSelected(Story story, int ordinal)
    {
        final String ACTION = "BoltScrubberItemSelected";
        final String LABEL = "pugpigPageNumber#8";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, String.valueOf(ordinal)
        );

        // When story is non-null, eventDimensions overwrites the page number key with ordinal+1,
        // so ordinal 4 is sent as 5; with a null story the raw value 4 stays.
        Map<String,String> dimensions = eventDimensions(null, story, ordinal, params);
        sendEvent(ACTION, "Scrubber", LABEL, dimensions);
    }

    // BoltScrubberSectionSelected
    // Params: pugpigSection
    public void trackScrubberSectionSelected(String section, String feedId)
    {
        final String ACTION = "BoltScrubberSectionSelected";
        final String LABEL = "pugpigSection#10";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, section
        );

        // No story is passed, so the section value in params is not replaced by a story section.
        Map<String,String> dimensions = eventDimensions(feedId, null,null, params);
        sendEvent(ACTION, "Scrubber", LABEL, dimensions);
    }

    // BoltOnboardingActionTapped
    // Params: pugpigScreenName
    public void trackOnboardingActionTapped(String screenName)
    {
        final String ACTION = "BoltOnboardingActionTapped";
        final String LABEL = "pugpigScreenName";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, screenName
        );

        // The onboarding screen name travels as a param, while the category still comes from the
        // current screen.
        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltOnboardingCompleted
    // Params: pugpigScreenName
    public void trackOnboardingCompleted(String screenName)
    {
        final String ACTION = "BoltOnboardingCompleted";
        final String LABEL = "pugpigScreenName";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, screenName
        );
        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltOnboardingSkipped
    // Params: pugpigScreenName
    public void trackOnboardingSkipped(String screenName)
    {
        final String ACTION = "BoltOnboardingSkipped";
        final String LABEL = "pugpigScreenName";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, screenName
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltStorefrontFilterTapped
    // Params: pugpigFilter
    public void trackStorefrontFilterTapped(String filterName,
                                            @Nullable String tabGroup,
                                            @Nullable String filterGroup)
    {
        final String ACTION = "BoltStorefrontFilterTapped";
        final String LABEL = "pugpigFilter";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, filterName
        );

        // Filter taps carry the tab and filter groups as dimensions when they are non-empty.
        Map<String,String> dimensions = eventDimensions(null, null, null, params, tabGroup, filterGroup);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltTabTapped
    // Params: pugpigTabKey
    public void trackTabBarTapped(String tabName)
    {
        final String ACTION = "BoltTabTapped";
        final String LABEL = "pugpigTabKey";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, tabName
        );

        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltTimelinePickerTapped
    // Params: pugpigTimelineName
    public void trackTimelinePickerTapped(String timelineName,
                                          String screenFeedId,
                                          String screen,
                                          String feedId,
                                          @Nullable String tabGroup,
                                          @Nullable String filterGroup)
    {
        final String ACTION = "BoltTimelinePickerTapped";
        final String LABEL = "pugpigTimelineName";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, timelineName
        );
        // The screen feed's dimensions are folded into params first, and the outer call then
        // applies the target feed. Example: screen feed A and a found target feed B send B's
        // edition keys; with a null feedId, A's edition keys stay.
        params.putAll(eventDimensions(screenFeedId, null, null, null, tabGroup, filterGroup));

        Map<String,String> dimensions = eventDimensions(feedId, null, null, params, tabGroup, filterGroup);
        sendEvent(ACTION, screen, LABEL, dimensions);
    }

    // BoltSettingsSelected
    // Params: pugpigItemSelected, pugpigPageName
    public void trackSettingsItemSelected(String item, String pageName)
    {
        final String ACTION = "BoltSettingsSelected";
        final String LABEL = "pugpigItemSelected";

        // The page name goes under the page name key; no story is passed, so eventDimensions
        // leaves it as given.
        AnalyticsParamsMap params = AnalyticsParamsMap.of(
                LABEL, item,
                "pugpigPageName#9", pageName
        );
        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltAudioPlay
    // Params: pugpigTrackName, pugpigAudioTotalSeconds, pugpigAudioElapsedSeconds
    public void trackAudioPlay(AudioItem item, long position, long duration)
    {
        final String ACTION = "BoltAudioPlay";
        final String LABEL = "pugpigTrackName";
        // Positions and durations arrive in milliseconds and are turned into whole seconds in
        // audioDimensions.
        Map<String,String> dimensions = audioDimensions(item, position, duration);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioStartedPlaying
    // Params: pugpigTrackName, pugpigAudioTotalSeconds, pugpigAudioElapsedSeconds
    public void trackAudioStartedPlaying(AudioItem item, long position, long duration)
    {
        final String ACTION = "BoltAudioStartedPlaying";
        final String LABEL = "pugpigTrackName";
        Map<String,String> dimensions = audioDimensions(item, position, duration);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioPause
    // Params: pugpigTrackName, pugpigAudioTotalSeconds, pugpigAudioElapsedSeconds
    public void trackAudioPause(AudioItem item, long position, long duration)
    {
        final String ACTION = "BoltAudioPause";
        final String LABEL = "pugpigTrackName";
        Map<String,String> dimensions = audioDimensions(item, position, duration);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioSkipForward
    public void trackAudioSkipNext(AudioItem item, long position, long duration)
    {
        final String ACTION = "BoltAudioSkipForward";
        final String LABEL = "pugpigTrackName";
        Map<String,String> dimensions = audioDimensions(item, position, duration);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioSkipBack
    public void trackAudioSkipPrevious(AudioItem item, long position, long duration)
    {
        final String ACTION = "BoltAudioSkipBack";
        final String LABEL = "pugpigTrackName";
        Map<String,String> dimensions = audioDimensions(item, position, duration);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioSeekForward15
    public void trackAudioSeekForward15(AudioItem item, long position)
    {
        final String ACTION = "BoltAudioSeekForward15";
        final String LABEL = "pugpigTrackName";
        // A zero duration is passed: the item's own duration is used when known, otherwise the
        // total becomes 0 seconds.
        Map<String,String> dimensions = audioDimensions(item, position, 0L);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioSeekBack15
    public void trackAudioSeekBack15(AudioItem item, long position)
    {
        final String ACTION = "BoltAudioSeekBack15";
        final String LABEL = "pugpigTrackName";
        Map<String,String> dimensions = audioDimensions(item, position,0L);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioClear
    public void trackAudioClear()
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        sendEvent("BoltAudioClear", "AudioPlayer", dimensions);
    }

    // BoltAudioOfflineToggle
    // Params: pugpigToggleState
    public void trackAudioOfflineToggle(boolean toggleState)
    {
        final String ACTION = "BoltAudioOfflineToggle";
        final String LABEL = "pugpigToggleState";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, stringFromBoolean(toggleState)
        );

        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltAudioTrackComplete
    // Params: pugpigTrackName, pugpigAudioTotalSeconds, pugpigAudioElapsedSeconds
    public void trackAudioTrackComplete(AudioItem item, long position)
    {
        final String ACTION = "BoltAudioTrackComplete";
        final String LABEL = "pugpigTrackName";
        // The position is passed as both elapsed time and duration, so at completion the total
        // falls back to the elapsed time when the item has no duration of its own.
        Map<String,String> dimensions = audioDimensions(item, position, position);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    public void trackAudioPlayerAppear(Activity activity)
    {
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        // This goes through setScreen, so it is deduplicated against the current screen and
        // changes screenCategory for later events.
        setScreen(activity, "/AudioPlayer", dimensions);
    }

    public void trackAudioAddToQueue(AudioItem item)
    {
        final String ACTION = "BoltAudioAddToQueue";
        final String LABEL = "pugpigTrackName";
        // The one-argument form sends neither seconds key, only the track name, story dimensions
        // and the item's own dimensions.
        Map<String,String> dimensions = audioDimensions(item);
        sendEvent(ACTION, "AudioPlayer", LABEL, dimensions);
    }

    // BoltTimelinePullToRefresh
    public void trackTimelinePullToRefresh(String feedId,
                                           @Nullable String tabGroup,
                                           @Nullable String filterGroup)
    {
        Map<String,String> dimensions = eventDimensions(feedId, null,null, null, tabGroup, filterGroup);
        // Pull to refresh records the feed and, when non-empty, the tab and filter groups.
        sendEvent("BoltTimelinePullToRefresh", screenCategory(), dimensions);
    }

    // BoltToolbarIconTapped
    // Params: pugpigURL
    public void trackToolbarIconTapped(String url)
    {
        final String ACTION = "BoltToolbarIconTapped";
        final String LABEL = "pugpigURL#12";
        Map<String,String> params = AnalyticsParamsMap.of(
               LABEL, url
        );
        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        // The URL goes under the URL key; with no story passed, it is not replaced by a story URL.
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltIconChanged
    public void trackIconChanged(String iconAlias)
    {
        final String ACTION = "BoltIconChanged";
        final String LABEL = "pugpigIconChosen";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, iconAlias
        );
        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, screenCategory(), LABEL, dimensions);
    }

    // BoltNotificationStatusChange
    // Params: pugpigNotificationStatus
    public void trackNotificationStatusChange(String status)
    {
        final String ACTION = "BoltNotificationStatusChange";
        final String LABEL = "pugpigNotificationStatus";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, status
        );
        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        // Notification events use the fixed PushNotification category.
        sendEvent(ACTION, "PushNotification", LABEL, dimensions);
    }

    // BoltNotificationOpen
    // Params: pugpigCampaign
    public void trackNotificationOpen(String campaign)
    {
        final String ACTION = "BoltNotificationOpen";
        final String LABEL = "pugpigCampaign";
        Map<String,String> params = AnalyticsParamsMap.of(
                LABEL, campaign
        );
        Map<String,String> dimensions = eventDimensions(null, null,null, params);
        sendEvent(ACTION, "PushNotification", LABEL, dimensions);
    }

    // BoltTimelineSetChosen
    public void trackTimelineSetChosen(String index)
    {
        final String ACTION = "BoltTimelineSetChosen";
        Map<String,String> dimensions = eventDimensions(null, null,null, null);
        // Put after eventDimensions, so the given index replaces the timeline set name that every
        // other event carries under this key.
        dimensions.put("pugpigCollectionSet#1" , index);
        sendEvent(ACTION, screenCategory(), dimensions);
    }

    public void trackVoucherRedemptionSuccess(String voucherCode)
    {
        final String ACTION = "BoltVoucherRedemptionSuccess";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigVoucherCode", voucherCode
        );
        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        // The voucher code is both the param value and, through its key, the label.
        sendEvent(ACTION, screenCategory(), "pugpigVoucherCode", dimensions);
    }

    public void trackVoucherRedemptionFail(String voucherCode)
    {
        final String ACTION = "BoltVoucherRedemptionFail";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigVoucherCode", voucherCode
        );
        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        sendEvent(ACTION, screenCategory(), "pugpigVoucherCode", dimensions);
    }

    public void trackDarkModeToggle()
    {
        final String ACTION = "BoltDarkModeToggle";
        Map<String,String> dimensions = eventDimensions(null, null, null, null);
        // The label names the appearance key, which eventDimensions fills from the user's night
        // mode setting.
        sendEvent(ACTION, screenCategory(), "pugpigAppearance", dimensions);
    }

    public void trackAppFirstOpen()
    {
        final String ACTION = "BoltAppFirstOpen";
        Map<String,String> dimensions = eventDimensions(null, null, null, null);
        // App lifecycle events use the fixed App category, independent of the current screen.
        sendEvent(ACTION, "App", dimensions);
    }

    public void trackAppUpdated()
    {
        final String ACTION = "BoltAppUpdated";
        Map<String,String> dimensions = eventDimensions(null, null, null, null);
        sendEvent(ACTION, "App", dimensions);
    }

    // The following 3 events track the auto-renew of subscriptions.

    public void trackRenewStarted()
    {
        final String ACTION = "BoltRenewStarted";
        Map<String,String> dimensions = eventDimensions(null, null, null, null);
        // Renewal events use the fixed Internal category, independent of the current screen.
        sendEvent(ACTION, "Internal", dimensions);
    }

    public void trackRenewCompleted()
    {
        final String ACTION = "BoltRenewCompleted";
        Map<String,String> dimensions = eventDimensions(null, null, null, null);
        sendEvent(ACTION, "Internal", dimensions);
    }

    public void trackRenewFailed(String operation, String errMessage)
    {
        final String ACTION = "BoltRenewFailed";
        Map<String,String> params = AnalyticsParamsMap.of(
                "pugpigError#13", String.format("%sError: %s", operation, errMessage)
        );
        Map<String,String> dimensions = eventDimensions(null, null, null, params);
        sendEvent(ACTION, "Internal", "pugpigError#13", dimensions);
    }

    // ***************************************************************************
    // ***************************** PRIVATE HELPERS *****************************
    // ***************************************************************************

    public String screenCategory() {
        // Collapses detailed screen names into a few categories. The checks run in order, so
        // /ArticleView anywhere in the name wins over the prefix checks. Example:
        // "/Onboarding/Step2" gives /Onboarding, "/Home" comes back unchanged, and a null screen
        // gives an empty string.
        if (currentScreen == null) {
            return "";
        }
        if (currentScreen.contains("/ArticleView")) {
            return "/ArticleView";
        }
        if (currentScreen.startsWith("/Onboarding")) {
            return "/Onboarding";
        }
        if (currentScreen.startsWith("/Account/AppStorePurchases")) {
            return "/Account/AppStorePurchases";
        }
        if (currentScreen.startsWith("/Account/Subscribe")) {
            return "/Account/Subscribe";
        }
        return currentScreen;
    }

    /**
     * Copies a JSON object's entries into a string map, skipping values that optString turns into
     * an empty string; a null object gives an empty map. Non-string values are converted by
     * optString, so a number 3 is stored as "3".
     */
    static Map<String, String> dimensionsFromJSONObject(JSONObject json) {

        Map<String, String> map = new HashMap<String, String>();

        if(json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = json.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Passes null elapsed time and duration, so neither seconds key is set.
     */
    private Map<String,String> audioDimensions(AudioItem item) {
        return audioDimensions(item,null,null);
    }

    private Map<String,String> audioDimensions(AudioItem item, Long elapsed, Long duration) {

        Map<String, String> dimensions = new HashMap<String, String>();

        // The item's own duration wins when it is not -1; otherwise the passed milliseconds are
        // rounded to seconds. Example: -1 with 125400 ms gives 125, and any negative result, from
        // either source, is sent as NaN.
        if (duration != null) {
            long itemDuration = item.getDuration() != -1 ? item.getDuration() : Math.round(duration / 1000.0);
            dimensions.put("pugpigAudioTotalSeconds#15",
                    itemDuration < 0 ? "NaN" : String.valueOf(itemDuration));
        }

        // Elapsed milliseconds round to the nearest second, 1499 to 1 and 1500 to 2; an unset time
        // is reported as 0.
        if (elapsed != null) {
            dimensions.put("pugpigAudioElapsedSeconds#14",
                    String.valueOf(TimeUtils.isUnset(elapsed) ? 0 : Math.round(elapsed / 1000.0)));
        }

        dimensions.put("pugpigTrackName", item.getTitle());
        Story story = AudioUtil.getStory(item);

        // Story dimensions are merged after the track name and seconds keys, and the item's
        // analytic dimensions last, so those override any earlier key with the same name.
        dimensions.putAll(eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
        dimensions.putAll(item.analyticDimensions);

        return dimensions;
    }

    /**
     * Same as the full form, with no tab or filter group.
     */
    private Map<String,String> eventDimensions(String feedId, Story story, Integer ordinal, Map<String,String> extraDimensions) {
        return eventDimensions(feedId, story, ordinal, extraDimensions, null, null);
    }

    /**
     * Builds the full dimension map for one event. The layering order decides who wins on a shared
     * key: user custom analytics first, then the caller's extras, then generic device and account
     * state, then feed, group and story keys. A fresh map is returned on each call, so callers may
     * add to it.
     */
    private Map<String,String> eventDimensions(String feedId,
                                               Story story,
                                               Integer ordinal,
                                               Map<String,String> extraDimensions,
                                               @Nullable String tabGroup,
                                               @Nullable String filterGroup) {

        Map<String,String> dimensions = new HashMap<>(userAnayticsDimensions); // Add in any available user info analytics dimensions
        if (extraDimensions != null) {
            dimensions.putAll(extraDimensions);
        }

        // Add generic dimensions to every event
        String timelineSetName = App.getTimelineSets().stream().findFirst().orElse("Default");
        // The first timeline set is used, or Default when there are none.
        dimensions.put("pugpigCollectionSet#1", timelineSetName);

        dimensions.put( "pugpigOrientation#2", App.getDevice().getOrientationState().toString());

        // The user's night mode becomes Light, Dark or System through stringFromNightMode.
        dimensions.put("pugpigAppearance", stringFromNightMode(App.userDarkmodeSetting()));

        dimensions.put("pugpigConnectivity#3", App.getDevice().getConnectivityState().toString());
        dimensions.put("pugpigSubscriberStatus#4", App.getAuth().subscriberStatus().name());

        // Only an exact "true" string in user info counts; a missing key or any other value gives
        // NO.
        dimensions.put("pugpigHasSingleIssuePurchases", stringFromBoolean("true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/googleplay_has_single_purchases"))));
        dimensions.put("pugpigNotificationsAllowedStatus", App.getActiveNotificationState());

        FeedReference feed = null;

        // A story supplies the feed id when none is passed.
        if (feedId == null && story != null) {
            feedId = story.getFeedId();
        }

        if(feedId != null) {
            // An unknown id leaves feed null, and then only the id itself is recorded, provided it
            // is non-empty.
            feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        }
        if (feed != null) {
            dimensions.put("pugpigEditionName#5", feed.title);
            dimensions.put("pugpigEditionCost#6", feed.cost);
            dimensions.put("pugpigEditionID", feedId);
            dimensions.put("pugpigCollectionType", feed.collectionType);
        } else if (!TextUtils.isEmpty(feedId)) {
            // If we dont know anything else about the feed just send the id!
            dimensions.put("pugpigEditionID", feedId);
        }
        if (!TextUtils.isEmpty(tabGroup)) {
            dimensions.put("pugpigTabGroup", tabGroup);
        }

        if (!TextUtils.isEmpty(filterGroup)) {
            dimensions.put("pugpigFilterGroup", filterGroup);
        }
        if (story != null) {
            dimensions.put("pugpigPageType#7", story.getType());
            // Fall back to the story's own position in the timeline
            if (ordinal == null) {
                ordinal = story.indexInTimeline;
            }

            if (ordinal != null) {
                // The timeline index is zero-based, so one is added: index 0 is sent as page 1.
                dimensions.put("pugpigPageNumber#8", Integer.valueOf(ordinal+1).toString());
            }
            // safeString turns null fields into empty strings, so every story key is present with
            // a string value.
            dimensions.put("pugpigPageName#9", safeString(story.getTitle()));
            dimensions.put("pugpigSection#10", safeString(story.getSection()));
            dimensions.put("pugpigAuthor#11", safeString(story.getAuthor()));
            dimensions.put("pugpigID#17", safeString(story.getId()));
            dimensions.put("pugpigURL#12", safeString(story.getAbsoluteUrl()));

            // A protected story counts as paid whatever the feed says; otherwise a feed whose cost
            // is sample, in any letter case, makes it a sample, and the rest are free.
            String cost = Cost.Free.name();
            if (story.isProtected()) {
              cost = Cost.Paid.name();
            } else if (feed != null && feed.cost.equalsIgnoreCase("sample")) {
                cost = Cost.Sample.name();
            }

            dimensions.put("pugpigStoryCost", cost);

            // Story categories under the custom_analytics scheme become dimensions keyed by the
            // full scheme, applied last so they override earlier keys with the same name.
            for (Category cat : story.getCategories()) {
                if (cat.scheme.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    dimensions.put(cat.scheme, safeString(cat.term));
                }
            }
        }
        return dimensions;
    }

    /**
     * Returns strings unchanged, other objects through toString, and null as an empty string.
     */
    private static String safeString(Object obj) {

        if (obj instanceof String) {
            return (String)obj;
        }
        return obj != null ? obj.toString() : "";
    }

    // ***************************************************************************
    // ************************** ANALYTICS ENABLED/DISABLED**********************
    // ***************************************************************************

    /*
     * Allow disabling the provider to stop tracking/sending metrics to the backend.
     */

    @Override
    public void setEnabled(boolean newEnabled)
    {
        // Providers are told the new state every time, even when it is unchanged, but the flag is
        // written to user defaults only on a real change.
        final boolean changed = enabled != newEnabled;
        enabled = newEnabled;

        for (Analytics provider : providers) {
            provider.setEnabled(newEnabled);
        }

        /* Store analytics enabled state */
        if (changed) {
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(newEnabled, ANALYTICS_TRACKING_ENABLED);
            userDefaults.synchronize();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static String stringFromBoolean(boolean b) {
        // YES and NO are the boolean spellings used in every dimension value built here.
        return b ? "YES" : "NO";
    }

    private static String stringFromNightMode(int nightMode) {
        // Any mode outside the three handled constants is reported as Light.
        switch (nightMode) {
            case AppCompatDelegate.MODE_NIGHT_NO: return "Light";
            case AppCompatDelegate.MODE_NIGHT_YES: return "Dark";
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM: return "System";
            default: return "Light";
        }
    }
}
