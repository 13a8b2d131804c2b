/*
 * Turns an audio request object sent from a story page into player items, then either queues them
 * or opens an action sheet. handleAudioPlayload reads the action and builds one AudioItem through
 * initAudioItems. That item's metadata carries the story, serialised under a private key, which
 * getStory later rebuilds from a queued item. populateViewWithMiniPlayer puts the mini player
 * fragment into a given container view.
 */
package com.altero.pugpigbolt.util;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class AudioUtil {
    private static final String AUDIO_STORY = "com.altero.pugpigbolt.util.AudioUtil.AUDIO_STORY";

    public static void handleAudioPlayload(final FragmentActivity activity, final Story story, final JSONObject bridgeObject) {
        String action = bridgeObject.optString("action");
        // The three actions differ only in the two flags passed to addTracks; an unrecognised
        // action queues nothing, yet the loop below still reports each item to analytics.
        if (!TextUtils.isEmpty(action) && !action.equals("openActions")) {
            // Empty when the object has no url, in which case nothing is queued or tracked.
            ArrayList<AudioItem> audioItems = initAudioItems(bridgeObject, story);
            switch (action) {
                case "playNow":
                    AudioPlayerService.addTracks(activity, audioItems, true, true);
                    break;
                case "playNext":
                    AudioPlayerService.addTracks(activity, audioItems, true, false);
                    break;
                case "addToQueue":
                    AudioPlayerService.addTracks(activity, audioItems, false, false);
                    break;
            }
            for (AudioItem item : audioItems) {
                App.getAnalytics().trackAudioAddToQueue(item);
            }
        } else {
            // no action or openActions shows the action sheet
            showAudioActionBottomSheet(activity, bridgeObject, story);
        }
    }

    private static void showAudioActionBottomSheet(FragmentActivity activity, JSONObject bridgeObject, Story story) {
        ArrayList<AudioItem> audioItems = initAudioItems(bridgeObject, story);
        AudioActionsFragment actionsFragment = AudioActionsFragment.create(audioItems);
        // The sheet can receive an empty list when the request has no url.
        actionsFragment.show(activity.getSupportFragmentManager(), "");
    }

    private static ArrayList<AudioItem> initAudioItems(JSONObject bridgeObject, Story story) {
        String url = bridgeObject.optString("url");
        if (TextUtils.isEmpty(url)) {
            return new ArrayList<>();
        }
        JSONObject metadata = new JSONObject();
        // Each remaining key is copied as a string. For example, {url:a.mp3, action:playNow,
        // title:T, image:{url:i.jpg}} yields title=T and image_uri=i.jpg, plus the edition and
        // story entries added after the loop.
        Iterator<String> keysLoop = bridgeObject.keys();
        while (keysLoop.hasNext()) {
            String key = keysLoop.next();
            switch (key) {
                case "url":
                case "action":
                    // already copied to the AudioItem, skipping here
                    // fallthrough
                case "index":
                    // wrong location in the bridgeObject, skipping here
                    // fallthrough
                case "story":
                    // we provide our own "story" value by the AUDIO_STORY const
                    break;
                case "url_source":
                    // url_source is resolved against the story, and it is kept only when a story
                    // exists and the value is non-empty.
                    if (story != null) {
                        String sourceUrl = bridgeObject.optString(key);
                        if (!TextUtils.isEmpty(sourceUrl)) {
                            sourceUrl = story.resolveRelativeUrl(sourceUrl);
                            JSONUtils.put(metadata, "url_source", sourceUrl);
                        }
                    }
                    break;
                case "image": {
                    JSONObject imageObject = bridgeObject.optJSONObject(key);
                    // optString gives an empty string for a missing url, so image_uri is written,
                    // possibly empty, whenever image is an object.
                    String imageSource = imageObject != null ? imageObject.optString("url") : null;
                    if (imageSource != null) {
                        JSONUtils.put(metadata, "image_uri", imageSource);
                    }
                    break;
                }
                default:
                    JSONUtils.put(metadata, key, bridgeObject.optString(key));
            }
        }
        // Always written, as an empty string when there is no story; the story itself is stored
        // only when present, and that entry is what getStory reads back.
        JSONUtils.put(metadata, "pugpigEditionName#5", story != null ? story.getFeedId() : "");
        if (story != null) {
            JSONUtils.put(metadata, AUDIO_STORY, story.toString());
        }
        return new ArrayList<>(Collections.singleton(new AudioItem(Uri.parse(url), metadata)));
    }

    public static Story getStory(AudioItem audioItem) {
        String storyJson = audioItem.metadata.optString(AUDIO_STORY);
        // Null when the item carries no stored story, as with items built without a story.
        return TextUtils.isEmpty(storyJson) ? null : new Story(storyJson);
    }

    public static void populateViewWithMiniPlayer(View view, FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(view.getId(), new MiniAudioPlayerFragment());
        // commitAllowingStateLoss lets this run after the activity state is saved, at the cost
        // that the change may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
