/*
 * A scroll view built on ScrollView2D that puts every child into one FixedAbsoluteLayout content
 * view, so callers position panes inside a single large canvas. Calls that add, remove and look up
 * children are redirected to that content view. Touches are offered first to the registered
 * gesture detectors. scrollTo enforces optional axis locks and is ignored while a layout or size
 * change is running.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

class ScrollView extends ScrollView2D {
    /**
     * The single direct child that holds all added views; it is null during super construction and
     * after destroy, when addView falls back to the parent class.
     */
    private FixedAbsoluteLayout contentView = null;
    private float xLock;
    private float yLock;
    private boolean isLockedX;
    private boolean isLockedY;
    
    /**
     * Holds both GestureDetector and ScaleGestureDetector instances; dispatchTouchEvent tells them
     * apart by class.
     */
    private ArrayList gestures = new ArrayList();
    
    // Used to stop scrollTo being called during a layout
    private boolean inLayout;

    ScrollView(Context context) {
        super(context);
        createContentView();
    }

    ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createContentView();
    }

    ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createContentView();
    }

    private void createContentView() {
        //No fade
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        //Don't highlight if we hit the edge
        setOverScrollMode(OVER_SCROLL_NEVER);

        //Make sure we call the super class otherwise it won't work
        super.addView(new FixedAbsoluteLayout(getContext()));
        // The content layout is the first child, so index 0 retrieves it.
        contentView = (FixedAbsoluteLayout) getChildAt(0);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setBackground(null);
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        GestureDetector gesture = new GestureDetector(getContext(), listener);
        gestures.add(gesture);
    }

    public void addGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        ScaleGestureDetector gesture = new ScaleGestureDetector(getContext(), listener);
        gestures.add(gesture);
    }

    /**
     * Once the content view exists, children go inside it rather than beside it.
     */
    @Override
    public void addView(View view) {
        if (contentView != null) {
            contentView.addView(view);
        } else {
            super.addView(view);
        }
    }

    @Override
    public void addView(View view, int index) {
        if (contentView != null) {
            contentView.addView(view, index);
        } else {
            super.addView(view, index);
        }
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        if (contentView != null) {
            contentView.addView(view, params);
        } else {
            super.addView(view, params);
        }
    }

    @Override
    public void bringChildToFront(View view) {
        contentView.bringChildToFront(view);
    }

    public Size contentSize() {
        return new Size(contentView.getWidth(), contentView.getHeight());
    }

    FixedAbsoluteLayout contentView() {
        return contentView;
    }

    /**
     * Detaches the content view; after this, addView goes straight to the parent class.
     */
    protected void destroy() {
        if (contentView != null) {
            super.removeViewInLayout(contentView);
            contentView = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        // Detectors see the event in registration order; a GestureDetector that consumes it, or a
        // scale gesture in progress, ends dispatch before later detectors and normal scroll
        // handling see it.
        Iterator it = gestures.iterator();
        while (it.hasNext()) {
            Object g = it.next();
            
            if (GestureDetector.class.isAssignableFrom(g.getClass())) {
                GestureDetector gesture = (GestureDetector)g;
                if (gesture.onTouchEvent(ev )){
                    return true;
                }
            } else if (ScaleGestureDetector.class.isAssignableFrom(g.getClass())) {
                ScaleGestureDetector gesture = (ScaleGestureDetector) g;
                gesture.onTouchEvent(ev );
                if (gesture.isInProgress()){
                    return true;
                }
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }

    /**
     * An empty hook run after every layout pass, once scrolling is allowed again.
     */
    public void layoutSubviews() {
    }

    /**
     * Pins the horizontal offset to x and releases any vertical lock, since only one axis is
     * locked at a time.
     */
    public void lockToX(float x) {
        xLock = x;
        isLockedX = true;
        isLockedY = false;
        setContentOffset(new Point(x, contentOffset().y));
    }

    public void lockToY(float y) {
        yLock = y;
        isLockedY = true;
        isLockedX = false;
        setContentOffset(new Point(contentOffset().x, yLock));
    }

    int numberOfSubviews() {
        return contentView.getChildCount();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Flags the layout so that scrollTo calls triggered inside it are dropped.
        inLayout = true;
        super.onLayout(changed, left, top, right, bottom);
        inLayout = false;
        layoutSubviews();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        inLayout = true;
        super.onSizeChanged(w, h, oldw, oldh);
        inLayout = false;
    }
    
    /**
     * Clears only the content view's children; the content view itself stays attached.
     */
    @Override
    public void removeAllViews() {
        contentView.removeAllViews();
    }

    @Override
    public void removeViewInLayout(View view) {
        contentView.removeViewInLayout(view);
    }

    /**
     * A locked axis is forced to its stored value truncated to int; e.g. a lock at 12.7 scrolls to
     * 12.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (isLockedX) x = (int)xLock;
        if (isLockedY) y = (int)yLock;
        
        // Don't scroll during a layout
        if (!inLayout) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Sizes the content view and lays it out at (0, 0) straight away, truncating the float size to
     * whole pixels.
     */
    public void setContentSize(Size size) {
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int) size.width, (int) size.height);
        contentView.setLayoutParams(params);
        contentView.layout(0, 0, (int)size.width, (int) size.height);
    }

    View subviewAtIndex(int i) {
        return contentView.getChildAt(i);
    }

    /**
     * A snapshot of the content children in index order; later changes to the view do not alter
     * the list.
     */
    ArrayList<View> subviews() {
        int len = numberOfSubviews();
        ArrayList<View> result = new ArrayList<View>(len);
        for (int i = 0; i < len; i++) {
            result.add(subviewAtIndex(i));
        }
        return result;
    }

    /**
     * Clears both lock flags; the stored lock values remain but are ignored.
     */
    public void unlock() {
        isLockedY = false;
        isLockedX = false;
    }
}
