/*
 * Shows a list of promo slots as a paging carousel that only ever holds three panes: the previous,
 * current and next slot around centerPromoIndex. layoutImages rebuilds those panes inside the
 * ScrollView and centres the view on the middle one. When a swipe settles, a ScrollViewDelegate
 * callback moves the centre index back or forward and the panes are rebuilt, so the strip never
 * grows beyond three widths. A posted Runnable scrolls to the next pane every five seconds while
 * the view is attached and is paused during dragging. Pane positions depend on width, which is
 * only known after onLayout.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.promoslots.PromoSlot;

import java.util.ArrayList;

public class PromoCarousel extends FrameLayout implements ScrollViewDelegate {
    
    /**
     * Slots in carousel order, owned by this view and replaced wholesale by setPromos.
     */
    private final ArrayList<PromoSlot> promos = new ArrayList<>();
    
    /**
     * Index into promos of the slot shown in the middle pane, kept in range by cyclePosition.
     */
    private int centerPromoIndex = 0;
    
    private ScrollView scrollView;
    /**
     * Carousel width in pixels from the last onLayout; it is 0 until then, which places every pane
     * at offset 0.
     */
    private int width = 0;
    private boolean isHidden = false;
    
    public int desiredHeight = 200;
    
    /**
     * Animates to pane 2, which holds the next slot, then re-arms itself for another five seconds.
     */
    private final Runnable scrollTimer = new Runnable() {
        @Override
        public void run() {
            scrollView.setContentOffset(new Point(width * 2, 0), true);
            startAutoScroll();
        }
    };
    
    public PromoCarousel(Context context) {
        super(context);
        
        init();
    }
    
    /**
     * Places the slot at a given index into pane index - centerPromoIndex + 1, so centre-1, centre
     * and centre+1 land in panes 0, 1 and 2; e.g. with width 300, pane 2 starts at left + 600.
     */
    private void addPromoSlot(int index) {
        int position = index - centerPromoIndex + 1;
    
        // get promo slot to reposition
        int circularIndex = cyclePosition(index);
        PromoSlot promoSlot = promos.get(circularIndex);
        // A view may only have one parent, so the slot is detached before it is added again.
        PPViewUtils.removeFromSuperView(promoSlot);
        
        Rect frame = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
        frame.origin.x += position * frame.size.width;
        ViewUtils.setViewFrame(promoSlot, frame);
        
        scrollView.addView(promoSlot);
    }
    
    /**
     * Wraps by one step only: -1 becomes the last index and size becomes 0, while other values
     * pass through unchanged; callers only ever step the centre by one.
     */
    private int cyclePosition(int index) {
        if (index < 0) {
            index = promos.size() - 1;
        } else if (index >= promos.size()) {
            index = 0;
        }

        return index;
    }
    
    private void init() {
        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Disable scroll indicators and enable paging
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setPagingEnabled(true);
        scrollView.setDelegate(this);
        addView(scrollView);
    }
    
    private void layoutImages() {
        // Reset the scroll position and remove the current panes
        scrollView.setContentOffset(new Point(0, 0));
        
        // removeAllViews here clears the panes but keeps the scroll view's content layout.
        scrollView.removeAllViews();
        
        if (promos.size() == 1) {
            // Don't scroll because there's only one slot.
            scrollView.interceptTouches = false;
            // With one slot and centre 0, index -1 wraps to 0 and lands in pane 0, matching the
            // zero offset set above.
            addPromoSlot(centerPromoIndex - 1);
        }
        else if (promos.size() > 1) {
            // Place the previous, current and next slots
            scrollView.interceptTouches = true;
            // The middle pane is then brought into view by offsetting by one width.
            addPromoSlot(centerPromoIndex - 1);
            addPromoSlot(centerPromoIndex);
            addPromoSlot(centerPromoIndex + 1);
            
            // Center view
            scrollView.setContentOffset(new Point(width, 0));
        }
    }
    
    /**
     * Maps the settled pane to a new centre: pane 0 steps back, pane 2 steps forward and pane 1
     * keeps it; e.g. with three slots and centre 2, settling on pane 2 gives 3, which wraps to 0.
     */
    private void showNextPromo() {
        int currentIndex = scrollView.getCurrentPaneIndexX();
        
        if (currentIndex == 0) {
            centerPromoIndex = centerPromoIndex - 1;
        } else if (currentIndex == 2) {
            centerPromoIndex = centerPromoIndex + 1;
        }
        
        centerPromoIndex = cyclePosition(centerPromoIndex);
        
        layoutImages();
    }
    
    private void startAutoScroll() {
        // Cancelling first keeps at most one pending timer.
        stopAutoScroll();
        
        if(promos.size() > 1) {
            int delay = 5 * 1000;
            postDelayed(scrollTimer, delay);
        }
    }
    
    private void stopAutoScroll() {
        removeCallbacks(scrollTimer);
    }
    
    //region getters & setters
    public boolean isHidden() {
        // An empty carousel reports hidden whatever the flag says.
        return isHidden || (promos.size() == 0);
    }
    //endregion
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        startAutoScroll();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        stopAutoScroll();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Only a width change rebuilds the panes, through a delayed post on the scroll view; each
        // change queues its own rebuild.
        int newWidth = right - left;
        if (width != newWidth) {
            width = newWidth;
            
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutImages();
                }
            }, 500);
        }
    }
    
    /**
     * Reached when a swipe settles; recentres the strip on whichever slot is now in view.
     */
    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        showNextPromo();
    }
    
    /**
     * Dragging cancels the timer and the end of the drag re-arms it, so auto-scroll waits a full
     * five seconds after the user lets go.
     */
    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerating) {
        startAutoScroll();
    }
    
    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
    }
    
    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
    }
    
    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        stopAutoScroll();
    }
    
    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
        setVisibility(isHidden() ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Copies the given list (null gives none), pads a pair out to four, forces centre-crop
     * scaling, restarts the timer and rebuilds the panes; centerPromoIndex keeps its previous
     * value.
     */
    public void setPromos(ArrayList<PromoSlot> promos) {
        this.promos.clear();
        
        if(promos != null) {
            this.promos.addAll(promos);
        }
        
        // With [A, B] this yields [A, B, A', B'], so centre 0 shows B', A and B as three distinct
        // views.
        if (this.promos.size() == 2) {
            // Scrollview needs 3 slots to work. If there is two slots, add extra slots.
            int count = this.promos.size() - 1;
            
            // Add copies rather than the same slots, since a slot view can only be placed once.
            this.promos.add(this.promos.get(0).copy());
            this.promos.add(this.promos.get(count).copy());
        }
        
        for (PromoSlot promo : this.promos) {
            promo.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        
        startAutoScroll();
        layoutImages();
        
        // Refresh the visibility status and show the carousel if promo slots are available.
        setIsHidden(isHidden);
    }
    
}
