/*
 * Turns ViewPager2 scroll callbacks into page visibility events and swipe direction events. Each
 * onPageScrolled call tracks up to two visible pages: the reported position, plus the next page
 * whenever the offset is nonzero. It reports pages that have dropped out as hidden and newly shown
 * pages as visible. It reports a swipe when the position changes while the scroll state stored by
 * onPageScrollStateChanged is not idle.
 */
package com.altero.pugpigbolt.ui.views;

import androidx.viewpager2.widget.ViewPager2;

public abstract class ViewPager2SwipeCallback extends ViewPager2.OnPageChangeCallback {

    /**
     * -1 means no earlier callback, so the first scroll never counts as a swipe.
     */
    private int prevPosition = -1;
    private int prevFirstVisiblePage = -1;
    private int prevSecondVisiblePage = -1;
    private int state;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        boolean positionChanged = prevPosition != -1 && position != prevPosition;
        // While scrolling, the following page is partly visible as well.
        int secondPageVisible = positionOffset == 0 ? -1 : (position + 1);
        // Example: pages 2 and 3 were visible, then position 3 arrives with offset 0. Page 2 is
        // reported hidden, page 3 stays visible, and nothing new is reported.
        if (prevFirstVisiblePage != -1 && prevFirstVisiblePage != position  && prevFirstVisiblePage != secondPageVisible) {
            onPageVisibilityChange(prevFirstVisiblePage, false);
            prevFirstVisiblePage = -1;
        }
        if (prevSecondVisiblePage != -1 && prevSecondVisiblePage != position && prevSecondVisiblePage != secondPageVisible) {
            onPageVisibilityChange(prevSecondVisiblePage, false);
            prevSecondVisiblePage = -1;
        }
        if(position != prevFirstVisiblePage && position != prevSecondVisiblePage) {
            onPageVisibilityChange(position, true);
        }
        if(secondPageVisible != -1 && secondPageVisible != prevFirstVisiblePage && secondPageVisible != prevSecondVisiblePage)
            onPageVisibilityChange(secondPageVisible, true);
        prevFirstVisiblePage = position;
        prevSecondVisiblePage = secondPageVisible;
        // Position changes reported while the state is idle are not treated as swipes.
        if (positionChanged && state != ViewPager2.SCROLL_STATE_IDLE) {
            // Moving to a higher position, e.g. 2 to 3, is a left swipe; a lower position is a
            // right swipe.
            if (prevPosition < position) onPageSwipeLeft(prevPosition, position);
            else onPageSwipeRight(prevPosition, position);
        }
        prevPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.state = state;
    }

    public abstract void onPageSwipeLeft(int previousPosition, int nextPosition);
    public abstract void onPageSwipeRight(int previousPosition, int nextPosition);

    /**
     * Default does nothing; subclasses override it to react to pages appearing or disappearing.
     */
    public void onPageVisibilityChange(int position, boolean isVisible){}

}
