/*
 * Shows the saved-stories timeline by filling in the parent timeline's hooks: the saved feed id
 * and marked-up saved stories from StoryManager, an empty timeline-info map, no feed reference and
 * a fixed "Saved" title. The factory methods put the tab and settings name into the arguments
 * bundle, and onCreate reads them back into fields. A broadcast receiver registered in onCreate
 * reloads the timeline each time SavedTimelineUpdated is sent, and onDestroy unregisters it. The
 * tab and settings name also build the analytics screen path and tab group.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.util.ScreenType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimelineFragment extends TimelineFragment {

    public static final String TAB = "com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment.TAB";

    private String tab = "UNKNOWN";
    /**
     * Runs at the start of each onCreateView, before the parent builds the view. It lives in a
     * field, not in the arguments bundle.
     */
    private Runnable onCreateViewListener;
    private AppBroadcastReceiver localBroadcastReceiver;
    private String settingsName;

    public static SavedTimelineFragment create(String tab, String settingsName) {
        return create(tab, settingsName, null);
    }

    public static SavedTimelineFragment create(String tab, Runnable onCreateViewListener) {
        return create(tab, null, onCreateViewListener);
    }

    /**
     * Tab and settings name go into the arguments so onCreate can read them back. The listener is
     * only set when it is non-null.
     */
    public static SavedTimelineFragment create(String tab, String settingsName, Runnable onCreateViewListener) {
        SavedTimelineFragment fragment = new SavedTimelineFragment();

        Bundle bundle = new Bundle();
        bundle.putString(TAB, tab);
        bundle.putString("SETTINGS_KEY", settingsName);
        fragment.setArguments(bundle);

        if (onCreateViewListener != null) {
            fragment.setOnCreateViewListener(onCreateViewListener);
        }

        return fragment;
    }

    @Override
    protected String getAnalyticsFilterGroup() {
        return null;
    }

    @Override
    String getFeedId() {
        return StoryManager.getSavedFeedId();
    }

    @Override
    protected String getType() {
        return ScreenType.SavedTimeline.name();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        return App.getURLWriter();
    }

    @Override
    protected JSONArray getStories() {
        return StoryManager.getMarkedUpSavedStories();
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        return new HashMap<>();
    }

    @Override
    FeedReference getFeedReference() {
        return null;
    }

    @Override
    String getTitle() {
        return "Saved";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Falls back to "UNKNOWN" when there are no arguments or no TAB key. settingsName stays
        // null in the same cases.
        tab = getArguments() != null ? getArguments().getString(TAB, "UNKNOWN") : "UNKNOWN";
        settingsName = getArguments() != null ? getArguments().getString("SETTINGS_KEY") : null;

        // Refresh the timeline whenever the saved stories change.
        localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.SavedTimelineUpdated, action -> updateTimeline(null));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            // The saved background colour is applied only when the parent actually returned a
            // view.
            view.setBackgroundColor(App.getTheme().getSaved_backgroundColour());
        }

        return view;
    }

    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    @Override
    protected String getAnalyticsScreenName() {
        // With tab "home" and settings "news" this gives "/t/home/news". A null or empty settings
        // name gives "/t/home".
        return !TextUtils.isEmpty(settingsName) ? String.format(Locale.US, "/t/%s/%s", tab, settingsName) : String.format(Locale.US, "/t/%s", tab);
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return tab;
    }

    @Override
    public void onDestroy() {
        // The receiver is null if onCreate never ran, so the check avoids unregistering something
        // that was never registered.
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }

        super.onDestroy();
    }

}
