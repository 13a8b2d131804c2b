/*
 * Exposes native app features to JavaScript running in a WebView, mostly by reading JSON-encoded
 * string arguments, calling app services reached through App, and returning JSON text or a
 * JSON-quoted string. The services include auth, the edition library, the catalog feed, the story
 * manager, the key-value store, the consent provider and analytics. The static helpers do the
 * reverse: they build and run a guarded pugpigUpdate call in the page so native code can push
 * changes to it. Per-instance state is limited to the tab and filter analytics groups set by
 * setAnalyticsProperties, which are used by trackAnalyticsEvent and openEdition, and one
 * ShareStory helper shared by shareStory and addToCalendar. openEdition may start a download,
 * fetch a stories feed asynchronously and launch an activity on the main thread.
 */
package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods to be called by Javascript. Handlers for native action and info requests.
 * See {@link WebViewHelper#configureWebView(Activity, WebView, String, boolean)} for properly configured WebViews.
 */
public class PugpigBridgeService {

    /**
     * Each of these names equals the name of a bridge method below, so a page receiving
     * pugpigUpdate with one of them can call that method to read the new value.
     */
    static public final String SCRIPT_AUTHORISATION_STATUS = "authorisationStatus";
    static public final String SCRIPT_ISSUE_AUTHORISATION_STATUS = "issueAuthorisationStatus";
    static public final String SCRIPT_STORIES_SAVED = "savedStories";
    static public final String SCRIPT_STORIES_READ = "readStories";

    //
    // Script Update
    //

    public static String getUpdateScriptFor(String functionName, String... args) {
        // Builds a script string from the function name and arguments. For example,
        // getUpdateScriptFor("savedStories", "{\"a\":1}") gives if(window.pugpigUpdate !==
        // undefined) { pugpigUpdate('savedStories', {"a":1}) }.
        StringBuilder jsCallBuilder = new StringBuilder();

        // The guard means a page that does not define pugpigUpdate evaluates an empty branch
        // instead of throwing on an undefined name.
        jsCallBuilder.append("if(window.pugpigUpdate !== undefined) { ");
        jsCallBuilder.append("pugpigUpdate('"+ functionName + "'");

        // Arguments are appended raw, not quoted or escaped, so each must already be a valid
        // JavaScript expression; a string value has to arrive with its own quotes.
        for (String arg: args) {
            jsCallBuilder.append(", ");
            jsCallBuilder.append(arg);
        }

        jsCallBuilder.append(") }");

        return jsCallBuilder.toString();
    }

    public static void postUpdate(WebView webView, String functionName, String... args) {
        // A null WebView is ignored, and the null callback means the script's return value is
        // discarded.
        if (webView != null) {
            webView.evaluateJavascript(getUpdateScriptFor(functionName, args), null);
        }
    }

    //
    // Auth
    //

    // The tab and filter group analytics identifiers for content activity started by this webview
    private String tabGroup = null;
    private String filterGroup = null;

    /**
     * Stores the values that later go to analytics events and to the timeline intent in
     * openEdition; until this is called, both are null.
     */
    public void setAnalyticsProperties(String tabGroup, String filterGroup) {
        this.tabGroup = tabGroup;
        this.filterGroup = filterGroup;
    }

    @JavascriptInterface
    public String authorisationStatus() {
        Auth auth = App.getAuth();
        JSONObject obj = new JSONObject();
        // The "state" key reduces access to "active" or "inactive"; the other keys copy auth flags
        // and the message as they are.
        JSONUtils.put(obj, "state", auth.hasAccess() ? "active" : "inactive");
        JSONUtils.put(obj, "message", auth.subscriptionMessage());
        JSONUtils.put(obj, "eligibleForStorePurchase", auth.isEligibleForStoreSubscriptionPurchase());
        JSONUtils.put(obj, "eligibleForSubscriptionUpgrade", auth.isSubscriptionUpgradeAvailable());
        Object activeStore = auth.activeStoreName();
        // JSONObject.NULL stands in for a missing store name, so "store" is present as a JSON null
        // value.
        JSONUtils.put(obj, "store", activeStore == null ? JSONObject.NULL : activeStore);

        // Generate a map that includes only custom_attributes. JavaScript callers
        // shouldn't get IAP information or 3rd party fields.
        Map<String, String> customAttributes = new HashMap<String, String>();
        Map<String, String> userInfo = auth.userInfo();
        // Copies only entries whose key starts with Auth.CustomAttributeScheme, with values
        // unchanged. For example, a key made from that prefix plus "tier" is kept, while a key
        // "email" is dropped.
        Iterator it = userInfo.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key.startsWith(Auth.CustomAttributeScheme)) {
                customAttributes.put(key, userInfo.get(key));
            }
        }
        JSONUtils.put(obj, "userInfo", new JSONObject(customAttributes));
        return obj.toString();
    }

    @JavascriptInterface
    public String issueAuthorisationStatus(String issueIdentifiersJSONString) {
        // Expects a JSON array of feed ids and answers with an object mapping each id to its auth
        // result. For example, ["a","b"] may give {"a":true,"b":false}.
        JSONArray requestedFeedIds = JSONUtils.parseArray(issueIdentifiersJSONString);

        JSONObject jsonObject = new JSONObject();

        for (int i = 0; i < requestedFeedIds.length(); i++) {
            // optString turns a non-string element into its text form, and duplicate ids overwrite
            // the same key; a put that throws leaves that id out of the result.
            String feedId = requestedFeedIds.optString(i);
            try {
                jsonObject.put(feedId, App.getAuth().isAuthorisedForFeed(feedId));
            } catch (JSONException ignored) {}
        }

        return jsonObject.toString();
    }

    @JavascriptInterface
    public String userInfo() {
        Map<String, String> userInfo = App.getAuth().userInfo();
        return new JSONObject(userInfo).toString();
    }

    //
    // Misc
    //

    @JavascriptInterface
    public String baseUrl() {
        // The page always receives null from this call.
        return null; // Not Available on Android
    }

    @JavascriptInterface
    public void openImageGallery(String jsonImages) {
        // When no activity is in the foreground the request is dropped; the JSON is passed to the
        // gallery unparsed.
        if (App.foregroundActivity() != null) {
            ImageGalleryActivity.start(App.foregroundActivity(), jsonImages, null);
        }
    }

    //
    // Audio Player
    //

    @JavascriptInterface
    public void openAudioPlayer() {
        // No-op by default; overridden where an activity can host the audio player
    }

    @JavascriptInterface
    public void playAudio(String playlistItemUrl) {
        // No-op
    }

    //
    // Analytics
    //

    @JavascriptInterface
    public void trackAnalyticsEvent(String jsonEvent) {
        // The event is forwarded as raw JSON together with whatever analytics groups this instance
        // holds.
        App.getAnalytics().trackSendJSONAnalyticsEvent(jsonEvent, null, this.tabGroup, this.filterGroup);
    }

    //
    // Log
    //

    @JavascriptInterface
    public void logInfo(String message) {
        // Null or empty messages are not logged.
        if (!TextUtils.isEmpty(message)) {
            App.getLog().i(message);
        }
    }

    //
    // WebView Info
    //

    @JavascriptInterface
    public String webviewInfo() {
        try {
            JSONObject response = new JSONObject();
            // With org.json, putting a null value leaves the key out, so the page finds no baseUrl
            // here, in line with baseUrl() returning null.
            response.put("baseUrl", null);

            JSONObject localeInfoResponse = new JSONObject();
            // These are the same two fields localeInfo() returns, nested under "localeInfo".
            localeInfoResponse.put("locale", BoltBundle.activeBundle.localeTag);
            localeInfoResponse.put("direction", LayoutDirectionUtils.directionString());

            // Locale
            response.put("localeInfo", localeInfoResponse);

            // Collection Sets
            JSONArray collectionSetsJSONArray = new JSONArray();
            // Timeline set names are added in the order App.getTimelineSets yields them.
            for (String collectionSetName : App.getTimelineSets()) {
                collectionSetsJSONArray.put(collectionSetName);
            }
            response.put("collectionSets", collectionSetsJSONArray);
            return response.toString();
        } catch (JSONException e) {
            // A JSON failure yields an empty string, not a JSON object, so callers must handle
            // non-JSON text.
            return "";
        }
    }

    //
    // Localisation
    //

    @JavascriptInterface
    public String localeInfo() {
        try {
            JSONObject response = new JSONObject();
            response.put("locale", BoltBundle.activeBundle.localeTag);
            response.put("direction", LayoutDirectionUtils.directionString());
            return response.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @JavascriptInterface
    public String localizableString(String jsonRequest) {
        String result = "";
        try {
            JSONObject requestParams = JSONUtils.parse(jsonRequest);

            // Expects {"stringId":..., "params":[...]}; the params are passed as format arguments
            // for the named string.
            String stringId = requestParams.optString("stringId");

            String[] jsonParams = JSONUtils.getStringArrayList(requestParams.optJSONArray("params")).toArray(new String[] {});

            result = StringUtils.getNamedLocalisableString(stringId, jsonParams);
        } catch (IllegalFormatException ex) {
            // malformed jsonRequest, result will be empty string
        }
        // quote turns the result into a JSON string literal with escaping, so the page can parse
        // it directly; the failure path gives "\"\"".
        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableQuantityString(String jsonRequest) {
        String result = "";
        try {
            JSONObject requestParams = JSONUtils.parse(jsonRequest);

            String stringId = requestParams.optString("stringId");
            // Reading through optString accepts both 3 and "3". A missing quantity gives "", which
            // makes parseInt throw NumberFormatException, so the result stays empty.
            int quantity = Integer.parseInt(requestParams.optString("quantity"));
            String[] jsonParams = JSONUtils.getStringArrayList(requestParams.optJSONArray("params")).toArray(new String[] {});

            result = StringUtils.getNamedLocalisableQuantityString(stringId, quantity, jsonParams);
        } catch (NumberFormatException | IllegalFormatException ex) {
        }
        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableRelativeTimeString(String jsonRequest) {
        String result = "";
        try {
            JSONObject requestParams = JSONUtils.parse(jsonRequest);

            String stringId = requestParams.optString("stringId");
            Date date = DateUtils.parseISO8601DateTime(requestParams.optString("datetime"));
            ArrayList<String> params = JSONUtils.getStringArrayList(requestParams.optJSONArray("params"));
            // The relative time string is inserted as the first argument, shifting caller params
            // up by one. For example, params ["Bob"] become [relative, "Bob"], so %1$s is the
            // relative time and %2$s is "Bob".
            params.add(0, DateUtils.relativeTimeString(date));

            result = StringUtils.getNamedLocalisableString(stringId, params.toArray(new String[] {}));
        } catch (IllegalFormatException ex) {
        }
        return JSONObject.quote(result);
    }

    // Converts a dateFormatStyle string into a DateFormat integer constant
    private static Integer dateFormatStyle(String style) {
        // A null return means the style was not recognised; the substitution callback then leaves
        // the placeholder as written.
        return switch (style) {
            case "full" -> DateFormat.FULL;
            case "long" -> DateFormat.LONG;
            case "medium" -> DateFormat.MEDIUM;
            case "short" -> DateFormat.SHORT;
            default -> null;
        };
    }

    @JavascriptInterface
    public String localizableDateTimeString(String jsonRequest) {
        String result = "";
        try {
            JSONObject requestParams = JSONUtils.parse(jsonRequest);

            String stringId = requestParams.optString("stringId");
            Date date = DateUtils.parseISO8601DateTime(requestParams.optString("datetime"));

            // The callback receives each placeholder spec. The accepted forms are date.<style>,
            // time.<style> and datetime.<dateStyle>.<timeStyle>, with styles full, long, medium or
            // short; any other spec is written back as {{spec}}.
            result = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, (spec) -> {
                // Limit 3 keeps at most three parts, so "datetime.long.short.x" gives a third part
                // "short.x", which dateFormatStyle rejects.
                String[] parts = spec.split("\\.",3);
                if (parts.length < 2) {
                    return "{{"+spec+"}}";
                }

                // The second part is checked first because it holds the style for all three forms.
                Integer dateFormatStyle = dateFormatStyle(parts[1]);
                if (dateFormatStyle == null) {
                    return "{{"+spec+"}}";
                }

                DateFormat df = switch (parts[0]) {
                    case "date" -> {
                        // Extra parts are rejected. For example, "date.long.short" has three
                        // parts, so df is null and the text stays {{date.long.short}}.
                        if (parts.length != 2) { yield null; }
                        yield DateFormat.getDateInstance(dateFormatStyle, BoltBundle.activeBundle.preferredLocale);
                    }
                    case "time" -> {
                        if (parts.length != 2) { yield null; }
                        yield DateFormat.getTimeInstance(dateFormatStyle, BoltBundle.activeBundle.preferredLocale);
                    }
                    case "datetime" -> {
                        // For example, "datetime.long.short" gives getDateTimeInstance(LONG,
                        // SHORT, preferredLocale).
                        if (parts.length != 3) { yield null; }
                        Integer timeFormatStyle = dateFormatStyle(parts[2]);
                        if (timeFormatStyle == null) { yield null; }
                        yield DateFormat.getDateTimeInstance(dateFormatStyle, timeFormatStyle, BoltBundle.activeBundle.preferredLocale);
                    }
                    default -> null;
                };
                if (df == null) {
                    return "{{"+spec+"}}";
                }

                return df.format(date);
            });
        } catch (IllegalFormatException ex) {
        }
        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableStringWithPriceSubstitutions(String jsonRequest) {
        // Price substitutions are attempted only when auth exists, the store is enabled and there
        // are active store subscriptions; otherwise the request is not parsed and "\"\"" is
        // returned.
        if (App.getAuth() != null
                && App.getAuth().isStoreEnabled()
                && App.getAuth().hasActiveStoreSubscriptions()
        ) {
            String result = "";
            try {
                JSONObject requestParams = JSONUtils.parse(jsonRequest);

                String stringId = requestParams.optString("stringId");
                result = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, App.getAuth().productPricingSubstitutions());
            } catch (IllegalFormatException ex) {
            }
            return JSONObject.quote(result);
        } else {
            return JSONObject.quote("");
        }
    }

    //
    // Library
    //

    @JavascriptInterface
    public void openEdition(String jsonRequest) {
        // autoDownload defaults to true and skipTimeline to false; a missing partition reads as an
        // empty string.
        final JSONObject requestParams = JSONUtils.parse(jsonRequest);

        final String editionId = requestParams.optString("editionId");
        final boolean autoDownload = requestParams.optBoolean("autoDownload", true);
        final boolean skipTimeline = requestParams.optBoolean("skipTimeline", false);
        final String partition = requestParams.optString("partition"); // optional partition to target

        // With no editionId or no foreground activity nothing happens, not even the last-read
        // update.
        if (!TextUtils.isEmpty(editionId)) {
            final Context context = App.foregroundActivity();

            if (context != null) {
                // The download is requested before navigation, whichever screen is opened next.
                if (autoDownload) {
                    App.getEditionLibrary().download(editionId, DownloadMethod.User);
                }

                // skipTimeline opens the story reader directly; otherwise the edition's timeline
                // screen is opened.
                if (skipTimeline) {
                    // Start the ContentActivity directly at a sensible url..
                    final Intent startIntent = new Intent(context, ContentActivity.class);
                    startIntent.putExtra("SOURCE_SCREEN", "/Timeline");
                    startIntent.putExtra("FEED_ID", editionId);

                    // Look up the feed from a feed id...
                    FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);

                    // set records whether the asynchronous callback will start the activity; when
                    // it is false, the fallback below starts it instead.
                    boolean set = feedReference != null;

                    if (feedReference != null) {
                        final EditionLibrary.EditionUserState userState = App.getEditionLibrary().getEditionUserState().get(editionId);
                        // The activity is started only inside this callback, after the fetch
                        // completes with Timeout(2), and always on the main thread.
                        StoriesFeed.fetch(feedReference, new Timeout(2), storiesFeedResult -> App.runOnMainThread(() -> {
                            List<Story> articles = storiesFeedResult.getArticles();

                            // The start story is chosen in up to three steps. First, a saved URL
                            // from the user state is matched by absolute URL, and by partition
                            // when the user state has one. Only when there is no saved URL is the
                            // first story with a URL in the chosen partition tried. If the earlier
                            // step finds nothing, the first story with any URL is used.
                            String startUrl = userState != null ? userState.getStoryURL() : null;
                            Optional<Story> startEntry;

                            if (!TextUtils.isEmpty(startUrl)) {
                                final String finalStartUrl = startUrl;
                                startEntry = articles.stream().filter(story ->
                                        !TextUtils.isEmpty(story.getAbsoluteUrl())
                                        && finalStartUrl.equals(story.getAbsoluteUrl())
                                        // Match on partition if its set
                                        && (TextUtils.isEmpty(userState.getPartition()) || userState.getPartition().equals(story.getPartition()))
                                ).findFirst();
                            } else {
                                // A partition stored in the user state wins over the one passed in
                                // the request.
                                final String finalPartition = userState != null && !TextUtils.isEmpty(userState.getPartition()) ? userState.getPartition() : partition;
                                // The skip timeline param is set but we have no associated urls. Try and match the first item
                                startEntry = articles.stream().filter(story -> !TextUtils.isEmpty(story.getUrl()) && (TextUtils.isEmpty(finalPartition) || finalPartition.equals(story.getPartition()))).findFirst();
                            }

                            // If we didn't find any matching items then just get the first story
                            if (startEntry.isEmpty()) {
                                // For example, a saved URL that is no longer in the feed skips the
                                // partition step and lands here.
                                startEntry = articles.stream().filter(story -> !TextUtils.isEmpty(story.getUrl())).findFirst();
                            }

                            // When no story has a URL, the intent carries no JSON extra and the
                            // activity opens without a start story.
                            if (startEntry.isPresent()) {
                                startIntent.putExtra("JSON", startEntry.get().jsonAugmentedStory.toString());
                            }

                            startIntent.putExtra("FEED_ID", editionId);

                            // We don't want to re-reference some of the content intent state that we know about.
                            startIntent.putExtra("RETAIN_CAROUSEL_STATE", true);
                            context.startActivity(startIntent);
                        }));
                    } else {
                        set = false;
                    }

                    if (!set) {
                        // An unknown feed opens the activity at once, with only the SOURCE_SCREEN
                        // and FEED_ID extras.
                        App.runOnMainThread(() -> context.startActivity(startIntent));
                    }
                } else {
                    App.runOnMainThread(() -> {
                        final Intent startIntent = new Intent(context, TabContainerActivity.class);
                        startIntent.putExtra("TIMELINE_DYNAMIC_ID", editionId);
                        startIntent.putExtra("RETAIN_CONTENT_CAROUSEL_STATE", true);
                        // The analytics groups set by setAnalyticsProperties go to the timeline
                        // screen.
                        startIntent.putExtra("TAB_GROUP", tabGroup);
                        startIntent.putExtra("FILTER_GROUP", filterGroup);
                        context.startActivity(startIntent);
                    });
                }

                // This runs straight after the activity is launched or scheduled, so in the
                // skipTimeline case it can run before the stories fetch returns.
                App.getEditionLibrary().updateLastReadDate(editionId);
            }
        }
    }

    @JavascriptInterface
    public void deleteEdition(String jsonRequest) {
        // Like startEditionDownload and cancelEditionDownload, this requires a non-empty editionId
        // and ignores the request otherwise.
        final JSONObject requestParams = JSONUtils.parse(jsonRequest);
        final String editionId = requestParams.optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().undownload(editionId);
        }
    }

    @JavascriptInterface
    public void startEditionDownload(String jsonRequest) {
        final JSONObject requestParams = JSONUtils.parse(jsonRequest);
        final String editionId = requestParams.optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().download(editionId, DownloadMethod.User);
        }
    }

    @JavascriptInterface
    public void cancelEditionDownload(String jsonRequest) {
        final JSONObject requestParams = JSONUtils.parse(jsonRequest);
        final String editionId = requestParams.optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().cancelEditionDownload(editionId);
        }
    }

    @JavascriptInterface
    public String timeline(String jsonRequest) {
        // Returns {"ref", "progress", "state", and optionally "downloadError"} for a known
        // edition. It returns an empty string when the id is missing, the feed is unknown, or JSON
        // building fails.
        final JSONObject requestParams = JSONUtils.parse(jsonRequest);
        final String editionId = requestParams.optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);
            if (feedReference != null) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("ref", feedReference.rawEntry);
                    EditionLibrary.DownloadProgress progress = App.getEditionLibrary().progress(editionId);
                    obj.put("progress", progress.getProgress());
                    // Progress state is reduced to "downloading" or "idle".
                    obj.put("state", progress.isDownloading() ? "downloading" : "idle");
                    final String downloadError = progress.getDownloadError();
                    if (!TextUtils.isEmpty(downloadError)) {
                        // While the device is offline, any stored error is replaced by the
                        // localised offline message.
                        obj.put("downloadError", !App.getDevice().isConnected() ? StringUtils.getLocalisableString(R.string.not_online_message) : downloadError);
                    }

                    return obj.toString();
                } catch (JSONException exception) {
                    return "";
                }
            }
        }

        return "";
    }

    //
    // URL Rewriting
    //
    @JavascriptInterface
    public String rewriteURLUsingExternalDomainSettings(String urlJSONString) {
        try {
            // The URL arrives as a JSON string literal; it is unwrapped, the configured query
            // params are added, and the result is quoted again.
            String url = JSONUtils.unstringifyRawString(urlJSONString);
            return JSONObject.quote(WebViewHelper.injectConfigQueryParamsForUrl(url));
        } catch (Exception ignored) {
            // On any failure the original argument is quoted again as it is, so the page still
            // receives a string literal.
            return JSONObject.quote(urlJSONString);
        }
    }

    //
    // Share Story
    //

    private final ShareStory shareHelper = new ShareStory();

    @JavascriptInterface
    public void shareStory(String storyJSON) {
        if (storyJSON != null) {
            // Null input is ignored; share and calendar requests both go through the same
            // ShareStory instance.
            Story story = new Story(storyJSON);
            shareHelper.shareItem(story);
        }
    }

    //
    // Calendar
    //

    @JavascriptInterface
    public void addToCalendar(String storyJSON) {
        if (storyJSON != null) {
            Story story = new Story(storyJSON);
            shareHelper.addToCalendar(story);
        }
    }

    //
    // Saved Content
    //

    @JavascriptInterface
    public String savedStories() {
        String savedStoriesForTimeline = StoryManager.getSavedStoriesForTimelineBridge().toString();
        // Wraps the story manager's output under the same key as SCRIPT_STORIES_SAVED; readStories
        // below does the same with SCRIPT_STORIES_READ.
        return "{\"savedStories\": " + savedStoriesForTimeline + "}";
    }

    @JavascriptInterface
    public String readStories() {
        return "{\"readStories\": " + StoryManager.getReadArrayString() + "}";
    }

    @JavascriptInterface
    public void setSaved(String storySavedExpressionJSONString) {
        if (storySavedExpressionJSONString != null) {
            // Expects {"story":{...}} and toggles the story: if it is already saved by its XId it
            // is removed, otherwise it is added. A request without a story object is ignored.
            JSONObject storySavedExpressionJSON = JSONUtils.parse(storySavedExpressionJSONString);
            JSONObject storyJSON = storySavedExpressionJSON.optJSONObject("story");
            if (storyJSON != null) {
                Story story = new Story(storyJSON);
                if (StoryManager.isSaved(story.getXId())) {
                    StoryManager.removeFromSaved(story, null);
                } else {
                    StoryManager.addToSaved(story, null);
                }
            }
        }
    }

    //
    // Storage
    //

    @JavascriptInterface
    public String storeGet(String keyJSONString) {
        // The key arrives as a JSON string literal; an empty key returns null instead of a quoted
        // value.
        String key = JSONUtils.unstringifyRawString(keyJSONString);
        if (TextUtils.isEmpty(key)) return null;

        return JSONObject.quote(App.INSTANCE.kvStore.get(key));
    }

    @JavascriptInterface
    public void storeSet(String setJSONString) {
        JSONObject setRequest = JSONUtils.parse(setJSONString);
        String key = setRequest.optString("key");
        Object value = setRequest.opt("value");

        // Only string values are stored. Numbers, booleans, objects or a missing value are passed
        // as null, and a missing key is passed as "".
        App.INSTANCE.kvStore.set(key, (value instanceof String) ? (String)value : null);
    }

    //
    // Consent
    //

    @JavascriptInterface
    public String getConsentData(String prefixJSONString) {
        String data = "";

        // Without a consent provider the page receives a quoted empty string.
        if (App.INSTANCE.consentProvider != null) {
            String prefix = JSONUtils.unstringifyRawString(prefixJSONString);
            data = App.INSTANCE.consentProvider.getConsentData(prefix);
        }

        return JSONObject.quote(data);
    }

    @JavascriptInterface
    public String getConsentStatus() {
        // no_provider is the default answer; the enum's name is returned as a quoted string.
        ConsentProvider.Status status = ConsentProvider.Status.no_provider;

        if (App.INSTANCE.consentProvider != null) {
            status = App.INSTANCE.consentProvider.getConsentStatus();
        }

        return JSONObject.quote(status.toString());
    }
}
