package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedReference {

    public final String identifier;
    public final Map<String, String> storeIdentifiers = new HashMap();
    public final String title;
    public final URL baseUrl;
    public final URL url;
    public final URL imageURL;
    public final boolean isDraft;
    public final String cost;
    public final String dfpAdUnitId;
    public final String collectionType;
    public final URLRewriter urlRewriter;
    public final List<Category> categories;
    public final List<String> timelineGroups = new ArrayList();
    public final Set<String> timelineSets = new HashSet();
    public final Set<String> collectionParents = new HashSet();
    public final JSONObject rawEntry;

    private final FeedTheme lightTheme;
    private final FeedTheme darkTheme;
    private final Set<String> subscriptions;

    private FeedReference(URL originatingURL, JSONObject json) {
        identifier = JSONUtils.string(json,"id", null);
        // Only pairs whose key and value are both non-empty are kept.
        JSONObject storeIds = json.optJSONObject("productidentifiers");
        if (storeIds != null) {
            Iterator<String> keys = storeIds.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String obj = storeIds.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(obj)) {
                    storeIdentifiers.put(key, obj);
                }
            }
        }
        title = JSONUtils.string(json, "title", null);
        baseUrl = originatingURL;
        url = URLUtils.URLWithString(JSONUtils.string(json, "feed", null), originatingURL);
        imageURL = URLUtils.URLWithString(JSONUtils.string(json, "image", null), originatingURL);
        isDraft = json.optBoolean("draft");
        // A missing cost becomes "Sample", so isPaid() is false unless the feed says "paid".
        cost = json.optString("cost", "Sample");
        dfpAdUnitId = JSONUtils.string(json,"dfpadunitid", null);
        collectionType = json.optString("collection_type", "");
        categories = Category.fromJSONArray(json.optJSONArray("categories"));
        JSONObject themes = json.optJSONObject("themes");
        JSONObject themeLight = themes != null ? themes.optJSONObject("light") : null;
        lightTheme = new FeedTheme(themeLight, originatingURL);
        darkTheme = new FeedTheme(themeLight != null ? themes.optJSONObject("dark") : null, originatingURL);

        // Keep a local copy of the original JSON
        rawEntry = json;

        // The rewriter is scoped to the feed URL's path, falling back to "/" when there is no feed
        // URL.
        urlRewriter = new URLRewriter(App.INSTANCE.sourceBaseUrl, App.INSTANCE.localBaseUrl, this.url != null ? this.url.getPath() : "/");

        // Duplicates are dropped but the first-seen order is kept. The set tracks which groups
        // have been seen, and the list holds the order.
        JSONArray tgs = json.optJSONArray("timeline_groups");
        if (tgs != null) {
            Set<String> tgSet = new HashSet<>();
            for (int i = 0; i < tgs.length(); i++) {
                String tg = tgs.optString(i);
                if (tg != null && !tgSet.contains(tg)) {
                    tgSet.add(tg);
                    timelineGroups.add(tg);
                }
            }
        }
        collectionParents.addAll(JSONUtils.getStringArrayList(json.optJSONArray("collection_parents")));
        JSONArray timelineSetsArray = json.optJSONArray("timeline_sets");
        if(timelineSetsArray != null) {
            for (int i = 0; i < timelineSetsArray.length(); i++) {
                String item = timelineSetsArray.optString(i);
                if(!TextUtils.isEmpty(item)) {
                    timelineSets.add(item);
                }
            }
        }

        JSONObject subscriptionObj = json.optJSONObject("subscriptions");
        if(subscriptionObj != null) {
            // Subscription lists are keyed by store name, so only the active store's list is kept.
            // If that store has no entry, subscriptions stays null, which counts as unrestricted.
            JSONArray subscriptions = subscriptionObj.optJSONArray(App.getAuth().activeStoreName());
            if(subscriptions != null) {
                this.subscriptions = new HashSet<>();
                for (int i = 0; i < subscriptions.length(); i++) {
                    String item = subscriptions.optString(i);
                    if (!TextUtils.isEmpty(item)) {
                        this.subscriptions.add(item);
                    }
                }
            }
            else {
                this.subscriptions = null;
            }
        } else {
            this.subscriptions = null;
        }
    }

    /**
     * True when the feed lists no subscriptions for the active store. False only when a list is
     * present for that store but has no non-empty entries.
     */
    public boolean hasSubscriptions() {
        return subscriptions == null || subscriptions.size() > 0;
    }

    private final static TextStore viewedTextStore = App.INSTANCE.getTextStore("viewed_feeds.json");
    private static HashMap<String,String> viewedFeedIds;

    private final static TextStore feedsActivityStore = App.INSTANCE.getTextStore("feeds_activity.json");
    private static HashMap<String,ArrayList<Pair<String,Long>>> viewedFeedStoryIds;

    /**
     * The map is assigned before anything else. getViewedArrayString() and the other entry points
     * only call this method while the map is null, so the rewrite below does not re-enter it.
     */
    private static void initViewedFeeds() {

        viewedFeedIds = new HashMap<>();
        String storeData = viewedTextStore.read();
        JSONArray array;
        if (!TextUtils.isEmpty(storeData)) {
            array = JSONUtils.parseArray(storeData);
        } else {
            array = new JSONArray();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONArray entry = JSONUtils.getJSONArray(array, i);
            // Each stored entry is [feedId, millisecond timestamp as a string]. Entries of any
            // other length are skipped.
            if (entry.length() == 2) {
                String feedId = JSONUtils.string(entry, 0);
                String viewedAt = JSONUtils.string(entry, 1);
                try {
                    // 259200000 ms = 3 × 24 × 60 × 60 × 1000, which is three days. A timestamp
                    // that does not parse drops the entry.
                    long diff = new Date().getTime() - Long.parseLong(viewedAt);
                    // Feeds lapse after three days
                    if (diff < 259200000L) {
                        viewedFeedIds.put(feedId, viewedAt);
                    }
                } catch (NumberFormatException e) {
                    // Drop this feed
                }
            }
        }
        // Rewrite the store without lapsed feeds
        viewedTextStore.write(getViewedArrayString());

        // Read the feed activity store
        loadFeedActivity();
    }

    public static void setFeedViewed(String feedId) {
        App.getLog().i("Marking feed " + feedId + " as active");
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        // The timestamp is stored as a string, matching what initViewedFeeds() parses back.
        viewedFeedIds.put(feedId, String.valueOf(new Date().getTime()));
        viewedTextStore.write(getViewedArrayString());
    }

    public static boolean hasViewedFeed(String feedId) {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }
        return viewedFeedIds.keySet().contains(feedId);
    }

    /**
     * Keeps up to three recent story views per feed, oldest first. Three views within three days
     * mark the whole feed as viewed.
     */
    public static void updateStoryViewedInFeed(Story story) {

        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        String feedId = story.getFeedId();
        if (!TextUtils.isEmpty(feedId)) {

            long currentTime = new Date().getTime();

            // Load stories previously viewed for this feed, or create a new array
            // If story has been viewed before then remove it from the list and save
            // it at the end with a new timestamp
            ArrayList<Pair<String,Long>> storyIds = viewedFeedStoryIds.get(feedId);
            if (storyIds == null) {
                storyIds = new ArrayList<>();
            } else {
                // This builds a new list without the story. The stored list is replaced below
                // rather than edited in place.
                storyIds = storyIds
                        .stream()
                        .filter(i -> !i.first.equals(story.getId()))
                        .collect(Collectors.toCollection(ArrayList::new));
            }

            // Add this story to the list but limit it to the last three stories
            storyIds.add(new Pair<String,Long>(story.getId(), currentTime));
            // The oldest view is at index 0 because views are always appended.
            while (storyIds.size() > 3) {
                storyIds.remove(0);
            }
            viewedFeedStoryIds.put(story.getFeedId(), storyIds);
            saveFeedActivity();

            // If we've viewed three stories inside the feed activity timeout
            // then set the whole feed as viewed
            if (storyIds.size() == 3) {
                // The span is measured from the oldest of the three views to now. For example,
                // views at day 0, day 1 and day 2 give a span of 2 days, which is under 3, so the
                // feed is marked as viewed.
                long diff = currentTime - storyIds.get(0).second;
                if (diff < 259200000L) {
                    setFeedViewed(feedId);
                }
            }

        }
    }

    /**
     * Strict getters are used here, so the first malformed entry ends loading. Feeds read before
     * it stay in the map, and later ones are lost.
     */
    private static void loadFeedActivity() {

        viewedFeedStoryIds = new HashMap<>();
        try {

            String storeData = feedsActivityStore.read();
            JSONArray array;
            if (!TextUtils.isEmpty(storeData)) {
                array = JSONUtils.parseArray(storeData);
            } else {
                array = new JSONArray();
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String feedId = entry.getString("feedId");
                JSONArray activity = entry.getJSONArray("activity");
                ArrayList<Pair<String,Long>> storyIds = new ArrayList<>();
                for (int j = 0; j < activity.length(); j++) {
                    JSONObject story = activity.getJSONObject(j);
                    String storyId = story.getString("storyId");
                    long timestamp = story.getLong("timestamp");
                    storyIds.add(new Pair<>(storyId,timestamp));
                }
                viewedFeedStoryIds.put(feedId, storyIds);
            }
        }

        catch (JSONException e) {
            App.getLog().w("Error reading feed activity store.");
        }

    }

    /**
     * A feed is written out only if its newest view is under three days old. Feeds left out of the
     * file are still kept in the in-memory map.
     */
    private static void saveFeedActivity() {
        try {
            long currentTime = new Date().getTime();
            JSONArray feeds = new JSONArray();
            for (String feedId : viewedFeedStoryIds.keySet()) {
                JSONObject feedEntry = new JSONObject();
                feedEntry.put("feedId", feedId);
                JSONArray activity = new JSONArray();
                long latestTime = currentTime;
                for (Pair<String,Long> story : viewedFeedStoryIds.get(feedId)) {
                    JSONObject storyEntry = new JSONObject();
                    storyEntry.put("storyId", story.first);
                    storyEntry.put("timestamp", story.second);
                    activity.put(storyEntry);
                    // After the loop this holds the last, and so newest, view. An empty list
                    // leaves it at currentTime, which keeps the feed.
                    latestTime = story.second;
                }
                long diff = currentTime - latestTime;
                if (diff < 259200000L) {
                    feedEntry.put("activity", activity);
                    feeds.put(feedEntry);
                }
            }

            // Rewrite the store
            feedsActivityStore.write(feeds.toString());
        }

        catch (JSONException e) {
            App.getLog().w("Error writing feed activity store.");
        }
    }

    /**
     * HashMap order is not preserved, so the file's entry order may change on every write.
     */
    private static String getViewedArrayString() {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        JSONArray array = new JSONArray();
        for (String feedId : viewedFeedIds.keySet()) {
            JSONArray entry = new JSONArray();
            entry.put(feedId);
            entry.put(viewedFeedIds.get(feedId));
            array.put(entry);
        }

        return array.toString();
    }

    /**
     * This returns the live key set. Later changes to the map show through it, and removals from
     * it remove feeds from the map.
     */
    public static Set<String> getViewedFeedIds() {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }
        return viewedFeedIds.keySet();
    }

    /**
     * Timelines that fail isValid() are dropped without notice. The originating URL resolves
     * relative feed and image links.
     */
    public static ArrayList<FeedReference> feedsFromJSON(URL originatingURL, JSONObject json) {
        ArrayList<FeedReference> refs = new ArrayList<FeedReference>();

        if(json != null) {
            JSONArray timelines = json.optJSONArray("timelines");
            if (timelines != null) {
                for (int i = 0; i < timelines.length(); i++) {
                    JSONObject timeline = (JSONObject) timelines.opt(i);
                    if(timeline != null) {
                        FeedReference ref = new FeedReference(originatingURL, timeline);
                        if(ref.isValid()) {
                            refs.add(ref);
                        }
                    }
                }
            }
        }

        return refs;
    }

    public static ArrayList<FeedReference> feedFromString(URL originatingURL, String encodedFeeds) {

        ArrayList<FeedReference> refs = new ArrayList<FeedReference>();
        try {
            // Bad Base64 throws IllegalArgumentException, which is caught below and yields an
            // empty list.
            byte[] data = Base64.decode(encodedFeeds, Base64.DEFAULT);
            String feedString = new String(data, Charset.defaultCharset());
            JSONObject timeline = JSONUtils.parse(feedString);
            FeedReference ref = new FeedReference(originatingURL, timeline);
            if(ref.isValid()) {
                refs.add(ref);
            }
        }
        catch(IllegalArgumentException e) {
            App.getLog().w("feedFromString failed: %s (%s...)", e.getLocalizedMessage());
        }

        return refs;
    }

    /**
     * Reverses toBundleString(). The result is not checked with isValid(). Null input, a wrong
     * component count or any exception returns null.
     */
    public static FeedReference feedFromBundleString(String bundleString) {
        if (bundleString == null) {
            return null;
        }

        try {
            ArrayList<String> components = StringUtils.componentsSeparatedByString(bundleString, "\0");
            // Exactly two parts are required. JSON text escapes control characters, so the only
            // raw NUL is the separator.
            if (components.size() == 2) {
                URL originatingURL = URLUtils.URLWithString(components.get(0));
                JSONObject json = JSONUtils.parse(components.get(1));
                return new FeedReference(originatingURL, json);
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    // for passing around in bundles
    public String toBundleString() {
        // The format is baseUrl, a NUL, then the raw JSON. It relies on baseUrl being non-null.
        return this.baseUrl.toExternalForm() + "\000" + this.rawEntry.toString();
    }

    /**
     * Returns the first category whose scheme equals the given one, or null if none does. The
     * scheme must not be null.
     */
    public Category categoryWithScheme(String scheme) {
        for (int i=0; i<categories.size(); i++) {
            final Category cat = categories.get(i);
            if (scheme.equals(cat.scheme)) {
                return cat;
            }
        }

        return null;
    }

    /**
     * A feed needs a non-empty id, a non-empty title and a resolvable feed URL.
     */
    private boolean isValid() {
        return
                identifier != null && identifier.length() > 0 &&
                title != null && title.length() > 0 &&
                url != null;
    }

    public boolean isPaid() {
        return cost.equalsIgnoreCase("paid");
    }

    public boolean isVisibleForAuthorisationState()
    {
        // A non-empty "visibility" field takes precedence. Only without it are the attribute
        // category's "private" and "marketing" flags consulted.
        String visibilityTxt = rawEntry.optString("visibility");
        boolean privateContent = false;
        boolean marketing = false;
        if(!TextUtils.isEmpty(visibilityTxt))
        {
            privateContent = "private".equals(visibilityTxt);
            marketing = "marketing".equals(visibilityTxt);

        }
        else
        {
            Category category = categoryWithScheme("http://schema.pugpig.com/attributes");
            if (category != null) {
                privateContent = category.fields().containsKey("private");
                marketing = category.fields().containsKey("marketing");
            }
        }

        boolean authorised     = true;

        // Private content is hidden only when it is also paid and the user lacks authorisation for
        // this feed.
        boolean isPrivateAndPaid = privateContent && isPaid();
        boolean isUnauthorisedPrivatePaidContent = isPrivateAndPaid && !App.getAuth().isAuthorisedForFeed(identifier);
        if (isUnauthorisedPrivatePaidContent)
        {
            App.getLog().i("Suppressing private feed " + identifier);
            //respond no
            authorised = false;
        }

        boolean isMarketingCampaignLoggedOut = marketing && App.getAuth().isAuthorised();
        if(isMarketingCampaignLoggedOut) {
            App.getLog().i("Suppressing marketing feed " + identifier);
            // show it if the user is not logged in but not if the user is logged in
            authorised = false;
        }

        return authorised;
    }

    public boolean isHidden() {
        Category category = categoryWithScheme("http://schema.pugpig.com/attributes");
        return category != null && category.fields().containsKey("hidden");
    }

    public boolean allowNavigator() {
        return rawEntry.optBoolean("allow_navigator", false);
    }

    /**
     * The taxonomy is built once and cached, including when it is empty. If parsing fails partway,
     * the keys read so far are kept.
     */
    private Map<String, String[]> taxonomy;
    public Map<String, String[]> taxonomy() {
        if (taxonomy == null) {
            taxonomy = new HashMap<>();

            try {
                JSONObject obj = rawEntry.getJSONObject("taxonomy");
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ArrayList<String> list = JSONUtils.getStringArrayList(obj.getJSONArray(key));
                    taxonomy.put(key, list.toArray(new String[0]));
                }
            } catch (JSONException e) {
                // No taxonomy found
            }
        }

        return taxonomy;
    }

    /**
     * Every filter key must match. A null value fails the filter, and an empty filter matches any
     * feed.
     */
    public boolean matchesFilter(Map<String, String> filter) {
        for (String key : filter.keySet()) {
            String value = filter.get(key);

            boolean matched = false;
            if (value != null) {
                // For an array field, any element equal to the value is a match. Otherwise the
                // field is compared as a string.
                final JSONArray itemJson = rawEntry.optJSONArray(key);
                if (itemJson != null) {
                    for (int i=0; i<itemJson.length(); i++) {
                        if (value.equals(itemJson.optString(i))) {
                            matched = true;
                            break;
                        }
                    }
                } else if (value.equals(rawEntry.optString(key))) {
                    matched = true;
                }
            }

            if (!matched) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ids and enabled flags are parallel lists stored under the preference key plus the group
     * name. Returns the enabled ids in the saved order, or null when there is no saved order.
     */
    public static ArrayList<String> orderedFeedIdsFromSettings(String group) {
        UserDefaults defaults = new UserDefaults();
        ArrayList<String> feedIds = defaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids)+group);
        if (feedIds != null) {
            final ArrayList<String> enabledFlags = defaults.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled)+group);
            // Check for invalid order
            if(enabledFlags != null && feedIds.size() == enabledFlags.size()) {
                // Remove any feeds that are disabled
                ArrayList<String> filteredList = new ArrayList<>();
                for (int i = 0; i < enabledFlags.size(); i++) {
                    // A feed counts as enabled only when its flag is exactly "Y".
                    if ("Y".equals(enabledFlags.get(i))) {
                        filteredList.add(feedIds.get(i));
                    }
                }
                if (!filteredList.isEmpty()) {
                    feedIds = filteredList;
                } else {
                    App.getLog().w("list of ordered, enabled feeds unexpectedly empty");
                    feedIds.clear();
                }
            } else {
                feedIds.clear();
            }
        }

        // Check for invalid order
        if(feedIds != null && feedIds.isEmpty()) {
            App.getLog().w("list of ordered feeds is invalid, resetting to default");
            defaults.remove(App.getContext().getString(R.string.preference_key_feeds_ids)+group);
            defaults.remove(App.getContext().getString(R.string.preference_key_feeds_enabled)+group);
            defaults.synchronize();
            feedIds = null;
        }

        return feedIds;
    }

    /**
     *  Re-orders the known feeds according to any previous settings.
     */
    public static void refreshSettingsFeedOrder() {
        final FeedResult feedResult = (FeedResult) App.getCatalogFeed().getState().getValue();
        if (feedResult == null) {
            return;
        }

        List<BoltConfig.CustomTab> timelineTabs = App.getConfig().tabs.stream().filter(t->t.type == BoltConfig.TabType.timeline).collect(Collectors.toList());
        for(BoltConfig.CustomTab tab : timelineTabs) {
            String tabName = tab.name;
            List<? extends FeedReference> visibleFeeds = feedResult.filteredByAuthorisedFeedsForGroup(tabName)
                    .fold(feeds->feeds,err->new ArrayList<>());
            // Don't bother saving out the tab if there's nothing to display anyway
            if(visibleFeeds.isEmpty()) {
                continue;
            }
            final ArrayList<String> feeds = new ArrayList<>();
            for (FeedReference feed: visibleFeeds) {
                feeds.add(feed.identifier);
            }
            UserDefaults defs = new UserDefaults();
            final ArrayList<String> settings = defs.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + tabName);
            if(settings != null) {
                ArrayList<String> enabledFlags = defs.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + tabName);
                // Flags that are missing or whose length does not match are rebuilt as all "Y", so
                // the two lists stay parallel before merging.
                if (enabledFlags == null || enabledFlags.size() != settings.size()) {
                    enabledFlags = new ArrayList<>();
                    for (String feed : settings) {
                        enabledFlags.add("Y");
                    }
                }
                mergeOrderFeeds(settings, enabledFlags, feeds);

                // Failsafe: re-enable everything if for some reason
                // all feeds are disabled
                boolean hasEnabled = false;
                for (String flag : enabledFlags) {
                    if (flag.equals("Y")) {
                        hasEnabled = true;
                        break;
                    }
                }
                if (!hasEnabled) {
                    for (int i = 0; i < enabledFlags.size(); i++) {
                        enabledFlags.set(i, "Y");
                    }
                }

                defs.setObject(settings, App.getContext().getString(R.string.preference_key_feeds_ids) + tabName);
                defs.setObject(enabledFlags, App.getContext().getString(R.string.preference_key_feeds_enabled) + tabName);
                defs.synchronize();
            }
        }
    }

    /**
     * Both lists are edited in place and must stay the same length. Ids missing from feedList are
     * dropped, and new ids are inserted next to their remote neighbour.
     */
    private static void mergeOrderFeeds(ArrayList<String> settings, ArrayList<String> enabledFlags, ArrayList<String> feedList) {
        // Remove any missing feeds
        for (int i = 0; i < settings.size(); i++) {
            if (!feedList.contains(settings.get(i))) {
                settings.remove(i);
                enabledFlags.remove(i);
                // Stepping back after a removal keeps the next element from being skipped. For
                // example, [A, X, B] merged with remote [A, B] gives [A, B].
                i--;
            }
        }

        // Add any new feeds
        // Insert after the previous feed
        for (int j = 0; j < feedList.size(); j++) {
            String newFeedId = feedList.get(j);
            if (!settings.contains(newFeedId)) {
                if (j == 0) {
                    // New feed is at the start of the remote list
                    // so add it to the start of the settings list as well
                    settings.add(0, newFeedId);
                    enabledFlags.add(0, "Y");
                } else {
                    // New feed is after the very first feed
                    // If possible, put the new feed after its predecessor in the remote list
                    String previousFeedId = feedList.get(j-1);
                    int previousIdx = settings.indexOf(previousFeedId) + 1;
                    // An index equal to the size means the predecessor is last, so the new feed is
                    // appended.
                    if (previousIdx < enabledFlags.size()) {
                        settings.add(previousIdx, newFeedId);
                        enabledFlags.add(previousIdx, "Y");
                    } else {
                        // Failsafe: add the new feed to the end of the list
                        settings.add(newFeedId);
                        enabledFlags.add("Y");
                    }
                }
            }
        }
    }

    // helpers for theming
    public FeedTheme getTheme() {
        // The mode is read on every call, so the returned theme follows the app's current
        // dark-mode state.
        return AppUtils.isAppInDarkmode() ? darkTheme : lightTheme;
    }

    public static class FeedTheme {

        private final int toolbarBackgroundColour;
        private int toolbarTintColour;
        private final int timelinePickerBackgroundColour;
        private final int timelinePickerTintColour;
        private final int timelinePickerFontColour;
        private final int timelinePickerSelectedFontColour;
        public final URL toolbarLogoImageUrl;

        public FeedTheme(JSONObject json, URL baseUrl) {
            toolbarBackgroundColour = ColourUtils.loadColour(json, "timeline_toolbar_backgroundColour");
            toolbarTintColour = ColourUtils.loadColour(json, "timeline_toolbar_tintColour");

            timelinePickerBackgroundColour = ColourUtils.loadColour(json, "timelinepicker_backgroundColour");
            timelinePickerTintColour = ColourUtils.loadColour(json, "timelinepicker_tintColour");
            timelinePickerFontColour = ColourUtils.loadColour(json, "timelinepicker_font_colour");
            timelinePickerSelectedFontColour = ColourUtils.loadColour(json, "timelinepicker_selected_font_colour");

            String imageIdentifier = JSONUtils.string(json, "toolbar_logo_image", null);
            if(imageIdentifier != null) {
                // A logo is set only when the source set yields a non-empty URL. That URL is
                // resolved against the feed's base URL.
                String imageUrl = BitmapUtils.sourceImageFromSourceSet(imageIdentifier).url;
                toolbarLogoImageUrl = !TextUtils.isEmpty(imageUrl) ? URLUtils.URLWithString(imageUrl, baseUrl) : null ;
            }
            else {
                toolbarLogoImageUrl = null;
            }
        }

        // 65793 marks a colour that the feed does not set; the app theme is used instead
        public int getToolbarBackgroundColour() {
            return toolbarBackgroundColour == 65793 ? App.getTheme().getTimeline_toolbar_backgroundColour() : toolbarBackgroundColour;
        }

        public int getToolbarTintColour() {
            return toolbarTintColour == 65793 ? App.getTheme().getTimeline_toolbar_tintColour() : toolbarTintColour;
        }

        public int getTimelinePickerBackgroundColour() {
            return timelinePickerBackgroundColour == 65793 ? App.getTheme().getTimelinepicker_backgroundColour() : timelinePickerBackgroundColour;
        }

        public int getTimelinepicker_tintColour() {
            return timelinePickerTintColour == 65793 ? App.getTheme().getTimelinepicker_tintColour() : timelinePickerTintColour;
        }

        public int getTimelinepicker_font_colour() {
            return timelinePickerFontColour == 65793 ? App.getTheme().getTimelinepicker_font_colour() : timelinePickerFontColour;
        }

        public int getTimelinepicker_selected_font_colour() {
            return timelinePickerSelectedFontColour == 65793 ? App.getTheme().getTimelinepicker_selected_font_colour() : timelinePickerSelectedFontColour;
        }

    }


}
