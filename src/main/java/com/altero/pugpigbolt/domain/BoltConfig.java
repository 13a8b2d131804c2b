/*
 * Parses the app's config.json, read from a BoltBundle, into typed fields and nested value classes
 * that the rest of the app queries. The constructor first reads top-level flags and URLs. It then
 * runs a fixed sequence of private load methods, most of which clear their target collection, read
 * one JSON section, and skip or reject bad entries. Malformed required data throws
 * IllegalArgumentException, so the whole config fails to build. Later loaders depend on earlier
 * state: relative URLs resolve against configBaseUrl, alias domain features are checked against
 * aliasDomains, and required_auth is checked against authProviders. TimelineSet also reads and
 * writes the user's selection through UserDefaults.settings.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.ImplicitFlowWithRenewableAccessTokenWebLoginProvider;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.DateComponents;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one parsed configuration. The collection fields are final references whose contents the
 * load methods fill during construction; the few non-final fields are also assigned there.
 */
@SuppressWarnings("unused")
public class BoltConfig {

    /**
     * Tab kinds a custom_tabs entry can produce; loadTabs drops any tab whose type parses to
     * unknown, so unknown never appears in tabs.
     */
    public enum TabType {
        unknown,
        timeline,
        saved_timeline,
        settings,
        webview,
        storefront;

        /**
         * Maps the JSON type string to a constant by exact, case-sensitive match. The JSON value
         * custom_webview becomes webview, so valueOf would not work here; any other string,
         * including the empty string optString gives for a missing key, yields unknown.
         */
        static TabType fromString(String s) {
            switch (s) {
                case "timeline":
                    return timeline;
                case "saved_timeline":
                    return saved_timeline;
                case "custom_webview":
                    return webview;
                case "storefront":
                    return storefront;
                case "settings":
                    return settings;
            }
            return unknown;
        }
    }

    /**
     * Parsed from portrait_locking by constant name in the constructor; a name matching neither
     * constant falls back to none.
     */
    public enum LockingLevel {
        none,
        phoneOnly
    }

    /**
     * Common data for one entry of the auth array. key is the entry's name, which
     * getAuthConfigForKey and the required_auth check match against, and url is base_url resolved
     * against configBaseUrl; type is the only non-final field.
     */
    public static abstract class AuthConfig {
        public final String key;
        public String type;
        public final URL url;
        public final boolean allowRegistration;

        AuthConfig(String key, String type, URL url, boolean allowRegistration) {
            this.key = key;
            this.type = type;
            this.url = url;
            this.allowRegistration = allowRegistration;
        }

        /**
         * Each subclass decides which login flow serves this provider; the form-based
         * PugpigAuthConfig returns null.
         */
        public abstract LoginProvider getLoginProvider();
    }

    /**
     * Stores the default and the allowed archive periods without checking them;
     * loadAutoArchivePeriods ensures before construction that options contains defaultOption.
     */
    public static class AutoArchiveConfig {

        public final TemporalAmount defaultOption;
        public final ArrayList<TemporalAmount> options;

        public AutoArchiveConfig(@NonNull TemporalAmount defaultOption, ArrayList<TemporalAmount> options) throws IllegalArgumentException {
            this.defaultOption = defaultOption;
            this.options = options;
        }
    }

    /**
     * Extra behaviour for one alias domain. Only loadAliasDomainFeatures creates it, and
     * applyRedirects acts on redirectDomain only when it is non-empty.
     */
    public static class AliasDomainFeatures {
        public String redirectDomain;

        private AliasDomainFeatures(String redirectDomain) {
            this.redirectDomain = redirectDomain;
        }
    }

    /**
     * Input kind of one form parameter of a Pugpig-style auth provider, parsed from that
     * parameter's type string.
     */
    public enum AuthConfigParamType {
        text,
        password,
        email,
        unknown;

        /**
         * Exact-match parse; any type other than text, password or email becomes unknown instead
         * of failing, so callers must handle unknown.
         */
        static AuthConfigParamType fromString(String s) {
            switch (s) {
                case "text":
                    return text;
                case "password":
                    return password;
                case "email":
                    return email;
            }
            return unknown;
        }
    }

    /**
     * Form-based provider for the Pugpig and PugpigVoucher types. params is the flat list built by
     * authParamsFromJsonArray, alternating name then type, so it always has an even length, and
     * loadAuthProviders only creates this class when the list is non-empty.
     */
    public static class PugpigAuthConfig extends AuthConfig {
        public final boolean showHelpLink;
        public final boolean showForgottenPasswordLink;
        public final ArrayList<String> params;

        PugpigAuthConfig(String key, String type, URL url, @NonNull ArrayList<String> params, boolean showHelpLink, boolean showForgottenPasswordLink, boolean allowRegistration) {
            super(key, type, url, allowRegistration);
            this.params = params;
            this.showHelpLink = showHelpLink;
            this.showForgottenPasswordLink = showForgottenPasswordLink;
        }

        /**
         * Parameter n's name sits at index 2n. For params [user, text, pass, password],
         * nameForParameter(1) reads index 2 and returns pass; an index at or beyond
         * numberOfParameters throws IndexOutOfBoundsException.
         */
        public String nameForParameter(int param) {
            return params.get(param * 2);
        }

        /**
         * The type follows its name at index 2n+1 and is parsed leniently, so for the example
         * above typeForParameter(1) returns password, and an unrecognised string returns unknown.
         */
        public AuthConfigParamType typeForParameter(int param) {
            return AuthConfigParamType.fromString(params.get(param * 2 + 1));
        }

        /**
         * Counts name/type pairs: four list entries give two parameters.
         */
        public int numberOfParameters() {
            return params.size() / 2;
        }

        /**
         * This form-based config supplies no LoginProvider and returns null, so callers of
         * getLoginProvider must handle null for the Pugpig and PugpigVoucher types.
         */
        @Override
        public LoginProvider getLoginProvider() {
            return null;
        }
    }

    /**
     * Browser-based login for the ImplicitFlowWithRenewableAccessToken type. The callback fields
     * describe the redirect URI the login page returns to, and callbackParamName names the query
     * parameter that carries the result; registerURL and requiredAuthURL may be null.
     */
    public static class WebAuthConfig extends AuthConfig {
        public final URL requiredAuthURL;
        public final URL registerURL;
        public final URL signInURL;
        public final String callbackScheme;
        public final String callbackHost;
        public final String callbackPath;
        public final String callbackParamName;

        WebAuthConfig(String key, String type, URL url, URL requiredAuthURL, URL registerURL, URL signInURL, String callbackScheme, String callbackHost, String callbackPath, String callbackParamName, boolean allowRegistration) {
            super(key, type, url, allowRegistration);
            this.requiredAuthURL = requiredAuthURL;
            this.registerURL = registerURL;
            this.signInURL = signInURL;
            this.callbackScheme = callbackScheme;
            this.callbackHost = callbackHost;
            this.callbackPath = callbackPath;
            this.callbackParamName = callbackParamName;
        }

        /**
         * Builds a new provider from this config on every call, so nothing is shared between
         * calls.
         */
        public LoginProvider getLoginProvider() {
            return new ImplicitFlowWithRenewableAccessTokenWebLoginProvider(this);
        }
    }

    /**
     * PKCE variant of the browser login. It adds the token exchange endpoint and extra POST
     * fields, and passes the fixed name code as callbackParamName, so a callback_param_name in the
     * JSON is never read for this type.
     */
    public static class PKCEAuthConfig extends WebAuthConfig {

        public final URL tokenExchangeEndpoint;
        public final Map<String,String> tokenExchangePostParams;

        PKCEAuthConfig(String key, String type, URL url, URL requiredAuthURL, URL registerURL, URL signInURL, String callbackScheme, String callbackHost, String callbackPath, URL tokenExchangeEndpoint,  boolean allowRegistration, Map<String,String> tokenExchangePostParams) {
            super(key, type, url, requiredAuthURL, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, "code", allowRegistration);
            this.tokenExchangeEndpoint = tokenExchangeEndpoint;
            this.tokenExchangePostParams = tokenExchangePostParams;
        }

        /**
         * Overrides the implicit-flow provider so PKCE entries get their own login flow, again
         * built new on each call.
         */
        @Override
        public LoginProvider getLoginProvider() {
            return new KGOAuth2PKCELoginProvider(this);
        }
    }

    /**
     * Identifiers read from the identifiers object; all seven values are required.
     */
    public static class AppIdentifiersConfig {
        public final String publication_code;
        public final String publication_name;
        public final String publication_external_id;
        public final String account_code;
        public final String account_name;
        public final String account_external_id;
        public final String app_name;

