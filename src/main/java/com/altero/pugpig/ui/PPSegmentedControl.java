/*
 * A horizontal row of image buttons, one per drawable resource ID, where tapping a button makes it
 * the selected item. setItems builds the buttons, tints each background with the selected or
 * normal color, and lays them out left to right. A click goes through buttonSelected to
 * setSelectedItem. That updates which buttons are clickable, retints them all, and sends control
 * event 2 through the shared event manager to the targets registered with
 * addActionForControlEvents.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import java.util.ArrayList;

public class PPSegmentedControl extends RelativeLayout implements Control {
    /**
     * Horizontal gap in pixels that layoutItems leaves between neighbouring buttons.
     */
    public int spacerWidth;
    /**
     * Null until a selection is made; selectedItem() then reports 0, so the first button counts as
     * selected by default.
     */
    private Integer _selectedItem;

    private int _normalColor;
    private int _selectedColor;
    private int _highlightedColor;

    /**
     * Drawable resource IDs, one per segment; buttons holds the matching Button at the same index.
     */
    private ArrayList<Integer> items;
    private ArrayList<Button> buttons;

    /**
     * Stores target and action registrations and dispatches this control's events to them.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    public PPSegmentedControl(Context context) {
        super(context);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Maps the clicked button back to its position in the list and makes that position the
     * selection.
     */
    private void buttonSelected(Button button) {
        setSelectedItem(buttons.indexOf(button));
    }

    private int highlightedColor() {
        return _highlightedColor;
    }

    /**
     * Places buttons side by side, each keeping its current width and height. With widths 40 and
     * 60 and spacerWidth 4, they land at x 0 and x 44.
     */
    private void layoutItems() {
        float offset = 0;
        float maxHeight = 0;

        for (Button button : buttons) {
            Rect buttonRect = new Rect(button.getLeft(), button.getTop(), button.getWidth(), button.getHeight());
            buttonRect.origin.x = offset;
            ViewUtils.setViewFrame(button, buttonRect);
            offset += buttonRect.size.width + spacerWidth;
            if (buttonRect.size.height > maxHeight) maxHeight = buttonRect.size.height;
        }
    }

    private int normalColor() {
        return _normalColor;
    }

    private int selectedColor() {
        return _selectedColor;
    }

    /**
     * Needs items and buttons set with matching sizes, since it indexes both. Each background
     * filter is cleared first so the new SRC_ATOP tint replaces the old one instead of stacking on
     * it.
     */
    private void updateButtonImages() {
        for (int i = 0; i < items.size(); i++) {
            Button button = buttons.get(i);
            button.getBackground().clearColorFilter();
            if (i == selectedItem()) {
                button.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(selectedColor(), BlendModeCompat.SRC_ATOP));
            } else {
                button.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(normalColor(), BlendModeCompat.SRC_ATOP));
            }
            button.setHighlightColor(highlightedColor());
            button.invalidate();
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int events) {
        em.addActionForControlEvents(target, action, events);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int events) {
        em.removeActionForControlEvents(target, action, events);
    }

    public Integer selectedItem() {
        return _selectedItem == null ? 0 : _selectedItem;
    }

    public void sendActionsForControlEvent(int event, Object sender) {
        em.sendActionsForControlEvents(event, sender);
    }

    @Override
    public void sendActionsForControlEvents(int event) {
        em.sendActionsForControlEvents(event, this);
    }

    /**
     * Each color setter retints only when the value changes, and needs items already set because
     * retinting walks them.
     */
    public void setHighlightedColor(int highlightedColor) {
        if (highlightedColor != highlightedColor()) {
            _highlightedColor = highlightedColor;
            updateButtonImages();
        }
    }

    /**
     * Compares by reference, so passing the same list again does nothing even if its contents
     * changed. A new list removes every old button from its parent before new ones are built.
     */
    public void setItems(ArrayList<Integer> _items) {
        if (items != _items) {
            if (buttons != null) {
                for (Button button : buttons) {
                    ViewGroup parent = (ViewGroup)button.getParent();
                    parent.removeView(button);
                }
                buttons = null;
            }

            items = _items;
            if (items != null) {
                buttons = new ArrayList<>();
                for (Integer iterItem : items) {
                    int resId = iterItem;
                    Button button = new Button(this.getContext());
                    button.setBackgroundResource(resId);
                    // Decoded only to read the image's natural size, which becomes the button's
                    // initial frame.
                    Bitmap image = BitmapFactory.decodeResource(this.getResources(), resId);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonSelected((Button)v);
                        }
                    });
                    buttons.add(button);
                    ViewUtils.addSubview(this, button, new Rect(0, 0, image.getWidth(), image.getHeight()));
                }
            }
            // Tints are applied before layout so the buttons show the current selection colors.
            if (buttons != null) {
                updateButtonImages();
                layoutItems();
            }
        }
    }

    public void setNormalColor(int normalColor) {
        if (normalColor != normalColor()) {
            _normalColor = normalColor;
            updateButtonImages();
        }
    }

    public void setSelectedColor(int selectedColor) {
        if (selectedColor != selectedColor()) {
            _selectedColor = selectedColor;
            updateButtonImages();
        }
    }

    /**
     * Setting the current value again does nothing. Otherwise, within range, the previous button
     * becomes clickable again and the new one stops being clickable. Then every button is retinted
     * and event 2 is sent.
     */
    public void setSelectedItem(int selectedItem) {
        if (selectedItem != selectedItem()) {
            if (selectedItem() > 0 && selectedItem() < buttons.size()) {
                buttons.get(selectedItem()).setClickable(true);
            }
            _selectedItem = selectedItem;
            if (selectedItem() > 0 && selectedItem() < buttons.size()) {
                buttons.get(selectedItem()).setClickable(false);
            }
            updateButtonImages();
            sendActionsForControlEvents(2);
        }
    }
}
