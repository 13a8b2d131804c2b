/*
 * Callbacks an owner receives around dragging, deceleration and scrolling; PromoCarousel uses them
 * to pause, resume and advance auto-scroll.
 */
package com.altero.pugpig.ui;

public interface ScrollViewDelegate {
    void scrollViewDidEndDecelerating(ScrollView scrollView);
    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerating);
    void scrollViewDidScroll(ScrollView scrollView);
    void scrollViewWillBeginDecelerating(ScrollView scrollView);
    void scrollViewWillBeginDragging(ScrollView scrollView);
}