        /**
         * A missing object, or any one missing key, throws IllegalArgumentException; the
         * JSONException message is appended, so the BoltConfig constructor fails with a message
         * naming the key.
         */
        public AppIdentifiersConfig(JSONObject appIdentifiers) throws IllegalArgumentException {
            if (appIdentifiers == null) {
                throw new IllegalArgumentException("Missing application identifiers:");
            }
            try {
                this.publication_code = appIdentifiers.getString("publication_code");
                this.publication_name = appIdentifiers.getString("publication_name");
                this.account_code = appIdentifiers.getString("account_code");
                this.account_name = appIdentifiers.getString("account_name");
                this.publication_external_id = appIdentifiers.getString("publication_external_id");
                this.account_external_id = appIdentifiers.getString("account_external_id");
                this.app_name = appIdentifiers.getString("app_name");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Malformed application identifiers: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Base for each provider's settings. The constructor only rejects a null JSON object;
     * subclasses read their required keys with getString, which throws JSONException when a key is
     * absent, and loadAnalyticsConfig turns that into IllegalArgumentException.
     */
    public static abstract class ThirdPartyAnalyticsConfig {
        public ThirdPartyAnalyticsConfig(@NonNull JSONObject json) throws IllegalArgumentException {
            if (json == null) {
                throw new IllegalArgumentException("Json cannot be null");
            }
        }
    }

    /**
     * Placeholder for providers that need no settings; it passes a new empty object so the base
     * class null check succeeds, and the provider's own JSON is never read.
     */
    public static class EmptyConfig extends ThirdPartyAnalyticsConfig {
        public EmptyConfig() throws IllegalArgumentException {
            super(new JSONObject());
        }
    }

    /**
     * One scroll-depth reporting threshold. Both keys are required and a missing one throws
     * JSONException, which loadScrollDepthTracking rewraps with the bucket index; percentage is
     * narrowed from double to float.
     */
    public static class ScrollDepthBucket {
        ScrollDepthBucket(JSONObject json) throws JSONException {
            percentage = (float) json.getDouble("percentage");
            label = json.getString("label");
        }
        public float percentage;
        public String label;
    }

    /**
     * appID is required.
     */
    public static class AdobeConfig extends ThirdPartyAnalyticsConfig {
        public AdobeConfig(JSONObject adobeObj) throws IllegalArgumentException, JSONException {
            super(adobeObj);
            this.appId = adobeObj.getString("appID");
        }
        public final String appId;
    }

    /**
     * appsFlyerDevKey is required.
     */
    public static class AppsFlyerConfig extends ThirdPartyAnalyticsConfig {
        public AppsFlyerConfig(JSONObject appsFlyerObj) throws IllegalArgumentException, JSONException {
            super(appsFlyerObj);
            this.appsFlyerDevKey = appsFlyerObj.getString("appsFlyerDevKey");
        }
        public final String appsFlyerDevKey;
    }

    /**
     * liveDomain is required; useStagingEndpoint defaults to true when absent.
     */
    public static class AtlasConfig extends ThirdPartyAnalyticsConfig {
        public AtlasConfig(JSONObject atlasObj) throws IllegalArgumentException, JSONException {
            super(atlasObj);
            this.liveDomain = atlasObj.getString("liveDomain");
            this.useStagingEndpoint = atlasObj.optBoolean("useStagingEndpoint", true);
        }
        public final String liveDomain;
        public final boolean useStagingEndpoint;
    }

    /**
     * Both branch keys are required; enableTestMode defaults to false when absent.
     */
    public static class BranchConfig extends ThirdPartyAnalyticsConfig {
        public BranchConfig(JSONObject branchObj) throws IllegalArgumentException, JSONException {
            super(branchObj);
            this.branchKeyLive = branchObj.getString("branchKeyLive");
            this.branchKeyTest = branchObj.getString("branchKeyTest");
            this.enableTestMode = branchObj.optBoolean("enableTestMode");
        }
        public final String branchKeyLive;
        public final String branchKeyTest;
        public final boolean enableTestMode;

    }

    /**
     * apiKey is required; endpoint becomes an empty string when absent.
     */
    public static class BrazeConfig extends ThirdPartyAnalyticsConfig {
        public BrazeConfig(JSONObject brazeObj) throws IllegalArgumentException, JSONException {
            super(brazeObj);
            this.apiKey = brazeObj.getString("apiKey");
            this.endpoint = brazeObj.optString("endpoint");
        }
        public final String apiKey;
        public final String endpoint;
    }

    /**
     * accountId and domain are both required.
     */
    public static class ChartbeatConfig extends ThirdPartyAnalyticsConfig {
        public ChartbeatConfig(JSONObject chartbeatObj) throws IllegalArgumentException, JSONException {
            super(chartbeatObj);
            this.accountId = chartbeatObj.getString("accountId");
            this.domain = chartbeatObj.getString("domain");
        }
        public final String accountId;
        public final String domain;
    }

    /**
     * publisherId is required.
     */
    public static class ComScoreConfig extends ThirdPartyAnalyticsConfig {
        public ComScoreConfig(JSONObject comScoreObj) throws IllegalArgumentException, JSONException {
            super(comScoreObj);
            this.publisherId = comScoreObj.getString("publisherId");
        }
        public final String publisherId;
    }

    /**
     * One custom_tabs entry that passed loadTabs. parameters is never null because a missing
     * object is replaced with an empty one, which hasSettingsItem relies on. Toolbar buttons are
     * kept in array order, and only when both name and type are non-empty.
     */
    public static class CustomTab {
        private CustomTab(String name, TabType type, boolean hidden, boolean toolbarHidden, JSONObject parameters, JSONArray toolbarButtonsJson) {
            this.name = name;
            this.type = type;
            this.hidden = hidden;
            this.toolbarHidden = toolbarHidden;
            this.parameters = parameters == null ? new JSONObject() : parameters;
            if (toolbarButtonsJson != null) {
                for (int i = 0; i < toolbarButtonsJson.length(); i++) {
                    JSONObject obj = toolbarButtonsJson.optJSONObject(i);
                    String name2 = obj.optString("name");
                    String type2 = obj.optString("type");
                    if (!TextUtils.isEmpty(name2) && !TextUtils.isEmpty(type2)) {
                        toolbarIcons.add(new ToolbarIcon(name2, type2));
                    }
                }
            }
        }

        public String name;
        public TabType type;
        public final boolean hidden;
        public boolean toolbarHidden;
        public JSONObject parameters;
        public ArrayList<ToolbarIcon> toolbarIcons = new ArrayList<>();

        /**
         * One trailing toolbar button; its type string is parsed into Type and unknown values are
         * kept as unknown.
         */
        public static class ToolbarIcon {
            public ToolbarIcon(String name, String type) {
                this.name = name;
                this.type = Type.fromString(type);
            }
            public final String name;
            public final Type type;
            public enum Type {
                url,
                unknown;

                /**
                 * Only the exact string url is recognised; anything else, including an empty
                 * string, gives unknown.
                 */
                public static Type fromString(String s) {
                    if (s.equals("url")) {
                        return url;
                    }
                    return unknown;
                }
            }
        }
    }

    /**
     * Validation depends on the value StringUtils.getNamedString returns for analytics_config_url:
     * an empty result throws, and the value itself is checked but not stored. enableTCF defaults
     * to false.
     */
    public static class DotmetricsConfig extends ThirdPartyAnalyticsConfig {
        public DotmetricsConfig(JSONObject dotmetricsObj) throws IllegalArgumentException {
            super(dotmetricsObj);
            String analyticsConfigURL = StringUtils.getNamedString("analytics_config_url");
            if(TextUtils.isEmpty(analyticsConfigURL)) {
                throw new IllegalArgumentException("DotmetricsConfig missing analytics configuration url");
            }

            this.enableTCF = dotmetricsObj.optBoolean("enableTCF", false);
        }

        public final boolean enableTCF;
    }

    /**
     * appID, displayName and clientToken are all required.
     */
    public static class FacebookConfig extends ThirdPartyAnalyticsConfig {
        public FacebookConfig(JSONObject facebookObj) throws IllegalArgumentException, JSONException {
            super(facebookObj);
            this.appID = facebookObj.getString("appID");
            this.displayName = facebookObj.getString("displayName");
            this.clientToken = facebookObj.getString("clientToken");
        }
        public final String appID;
        public final String displayName;
        public final String clientToken;

    }

    /**
     * UA is required; allowIDFA defaults to false when absent.
     */
    public static class GoogleConfig extends ThirdPartyAnalyticsConfig {

        public GoogleConfig(JSONObject googleObj) throws IllegalArgumentException, JSONException {
            super(googleObj);
            this.UA = googleObj.getString("UA");
            this.allowIDFA = googleObj.optBoolean("allowIDFA");
        }
        public final String UA;
        public final boolean allowIDFA;
    }

    /**
     * One entry from help_screens. conditions holds the Auth.VagueAuthState values for which the
     * screen applies; loadHelpScreens fills it with every state when the JSON omits conditions.
     */
    public static class HelpScreen {
        public enum Type {
            help_screen,
            timeline_select
        }
        HelpScreen(String name, HelpScreen.Type type, boolean hasAction, boolean hasSkip, HashSet<Auth.VagueAuthState> conditions) {
            this.name = name;
            this.type = type;
            this.hasAction = hasAction;
            this.hasSkip = hasSkip;
            this.conditions = conditions;
        }
        public final String name;
        public final HelpScreen.Type type;
        public final boolean hasAction;
        public final boolean hasSkip;
        public final Set<Auth.VagueAuthState> conditions;
    }

    /**
     * token is required; server becomes an empty string when absent.
     */
    public static class MixPanelConfig extends ThirdPartyAnalyticsConfig {
        public MixPanelConfig(JSONObject mixPanelObj) throws IllegalArgumentException, JSONException {
            super(mixPanelObj);
            this.token = mixPanelObj.getString("token");
            this.server = mixPanelObj.optString("server");
        }

        public final String token;
        public final String server;
    }

    /**
     * appid, section and segA are all required.
     */
    public static class NielsenConfig extends ThirdPartyAnalyticsConfig {
        public NielsenConfig(JSONObject nielsenObj) throws IllegalArgumentException, JSONException {
            super(nielsenObj);
            this.appid = nielsenObj.getString("appid");
            this.section = nielsenObj.getString("section");
            this.segA = nielsenObj.getString("segA");
        }
        public final String appid;
        public final String section;
        public final String segA;
    }

    /**
     * mappedUserInfo is optional and becomes an empty array when absent or not an array, so
     * readers never see null.
     */
    public static class OmnitureConfig extends ThirdPartyAnalyticsConfig {
        public OmnitureConfig(JSONObject omnitureObj) throws IllegalArgumentException {
            super(omnitureObj);
            JSONArray mappedUserInfoJSON = omnitureObj.optJSONArray("mappedUserInfo");
            this.mappedUserInfo = mappedUserInfoJSON == null ? new JSONArray() : mappedUserInfoJSON;
        }
        public final JSONArray mappedUserInfo;

    }

    /**
     * appId is required.
     */
    public static class OneSignalConfig extends ThirdPartyAnalyticsConfig {
        public OneSignalConfig(JSONObject oneSignalObj) throws IllegalArgumentException, JSONException {
            super(oneSignalObj);
            this.appId = oneSignalObj.getString("appId");
        }
        public final String appId;
    }

    /**
     * domainIdentifier, location and languageCode are all required.
     */
    public static class OneTrustConfig extends ThirdPartyAnalyticsConfig {
        public OneTrustConfig(JSONObject oneTrustObj) throws IllegalArgumentException, JSONException {
            super(oneTrustObj);
            this.domainIdentifier = oneTrustObj.getString("domainIdentifier");
            this.location = oneTrustObj.getString("location");
            this.languageCode = oneTrustObj.getString("languageCode");
        }
        public final String domainIdentifier;
        public final String location;
        public final String languageCode;
    }

    /**
     * apiKey and workspaceId are required; developerMode defaults to false.
     */
    public static class PermutiveConfig extends ThirdPartyAnalyticsConfig {
        public PermutiveConfig(JSONObject permutiveObj) throws IllegalArgumentException, JSONException {
            super(permutiveObj);
            this.apiKey = permutiveObj.getString("apiKey");
            this.workspaceId = permutiveObj.getString("workspaceId");
            this.developerMode = permutiveObj.optBoolean("developerMode");
        }
        public final String apiKey;
        public final String workspaceId;
        public final boolean developerMode;
    }

    /**
     * key is required.
     */
    public static class PushlyConfig extends ThirdPartyAnalyticsConfig {
        public PushlyConfig(JSONObject pushlyObj) throws IllegalArgumentException, JSONException {
            super(pushlyObj);
            this.key = pushlyObj.getString("key");
        }
        public final String key;
    }

    /**
     * apiKey is required. The broad throws clause is caught by loadAnalyticsConfig's catch of
     * Exception, so it still surfaces as IllegalArgumentException.
     */
    public static class SegmentConfig extends ThirdPartyAnalyticsConfig {
        public SegmentConfig(JSONObject segmentObj) throws Exception {
            super(segmentObj);
            this.apiKey = segmentObj.getString("apiKey");
        }
        public final String apiKey;
    }

    /**
     * A named tier: the features it grants and the store codes that unlock it. For amazon_store
     * these are child SKUs; for google_store they are subscriptionId/basePlan strings.
     * loadSubscriptions keeps codes unique across all levels of one group.
     */
    public static class SubscriptionLevel {
        private SubscriptionLevel(String name, @NonNull ArrayList<String> grantedFeatures, @NonNull ArrayList<String> subs) {
            this.name = name;
            this.grantedFeatures = grantedFeatures;
            this.subs = subs;
        }
        public final String name;
        public final ArrayList<String> grantedFeatures;
        public final ArrayList<String> subs;
    }

    /**
     * All levels from one store's subscriptions array in JSON order, plus the level a user starts
     * at; initialLevel is always one of subscriptionLevels.
     */
    public static class SubscriptionLevelGroup {
        private SubscriptionLevelGroup(@NonNull SubscriptionLevel initialLevel, @NonNull ArrayList<SubscriptionLevel> subscriptionLevels) {
            this.initialLevel = initialLevel;
            this.subscriptionLevels = subscriptionLevels;
        }
        public final SubscriptionLevel initialLevel;
        public final ArrayList<SubscriptionLevel> subscriptionLevels;
    }

    /**
     * Per-provider settings parsed from one analytics object; each field stays null unless the
     * JSON contains the matching key with an object value.
     */
    public static class ThirdPartyIntegrationProvidersConfig {
        /**
         * Constant names double as the JSON keys and are matched with valueOf, so renaming a
         * constant changes which key is read.
         */
        public enum Key {
            AnalyticsAdobe,
            AnalyticsAppsFlyer,
            AnalyticsAtlas,
            AnalyticsBranch,
            AnalyticsBraze,
            AnalyticsChartbeat,
            AnalyticsComScore,
            AnalyticsDotmetrics,
            AnalyticsFacebook,
            AnalyticsFirebase,
            AnalyticsGoogle,
            AnalyticsGoogleTagManager,
            AnalyticsMixPanel,
            AnalyticsNielsen,
            AnalyticsOmniture,
            AnalyticsOneSignal,
            AnalyticsOneTrust,
            AnalyticsPermutive,
            AnalyticsPushly,
            AnalyticsSegment,
            AnalyticsUrbanAirship,
            AnalyticsZendesk,
            GoogleUMP
        }
        public AdobeConfig adobe = null;
        public AppsFlyerConfig appsFlyer = null;
        public AtlasConfig atlas = null;
        public BranchConfig branch = null;
        public BrazeConfig braze = null;
        public ChartbeatConfig chartbeat = null;
        public ComScoreConfig comScore = null;
        public DotmetricsConfig dotmetrics = null;
        public FacebookConfig facebook = null;
        public ThirdPartyAnalyticsConfig firebase = null;
        public GoogleConfig google = null;
        public ThirdPartyAnalyticsConfig googleUMP = null;
        public ThirdPartyAnalyticsConfig googleTagManager = null;
        public MixPanelConfig mixpanel = null;
        public NielsenConfig nielsen = null;
        public OmnitureConfig omniture = null;
        public OneSignalConfig oneSignal = null;
        public OneTrustConfig oneTrust = null;
        public PermutiveConfig permutive = null;
        public PushlyConfig pushly = null;
        public SegmentConfig segment = null;
        public UrbanAirshipConfig urbanAirship = null;
        public ZendeskConfig zendesk = null;
    }

    /**
     * A user-selectable set of timeline options whose current selection persists in
     * UserDefaults.settings, under a key built from the set name.
     */
    public static class TimelineSet {

        public enum SelectionType {
            single,
            multiple
        }

        /**
         * The selection is read once here, falling back to defaultValues when nothing is stored.
         * The stored key is a fixed prefix plus the set name, so a set renamed in config starts
         * again from its defaults.
         */
        public TimelineSet(String name, Set<String> defaultValues, LinkedHashSet<String> options, SelectionType selectionType) {
            this.key = String.format("com.altero.pugpigbolt.selectedTimelineSet_%s", name);
            this.options = options;
            this.selected = UserDefaults.settings.getStringSet(key, defaultValues);
            this.selectionType = selectionType;
        }

        /**
         * The only check is that every value is one of options; otherwise the call is ignored
         * without error. A valid set updates memory and is written with apply, which does not
         * block on the disk write.
         */
        public void setSelected(Set<String> selected) {
            if (options.containsAll(selected)) {
                this.selected = selected;
                UserDefaults.settings.edit().putStringSet(key, selected).apply();
            }
        }

        /**
         * Returns the held set itself, not a copy.
         */
        public Set<String> getSelected() {
            return selected;
        }

        /**
         * Preferences key, fixed at construction from the set name.
         */
        private final String key;
        private Set<String> selected;
        public final LinkedHashSet<String> options;
        public final SelectionType selectionType;
    }

    /**
     * Paywall kind plus its parameters object; the constructor rejects unknown types and leaves
     * validation of the parameters to the matching parameters class.
     */
    public static class Paywall {
        public enum PaywallType {
            standard,
            metered
        }

        /**
         * Wraps the paywall's parameters object, which must be present for either paywall type.
         */
        public static class PaywallParameters {
            public JSONObject parameters;
            public PaywallParameters(JSONObject parameters) throws IllegalArgumentException {
                if(parameters == null) {
                    throw new IllegalArgumentException("Missing 'parameters' key for paywall object");
                }

                this.parameters = parameters;
            }
        }
        public static class StandardPaywallParameters extends PaywallParameters {
            public StandardPaywallParameters(JSONObject parameters) throws IllegalArgumentException {
                super(parameters);
            }
        }

        /**
         * Metered paywalls also need parameters.meter with an integer total; resetPeriod defaults
         * to an empty string and display_time to 0.
         */
        public static class MeteredPaywallParameters extends PaywallParameters {
            public MeteredPaywallParameters(JSONObject parameters) throws IllegalArgumentException {
                super(parameters);

                JSONObject meter = this.parameters.optJSONObject("meter");
                if(meter == null) {
                    throw new IllegalArgumentException("Missing 'meter' object key in paywall parameters");
                }

                // opt returns the raw parsed value, so only a JSON integer that fits an int
                // passes. A total written as 5.0 parses as a Double and is rejected, as is a
                // quoted string.
                Object value = meter.opt("total");
                if(value instanceof Integer) {
                    totalMeter = (Integer)value;
                } else {
                    throw new IllegalArgumentException("Malformed/missing 'total' key in 'meter' object paywall parameters");
                }

                String resetPeriodString = meter.optString("resetPeriod");
                resetPeriod = resetPeriodString;
                displayTime = meter.optDouble("display_time", 0);
            }

            public int totalMeter;
            public String resetPeriod;
            public double displayTime;
        }

        /**
         * Type strings match exactly: standard or metered, anything else throws, including the
         * empty string loadPaywall passes for a missing type.
         */
        Paywall(@NonNull String type, JSONObject paywallParameters) throws IllegalArgumentException {
            if(type == null ) {
                throw new IllegalArgumentException("Missing 'type' key in paywall object");
            }

            switch(type)
            {
                case "standard":
                    this.type = PaywallType.standard;
                    this.parameters = new StandardPaywallParameters(paywallParameters);
                    break;

                case "metered":
                    this.type = PaywallType.metered;
                    this.parameters = new MeteredPaywallParameters(paywallParameters);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid paywall type: " + type);
            }
        }

        public PaywallType type;
        public PaywallParameters parameters;
    }

    /**
     * Each key and secret is optional on its own, but they must come in pairs and at least one
     * environment must have a key. whitelist is required: a missing one makes getJSONArray throw
     * JSONException. analyticsEnabled defaults to true.
     */
    public static class UrbanAirshipConfig extends ThirdPartyAnalyticsConfig {
        public UrbanAirshipConfig(JSONObject airshipObj) throws IllegalArgumentException, JSONException {
            super(airshipObj);
            this.developmentAppKey = airshipObj.optString("developmentAppKey");
            this.developmentAppSecret = airshipObj.optString("developmentAppSecret");
            this.productionAppKey = airshipObj.optString("productionAppKey");
            this.productionAppSecret = airshipObj.optString("productionAppSecret");
            this.site = airshipObj.optString("site");
            this.analyticsEnabled = airshipObj.optBoolean("analyticsEnabled", true);
            JSONArray whitelistJSON = airshipObj.getJSONArray("whitelist");
            this.whitelist =
                    JSONUtils.toStringArray(whitelistJSON, "Airship malformed URL whitelist");

            // A pair is valid only when both are empty or both are set; a key without its secret,
            // or the reverse, throws.
            if(TextUtils.isEmpty(this.developmentAppKey) != TextUtils.isEmpty(this.developmentAppSecret)) {
                throw new IllegalArgumentException("Airship development key/secret mismatch");
            }
            if(TextUtils.isEmpty(this.productionAppKey) != TextUtils.isEmpty(this.productionAppSecret)) {
                throw new IllegalArgumentException("Airship production key/secret mismatch");
            }
            // With both pairs empty no app key exists at all, so the config is rejected.
            if(TextUtils.isEmpty(this.developmentAppKey) && TextUtils.isEmpty(this.productionAppKey)) {
                throw new IllegalArgumentException("Airship no app key defined");
            }
        }
        public final String productionAppKey;
        public final String productionAppSecret;
        public final String developmentAppKey;
        public final String developmentAppSecret;
        public final String site;
        public final boolean analyticsEnabled;
        public final String[] whitelist;
    }

    /**
     * appId, clientId and url are all required.
     */
    public static class ZendeskConfig extends ThirdPartyAnalyticsConfig {
        public ZendeskConfig(JSONObject zendeskObj) throws IllegalArgumentException, JSONException {
            super(zendeskObj);
            this.appId = zendeskObj.getString("appId");
            this.clientId = zendeskObj.getString("clientId");
            this.url = zendeskObj.getString("url");
        }
        public final String appId;
        public final String clientId;
        public final String url;
    }

    /**
     * One settings_pages entry. loadSettings creates it only when key and url are both non-empty;
     * url is kept as the raw string and is not resolved against configBaseUrl.
     */
    public static class SettingsConfig {
        SettingsConfig(String key, String url) {
            this.key = key;
            this.url = url;
        }
        public final String key;
        public final String url;
    }

    /**
     * The whole parsed config.json, kept after construction alongside the typed fields.
     */
    public final JSONObject json;

    /**
     * Both provider names are stored as JSONUtils.string returns them, without validation.
     */
    public final String pushProvider;
    public final String consentProvider;

    /**
     * Must be non-zero. It forms part of configBaseUrl and is sent to Crashlytics as a custom key.
     */
    public final int version;
    public final String liveDomain;
    /**
     * Base against which relative URLs in auth, timeline_css and google_store are resolved.
     */
    public final URL configBaseUrl;
    public final URL timeLinesURL;

    /**
     * Derived from the app id by hashedInternalPortFromAppId, not read from config.json.
     */
    public final int internalServerPort;
    public final ArrayList<URL> timelineCSSURLs = new ArrayList<>();
    /**
     * Keyed by the timeline_sets key, which is also the set's name.
     */
    public final HashMap<String,TimelineSet> timelineSets = new HashMap<>();
    public final ArrayList<SettingsConfig> settings = new ArrayList<>();
    public final ArrayList<AuthConfig> authProviders = new ArrayList<>();
    /**
     * Parent SKU mapped to its for-sale child SKUs, in JSON order because it is a LinkedHashMap.
     */
    public final LinkedHashMap <String,List<String> > activeAmazonSubscriptions = new LinkedHashMap<>();
    /**
     * Every child SKU seen in amazon_store, whether for sale or not.
     */
    public final ArrayList<String> amazonChildSubscriptionSkus = new ArrayList<>();
    /**
     * For-sale child SKUs across all parents, with not-for-sale ones removed.
     */
    public final ArrayList<String> activeAmazonChildSubscriptionSkus = new ArrayList<>();
    /**
     * Subscription ids, the part of each base plan before the slash, plus every id listed as not
     * for sale.
     */
    public final ArrayList<String> googleSubscriptionIds = new ArrayList<>();
    /**
     * Full subscriptionId/basePlan strings still for sale after not-for-sale ids are removed.
     */
    public final ArrayList<String> activeGoogleSubscriptionBasePlans = new ArrayList<>();
    /**
     * Filled from an app string resource, not from config.json; hasProvider checks this list.
     */
    public final ArrayList<String> analyticsModules = new ArrayList<>();
    public final ArrayList<String> customModules = new ArrayList<>();
    public final ArrayList<CustomTab> tabs = new ArrayList<>();
    public final ArrayList<HelpScreen> helpScreens = new ArrayList<>();
    /**
     * Stored lowercase with a leading dot, ready for the suffix test in isForcedExternalUrl.
     */
    public final ArrayList<String> forceExternalOpenExtensions = new ArrayList<>();
    /**
     * Strictly increasing and always containing 1 once loadFontSizes succeeds.
     */
    public final ArrayList<Double> fontSizes = new ArrayList<>();
    /**
     * Host mapped to query parameters to inject for URLs on that host.
     */
    private final HashMap<String, HashMap<String, String>> externalDomainQueryParams = new HashMap<>();
    public final Set<String> aliasDomains = new HashSet<>();
    public final Map<String, AliasDomainFeatures> aliasDomainFeatures = new HashMap<>();
    public final Set<String> secureDomains = new HashSet<>();
    public final ArrayList<String> supportEmails = new ArrayList<>();
    public final ArrayList<ScrollDepthBucket> scrollDepthBuckets = new ArrayList<>();

    public AppIdentifiersConfig appIdentifiers;
    public Paywall paywall;

    public AutoArchiveConfig autoArchive;

    /**
     * True whenever an amazon_store object is present, even an empty one.
     */
    public boolean hasAmazonConfig;
    /**
     * True only when google_store has a base_url that resolves.
     */
    public boolean hasGoogleConfig;
    public URL googleStoreBaseUrl;
    public SubscriptionLevelGroup amazonSubscriptionLevelGroup;
    public SubscriptionLevelGroup googleSubscriptionLevelGroup;

    /**
     * Built from the analytics and aggregate_analytics objects respectively; both are non-null
     * after construction, with every provider field null when the object is absent.
     */
    public ThirdPartyIntegrationProvidersConfig thirdPartyConfig = null;
    public ThirdPartyIntegrationProvidersConfig thirdPartyAggregateConfig = null;

    public final boolean analyticsConsentEnabled;
    public final boolean analyticsTrackingDefault;
    public final boolean enableBackgroundFetch;

    public final LockingLevel portraitLocking;
    /**
     * Name of an auth provider; when non-empty the constructor requires a matching key in
     * authProviders.
     */
    public final String requiredAuth;

    /**
     * Linear search returning the first provider whose key equals the argument; a null key or no
     * match gives null.
     */
    public AuthConfig getAuthConfigForKey(String key) {
        if (key == null) return null;
        for(AuthConfig authConfig : this.authProviders) {
            if(key.equals(authConfig.key)) return authConfig;
        }
        return null;
    }

    /**
     * Needs both WebView support, as WebViewHelper reports it, and a darkmode item in some
     * settings tab menu.
     */
    public boolean darkModeIsAvailable() {
        return WebViewHelper.darkModeIsFeasible() && hasSettingsItem("darkmode");
    }

    /**
     * Searches only tabs of type settings, reads parameters.menu as an array of objects, and
     * compares each object's type string with item. Returns true on the first match and false when
     * no settings tab has a menu.
     */
    public boolean hasSettingsItem(String item) {
        for (CustomTab tab : tabs) {
            if(!tab.type.equals(TabType.settings)) continue;

            if(tab.parameters == null) continue;

            final JSONArray menu = tab.parameters.optJSONArray("menu");
            if(menu == null) continue;

            for(int i = 0; i < menu.length(); i++) {

                String type = null;
                // An entry without a type leaves type null and is passed over instead of ending
                // the search.
                try {
                    type = menu.optJSONObject(i).getString("type");
                } catch (JSONException ignored) { }

                if (type != null && type.equals(item)) return true;
            }
        }

        return false;
    }

    /**
     * Reads config.json from the bundle and fills every field, throwing IllegalArgumentException
     * when any required value is missing or malformed.
     */
    public BoltConfig(@NonNull BoltBundle bundle) throws IllegalArgumentException {
        this.json = JSONUtils.parse(bundle.getFileAsString("config.json"));

        // Module lists come from app string resources as semicolon-separated names; an empty
        // resource leaves the list empty, and a value a;b gives [a, b].
        String analyticsProviders = App.getContext().getResources().getString(R.string.analytics_modules);
        if(!TextUtils.isEmpty(analyticsProviders)) {
            String[] analyticsModulesArray = analyticsProviders.split(";");
            analyticsModules.addAll(Arrays.asList(analyticsModulesArray));
        }

        String customModulesArray = App.getContext().getResources().getString(R.string.custom_native_modules);
        if(!TextUtils.isEmpty(customModulesArray)) {
            String[] customModulesStringArray = customModulesArray.split(";");
            customModules.addAll(Arrays.asList(customModulesStringArray));
        }

        internalServerPort = hashedInternalPortFromAppId();

        // Absent keys give consent off, tracking on by default and background fetch on.
        analyticsConsentEnabled = json.optBoolean("enable_analytics_consent", false);
        analyticsTrackingDefault = json.optBoolean("analytics_tracking_default", true);

        enableBackgroundFetch = json.optBoolean("enable_background_fetch", true);

        liveDomain = JSONUtils.string(json, "live_domain");
        // A missing or empty live_domain rejects the config before any URL is built from it.
        if (TextUtils.isEmpty(liveDomain)) throw new IllegalArgumentException("Bad live_domain");

        // A missing version yields the fallback 0, which is rejected just like an explicit 0.
        version = JSONUtils.integer(json, "version", 0);
        if (version == 0) throw new IllegalArgumentException("Bad version");
        configBaseUrl = URLUtils.URLWithString("https://" + liveDomain + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/config.json");
        if (configBaseUrl == null) throw new IllegalArgumentException("Malformed configuration base URL");
        // timelines is required; a null URL here rejects the config.
        timeLinesURL = URLUtils.URLWithString(JSONUtils.string(json, "timelines", null));
        if (timeLinesURL == null) throw new IllegalArgumentException("Malformed timeline URL");

        // Crashlytics is touched only when Firebase is available, tagging crash reports with this
        // config version.
        if(AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("BoltConfigVersion", Integer.toString(version));
        }

        // Order matters below: URL-resolving loaders need configBaseUrl from above,
        // loadAliasDomainFeatures validates keys against the aliasDomains filled just before it,
        // and the required_auth check reads authProviders.
        loadForcedExternalExtensions(json.optJSONArray("externally_opened_file_extensions"));
        loadTimelineCSS(json.optJSONArray("timeline_css"));
        loadTimelineSets(json.optJSONObject("timeline_sets"));
        loadAuthProviders(json.optJSONArray("auth"));
        loadAmazonStore(json.optJSONObject("amazon_store"));
        loadGoogleStore(json.optJSONObject("google_store"));
        loadTabs(json.optJSONArray("custom_tabs"));
        loadSettings(json.optJSONObject("settings"));
        loadHelpScreens(json.optJSONArray("help_screens"));
        loadFontSizes(json.optJSONArray("font_sizes"));
        loadExternalDomains(json.optJSONObject("external_domains"));
        loadAliasDomains(json.optJSONArray("alias_domains"));
        loadSecureDomains(json.optJSONArray("secure_domains"));
        loadAliasDomainFeatures(json.optJSONObject("alias_domain_features"));
        loadSupportEmails(json.optJSONArray("support_emails"));
        loadPaywall(json.optJSONObject("paywall"));
        loadAutoArchivePeriods(json.optJSONObject("auto_archive_periods"));

        // identifiers is required; AppIdentifiersConfig throws when it is missing.
        appIdentifiers = new AppIdentifiersConfig(json.optJSONObject("identifiers"));

        // Run after the other loaders; any provider that fails to parse throws with the provider
        // key in the message.
        loadAnalytics(json.optJSONObject("analytics"), json.optJSONObject("aggregate_analytics"));

        loadScrollDepthTracking(json.optJSONObject("scrollDepthTracking"));

        // When set, required_auth must name an entry of the auth array; the check runs after
        // loadAuthProviders has filled authProviders.
        requiredAuth = JSONUtils.string(json, "required_auth");
        if (!TextUtils.isEmpty(requiredAuth) && !authProviderExists(requiredAuth)) {
            throw new IllegalArgumentException("Invalid required auth provider - " + requiredAuth);
        }

        // Any portrait_locking name that matches no constant makes valueOf throw, which is caught
        // and turned into none.
        LockingLevel level;
        try {
            level = LockingLevel.valueOf(JSONUtils.string(json, "portrait_locking"));
        } catch (IllegalArgumentException ignored) {
            level = LockingLevel.none;
        }
        portraitLocking = level;

        pushProvider = JSONUtils.string(json, "push_provider");

        consentProvider = JSONUtils.string(json, "consent_provider");
    }

    /**
     * Returns the first help screen whose name equals the argument exactly, or null.
     */
    public HelpScreen helpScreen(String name) {
        for (HelpScreen screen : helpScreens) {
            if (screen.name.equals(name)) {
                return screen;
            }
        }
        return null;
    }

    /**
     * Checks the module names from the app resource, not the keys of the analytics JSON object.
     */
    public boolean hasProvider(String provider) {
        return analyticsModules.contains(provider);
    }

    /**
     * Returns the first tab whose name equals the argument exactly, or null.
     */
    public CustomTab tab(String name) {
        for (CustomTab tab : tabs) {
            if (tab.name.equals(name)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Lowercases the whole argument and tests it against each stored extension as a suffix.
     * Report.PDF matches .pdf, while report.pdf?x=1 does not, because the query is part of the
     * string.
     */
    public boolean isForcedExternalUrl(String path) {
        String lower = path.toLowerCase();
        for (String ext : forceExternalOpenExtensions) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives a port from the SHA-256 of the app id, so the same id always gives the same port.
     * The first two digest bytes are combined, the low 14 bits kept and the top two set. Bytes are
     * signed: 0x01 and 0x02 give 258, then 258 | 0xc000 = 49410. If SHA-256 is unavailable the
     * result is 0.
     */
    private int hashedInternalPortFromAppId() {
        int port = 0;
        try {
            final MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            final byte[] encoded = hasher.digest(App.getAppId().getBytes(StandardCharsets.UTF_8));
            port = (encoded[0] * 256 + encoded[1]) & 0x3fff | 0xc000;  // range 49152 - 65535
        } catch (NoSuchAlgorithmException ignored) {
        }
        return port;
    }

    /**
     * The auth array is required but may be empty. Each entry must be an object with a name and a
     * base_url that resolves against configBaseUrl. A missing type means Pugpig, and any type not
     * handled below rejects the whole config.
     */
    private void loadAuthProviders(JSONArray authJSON) {
        authProviders.clear();

        if (authJSON == null) {
            throw new IllegalArgumentException("Missing auth providers");
        }
        for (int i = 0; i < authJSON.length(); i++) {

            JSONObject authObject = authJSON.optJSONObject(i);
            if (authObject == null) throw new IllegalArgumentException("Malformed auth providers");

            String name = authObject.optString("name");
            if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Malformed auth provider with no name");

            URL url = URLUtils.URLWithString(authObject.optString("base_url"), configBaseUrl);
            if (url == null) throw new IllegalArgumentException("Malformed auth provider " + name + " base URL");

            String type = authObject.optString("type");
            if (TextUtils.isEmpty(type)) type = "Pugpig";
            boolean allowsRegistration = authObject.optBoolean("allows_registration");

            switch (type) {
                case "Pugpig":
                case "PugpigVoucher": {
                    final JSONArray paramsJSON = authObject.optJSONArray("params");
                    if (paramsJSON == null) throw new IllegalArgumentException("Malformed auth provider " + name + " missing params");
                    final boolean showHelp = authObject.optBoolean("show_help_link");
                    final boolean showForgottenPassword = authObject.optBoolean("show_forgotten_password_link");
                    final ArrayList<String> params = authParamsFromJsonArray(name, paramsJSON);
                    // An entry whose params array holds no objects is dropped without error
                    // instead of being added with no fields.
                    if (params.size() > 0) {
                        authProviders.add(new PugpigAuthConfig(name, type, url, params, showHelp, showForgottenPassword, allowsRegistration));
                    }
                    break;
                }

                case "ImplicitFlowWithRenewableAccessToken": {
                    JSONObject params = authObject.optJSONObject("params");
                    if (params == null) throw new IllegalArgumentException("Malformed auth provider " + name + " missing params");

                    // required_auth_url is optional: an empty value leaves requiredAuthURL null
                    // instead of resolving an empty string.
                    final String requiredAuthString = params.optString("required_auth_url");
                    final URL requiredAuthURL = TextUtils.isEmpty(requiredAuthString) ? null : URLUtils.URLWithString(requiredAuthString, configBaseUrl);

                    final URL signInURL = URLUtils.URLWithString(params.optString("sign_in_url"), configBaseUrl);
                    if (signInURL == null) throw new IllegalArgumentException("Malformed auth provider " + name + " sign in URL");

                    final String callbackScheme = params.optString("callback_scheme");
                    if (TextUtils.isEmpty(callbackScheme)) throw new IllegalArgumentException("Malformed auth provider " + name + " callback scheme");

                    final String callbackHost = params.optString("callback_host");
                    final String callbackPath = params.optString("callback_path");

                    // Unlike PKCE, this flow reads the callback parameter name from config and
                    // requires it.
                    final String callbackParamName = params.optString("callback_param_name");
                    if(TextUtils.isEmpty(callbackParamName)) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " callback param name");
                    }

                    // This flow has no register URL, so registerURL is always null.
                    authProviders.add(new WebAuthConfig(name, type, url, requiredAuthURL, null, signInURL, callbackScheme, callbackHost, callbackPath, callbackParamName, allowsRegistration));
                    break;
                }

                case "PKCE": {
                    JSONObject params = authObject.optJSONObject("params");
                    if (params == null) throw new IllegalArgumentException("Malformed auth provider " + name + " missing params");

                    // register_url and required_auth_url are both optional; an empty value leaves
                    // the URL null.
                    final String registerString = params.optString("register_url");
                    final URL registerURL = TextUtils.isEmpty(registerString) ? null : URLUtils.URLWithString(registerString, configBaseUrl);

                    final String requiredAuthString = params.optString("required_auth_url");
                    final URL requiredAuthURL = TextUtils.isEmpty(requiredAuthString) ? null : URLUtils.URLWithString(requiredAuthString, configBaseUrl);

                    final URL signInURL = URLUtils.URLWithString(params.optString("sign_in_url"), configBaseUrl);
                    if (signInURL == null) throw new IllegalArgumentException("Malformed auth provider " + name + " sign in URL");

                    final String callbackScheme = params.optString("callback_scheme");
                    if (TextUtils.isEmpty(callbackScheme)) throw new IllegalArgumentException("Malformed auth provider " + name + " callback scheme");

                    final String callbackHost = params.optString("callback_host");
                    final String callbackPath = params.optString("callback_path");

                    // token_exchange_url is parsed without configBaseUrl, unlike the other URLs
                    // here.
                    final URL tokenExhangeURL = URLUtils.URLWithString(params.optString("token_exchange_url"));
                    if (tokenExhangeURL == null) throw new IllegalArgumentException("Malformed auth provider " + name + " token exchange url");

                    // Every key of token_exchange_post_params is copied with optString, so
                    // non-string values become strings; an absent object gives an empty map.
                    final Map<String,String> postParams = new HashMap<>();
                    JSONObject postJson = params.optJSONObject("token_exchange_post_params");
                    if(postJson != null) {
                        Iterator<String> postParamNames = postJson.keys();
                        while(postParamNames.hasNext()) {
                            String postParamName = postParamNames.next();
                            postParams.put(postParamName, postJson.optString(postParamName));
                        }
                    }

                    authProviders.add(new PKCEAuthConfig(name, type, url, requiredAuthURL, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, tokenExhangeURL, allowsRegistration, postParams));
                    break;
                }

                default:
                    throw new IllegalArgumentException("Unexpected auth type: " + type);
            }
        }
    }

    /**
     * Flattens the params array into alternating name and type strings: [{name:user,type:text}]
     * gives [user, text]. Non-object entries are skipped, but an object missing either field
     * rejects the config.
     */
    private ArrayList<String> authParamsFromJsonArray(String name, JSONArray paramJSON) {
        final ArrayList<String> params = new ArrayList<>();
        for(int i = 0; i < paramJSON.length(); i++) {
            final JSONObject asObject = paramJSON.optJSONObject(i);
            if (asObject == null) continue;
            final String param = asObject.optString("name");
            final String type = asObject.optString("type");
            if (TextUtils.isEmpty(param) || TextUtils.isEmpty(type)) throw new IllegalArgumentException("Malformed auth provider " + name + " with bad parameters");
            params.add(param);
            params.add(type);
        }
        return params;
    }

    /**
     * Used for the required_auth check, so it must run after loadAuthProviders.
     */
    private boolean authProviderExists(String key) {
        for (AuthConfig authConfig : this.authProviders) {
            if (key.equals(authConfig.key)) return true;
        }
        return false;
    }

    /**
     * An absent array gives the single default .pdf, while an empty array gives no extensions at
     * all. Each entry must be non-empty and is lowercased and dot-prefixed, so PDF becomes .pdf.
     */
    private void loadForcedExternalExtensions(JSONArray extensionsJSON) throws IllegalArgumentException {
        forceExternalOpenExtensions.clear();
        if (extensionsJSON != null) {
            for (int i = 0; i < extensionsJSON.length(); i++) {
                String ext = extensionsJSON.optString(i);
                if (TextUtils.isEmpty(ext)) {
                    throw new IllegalArgumentException("Malformed external open extension array");
                }
                forceExternalOpenExtensions.add("." + ext.toLowerCase());
            }
        } else {
            forceExternalOpenExtensions.add(".pdf");
        }
    }

    /**
     * Optional; each entry is resolved against configBaseUrl, and a single unresolvable entry
     * rejects the config.
     */
    private void loadTimelineCSS(JSONArray timelineCSSJSON) throws IllegalArgumentException {
        timelineCSSURLs.clear();
        if (timelineCSSJSON != null) {
            for (int i = 0; i < timelineCSSJSON.length(); i++) {
                URL url = URLUtils.URLWithString(timelineCSSJSON.optString(i, ""), configBaseUrl);
                if (url == null) throw new IllegalArgumentException("Malformed custom timeline CSS reference");
                timelineCSSURLs.add(url);
            }
        }
    }

    /**
     * Optional. Each set needs options and a selection_type; default is optional and defaults to
     * empty.
     */
    private void loadTimelineSets(JSONObject timelineSetsJSON) throws IllegalArgumentException {
        timelineSets.clear();
        if (timelineSetsJSON != null) {
            for (Iterator<String> it = timelineSetsJSON.keys(); it.hasNext(); ) {
                String setKey = it.next();
                JSONObject set = timelineSetsJSON.optJSONObject(setKey);
                // Non-object values under timeline_sets are skipped.
                if(set == null) continue;

                JSONArray defaultValues = set.optJSONArray("default");
                JSONArray optionValues = set.optJSONArray("options");
                // selection_type must be exactly single or multiple; otherwise valueOf throws
                // IllegalArgumentException and the config is rejected.
                TimelineSet.SelectionType selectionType = TimelineSet.SelectionType.valueOf(set.optString("selection_type"));

                if(defaultValues == null) defaultValues = new JSONArray();
                if(optionValues == null) throw new IllegalArgumentException(String.format("Options don't exist for set '%s'.", setKey));

                final Set<String> defaultSet = JSONUtils.toStringSet(defaultValues);
                final LinkedHashSet<String> optionsSet = JSONUtils.toLinkedHashSet(optionValues);

                // Every default must be one of the options; an empty default is always accepted.
                if(!defaultSet.isEmpty() && !optionsSet.containsAll(defaultSet)) {
                    throw new IllegalArgumentException(String.format("Options don't contain the default value for timeline set '%s'.", setKey));
                }

                timelineSets.put(setKey, new TimelineSet(setKey, defaultSet, optionsSet, selectionType));
            }
        }
    }

    /**
     * Reads one of two layouts: subs_list, holding one object per parent SKU, or the flat
     * subs_parent, subs and subs_notforsale keys used when subs_list is absent or empty. Both
     * layouts then load subscription levels.
     */
    private void loadAmazonStore(JSONObject amazonStoreJSON) throws IllegalArgumentException {
        activeAmazonSubscriptions.clear();
        activeAmazonChildSubscriptionSkus.clear();
        amazonChildSubscriptionSkus.clear();

        // An empty amazon_store object still sets hasAmazonConfig and runs the loaders below.
        this.hasAmazonConfig = amazonStoreJSON != null;
        if (!hasAmazonConfig) return;

        JSONArray subsListJSON = amazonStoreJSON.optJSONArray("subs_list");
        if (subsListJSON != null && subsListJSON.length() > 0) {

            for (int i = 0; i < subsListJSON.length(); i++) {

                JSONObject parentJSON = subsListJSON.optJSONObject(i);
                // Entries that are not objects, or that lack a sku or an offers array, are
                // skipped.
                if (parentJSON == null) continue;

                final String parentSku = parentJSON.optString("sku");
                final JSONArray offersJSON = parentJSON.optJSONArray("offers");

                if (TextUtils.isEmpty(parentSku) || offersJSON == null) continue;

                ArrayList<String> activeChildren = new ArrayList<>();

                // Empty child SKUs are skipped. For offers [a, b] and offers_notforsale [c], all
                // SKUs become [a, b, c] and the active children stay [a, b].
                for (int j = 0; j < offersJSON.length(); j++) {
                    final String childSku = offersJSON.optString(j);
                    if (TextUtils.isEmpty(childSku)) continue;
                    amazonChildSubscriptionSkus.add(childSku);
                    activeChildren.add(childSku);
                }

                final JSONArray removedOffersJSON = parentJSON.optJSONArray("offers_notforsale");
                if (removedOffersJSON != null) {
                    for (int j = 0; j < removedOffersJSON.length(); j++) {
                        final String notForSaleChild = removedOffersJSON.optString(j);
                        if (TextUtils.isEmpty(notForSaleChild)) continue;
                        amazonChildSubscriptionSkus.add(notForSaleChild);
                        // A not-for-sale child is removed from this parent's active list but kept
                        // in amazonChildSubscriptionSkus.
                        activeChildren.remove(notForSaleChild);
                    }
                }

                activeAmazonChildSubscriptionSkus.addAll(activeChildren);

                activeAmazonSubscriptions.put(parentSku, activeChildren);
            }
        } else {
            // Flat layout: one parent SKU for all children.
            final String parentSku = amazonStoreJSON.optString("subs_parent");

            JSONArray subsJSON = amazonStoreJSON.optJSONArray("subs");
            if (subsJSON != null) {
                for (int i = 0; i < subsJSON.length(); i++) {
                    String childSku = subsJSON.optString(i);
                    if (TextUtils.isEmpty(childSku)) continue;
                    amazonChildSubscriptionSkus.add(childSku);
                    activeAmazonChildSubscriptionSkus.add(childSku);
                }
            }

            JSONArray subsNotForSaleJSON = amazonStoreJSON.optJSONArray("subs_notforsale");
            if (subsNotForSaleJSON != null) {

                for (int i = 0; i < subsNotForSaleJSON.length(); i++) {
                    final String amazonNotForSale = subsNotForSaleJSON.optString(i);
                    if (TextUtils.isEmpty(amazonNotForSale)) continue;
                    amazonChildSubscriptionSkus.add(amazonNotForSale);
                    activeAmazonChildSubscriptionSkus.remove(amazonNotForSale);
                }

                // Here, with child SKUs collected but no subs_parent, the config is rejected.
                if (amazonChildSubscriptionSkus.size() > 0 && TextUtils.isEmpty(parentSku)) {
                    throw new IllegalArgumentException("Amazon store has subscriptions, but missing subs_parent");
                }
            }

            // The map value is the activeAmazonChildSubscriptionSkus list itself, not a copy, so
            // later changes to either show in both.
            if (!TextUtils.isEmpty(parentSku) && activeAmazonChildSubscriptionSkus.size() > 0) {
                activeAmazonSubscriptions.put(parentSku, activeAmazonChildSubscriptionSkus);
            }
        }

        // Amazon levels read their codes from the subs key; no levels are loaded when
        // subscriptions is absent or empty.
        amazonSubscriptionLevelGroup = loadSubscriptions(amazonStoreJSON.optString("initial_subscription_level"), amazonStoreJSON.optJSONArray("subscriptions"), false);
    }

    /**
     * Resets the Google fields, then reads base_url and subscription levels, and finally removes
     * not-for-sale subscriptions from the active base plans.
     */
    private void loadGoogleStore(JSONObject googleStoreJSON) {
        googleSubscriptionIds.clear();
        hasGoogleConfig = false;
        googleStoreBaseUrl = null;
        if (googleStoreJSON == null) return;

        if (googleStoreJSON.has("base_url")) {
            googleStoreBaseUrl = URLUtils.URLWithString(googleStoreJSON.optString("base_url"), configBaseUrl);
        }

        // Without a resolvable base_url the store is treated as absent and nothing else is read.
        if (googleStoreBaseUrl == null) return;

        hasGoogleConfig = true;

        // Google levels read base_plans entries shaped subscriptionId/basePlan.
        googleSubscriptionLevelGroup = loadSubscriptions(googleStoreJSON.optString("initial_subscription_level"), googleStoreJSON.optJSONArray("subscriptions"), true);
        if(googleSubscriptionLevelGroup != null) {
            for (SubscriptionLevel subLevel : googleSubscriptionLevelGroup.subscriptionLevels) {
                // Takes the part before the first slash and de-duplicates within one level:
                // [news/monthly, news/annual] gives [news].
                List<String> subIds = subLevel.subs.stream().map(
                                s -> s.split("/").length > 0 ? s.split("/")[0] : null).
                        filter(Objects::nonNull).
                        distinct().
                        collect(Collectors.toList());
                googleSubscriptionIds.addAll(subIds);
                activeGoogleSubscriptionBasePlans.addAll(subLevel.subs);
            }
        }

        JSONArray subsNotForSaleJSON = googleStoreJSON.optJSONArray("subs_notforsale");
        if (subsNotForSaleJSON != null) {
            for (int i = 0; i < subsNotForSaleJSON.length(); i++) {
                final String removeSub = subsNotForSaleJSON.optString(i);
                if (TextUtils.isEmpty(removeSub)) continue;
                googleSubscriptionIds.add(removeSub);
                // Removes every active base plan whose subscription id equals the not-for-sale
                // entry: with active [news/monthly, mag/monthly] and entry mag, active becomes
                // [news/monthly]. The entry itself is also appended to googleSubscriptionIds.
                activeGoogleSubscriptionBasePlans.removeAll(activeGoogleSubscriptionBasePlans.stream().filter(s -> removeSub.equals(s.split("/").length > 0 ? s.split("/")[0] : null)).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Builds one store's level group, returning null when subscriptions is absent or empty. Each
     * level needs a code array under subs or base_plans, and codes must be unique across the whole
     * group.
     */
    private SubscriptionLevelGroup loadSubscriptions(String initialLevelName, JSONArray subscriptionsJSON, boolean forGoogle) throws IllegalArgumentException {
        if (subscriptionsJSON == null || subscriptionsJSON.length() == 0) return null;

        ArrayList<SubscriptionLevel> subscriptionLevels = new ArrayList<>();

        ArrayList<String> uniqueSubIds = new ArrayList<>();

        for (int i = 0; i < subscriptionsJSON.length(); i++) {
            final JSONObject subsLevel = subscriptionsJSON.optJSONObject(i);

            final String levelName = subsLevel.optString("name");
            final JSONArray featuresJSON = subsLevel.optJSONArray("grantedFeatures");
            final ArrayList<String> grantedFeatures = new ArrayList<>();
            if (featuresJSON != null) {
                for (int j = 0; j < featuresJSON.length(); j++) {
                    grantedFeatures.add(featuresJSON.optString(j));
                }
            }


            // The code array's key depends on the store: base_plans for Google, subs for Amazon.
            final String key = forGoogle ? "base_plans" : "subs";
            final JSONArray subCodes = subsLevel.optJSONArray(key);
            if (subCodes == null) {
                throw new IllegalArgumentException(String.format("Missing '%s' from subscription levels", key));
            }

            final ArrayList<String> subs = new ArrayList<>();
            for (int j = 0; j < subCodes.length(); j++) {
                final String sku = subCodes.optString(j);
                // Google codes must be non-empty and contain a slash, so news/monthly passes and
                // news fails.
                if (forGoogle && (TextUtils.isEmpty(sku) || !sku.contains("/"))) {
                    throw new IllegalArgumentException(String.format("Malformed base plan '%s' for sub level '%s'", sku, levelName));
                }
                // uniqueSubIds spans all levels, so a code listed twice, in one level or in two,
                // rejects the config.
                if (uniqueSubIds.contains(sku)) {
                    throw new IllegalArgumentException(String.format("Subscription '%s' exists in multiple subscription levels.", sku));
                }
                uniqueSubIds.add(sku);
                subs.add(sku);
            }

            subscriptionLevels.add(new SubscriptionLevel(levelName, grantedFeatures, subs));
        }

        // The level named by initial_subscription_level is the starting level; a missing or
        // unknown name falls back to the first level.
        SubscriptionLevel initialSubscriptionLevel =
                subscriptionLevels.stream().filter(s -> s.name.equals(initialLevelName)).findFirst().
                        orElse(subscriptionLevels.get(0));

        return new SubscriptionLevelGroup(initialSubscriptionLevel, subscriptionLevels);
    }

    /**
     * Entries that are not objects are skipped, a missing name rejects the config, and tabs of
     * unknown type are dropped.
     */
    private void loadTabs(JSONArray tabsJSON) throws IllegalArgumentException {
        tabs.clear();
        if (tabsJSON != null) {
            for (int i = 0; i < tabsJSON.length(); i++) {
                JSONObject tabObject = tabsJSON.optJSONObject(i);
                if (tabObject == null) continue;

                final String name = tabObject.optString("name");
                if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Malformed tabs");

                final TabType type = TabType.fromString(tabObject.optString("type"));
                if(type != TabType.unknown) {
                    tabs.add(new CustomTab(name,
                            type,
                            tabObject.optBoolean("hidden"),
                            tabObject.optBoolean("toolbar_hidden"),
                            tabObject.optJSONObject("parameters"),
                            tabObject.optJSONArray("trailing_toolbar_buttons")));
                }
            }
        }
        // At least one tab must survive filtering; an absent custom_tabs also ends here and
        // rejects the config.
        if (tabs.isEmpty()) throw new IllegalArgumentException("Malformed tabs");
    }

    /**
     * Optional; entries without both key and url, or that are not objects, are skipped.
     */
    private void loadSettings(JSONObject settingsJSON) {
        settings.clear();
        if (settingsJSON != null) {
            final JSONArray settingsPagesJSON = settingsJSON.optJSONArray("settings_pages");
            if (settingsPagesJSON == null) return;
            for (int i = 0; i < settingsPagesJSON.length(); i++) {
                final JSONObject settingsJSONObject = settingsPagesJSON.optJSONObject(i);
                if (settingsJSONObject == null) continue;
                final String key = settingsJSONObject.optString("key");
                final String url = settingsJSONObject.optString("url");
                if(TextUtils.isEmpty(key) || TextUtils.isEmpty(url)) continue;
                settings.add(new SettingsConfig(key, url));
            }
        }
    }

    /**
     * Optional; screens with an unknown type or an empty name are skipped instead of rejecting the
     * config.
     */
    private void loadHelpScreens(JSONArray helpScreensJSON) {
        helpScreens.clear();

        if (helpScreensJSON != null) {
            for (int i = 0; i < helpScreensJSON.length(); i++) {
                JSONObject screen = helpScreensJSON.optJSONObject(i);
                if (screen == null) continue;

                final String name = screen.optString("name");
                final HelpScreen.Type type;
                try {
                    type = HelpScreen.Type.valueOf(screen.optString("type"));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                if (TextUtils.isEmpty(name)) continue;
                final HashSet<Auth.VagueAuthState> conditions = new HashSet<>();

                // Condition strings are matched against Auth.VagueAuthState constant names;
                // unknown names are ignored, and an empty array gives an empty condition set.
                final JSONArray stringConditions = screen.optJSONArray("conditions");
                if (stringConditions != null) {
                    for (int j = 0; j < stringConditions.length(); j++) {
                        final String condition = stringConditions.optString(j);
                        if (condition != null) {
                            for (Auth.VagueAuthState state : Auth.VagueAuthState.values()) {
                                if (condition.equals(state.name())) {
                                    conditions.add(state);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Without a conditions array the screen applies in every auth state.
                    conditions.addAll(Arrays.asList(Auth.VagueAuthState.values()));
                }

                // has_action defaults to false and has_skip to true.
                helpScreens.add(new HelpScreen(name, type, screen.optBoolean("has_action", false), screen.optBoolean("has_skip", true), conditions));
            }
        }
    }

    /**
     * font_sizes is required, must be strictly increasing and must contain exactly 1. [0.8, 1,
     * 1.25] passes, [1, 1] fails on order, and [1.2, 1.5] or an empty array fails for lacking 1.
     */
    private void loadFontSizes(JSONArray fontSizesJSON) throws IllegalArgumentException {
        fontSizes.clear();

        if (fontSizesJSON == null) {
            throw new IllegalArgumentException("Missing content font sizes");
        }

        boolean foundUnityFontSize = false;
        double previous = 0;

        for (int i = 0; i < fontSizesJSON.length(); i++) {
            // A non-numeric entry reads as -1, which fails the order check because previous starts
            // at 0, so zero and negative sizes are rejected too.
            final double theFontSize = fontSizesJSON.optDouble(i, -1);
            if (theFontSize <= previous) {
                throw new IllegalArgumentException("Malformed content font sizes");
            }

            if (theFontSize == 1) {
                foundUnityFontSize = true;
            }

            fontSizes.add(theFontSize);
            previous = theFontSize;
        }

        if (!foundUnityFontSize) {
            throw new IllegalArgumentException("Malformed content font sizes - missing size 1x");
        }
    }

    /**
     * Optional; each key is a host whose injected_query_params become a name-to-value map.
     */
    private void loadExternalDomains(JSONObject externalDomainsJSON) {
        externalDomainQueryParams.clear();

        if (externalDomainsJSON == null) return;

        for (Iterator<String> it = externalDomainsJSON.keys(); it.hasNext(); ) {
            String domain = it.next();
            JSONObject domainObject = externalDomainsJSON.optJSONObject(domain);
            // A host with no params object still gets an empty map entry.
            JSONArray queryParamsJSON = domainObject != null ? domainObject.optJSONArray("injected_query_params") : null;
            HashMap<String, String> queryParams = new HashMap<>();

            if (queryParamsJSON != null) {
                for (int i = 0; i < queryParamsJSON.length(); i++) {
                    JSONObject nameValue = queryParamsJSON.optJSONObject(i);
                    String name = nameValue.optString("name");
                    if (TextUtils.isEmpty(name)) continue;

                    // Entries with an empty name are skipped, and a repeated name keeps the later
                    // value.
                    queryParams.put(name, nameValue.optString("value"));
                }
            }

            externalDomainQueryParams.put(domain, queryParams);
        }
    }

    /**
     * Optional; empty strings are skipped and duplicates collapse in the set.
     */
    private void loadAliasDomains(JSONArray aliasDomainsJSON) {
        this.aliasDomains.clear();

        if (aliasDomainsJSON != null) {
            for (int i = 0; i < aliasDomainsJSON.length(); i++) {
                String aliasDomain = JSONUtils.string(aliasDomainsJSON, i);
                if (TextUtils.isEmpty(aliasDomain)) continue;
                this.aliasDomains.add(aliasDomain);
            }
        }
    }

    /**
     * Every key must already be in aliasDomains, so this must run after loadAliasDomains. Only
     * redirect_domain is read, and it is stored even when empty.
     */
    private void loadAliasDomainFeatures(JSONObject aliasDomainFeaturesJSON) {
        aliasDomainFeatures.clear();
        if (aliasDomainFeaturesJSON == null) return;

        for (Iterator<String> it = aliasDomainFeaturesJSON.keys(); it.hasNext(); ) {
            String aliasDomain = it.next();
            if (!aliasDomains.contains(aliasDomain)) {
                throw new IllegalArgumentException(String.format("alias_domain_features has unknown alias domain %s", aliasDomain));
            }
            JSONObject featuresObject = aliasDomainFeaturesJSON.optJSONObject(aliasDomain);

            // A key whose value is not an object is skipped after passing the alias check.
            if (featuresObject == null) continue;

            if (featuresObject.has("redirect_domain")) {
                String redirectDomain = featuresObject.optString("redirect_domain");
                aliasDomainFeatures.put(aliasDomain, new AliasDomainFeatures(redirectDomain));
            }

        }
    }

    /**
     * Optional; empty strings are skipped and duplicates collapse in the set.
     */
    private void loadSecureDomains(JSONArray secureDomainsJSON) {
        this.secureDomains.clear();

        if (secureDomainsJSON != null) {
            for (int i = 0; i < secureDomainsJSON.length(); i++) {
                String secureDomain = JSONUtils.string(secureDomainsJSON, i);
                if (TextUtils.isEmpty(secureDomain)) continue;
                this.secureDomains.add(secureDomain);
            }
        }
    }

    /**
     * Optional; empty strings are skipped, and order and duplicates are kept.
     */
    private void loadSupportEmails(JSONArray supportEmailsJSON) {
        supportEmails.clear();

        if (supportEmailsJSON != null) {
            for (int i = 0; i < supportEmailsJSON.length(); i++) {
                String email = JSONUtils.string(supportEmailsJSON, i);
                if (TextUtils.isEmpty(email)) continue;
                supportEmails.add(email);
            }
        }
    }

    /**
     * Absent config gives a zero default and a single zero option. Otherwise an unparsable or
     * missing default becomes DateComponents.ZERO, each option must parse, and the default must be
     * among the options.
     */
    private void loadAutoArchivePeriods(JSONObject archiveJSON) throws IllegalArgumentException {
        if (archiveJSON == null) {
            // Uses Period.ZERO here, whereas the present-but-partial case below uses
            // DateComponents.ZERO.
            autoArchive = new AutoArchiveConfig(Period.ZERO, new ArrayList<>(Collections.singleton(Period.ZERO)));
            return;
        }

        TemporalAmount defaultOption = TimeUtils.temporalAmountFromString(archiveJSON.optString("default"));
        if (defaultOption == null) {
            defaultOption = DateComponents.ZERO;
        }

        ArrayList<TemporalAmount> options = new ArrayList<>();
        JSONArray optionsJSON = archiveJSON.optJSONArray("options");

        if(optionsJSON != null) {
            for(int i = 0; i < optionsJSON.length(); i++) {

                String option = optionsJSON.optString(i);
                TemporalAmount temporalAmount = TimeUtils.temporalAmountFromString(option);
                if (temporalAmount == null) {
                    throw new IllegalArgumentException(String.format("Malformed option '%s' in auto archive period config", option));
                }

                options.add(temporalAmount);
            }
        } else {
            // With no options array, only the zero period is offered.
            options.add(DateComponents.ZERO);
        }

        // Compared with List.contains, so equality follows the equals of the TemporalAmount types
        // involved.
        if(!options.contains(defaultOption)) {
            throw new IllegalArgumentException(String.format("Default period '%s' doesn't exist in auto archive period options [%s]",
                    defaultOption,
                    options.stream().map(Object::toString).collect(Collectors.joining(", "))));
        }

        autoArchive = new AutoArchiveConfig(defaultOption, options);
    }

    /**
     * Parses the two analytics objects independently; each result is non-null even when its object
     * is absent.
     */
    private void loadAnalytics(@Nullable JSONObject analyticsJSON, @Nullable JSONObject aggregateJSON) throws IllegalArgumentException {
        thirdPartyConfig = loadAnalyticsConfig(analyticsJSON);
        thirdPartyAggregateConfig = loadAnalyticsConfig(aggregateJSON);
    }

    /**
     * Keys that match no Key constant, and values that are not objects, are skipped without error.
     * Any exception from a provider constructor is rethrown as IllegalArgumentException prefixed
     * with the provider key.
     */
    private ThirdPartyIntegrationProvidersConfig loadAnalyticsConfig(@Nullable JSONObject analyticsJSON) throws IllegalArgumentException {
        ThirdPartyIntegrationProvidersConfig config = new ThirdPartyIntegrationProvidersConfig();
        if (analyticsJSON == null) return config;
        for (Iterator<String> it = analyticsJSON.keys(); it.hasNext(); ) {
            String providerKey = it.next();
            JSONObject providerObject = analyticsJSON.optJSONObject(providerKey);
            ThirdPartyIntegrationProvidersConfig.Key key = null;
            try {
                key = ThirdPartyIntegrationProvidersConfig.Key.valueOf(providerKey);
            } catch(Exception ignored) {}
            if (providerObject == null || key == null) continue;

            try {
                switch(key) {
                    case AnalyticsAdobe:
                        config.adobe = new AdobeConfig(providerObject);
                        break;
                    case AnalyticsAppsFlyer:
                        config.appsFlyer = new AppsFlyerConfig(providerObject);
                        break;
                    case AnalyticsAtlas:
                        config.atlas = new AtlasConfig(providerObject);
                        break;
                    case AnalyticsBranch:
                        config.branch = new BranchConfig(providerObject);
                        break;
                    case AnalyticsBraze:
                        config.braze = new BrazeConfig(providerObject);
                        break;
                    case AnalyticsChartbeat:
                        config.chartbeat = new ChartbeatConfig(providerObject);
                        break;
                    case AnalyticsComScore:
                        config.comScore = new ComScoreConfig(providerObject);
                        break;
                    case AnalyticsFacebook:
                        config.facebook = new FacebookConfig(providerObject);
                        break;
                    case AnalyticsDotmetrics:
                        config.dotmetrics = new DotmetricsConfig(providerObject);
                        break;
                    case AnalyticsFirebase:
                        // no additional information needed
                        config.firebase = new EmptyConfig();
                        break;
                    case AnalyticsGoogle:
                        config.google = new GoogleConfig(providerObject);
                        break;
                    case GoogleUMP:
                        // no additional information needed
                        config.googleUMP = new EmptyConfig();
                        break;
                    case AnalyticsGoogleTagManager:
                        // no additional information needed
                        config.googleTagManager = new EmptyConfig();
                        break;
                    case AnalyticsMixPanel:
                        config.mixpanel = new MixPanelConfig(providerObject);
                        break;
                    case AnalyticsNielsen:
                        config.nielsen = new NielsenConfig(providerObject);
                        break;
                    case AnalyticsOmniture:
                        config.omniture = new OmnitureConfig(providerObject);
                        break;
                    case AnalyticsOneSignal:
                        config.oneSignal = new OneSignalConfig(providerObject);
                        break;
                    case AnalyticsOneTrust:
                        config.oneTrust = new OneTrustConfig(providerObject);
                        break;
                    case AnalyticsPermutive:
                        config.permutive = new PermutiveConfig(providerObject);
                        break;
                    case AnalyticsPushly:
                        config.pushly = new PushlyConfig(providerObject);
                        break;
                    case AnalyticsSegment:
                        config.segment = new SegmentConfig(providerObject);
                        break;
                    case AnalyticsUrbanAirship:
                        config.urbanAirship = new UrbanAirshipConfig(providerObject);
                        break;
                    case AnalyticsZendesk:
                        config.zendesk = new ZendeskConfig(providerObject);
                        break;
                    // Every current Key constant has a case, so this is reached only if a constant
                    // is added without one.
                    default:
                        throw new IllegalArgumentException("Unknown analytics key '" + providerKey + "'");
                }
            } catch (Exception e) {
                throw new IllegalArgumentException( String.format("%s: %s", providerKey, e.getMessage()));
            }
        }

        return config;
    }

    public String applyRedirects(String url) {
        Uri uri = Uri.parse(url);
        final AliasDomainFeatures aliasDomainFeatures = this.aliasDomainFeatures.get(uri.getHost());
        if (aliasDomainFeatures != null && !TextUtils.isEmpty(aliasDomainFeatures.redirectDomain)) {

            Uri.Builder builder = uri.buildUpon();
            builder.authority(aliasDomainFeatures.redirectDomain);
            url = builder.build().toString();
        }
        return url;
    }

    /**
     * Only https URLs open internally, and only when the host equals App.getLiveDomain() or an
     * alias domain exactly; http URLs and URLs without a host return false.
     */
    public boolean shouldOpenInternally(Uri uri) {

        if (!"https".equals(uri.getScheme())) {
            return false;
        }

        String host = uri.getHost();
        if (!TextUtils.isEmpty(host)) {
            return App.getLiveDomain().equals(host) || aliasDomains.contains(host);
        } else {
            return false;
        }
    }

    /**
     * Returns the first index whose size is at least the argument, else the last index. With [0.8,
     * 1, 1.25], 0.9 gives 1, 0.5 gives 0 and 2.0 gives 2.
     */
    public int fontSizeIndexForSize(double size) {
        for (int i = 0; i < fontSizes.size(); i++) {
            if (size <= fontSizes.get(i)) {
                return i;
            }
        }
        return fontSizes.size() - 1;
    }

    /**
     * Looks up by host only; a null URL or unknown host gives a new empty map, while a known host
     * returns the stored map itself.
     */
    public HashMap<String, String> getInjectedQueryParamsForUrl(String url) {
        if (url == null) return new HashMap<>();
        HashMap<String, String> queryParams = externalDomainQueryParams.get(Uri.parse(url).getHost());
        return queryParams == null ? new HashMap<>() : queryParams;
    }

    /**
     * The paywall object is required; a missing type reaches Paywall as an empty string and is
     * rejected there.
     */
    private void loadPaywall(JSONObject paywallObject) throws IllegalArgumentException {
        if(paywallObject == null) {
            throw new IllegalArgumentException("Missing paywall config object");
        }

        paywall = new Paywall(paywallObject.optString("type"), paywallObject.optJSONObject("parameters"));
    }

    /**
     * Optional, but once scrollDepthTracking is present it must hold a buckets array.
     */
    private void loadScrollDepthTracking(JSONObject scrollDepthTracking) throws IllegalArgumentException {
        if(scrollDepthTracking == null) {
            return;
        }

        JSONArray buckets = scrollDepthTracking.optJSONArray("buckets");
        if (buckets == null) {
            throw new IllegalArgumentException("invalid 'buckets' in 'scrollDepthTracking' config object");
        }

        // The first bucket that is not an object or lacks percentage or label rejects the config
        // with its index in the message.
        for(int i=0; i<buckets.length(); i++) {
            try {
                JSONObject bucket = buckets.getJSONObject(i);
                scrollDepthBuckets.add(new ScrollDepthBucket(bucket));
            }
            catch (JSONException exception) {
                throw new IllegalArgumentException("bucket at index '" + i + "' in 'scrollDepthTracking.buckets' is invalid");
            }
        }
    }
}
