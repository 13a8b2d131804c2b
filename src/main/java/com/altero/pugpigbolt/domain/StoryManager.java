/*
 * Keeps two process-wide story collections, each loaded from its TextStore on first use and held
 * in static fields shared by all callers. Read stories are a set of (feed id, story id) pairs in
 * read.json. Saved stories are a JSON array of wrapped stories, newest first, in
 * timelines/SavedTimeline.json. Each change rewrites the whole file and broadcasts an update, and
 * saves and unsaves are also reported to analytics. The TextStores are taken from App.INSTANCE
 * when the class loads, so that instance must already exist.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryManager {
    /**
     * The same string is used as the analytics feed id fallback in addToSaved and removeFromSaved.
     */
    private final static String SAVED_FEED_ID = "x-pugpigbolt-saved";

    final private static TextStore readTextStore = App.INSTANCE.getTextStore("read.json");

    /**
     * Null until first use; every accessor calls initRead before touching it.
     */
    private static Set<Pair<String,String>> read = null;

    /**
     * A pair already in the set is not duplicated, but the file is still rewritten and the
     * broadcast still sent.
     */
    public static void setStoryRead(Story story) {
        if (null == read) {
            initRead();
        }
        read.add(new Pair<>(story.getFeedId(), story.getId()));
        readTextStore.write(getReadArrayString());

        AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()), AppBroadcastReceiver.Action.StoryMarkedRead, null);
    }

    public static boolean hasReadStory(Story story) {
        if (null == read) {
            initRead();
        }
        return read.contains(new Pair<>(story.getFeedId(), story.getId()));
    }

    /**
     * Produces [[feedId,id],...]; the order follows HashSet iteration and is not stable between
     * runs.
     */
    public static String getReadArrayString() {
        if (read == null) {
            initRead();
        }

        final JSONArray arr = new JSONArray();
        for (final Pair<String,String> pair : read) {
            final JSONArray entry = new JSONArray();
            entry.put(pair.first);
            entry.put(pair.second);
            arr.put(entry);
        }
        return arr.toString();
    }

    /**
     * Stored entries that do not have exactly two elements are skipped.
     */
    private static void initRead() {
        read = new HashSet<>();
        final String readString = readTextStore.read();

        JSONArray arr;
        if (!TextUtils.isEmpty(readString)) {
            arr = JSONUtils.parseArray(readString);
        }
        else {
            arr = new JSONArray();
        }

        for(int idx = 0 ; idx < arr.length() ; idx++) {
            JSONArray pair = JSONUtils.getJSONArray(arr, idx);
            if (pair.length() == 2) {
                read.add(new Pair<>(JSONUtils.string(pair, 0), JSONUtils.string(pair, 1)));
            }
        }
    }

    //region Saved
    final private static TextStore savedTextStore = App.INSTANCE.getTextStore("timelines/SavedTimeline.json");
    /**
     * Newest first, because addToSaved inserts at index 0; entries are matched by their "x-id".
     */
    private static JSONArray savedStories = null;

    public static void addToSaved(final Story story, final Integer index) {
        addToSaved(story, index, null);
    }

    /**
     * A story whose x-id is already saved is ignored. The runnable sees the live entry before the
     * copy at insertion, so any edits it makes are stored. The stored copy is a re-parse, detached
     * from the Story's own object. A story without x-id matches a saved entry that also lacks one.
     */
    public static void addToSaved(final Story story, final Integer index, final IRunnableWith<JSONObject> runnable) {
        if (savedStories == null) {
            initSaved();
        }

        final JSONObject augmentedStory = story.getAugmentedStoryJsonObject();

        if (augmentedStory != null && getSavedStoryIndex(savedStories, augmentedStory.optString("x-id", "")) < 0) {
            if(runnable != null) {
                runnable.run(augmentedStory.optJSONObject("entry"));
            }

            JSONUtils.insert(savedStories, JSONUtils.parse(augmentedStory.toString()), 0);
            savedTextStore.write(savedStories.toString());
            // The file is written either way; only the broadcast waits for App.isReady().
            if (App.isReady()) {
                AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
            }
            String feedId = TextUtils.isEmpty(story.getFeedId()) ? "x-pugpigbolt-saved" : story.getFeedId();
            App.getAnalytics().trackSave(feedId, story, (index == null) ? story.indexInTimeline : index);
        }
    }

    /**
     * When no index is given, analytics receives the story's position in the saved list instead.
     */
    public static void removeFromSaved(final Story story, final Integer index)
    {
        if (savedStories == null) {
            initSaved();
        }

        final JSONObject augmentedStory = story.getAugmentedStoryJsonObject();

        if (augmentedStory != null) {
            final int saved_index = getSavedStoryIndex(savedStories, augmentedStory.optString("x-id", ""));

            if (saved_index >= 0) {

                savedStories.remove(saved_index);
                savedTextStore.write(savedStories.toString());
                if (App.isReady()) {
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
                }
                String feedId = TextUtils.isEmpty(story.getFeedId()) ? "x-pugpigbolt-saved" : story.getFeedId();
                App.getAnalytics().trackUnsave(feedId, story, index != null ? index.intValue() : saved_index);
            }
        }
    }

    public static boolean isSaved(String xId)
    {
        if (savedStories == null) {
            initSaved();
        }

        return getSavedStoryIndex(savedStories, xId) >= 0;
    }

    private static JSONArray getSavedStories() {
        if (savedStories == null) {
            initSaved();
        }
        return savedStories;
    }

    /**
     * Passing null feed id and base URL keeps each stored story's own feedid, originalBaseURL and
     * baseURL.
     */
    public static JSONArray getMarkedUpSavedStories() {
        JSONArray saved = getSavedStories();

        JSONArray ret = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            ret.put(Story.annotate((JSONObject) saved.opt(i), null, null));
        }
        return ret;
    }

    public static JSONArray getSavedStoriesForTimelineBridge() {
        JSONArray saved = getSavedStories();
        JSONArray ret = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            // optString returns the element's JSON text, which Story re-parses.
            final Story story = new Story(saved.optString(i));

            JSONArray entry = new JSONArray();
            entry.put(story.getFeedId());
            entry.put(story.getId());

            ret.put(entry);
        }
        return ret;
    }

    /**
     * An empty array result also takes the fallback path, which then finds no "saved" key.
     */
    private static void initSaved() {
        final String text = savedTextStore.read();

        JSONArray tmp = new JSONArray();
        if (!TextUtils.isEmpty(text)) {
            //Also support the older format, where the stories sit under a "saved" key of an object.
            tmp = JSONUtils.parseArray(text);
            if (tmp.length() == 0) {
                final JSONArray attempt = JSONUtils.parse(text).optJSONArray("saved");
                if (attempt != null) {
                    tmp = attempt;
                }
            }
        }
        savedStories = refreshBaseUrls(tmp);
    }

    /**
     * Linear search returning the first match, or -1 for a null xId or no match.
     */
    private static int getSavedStoryIndex(final JSONArray stories, final String xId) {
        int saved_index = -1;
        if (xId != null) {
            for (int i = 0; i < stories.length(); i++) {
                final JSONObject savedStory = stories.optJSONObject(i);
                if (savedStory != null) {
                    if (savedStory.optString("x-id", "").equals(xId)) {
                        saved_index = i;
                        break;
                    }
                }
            }
        }
        return saved_index;
    }

    /**
     * Recomputes each baseURL from its originalBaseURL through the current URL writer on every
     * load, so stored copies follow the current noxy base. The array is changed in place and
     * returned.
     */
    private static JSONArray refreshBaseUrls(JSONArray stories)
    {
        if (stories != null) {
            for (int i = 0; i < stories.length(); i++) {
                JSONObject savedStory = (JSONObject)stories.opt(i);
                if (savedStory != null) {
                    final String originalBaseURL = savedStory.optString("originalBaseURL");
                    if (!TextUtils.isEmpty(originalBaseURL)) {
                        JSONUtils.put(savedStory, "baseURL", App.getURLWriter().noxyURL(originalBaseURL));
                    }
                }
            }
        }
        return stories;
    }

    //endregion


    public static String getSavedFeedId() {
        return StoryManager.SAVED_FEED_ID;
    }
}
