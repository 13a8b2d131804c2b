/*
 * Pages through storefront filter groups with ViewPager2, creating one fragment per filter string.
 * Both the fragments and the page titles come from the parent group fragment. Item ids are the
 * hash codes of the filter strings, and containsItem checks against the same hashes, so saved
 * pages stay tied to their filter. getFragment looks up a live page by the tag that
 * FragmentStateAdapter builds from that id.
 */
package com.altero.pugpigbolt.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;

import java.util.ArrayList;

public class StorefrontPagerAdapter extends FragmentStateAdapter {
    private final FragmentManager fragmentManager;
    private final StorefrontGroupFragment parent;
    private final ArrayList<String> filters;

    public StorefrontPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, StorefrontGroupFragment parent, ArrayList<String> filters) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.parent = parent;
        this.filters = filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return parent.fragmentForGroup(filters.get(position));
    }

    @Override
    public long getItemId(int position) {
        // This id must match the hash used in containsItem and getFragment.
        return filters.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (String filter : filters) {
            if (filter.hashCode() == itemId) {
                return true;
            }
        }
        return false;
    }

    public CharSequence getPageTitle(int position) {
        return parent.titleForGroup(filters.get(position));
    }

    public String getFilterGroup(int position) {
        // Returns null for an out-of-range position instead of throwing.
        return (position >= 0 && position < filters.size())? filters.get(position): null;
    }

    public int indexOfFilterGroup(String filterGroup) {
        return filters.indexOf(filterGroup);
    }

    public StorefrontFragment getFragment(int index) {
        // Retrieve the fragment using the FragmentStateAdapter's “f%d” naming pattern
        String filterGroup = getFilterGroup(index);
        // If the index is out of range, the tag falls back to "f" plus the raw index.
        String commit = "f" + ((filterGroup != null)? filterGroup.hashCode(): index);
        return (StorefrontFragment) fragmentManager.findFragmentByTag(commit);
    }
}
