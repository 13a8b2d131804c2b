/*
 * Pages through feed references with ViewPager2, one FeedTimelineFragment per feed. An optional
 * story anchor, a pair of feed identifier and story identifier, is handed only to the first page
 * created for the matching feed. Page titles get a draft marker and are cut to 30 characters. Item
 * ids are the hash codes of feed identifiers; containsItem and getFragment rely on the same hash.
 * setFeeds swaps in a new list and refreshes every page.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;

import java.util.ArrayList;

public class TimelinePagerAdapter extends FragmentStateAdapter {
    /**
     * The maximum title length returned by getPageTitle, including the ellipsis.
     */
    private final static int maxTitleLength = 30;
    private final FragmentManager fragmentManager;

    private ArrayList<FeedReference> feeds;
    private Pair<String, String> storyAnchor;
    private final boolean retainCarouselState;
    protected String tabGroup;
    protected String filterGroup;

    public TimelinePagerAdapter(Fragment fragment, ArrayList<FeedReference> feeds, Pair<String, String> storyAnchor, boolean retainCarouselState, String tabGroup, String filterGroup) {
        super(fragment);
        this.fragmentManager = fragment.getChildFragmentManager();
        this.feeds = feeds;
        this.storyAnchor = storyAnchor;
        this.retainCarouselState = retainCarouselState;
        this.tabGroup = tabGroup;
        this.filterGroup = filterGroup;
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FeedReference feed = feeds.get(position);
        // A feed with no identifier gets an empty string.
        String identifier =  (feed.identifier != null)? feed.identifier: "";

        // Get story anchor if exist for this feed
        String storyIdentifier = null;
        if (storyAnchor != null && feed.identifier != null && feed.identifier.equals(storyAnchor.first)) {
            storyIdentifier = storyAnchor.second;
            // Clearing the anchor stops a page that is recreated later from jumping to the story
            // again.
            storyAnchor = null;     // Use this once
        }

        return FeedTimelineFragment.create(identifier, storyIdentifier, retainCarouselState, tabGroup, filterGroup);
    }

    public FeedReference firstFeedWithId(String identifier) {
        return feeds.stream().filter(f -> f.identifier != null && f.identifier.equals(identifier)).findFirst().orElse(null);
    }

    public FeedReference firstFeedWithCollectionParent(String identifier) {
        return feeds.stream().filter(f -> f.identifier != null && f.collectionParents.contains(identifier)).findFirst().orElse(null);
    }

    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= feeds.size()) {
            return null;
        }

        FeedReference feed  = feeds.get(position);
        String title = feed.title;

        if (feed.isDraft) {
            title = "[Draft] " + title;
        }

        // For example, a 35-character title keeps its first 29 characters, trimmed, plus "…", so
        // the result is at most 30 characters.
        if (title.length() > maxTitleLength) {
            return title.substring(0, maxTitleLength - 1).trim() + "…";
        }

        return title;
    }

    public String getFeedId(int position) {
        return (position >= 0 && position < feeds.size())? feeds.get(position).identifier: null;
    }

    public FeedReference getFeed(int position) {
        return (position >= 0 && position < feeds.size())? feeds.get(position): null;
    }

    public Boolean isHidden(int position) {
        // An out-of-range position is reported as hidden.
        return (position >= 0 && position < feeds.size())? feeds.get(position).isHidden(): true;
    }

    public int indexOfFeedId(String feedId) {
        // Finds the first feed with a matching identifier and returns its index, or -1 if none
        // matches.
        return feeds.stream().filter(f -> f.identifier != null && f.identifier.equals(feedId)).findFirst().map(value -> feeds.indexOf(value)).orElse(-1);
    }

    public void setFeeds(ArrayList<FeedReference> feeds) {
        this.feeds = feeds;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Return a unique id for the feed
        return feeds.get(position).identifier.hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (int i = 0; i < feeds.size(); i++) {
            if (getItemId(i) == itemId) {
                return true;
            }
        }
        return false;
    }

    public FeedTimelineFragment getFragment(int index) {
        // Retrieve the fragment using the FragmentStateAdapter's “f%d” naming pattern
        String feedId = getFeedId(index);
        // The tag is "f" plus the identifier hash, which matches getItemId; it falls back to the
        // raw index when the position is out of range.
        String commit = "f" + ((feedId != null)? feedId.hashCode(): index);
        return (FeedTimelineFragment) fragmentManager.findFragmentByTag(commit);
    }
}
