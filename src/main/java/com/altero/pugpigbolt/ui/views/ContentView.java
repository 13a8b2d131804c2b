/*
 * Contract between a content view and its host: the host supplies a delegate and stories, chooses
 * a single page URL or a left/right spread, and forwards app bar offsets and lifecycle events.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

/**
 * Common interface for content views
 */
public interface ContentView
{
	void setDelegate(ContentViewDelegate delegate);
	void setStory(Story story);
	void setSpreadStories(Story leftStory, Story rightStory);
	void setContentUrl(String relativeUrl, boolean offline);
	void setPaywallType(BoltConfig.Paywall.PaywallType type);
	void setSpreadContentUrls(String leftUrl, String rightUrl);
	void onAppBarOffsetChanged(int offset);
	void onResume();
	void onAuthChanged();
	void onPause();
	void onDestroy();
	void onVisibilityChanged(boolean visible);
}
