/*
 * Hosts fragments as stacked popovers over a container view and tracks each by a tag that is
 * stored with a fixed prefix as the fragment tag, the back stack entry name and the wrapper view's
 * tag. add commits the fragment without a container view and pushes a back stack entry, and the
 * back stack listener later wraps each parentless fragment view in a hidden wrapper, sized from
 * tagLayoutParams, and adds it to the container. show and hide toggle both the fragment and its
 * wrapper. destroy pops the entry and removes the wrapper, and the listener also removes any
 * wrapper whose entry has left the back stack.
 */
package com.altero.pugpig.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PPPopoverManager {
    /**
     * The prefix lets getTagFromPrefixed tell popover back stack entries and container children
     * apart from all others.
     */
    private static final String tagPrefix = "PP_POPOVER_";
    private final AppCompatActivity activity;
    private final ViewGroup container;

    /**
     * Layout per bare tag, written by add and setLayoutParams and read when a wrapper is rebuilt
     * in the back stack listener.
     */
    private Map<String, FrameLayout.LayoutParams> tagLayoutParams = new HashMap<>();

    public PPPopoverManager(AppCompatActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // The transition animates wrappers being added, removed or hidden, and hide reads its
        // disappearing duration to delay hiding the fragment.
        this.container.setLayoutTransition(new LayoutTransition());

        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // When returning to a full stack of popovers, put a view back in each popover
                Map<String, Fragment> discreteFragments = fragments();
                for (String tag : discreteFragments.keySet()) {
                    Fragment fragment = discreteFragments.get(tag);
                    if (fragment != null && fragment.getView() != null && fragment.getView().getParent() == null) {
                        // A view with no parent has not been wrapped yet or has lost its wrapper;
                        // with no stored layout the default right-hand popover layout is used.
                        RelativeLayout popoverView = createPopoverView(fragment, tag, getLayoutParams(tagLayoutParams.get(tag)));
                        addView(popoverView);
                    }
                }

                // Remove any unassociated views
                for (int i = container.getChildCount() - 1; i >= 0; i--) {
                    String discreteTag = (String) container.getChildAt(i).getTag();
                    // A null tag belongs to a child that is not a popover
                    String tag = getTagFromPrefixed(discreteTag);
                    if (tag == null || discreteFragments.containsKey(tag)) { continue; }

                    destroy(tag);
                }
            }
        });
    }

    private void addView(View view) {
        container.addView(view);
    }

    /**
     * Builds a full-size wrapper holding the fragment's view inside a padded frame, left hidden
     * until show makes it visible.
     */
    private RelativeLayout createPopoverView(Fragment fragment, String tag, FrameLayout.LayoutParams layoutParams) {
        final View view = fragment.getView();
        FrameLayout.LayoutParams vcLayoutParams;

        final RelativeLayout popoverView = new RelativeLayout(activity);
        popoverView.setTag(tagPrefix + tag);
        // Touches that reach the wrapper itself go to the popover's outside-touch handler, and for
        // any other fragment they close the popover.
        popoverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(fragment instanceof PPPopover) {
                    return ((PPPopover)fragment).onOutsideTouch(event);
                }
                else {
                    destroy(tag);
                    return true;
                }
            }
        });

        final FrameLayout paddedContainer = new FrameLayout(activity);
        // Copies a plain colour background from the content to the frame so the padded area
        // matches it; other drawable types are not copied.
        if (view.getBackground() instanceof ColorDrawable) {
            paddedContainer.setBackgroundColor(((ColorDrawable) view.getBackground()).getColor());
        }
        // The id lets drawShadowIfNeeded find the frame again, also when setLayoutParams re-lays
        // an existing wrapper.
        paddedContainer.setId(R.id.documentPaddedContainer);
        vcLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        vcLayoutParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(vcLayoutParams);
        paddedContainer.addView(view);
        popoverView.addView(paddedContainer);

        // Hide until we're ready for display
        popoverView.setVisibility(View.GONE);

        drawShadowIfNeeded(popoverView, layoutParams);

        return popoverView;
    }

    /**
     * Sizes and places the inner frame from the given layout, and can be called again on an
     * existing wrapper.
     */
    private void drawShadowIfNeeded(ViewGroup popoverView, FrameLayout.LayoutParams layoutParams) {
        // Show shadows only for fixed width popovers
        final FrameLayout container = popoverView.findViewById(R.id.documentPaddedContainer);
        // MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel width counts, such
        // as the default popover_width.
        boolean hasWidth = layoutParams.width > 0;
        if (hasWidth) {
            PPTheme theme = PPTheme.currentTheme();
            container.setClipToPadding(false);
            container.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            container.setElevation(theme.scaleToDisplayDensity(10));
        }

        RelativeLayout.LayoutParams vcLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        // A fixed-width popover gets a left margin of 30 in place of the given one; all other
        // margins are kept.
        vcLayoutParams.setMargins(
                hasWidth ? 30 : layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                layoutParams.bottomMargin);
        // Gravity from the FrameLayout params is not carried over, so the frame is pinned to the
        // right edge here.
        vcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.setLayoutParams(vcLayoutParams);
    }

    /**
     * Returns bare tags of popover entries in back stack order, from the bottom up, skipping
     * entries without the prefix.
     */
    private List<String> fragmentTags() {
        List<String> fragmentTags = new ArrayList<>();

        final FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        for (int i = 0, count = supportFragmentManager.getBackStackEntryCount(); i < count; i++) {
            String stackName = supportFragmentManager.getBackStackEntryAt(i).getName();
            String tag = getTagFromPrefixed(stackName);
            if (tag != null) { fragmentTags.add(tag); }
        }

        return fragmentTags;
    }

    // Map each popover tag on the back stack to its fragment
    private Map<String, Fragment> fragments() {
        final Map<String, Fragment> fragments = new HashMap<>();

        final FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        for (String tag : fragmentTags()) {
            final Fragment frag = supportFragmentManager.findFragmentByTag(tagPrefix + tag);
            // Tags whose fragment can no longer be found are left out of the map.
            if (frag != null) { fragments.put(tag, frag); }
        }

        return fragments;
    }

    private Fragment getFragmentByTag(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tagPrefix + tag);
    }

    /**
     * Null falls back to a popover_width wide, full-height layout with right gravity.
     */
    private FrameLayout.LayoutParams getLayoutParams(FrameLayout.LayoutParams layoutParams) {
        return layoutParams != null ? layoutParams
                : new FrameLayout.LayoutParams(
                        Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width),
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.RIGHT);
    }

    private String getTagFromPrefixed(String prefixed) {
        // For example "PP_POPOVER_abc" gives "abc"; a null or unprefixed value gives null.
        return ((prefixed != null) && prefixed.startsWith(tagPrefix)) ? prefixed.substring(tagPrefix.length()) : null;
    }

    /**
     * Searches only direct children of the container for a wrapper with the prefixed tag.
     */
    private View getView(String tag) {
        if (tag != null) {
            tag = tagPrefix + tag;
            final int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = container.getChildAt(i);
                if (tag.equals(view.getTag())) { return view; }
            }
        }

        return null;
    }

    public String add(Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag) {
        // A null or empty tag is replaced by a random UUID string, which is returned so callers
        // can address the popover.
        if ((tag == null) || tag.isEmpty()) { tag = UUID.randomUUID().toString(); }

        // If a popover with this tag exists and is not leaving, skip adding it again
        Fragment existingFragment = getFragmentByTag(tag);
        // In that case the passed fragment is not added and the stored layout is left unchanged.
        if (existingFragment != null && !existingFragment.isRemoving()) { return tag; }

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // Adding without a container id means the fragment manager does not place the view; the
        // back stack listener wraps and adds it.
        fragmentTransaction.add(fragment, tagPrefix + tag);
        fragmentTransaction.addToBackStack(tagPrefix + tag);
        // Commits even after the activity state has been saved, at the cost of the transaction
        // possibly not being restored.
        fragmentTransaction.commitAllowingStateLoss();

        tagLayoutParams.put(tag, getLayoutParams(layoutParams));

        // Popovers get a delegate bound to this tag so they can close, hide, show or re-lay
        // themselves through this manager.
        if (fragment instanceof PPPopover) {
            final String popoverTag = tag;
            ((PPPopover)fragment).setDelegate(new PPPopoverDelegate() {
                public void destroy() {
                    PPPopoverManager.this.destroy(popoverTag);
                }

                @Override
                public void hide() {
                    PPPopoverManager.this.hide(popoverTag);
                }

                public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
                    PPPopoverManager.this.setLayoutParams(popoverTag, layoutParams);
                }

                public void show() {
                    PPPopoverManager.this.show(popoverTag);
                }
            });
        }

        return tag;
    }

    /**
     * Hides the popover, pops its back stack entry, then removes the wrapper and the fragment if
     * the wrapper is still present.
     */
    public void destroy(String tag) {
        hide(tag);

        // Without a live activity there is no fragment manager to pop the popover from
        final Activity activity = this.activity;
        final FragmentManager fragmentManager;
        if (activity == null || activity.isDestroyed()) {
            fragmentManager = null;
        }
        else {
            fragmentManager = this.activity.getSupportFragmentManager();
        }

        try {
            // Allow this to fail if the activity has gone
            if (fragmentManager != null) {
                // Inclusive popping removes this entry and every entry above it, so closing a
                // lower popover also closes the ones stacked on it.
                fragmentManager.popBackStack(tagPrefix + tag, 1 /* POP_BACK_STACK_INCLUSIVE */);
            }
        }
        catch(IllegalStateException e) {
            // Ignored: the back stack can't be popped in the current state
        }

        // The pop is asynchronous, so the fragment can still be found here and is removed
        // explicitly.
        final View view = getView(tag);
        if (view != null) {
            container.removeView(view);
            final Fragment fragment = getFragmentByTag(tag);
            if (fragment != null) {
                // Remove the fragment so it goes through its destruction
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Calls destroy for each popover tag on the back stack, from the bottom entry upward.
     */
    public void destroyAll() {
        for (String tag : fragmentTags()) {
            destroy(tag);
        }
    }

    public void hide(final String tag) {
        final View view = getView(tag);
        // Hiding the wrapper starts the layout transition's disappearing animation.
        if (view != null) { view.setVisibility(View.GONE); }

        final Fragment fragment = getFragmentByTag(tag);
        if (fragment != null) {
            // Hide the fragment once the disappearing transition is over
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = PPPopoverManager.this.activity;
                    if (activity != null && !activity.isDestroyed()) {
                        PPPopoverManager.this.activity.getSupportFragmentManager()
                                .beginTransaction()
                                .hide(fragment)
                                .commitAllowingStateLoss();
                    }
                }
            }, container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
        }
    }

    /**
     * Adds the popover and shows it on a later turn of the main looper rather than at once.
     */
    public String present(Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag) {
        final String presentingTag = add(fragment, layoutParams, tag);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(presentingTag);
            }
        });

        return presentingTag;
    }

    /**
     * Passes the document to every popover fragment on the back stack; other fragments are
     * skipped.
     */
    public void setDocument(Document document) {
        for (String tag : fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                ((PPPopover) fragment).setDocument(document);
            }
        }
    }

    /**
     * Stores the layout for later rebuilds and, if the wrapper exists, applies it and recomputes
     * the frame's margins and shadow.
     */
    public void setLayoutParams(String tag, FrameLayout.LayoutParams layoutParams) {
        layoutParams = getLayoutParams(layoutParams);
        tagLayoutParams.put(tag, layoutParams);
        View view = getView(tag);
        if (view != null) {
            view.setLayoutParams(layoutParams);
            drawShadowIfNeeded((ViewGroup)view, layoutParams);
        }
    }

    /**
     * Passes the page token to every popover fragment on the back stack; other fragments are
     * skipped.
     */
    public void setPageToken(PPUniquePageToken token) {
        for (String tag : fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                ((PPPopover) fragment).setPageToken(token);
            }
        }
    }

    public void show(String tag) {
        Fragment fragment = getFragmentByTag(tag);
        // The fragment is shown only once it has a view, while the wrapper is made visible
        // whenever it exists.
        if (fragment != null && fragment.getView() != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragment)
                    .commitAllowingStateLoss();
        }

        final View view = getView(tag);
        if (view != null) { view.setVisibility(View.VISIBLE); }
    }
}
