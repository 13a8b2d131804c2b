package com.altero.pugpigbolt.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of WebView with Bolt modifications:
 * - Suppress scrolling to the top while a custom view is shown
 * - Touch event steal area for elements that want to disable pager scroll
 * - Add event callback when web view overscrolls
 */

public class BoltWebView extends WebView implements WebViewHelperWebChromeClient.CustomViewListener {
    public static final Map<String, String> boltHeaders = Map.of("X-Pugpig-Bolt-Reader", "true");
    private boolean isCustomViewVisible = false;

    final Handler customViewHandler = new Handler(Looper.getMainLooper());
    final ArrayList<Rect> stealTouchRects = new ArrayList<>();
    ViewPager2 parentViewPager = null;

    final GestureDetector scrollGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return handleScroll(e1, e2);
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return handleScroll(e1, e2);
                }

                private boolean handleScroll(MotionEvent e1, MotionEvent e2) {
                    // The first event of the gesture can be null; no scroll direction can be
                    // judged, so the gesture is left unhandled.
                    if (e1 == null) {
                        return false;
                    }
                    // Ties count as vertical, so a perfectly diagonal drag still locks the pager.
                    // Only ever called while parentViewPager is non-null, because the detector is
                    // fed only inside that check.
                    boolean isScroll = Math.abs(e2.getX() - e1.getX()) <= Math.abs(e2.getY() - e1.getY());

                    if (isScroll) {
                        parentViewPager.setUserInputEnabled(false);
                    }
                    return true;
                }
            });

    private boolean stealingTouches = false;

    private BoltWebView.OnOverScrolledListener onOverScrolledListener;

    public interface OnOverScrolledListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public BoltWebView(Context context) {
        super(context);
    }

    public BoltWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoltWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the pager and listener references so the destroyed view holds neither.
        parentViewPager = null;
        onOverScrolledListener = null;
    }

    /* Touch event stealing from parent viewpager when touch is in a defined rectangle */

    public void clearStealTouchAreas() {
        stealTouchRects.clear();
    }

    public void addStealTouchArea(Rect rect) {
        stealTouchRects.add(rect);
    }

    public void addStealTouchAreasFromJson(String json) {
        // A malformed entry stops the loop; rects added before it stay. Existing areas are never
        // cleared here.
        try {
            float ratio = App.getDevice().density();
            JSONArray list = JSONUtils.parseArray(json);

            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                // Origin is floored and size ceiled, so the scaled rect never falls short of the
                // page area. With density 2.625, x=10 and w=15 give left 26 and width 40.
                int x = (int)Math.floor(obj.getInt("x") * ratio);
                int y = (int)Math.floor(obj.getInt("y") * ratio);
                int w = (int)Math.ceil(obj.getInt("w") * ratio);
                int h = (int)Math.ceil(obj.getInt("h") * ratio);
                addStealTouchArea(new Rect(x, y, x + w, y + h));
            }
        } catch (JSONException e) {
        }
    }

    private boolean shouldStealTouches(int x, int y) {
        for(Rect rect : stealTouchRects) {
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /* Bolt-specific method of loading the page */
    public void loadBoltUrl(String url) {
        super.loadUrl(url, boltHeaders);
    }

    /**
     * Custom View handling
     */
    public void onShowCustomView() {
        this.isCustomViewVisible = true;
    }

    public void onHideCustomView() {
        // Timer to reset flag later
        customViewHandler.removeCallbacksAndMessages(null);
        // The flag stays set for 1000 ms after hiding, so a late jump to the top is still
        // suppressed.
        customViewHandler.postDelayed(() -> BoltWebView.this.isCustomViewVisible = false, 1000);
    }

    /**
     * Catch scroll events that take the view to overscroll range
     * Returns false without scrolling when a custom view is visible and the scroll would reach the top
     */
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only a scroll landing exactly on 0 is blocked; other scrolls pass through.
        if (isCustomViewVisible && (scrollY + deltaY == 0)) {
            return false;
        }
        else {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    /**
     * Catch scroll events to the top
     */
    public void scrollTo(int x, int y) {
        // Any x is dropped too when y is 0.
        if (isCustomViewVisible && (y == 0)) {
            // do nothing
        }
        else {
            super.scrollTo(x, y);
        }
    }

    /**
     * Allow someone else to catch and handle over scroll events
     */
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrolledListener != null) {
            onOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * And add the callback setter too
     */
    public void setOnOverScrolledListener(BoltWebView.OnOverScrolledListener listener) {
        onOverScrolledListener = listener;
    }

    /**
     * See if we are in a ViewPager so we can disable scroll to allow scroll in the webview
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View parent = getParent() instanceof View ? (View) getParent() : null;
        // Stops at the nearest ViewPager2 ancestor. If none is found, parentViewPager keeps its
        // earlier value.
        while (parent != null && !(parent instanceof ViewPager2)) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        if (parent instanceof ViewPager2) {
            parentViewPager = (ViewPager2) parent;
        }
    }

    /**
     * Override touch events to handle two things
     * 1. If in a viewpager, disable the viewpager's input on an up/down scroll so the webview keeps the touches
     * 2. If a move is in one of the steal rects, disable the viewpager's input until the touch is released
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (parentViewPager != null) {
            if (parentViewPager.isUserInputEnabled()) {
                scrollGestureDetector.onTouchEvent(event);
                // Checked only on moves, so a plain tap inside a rect never disables the pager.
                if (!stealingTouches && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Event coordinates are relative to the view. Adding the scroll offset puts
                    // them in the same content coordinates as the rects.
                    int x = (int) event.getX() + getScrollX();
                    int y = (int) event.getY() + getScrollY();
                    if (shouldStealTouches(x, y)) {
                        parentViewPager.setUserInputEnabled(false);
                        stealingTouches = true;
                    }
                }
            } else {
                // Once input is disabled by either path, only ACTION_UP turns it back on and ends
                // stealing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    parentViewPager.setUserInputEnabled(true);
                    stealingTouches = false;
                }
            }
        }
        return super.onTouchEvent(event);
    }


}
