/*
 * Presents document filters as a themed list inside a navigation drawer and tracks the selected
 * row in _selectedPosition. A row tap goes through DrawerItemClickListener to setSelectedItem,
 * which checks the row and closes the activity's drawer if one is found. When the position
 * changed, it also sends control event 2 to registered targets. FiltersAdapter keeps filters
 * unique by display name and restyles each row as it is drawn, giving the row at _selectedPosition
 * the selection colours.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPFiltersMenu extends ListView implements PPDocumentPickerFilterManager {

	private FiltersAdapter _filters;
	/**
	 * Starts at 0 and is never set below 0 by setSelectedItem. The first row therefore counts as
	 * current before any tap, and tapping it first sends no event.
	 */
	private int _selectedPosition;
	/**
	 * Stays null when the context is not an Activity; in that case selection never closes a
	 * drawer.
	 */
	private Activity activity;
	
	public PPFiltersMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl(context);
	}
	
	public PPFiltersMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl(context);
	}

	public PPFiltersMenu(Context context) {
		super(context);
		initControl(context);
	}

	private void initControl(Context context) {
		
		if (isInEditMode()) {
			Application.initialiseInEditModeForView(this);
		}
		
		_filters = new FiltersAdapter(context, R.layout.filter_item);
		

		setAdapter(_filters);
    	setOnItemClickListener(new DrawerItemClickListener());
    	
    	if (context instanceof Activity) {
    		activity = (Activity)context;
    	}
    	
		int backgroundColor = PPTheme.currentTheme().colorForKey("Picker.Filters.BackgroundColor");
		PPTheme.setMaterialBackgroundColor(this, backgroundColor);
		// The divider uses the background colour so divider lines blend into the list.
		setDivider(new ColorDrawable(backgroundColor));
	}
	
	private void setSelectedItem(int position) {
		// Clamps to the last row. With an empty adapter the position becomes -1 and the call does
		// nothing, and negative positions are ignored the same way.
		if (position >= _filters.getCount()) position = _filters.getCount() - 1;
		
		if (position >= 0) {
			setItemChecked(position, true);

			if (activity != null) {
				// The drawer is looked up by R.id.drawer_layout and closes even when the tapped
				// row is already selected; a missing drawer is skipped.
				DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
				if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
			}
			
			if (position != _selectedPosition) {
				_selectedPosition = position;
				sendActionsForControlEvents(2);
			}
		}
	}

	private View styleItem(int position, View convertView) {
		
		if (convertView == null) return convertView;
		
		PPTheme theme = PPTheme.currentTheme();
		// Assumes the filter_item layout root is a TextView, which ArrayAdapter also requires when
		// given only a resource id.
		TextView textView = (TextView)convertView;
		Font font = theme.fontForKey("Picker.Filters.Font");
		textView.setTypeface(font.typeface);
		// The theme font size is applied as raw pixels, not scaled sp.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		
		int defaultColor = 0;
		String colorKey = null;

		// Selected and unselected rows each get their own background colour. Their text colour
		// falls back to one derived from that background when the theme lacks the key.
		if (position == _selectedPosition) {
			int backgroundColor = theme.colorForKey("Picker.Filters.SelectionBackgroundColor");
			PPTheme.setMaterialBackgroundColor(textView, backgroundColor);
			defaultColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
			colorKey = "Picker.Filters.SelectionTextColor";
		}
		else {
			int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");
			PPTheme.setMaterialBackgroundColor(textView, backgroundColor);
			defaultColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
			colorKey = "Picker.Filters.TextColor";
		}
		
		int textColor = theme.colorForKey(colorKey, defaultColor);
		textView.setTextColor(textColor);

		return textView;
	}
	
	// -----------------------------------------------------------------
	// Adapter
	
	private class FiltersAdapter extends ArrayAdapter<PPDocumentFilter> {
		
		public FiltersAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public void add(PPDocumentFilter newFilter) {
			
			// _filters is this adapter, so the loop scans its own items; a filter whose display
			// name is already present is silently dropped.
			int count = _filters.getCount();
			for (int i = 0; i < count; i++) {
				if (_filters.getItem(i).displayName().equals(newFilter.displayName())) {
					return;
				}
			}
			
			super.add(newFilter);
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Styling runs on every getView, including recycled rows, so each row's colours follow
            // the current selection.
            View view = super.getView(position, convertView, parent);
            return styleItem(position, view);
        }
    }
	
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            setSelectedItem(position);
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
		int currentIndex = currentFilterIndex();
		return (currentIndex >= 0) && (currentIndex < _filters.getCount()) ? _filters.getItem(currentIndex) : null;
	}
	
	public int currentFilterIndex() {
		return _selectedPosition;
	}

	public void setCurrentFilterIndex(int index) {
		// Goes through the same path as a tap, so a change made by code also closes the drawer and
		// may send event 2.
		setSelectedItem(index);
	}
	
	public int filterIndexForDisplayName(String name) {
		for (int i = 0; i < _filters.getCount(); i++) {
			if (_filters.getItem(i).displayName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

    public void addFilter(PPDocumentFilter filter) {
		_filters.add(filter);
    }

    public void reset() {
		// Only the adapter is cleared; _selectedPosition keeps its value.
		_filters.clear();
    }

	public ArrayList documentsForFilterIndex(int filterIndex) {
		if ((filterIndex >= 0) && (filterIndex < _filters.getCount())) {
			return _filters.getItem(filterIndex).applyToDocuments(PPDocumentManagerFilters.availableDocuments());
		}
		// An invalid index yields an empty list here rather than null.
		return new ArrayList<>();
	}
}
