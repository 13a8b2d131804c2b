/*
 * Shows document filters as theme-styled tabs and keeps a current filter index in step with the
 * selected tab. A tab selection reaches the listener, which stores the new index through
 * setActiveIndex and sends control event 2 to registered targets. Changes made by code go through
 * setCurrentFilterIndex, reloadData or selectCurrentTab, which select tabs with
 * suppressTabSelectEvent raised so that no event is sent. Adding or resetting filters rebuilds
 * every tab from the filters list, so the list and the tab positions share the same indexes.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;

import java.util.ArrayList;

public class PPFilterBar extends TabLayout implements PPDocumentPickerFilterManager {

	protected Font tabFont;
	protected int currentFilterIndex = -1;
	protected ArrayList<PPDocumentFilter> filters = new ArrayList<PPDocumentFilter>();
	/**
	 * Raised only around programmatic tab.select() calls, so onTabSelected ignores them.
	 */
	protected boolean suppressTabSelectEvent = false;
	
	public PPFilterBar(Context context) {
		super(context);
		initControl();
	}
	
	public PPFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public PPFilterBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}
	
	/**
	 * Called by name through PPDispatchUtils in setCurrentFilterIndex, so renaming it breaks that
	 * call; an out-of-range index gives a null tab and nothing is selected.
	 */
	private void selectCurrentTab() {
		TabLayout.Tab tab = getTabAt(currentFilterIndex);
		if (tab != null) {
			suppressTabSelectEvent = true;
			tab.select();
			suppressTabSelectEvent = false;
		}
	}
	
	// -----------------------------------------------------------------
	// Control events
	
	private final Control.EventManager em = new Control.EventManager(this);
	
	public void addActionForControlEvents(Object target, String selectorName, int events) { em.addActionForControlEvents(target, selectorName, events); }
	public void removeActionForControlEvents(Object target, String selectorName, int events) { em.removeActionForControlEvents(target, selectorName, events); }
	public void sendActionsForControlEvents(int events) { em.sendActionsForControlEvents(events, this); }
	public void sendActionsForControlEvent(int events, Object sender) { em.sendActionsForControlEvents(events, sender); }

	// -----------------------------------------------------------------
	// PPDocumentPickerFilterManager

	public PPDocumentFilter currentFilter() {
		return isValidFilterIndex(currentFilterIndex) ? filters.get(currentFilterIndex) : null;
	}
	
	public int currentFilterIndex() {
		return currentFilterIndex;
	}

	public void setCurrentFilterIndex(int index) {
		// The tab is selected by a call scheduled with zero delay, not inline, and only when
		// setActiveIndex reports a change to a non-negative index.
		if (setActiveIndex(index)) {
			PPDispatchUtils.performNewSelectorAfterDelay(this, "selectCurrentTab", null, 0);
		}
	}	
	public int filterIndexForDisplayName(String name) {
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).displayName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

    public void addFilter(PPDocumentFilter filter) {

    	boolean newFilter = true;
    	
		// Display names act as the key: a filter whose name is already present is dropped, and
		// only a real addition rebuilds the tabs.
		for (PPDocumentFilter f : filters) {
			if (f.displayName().equals(filter.displayName())) {
				newFilter = false;
				break;
			}
		}
		
		if (newFilter) {
			filters.add(filter);
			reloadData();
		}
    }

    public void reset() {
		// Cleared before reloadData so the rebuild finds no valid index and selects no tab.
		currentFilterIndex = -1;
		filters.clear();
		reloadData();
    }

	public ArrayList<Document> documentsForFilterIndex(int filterIndex) {
		if (isValidFilterIndex(filterIndex)) {
			// Applies the filter to a fresh availableDocuments result; an invalid index returns
			// null, so callers must check.
			return filters.get(filterIndex).applyToDocuments(PPDocumentManagerFilters.availableDocuments());
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------
	// Local implementation

	protected void initControl() {
		
		if (isInEditMode()) {
			Application.initialiseInEditModeForView(this);
		}
		
		setTabMode(0);
		
		PPTheme theme = PPTheme.currentTheme();

		int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");
		setBackgroundColor(backgroundColor);

		// selection indicator, 4dp high
		setSelectedTabIndicatorHeight((int)(4 * ViewUtils.screenDensity()));
		setSelectedTabIndicatorColor(theme.colorForKey("Picker.Filters.SelectionBackgroundColor"));
		// Both text colours fall back to one derived from the filter background when the theme
		// lacks the key.
		setTabTextColors(
				theme.colorForKey("Picker.Filters.TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)), 
				theme.colorForKey("Picker.Filters.SelectionTextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)));
		
		tabFont = theme.fontForKey("Picker.Filters.Font", 16);

	    addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            	// With the flag down, the tab position is stored and event 2 goes to the targets
            	// registered through addActionForControlEvents.
            	if (!suppressTabSelectEvent) {
					setActiveIndex(tab.getPosition());
		            sendActionsForControlEvents(2);
            	}
            }
          });
	}

	/**
	 * Clamps indexes past the end to the last filter and returns true only when the index changed
	 * and is non-negative: with three filters 7 becomes 2, and with none 0 becomes -1 and false is
	 * returned. The comparison runs before clamping, so asking for 7 while at 2 still returns
	 * true.
	 */
	protected boolean setActiveIndex(int index) {
		
		if (index != currentFilterIndex) {
			if (index >= filters.size()) index = filters.size() - 1;
			currentFilterIndex = index;
			return currentFilterIndex >= 0;
		}
		return false;
	}
	
	protected boolean isValidFilterIndex(int i) {
		return (i >= 0) && (i < filters.size());
	}

	protected void reloadData() {
		removeAllTabs();
		for (PPDocumentFilter filter : filters) {
			// Tabs are added unselected so the rebuild fires no selection; the saved index is then
			// reselected below with the flag raised.
			addTab(newTab().setText(filter.displayName()), false);
		}
		applyFontToTabs();
		
		if (isValidFilterIndex(currentFilterIndex)) {
			TabLayout.Tab tab = getTabAt(currentFilterIndex);
			if (tab != null) {
				suppressTabSelectEvent = true;
				tab.select();
				suppressTabSelectEvent = false;
			}
		}
	}
	
	protected void applyFontToTabs() {
		// Relies on TabLayout's first child holding one ViewGroup per tab, and sets the typeface
		// on each TextView found directly inside a tab view.
		ViewGroup topGroup = (ViewGroup)getChildAt(0);
		for (int i = 0; i < topGroup.getChildCount(); i++) {
			ViewGroup tabGroup = (ViewGroup)topGroup.getChildAt(i);
			for (int j = 0; j < tabGroup.getChildCount(); j++) {
				View childView = tabGroup.getChildAt(j);
				if (childView instanceof TextView) {
					((TextView)childView).setTypeface(tabFont.typeface);
				}
			}
		}
	}
}
