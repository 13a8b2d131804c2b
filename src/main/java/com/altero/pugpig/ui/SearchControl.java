/*
 * A search panel with a text field on top, a results table below, and a busy indicator drawn over
 * the table. Pressing the keyboard search action builds a Search (through searchFactory when it is
 * set) and fires control event 2. It then loads results at once, or waits for the search's isReady
 * change through observeValueForKeyPath. The control is the table's data source and delegate, so
 * row counts, heights, cell content and highlighting all read the shared searchResults,
 * currentResult and selectedPath fields. A new search, a cleared field or a new data source resets
 * those fields.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control {

	/**
	 * Lets a client supply its own Search built from the trimmed query and the current data
	 * source; when unset, searchBarSearchButtonClicked builds a plain Search.
	 */
	public interface SearchFactory {
		public Search buildSearch(String query, DocumentDataSource dataSource);
	}

	protected boolean canShowTitles;
	protected SearchResult currentResult;
	protected Search currentSearch;
	protected DocumentDataSource dataSource;
	/**
	 * True only while this control is registered as an observer of currentSearch's isReady key;
	 * clearCurrentSearch and observeValueForKeyPath check it so the observer is removed once.
	 */
	protected boolean isWaitingForCurrentSearch;
	/**
	 * Copied onto each new Search before results are requested.
	 */
	public int maxResultsPerPage;
	protected int resultBackgroundColor;
	protected TableView resultView;
	protected EditText searchBar;
	public SearchFactory searchFactory;
	/**
	 * Null means no search is active and the table has no rows; an empty list means a search
	 * exists and the table shows one status row.
	 */
	protected ArrayList<SearchResult> searchResults;
	protected int selectedResultBackgroundColor;
	protected boolean showPageTitles;
	private boolean showSearchBar;
	/**
	 * Row index of the highlighted row, or null when none; reset on every new search, clear or
	 * data source change because old indices then point into a different list.
	 */
	private Integer selectedPath = null;
	/**
	 * Default only; initControl replaces it with the measured field height, which also sizes the
	 * search icon.
	 */
	private int searchBarHeight = 44;
	protected ActivityIndicatorView busyView;
	protected Label titleLabel;
	protected Label resultLabel;

	public SearchControl(Context context) {
		super(context);		
		initControl();
	}
	
	public SearchControl(Context context, AttributeSet attrs) {
		super(context, attrs);		
		initControl();
	}
	
	public SearchControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		initControl();
	}
	
	/**
	 * Builds a fresh label copying the template's font, colours, shadow, line limit, ellipsizing,
	 * rotation, gravity and insets. Each cell gets its own view styled like titleLabel or
	 * resultLabel, which clients can restyle through the getters.
	 */
	private Label createLabelFromTemplate(Label t) {
		Label label = new Label(getContext());
		label.setFont(t.getFont());
		label.setBackgroundColor(ViewUtils.getBackgroundColor(t));
		label.setTextColor(t.getTextColors());
		label.setShadowLayer(t.getShadowRadius(),t.getShadowDx(),t.getShadowDy(),t.getShadowColor());
		label.setMaxLines(t.getMaxLines());
		label.setEllipsize(t.getEllipsize());
		label.setRotation(t.getRotation());
		label.setGravity(t.getGravity());	
		label.setEdgeInsets(t.getEdgeInsets());
		return label;
	}
	
	/**
	 * Does nothing when the search bar is hidden, since there is then no field to type into.
	 */
	private void requestKeyboardFocus() {
		if(showSearchBar == false) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null ) {
			imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
		}		
	}
	
	private void resignKeyboardFocus() {
		if(showSearchBar == false) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
	}
	
	@Override
	public void addActionForControlEvents(Object target, String method, int events) {
		em.addActionForControlEvents(target, method, events);
	}
	
	/**
	 * Detaches from a pending search before dropping it, so a later isReady change on the old
	 * search no longer calls observeValueForKeyPath.
	 */
	protected void clearCurrentSearch() {
		if(currentSearch != null) {
			if(isWaitingForCurrentSearch == true) {
				currentSearch.removeObserver(this, "isReady");
				isWaitingForCurrentSearch = false;
			}
			currentSearch = null;
			currentResult = null;
			searchResults = null;
		}
	}

	public SearchResult currentResult() {
		return currentResult;
	}

	public DocumentDataSource dataSource() {
		return dataSource;
	}
	
	/**
	 * Builds the label templates, the search field, the results table and the busy view, then
	 * shrinks this view's frame to the search bar height; onLayout later places the children from
	 * the real bounds.
	 */
	void initControl() {		
		
		showPageTitles = true;
		showSearchBar = true;
		selectedResultBackgroundColor = Color.GRAY;
		
		titleLabel = new Label(getContext());
		titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		titleLabel.setMaxLines(1);
		titleLabel.setTextColor(Color.BLACK);
		titleLabel.setFont(new Font(Typeface.DEFAULT_BOLD,14 * ViewUtils.screenDensity()));
		titleLabel.setBackgroundColor(Color.TRANSPARENT);
		
		resultLabel = new Label(getContext());
		resultLabel.setTextColor(Color.BLACK);
		resultLabel.setFont(new Font(Typeface.DEFAULT,14 * ViewUtils.screenDensity()));
		resultLabel.setBackgroundColor(Color.TRANSPARENT);
		resultLabel.setMaxLines(2);
		resultLabel.setEllipsize(TextUtils.TruncateAt.END);
		
        searchBar = new EditText(getContext());
        searchBar.setTypeface(Typeface.DEFAULT);
        searchBar.setTextSize(14);
        searchBar.setSingleLine();
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchBarSearchButtonClicked();
					return true;
				}
				return false;
			}
		});		
        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
            	// Debounce: each edit cancels the pending call and schedules
            	// searchBarTextDidChange after a delay of 1.0, so only a pause in typing triggers
            	// it. That call only clears results when the field is empty; a search itself runs
            	// only from the search action.
            	Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
        		Dispatch.performSelectorAfterDelay(SearchControl.this, "searchBarTextDidChange", null, 1.0);            	
            }
        });
        
        // One line of text plus the field's vertical padding; reused for the icon bounds and in
        // onLayout.
        searchBarHeight = searchBar.getLineHeight() + searchBar.getPaddingTop() + searchBar.getPaddingBottom();
        Drawable image = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
        image.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(image, null, null, null);
        addView(searchBar);
                        
        resultView = new TableView(getContext());
        ViewUtils.setViewFrame(resultView, new Rect(PADDING, searchBarHeight, getWidth() - 2 * PADDING, getHeight() - searchBarHeight - PADDING));
        
        resultView.setDataSource(this);
        resultView.setDelegate(this);
        resultView.setBackgroundColor(Color.WHITE);
        
        busyView = new ActivityIndicatorView(getContext());
        ViewUtils.setViewFrame(busyView, new Rect(PADDING, searchBarHeight, getWidth() - 2 * PADDING, getHeight() - searchBarHeight - PADDING));
        busyView.setBackgroundColor(resultBackgroundColor);
        busyView.setStyleForColor(resultBackgroundColor);
        
        searchBar.setBackgroundColor(Color.WHITE);
        addView(resultView);
        addView(busyView);
        // Stays hidden until a non-empty search starts.
        busyView.setVisibility(View.GONE);
        
        ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), searchBarHeight));
	}
	
	/**
	 * Pulls at most 50 results per call, stopping early when nextSearchResult returns null, then
	 * redraws the table and hides the busy view. Results are appended, so searchResults must
	 * already be non-null, as searchBarSearchButtonClicked ensures.
	 */
	protected void loadResultList() {
		for(int i = 0; i < 50; i ++) {
			SearchResult nextResult = currentSearch.nextSearchResult();
			if(nextResult == null) {
				break;
			}
			searchResults.add(nextResult);
		}		
		resultView.reloadData();
		busyView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Callback for the isReady observation. It ignores changes until the current search reports
	 * ready, then loads results and detaches, so it loads once per search.
	 */
	public void observeValueForKeyPath (String keyPath, Object object, Dictionary changes, Object context) {
		if(currentSearch != null && currentSearch.isReady() == true) {
			loadResultList();
			currentSearch.removeObserver(this, "isReady");
			isWaitingForCurrentSearch = false;
		}
	}
	
	/**
	 * Stacks the children inside a 4-pixel border: the search bar at the top (zero height when
	 * hidden), then the table and busy view sharing the rest. For example, a 400-high view with a
	 * 44-high bar puts the table at y 52 with height 400 - (4 + 44 + 4 + 4) = 344.
	 */
	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        final int SPACING = PADDING * 2;
        int searchBarHeight = showSearchBar ? this.searchBarHeight : 0;
        
		layoutRect.origin.x = PADDING;
		layoutRect.origin.y = PADDING;
		// Full width minus the border on both sides.
		layoutRect.size.width = (right - left) - SPACING;
		layoutRect.size.height = searchBarHeight;
		
		if(searchBar != null) {
			ViewUtils.setViewFrame(searchBar, layoutRect);
		}
		
		layoutRect.origin.y = PADDING + searchBarHeight + PADDING;
		layoutRect.size.height = (bottom - top) - (PADDING + searchBarHeight + PADDING + PADDING);
		
		if(resultView != null) {
			ViewUtils.setViewFrame(resultView, layoutRect);
		}
		
		if(busyView != null) {
			ViewUtils.setViewFrame(busyView, layoutRect);
		}
	}
	
	private final int borderSize = PADDING;
	private final Rect layoutRect = new Rect();
	
	public String placeholder() {
		return searchBar.getHint().toString();
	}

	@Override
	public void removeActionForControlEvents(Object target, String method, int events) {
		em.removeActionForControlEvents(target, method, events);
	}
	
	public Label resultLabel() {
		return resultLabel;
	}
	
	/**
	 * Runs a search for the current trimmed text. The pending debounce is cancelled first so it
	 * cannot clear the new search, and the old search is detached before the new one is built.
	 */
	void searchBarSearchButtonClicked() {
		resignKeyboardFocus();
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);
		String searchTerm = searchBar.getText().toString().trim();
		clearCurrentSearch();
		
		if(searchFactory != null) {
			currentSearch = searchFactory.buildSearch(searchTerm, dataSource);
		} else {
			currentSearch = new Search(searchTerm, dataSource);
		}
		
		currentSearch.maxResultsPerPage = maxResultsPerPage;
		// Listeners first receive an empty-result marker, so they can reset before any real result
		// is selected.
		currentResult = new SearchResult(currentSearch);
		currentResult.setEmptyResult(true);
		sendActionsForControlEvents(2);
		
		searchResults = new ArrayList<SearchResult>();
		selectedPath = null;
		
		// An empty term starts nothing and leaves searchResults empty. Otherwise the busy view
		// shows until results load: at once if the search is already ready, or later when isReady
		// changes.
		if(searchTerm.length() != 0) {
			busyView.setVisibility(View.VISIBLE);
			if(currentSearch.isReady() == true) {
				loadResultList();
			} else {
				currentSearch.addObserver(this, "isReady", 0, null);
				isWaitingForCurrentSearch = true;
			}			
		}
	}
	
	protected void searchBarTextDidChange() {
		String searchTerm = searchBar.getText().toString().trim();
		searchBarUpdate(searchTerm);
	}
	
	/**
	 * Only an empty term has an effect. It drops the search, hides the busy view and reloads the
	 * table, which then has no rows because searchResults is null. Non-empty text waits for the
	 * search action.
	 */
	protected void searchBarUpdate(String searchTerm) {
		if(searchTerm.length() == 0) { 
			clearCurrentSearch();
			busyView.setVisibility(View.GONE);
			currentSearch = null;
			currentResult = null;
			searchResults = null;
			resultView.reloadData();
			selectedPath = null;					
		}
	}
	
	public String searchTerm() {
		return currentSearch != null ? currentSearch.searchTerm() : null;
	}
	
	/**
	 * Runs a search from code. Setting the text also schedules the debounce through the text
	 * watcher, and the search call that follows cancels it.
	 */
	public void searchText(String searchTerm) {
		setSearchTerm(searchTerm);
        searchBarSearchButtonClicked();		
	}
	
	public int selectedResultBackgroundColor() {
		return selectedResultBackgroundColor;
	}
	
	/**
	 * Like sendActionsForControlEvents, but passes the given target to the event manager instead
	 * of this control.
	 */
	public void sendActionsForControlEvent(int event, Object target) {
		em.sendActionsForControlEvents(event,target);
	}
		
	@Override
	public void sendActionsForControlEvents(int events) {
		em.sendActionsForControlEvents(events, this);
	}
	
	/**
	 * A different data source invalidates the current search and the typed text. Titles can show
	 * only when the new source is a DocumentExtendedDataSource, since the title lookup casts to
	 * that type.
	 */
	public void setDataSource(DocumentDataSource _dataSource) {
		if(dataSource != _dataSource) {
		    dataSource = _dataSource;
	        clearCurrentSearch();
	        if(searchBar != null) {
	            searchBar.setText("");
	        }
	        
	        canShowTitles = dataSource instanceof DocumentExtendedDataSource;
	        if(resultView != null) {
	            resultView.reloadData();
	            selectedPath = null;
	        }
	    }
	}
	
	public void setPlaceholder(String placeholder) {
		searchBar.setHint(placeholder);
	}

	public void setResultBackgroundColor(int backgroundColor) {
		if(backgroundColor != resultBackgroundColor) {
			resultBackgroundColor = backgroundColor;
			busyView.setBackgroundColor(backgroundColor);
			busyView.setStyleForColor(resultBackgroundColor);
	        resultView.setBackgroundColor(resultBackgroundColor);
	        resultView.reloadData();
		}
	}

	public void setSearchIconImage(Drawable image) {
		image.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(image, null, null, null);
		invalidate();
	}
	
	public void setSearchTerm(String searchTerm) {
		searchBar.setText(searchTerm);
	    // Null is treated as an empty term, so setting null clears any results.
	    String searchKey = searchTerm != null ? searchTerm : "";
	    searchKey = searchKey.trim();
	    searchBarUpdate(searchKey);
	}
	
	public void setSelectedResultBackgroundColor(int color) {
		selectedResultBackgroundColor = color;
	}
	
	public void setShowPageTitles(boolean bShowPageTitles) {
		showPageTitles = bShowPageTitles;
	}
	
	/**
	 * Hiding collapses the bar to zero height in onLayout and turns the keyboard helpers into
	 * no-ops.
	 */
	public void setShowSearchBar(boolean bShowSearchBar) {
		if(bShowSearchBar != showSearchBar) {
			showSearchBar = bShowSearchBar;
			searchBar.setVisibility(bShowSearchBar ? View.VISIBLE : View.GONE);
			invalidate();
			requestLayout();
		}
	}
	
	public boolean showPageTitles() {
		return showPageTitles;
	}
		
    /**
     * Bolds the matched spans of the snippet. The ranges list holds pairs of start and length, so
     * [3, 5] bolds characters 3 to 7, with 8 as the exclusive end. Returns null when the result
     * has no snippet, and the row then gets no text label.
     */
    protected SpannableString spannableStringForResult(SearchResult result) {
    	SpannableString content = null;
    	if(result.snippet() != null) {
    		content = new SpannableString(result.snippet());
    		ArrayList<Integer> ranges = result.snippetMatchRanges();
    		if(ranges != null) {
    			for(int i = 0; i < ranges.size(); i += 2) {
					content.setSpan(new StyleSpan(Typeface.BOLD), ranges.get(i), ranges.get(i) + ranges.get(i + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}	    			
    		}
    	}
    	return content;    	   		
    }

	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		ViewGroup cell = resultView.cellWithIdentifier("SearchResultCell");
		
		SpannableString resultText = null;
		String titleText = null;
		
		if(searchResults == null || searchResults.size() == 0) {
			resultText = new SpannableString(currentSearch.status());
			cell.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Do nothing
				}
			});
		} else {
			SearchResult result = searchResults.get(indexPath);
			resultText = spannableStringForResult(result);
			
			if(canShowTitles == true && showPageTitles == true) {  // Let's grab page titles
				if(result.title() != null) {
					titleText = result.title();
				} else {
					titleText = ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(result.pageNumber());				
				}
			}
		}
		
		// The title sits at y 8 and the text below it at 8 + title height + 4. Both are inset 16
		// on each side, hence width minus 32, and tableViewHeightForRowAtIndexPath uses the same
		// metrics so row heights match the content.
		float offset = 8;
		float width = cell.getWidth() - 32;
		
		if(titleText != null) {
			TextView titleView = createLabelFromTemplate(titleLabel);
			// Height is the label's line limit (0 read as 1), capped by the measured text height
			// when more than one line is allowed.
			float titleHeight = titleLabel.getExpectedHeight(titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines());
			if(titleLabel.getMaxLines() > 1) {
				Size titleSize = StringUtils.stringSizeWithLabel(titleText, titleLabel, new Size(width,1024));
				titleHeight = Math.min(titleHeight,titleSize.height);
			}
			offset += titleHeight + 4;
			titleView.setText(titleText);
			ViewUtils.addSubview(cell, titleView, new Rect(16, 8, width, titleHeight), 2);
		}		
		
		if(resultText != null) {
			TextView labelView = createLabelFromTemplate(resultLabel);
			float textHeight = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines());
			if(resultLabel.getMaxLines() > 1) {
				Size valueSize = StringUtils.stringSizeWithPaint(resultText,resultLabel.getPaint(), new Size(width,1024));
				textHeight = Math.min(textHeight,valueSize.height);
			}
			labelView.setText(resultText);
			ViewUtils.addSubview(cell, labelView, new Rect(16, offset, width, textHeight), 2);
		}
		
		return cell;
	}
	
	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		final int previousSelectedPath = selectedPath != null ? selectedPath : -1;
		selectedPath = indexPath;
		
		if(previousSelectedPath != -1) {
			ViewGroup cell = (ViewGroup) tableView.getChildAt(previousSelectedPath - tableView.getFirstVisiblePosition());
			if(cell != null) {
				tableViewWillDisplayCell(tableView, cell, previousSelectedPath);
			}			
		}
		
		final int selectedSearchResultPath = indexPath;
                
        if(searchResults != null && selectedSearchResultPath < searchResults.size()) {
        	currentResult = searchResults.get(selectedSearchResultPath);
        	sendActionsForControlEvents(2);
        	resignKeyboardFocus();
			ViewGroup cell = (ViewGroup) tableView.getChildAt(selectedPath - tableView.getFirstVisiblePosition());
			if(cell != null) {
				tableViewWillDisplayCell(tableView, cell, selectedPath);
			}
        }        
	}

	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
		float offset = 0;
		if(searchResults == null || searchResults.size() == 0) {
			int numberOfLines = resultLabel().getMaxLines() != 0 ? resultLabel().getMaxLines() : 1;
			return resultLabel.getExpectedHeight(numberOfLines); 
		} else {
			SearchResult result = searchResults.get(indexPath);
			String titleText = null;
	        if(canShowTitles == true && showPageTitles == true) {
	        	if(result.title() != null) {
					titleText = result.title();
				} else {
					titleText = ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(result.pageNumber());				
				}
	        }                
			SpannableString resultText = spannableStringForResult(result);
			final int spacing = 32;
			
			final float width = tableView.getWidth() - spacing;
			float height = 0;
			
			if(titleText != null) {
				height = titleLabel.getExpectedHeight(titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines());
				if(titleLabel.getMaxLines() > 1) {
					Size titleSize = StringUtils.stringSizeWithLabel(titleText, titleLabel, new Size(width,1024));
					height = Math.min(height,titleSize.height);
				}
				height += 4;
			}
			offset += height + 8;
			
			height = 0;
			if(resultText != null) {
				height = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines());
				if(resultLabel.getMaxLines() > 1) {
					Size valueSize = StringUtils.stringSizeWithPaint(resultText,resultLabel.getPaint(), new Size(width,1024));
					height = Math.min(height,valueSize.height);
				}
			}
			offset += height + 8;
		}
		
		return offset;
	}

	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		if(searchResults == null) {
			return 0;
		}
		return searchResults.size() == 0 ? 1 : searchResults.size();
	}

	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
		int backgroundColor = Color.TRANSPARENT;
        int textColor;
     
        if(selectedPath != null && selectedPath.equals(indexPath)) {
        	backgroundColor = selectedResultBackgroundColor;        
        }
		
		cell.setBackgroundColor(backgroundColor);
		textColor = ColorUtils.textColorForBackgroundColor(backgroundColor);
		
		View child;
		int n = cell.getChildCount();
		for(int i = 0; i < n; i++) {
			child = cell.getChildAt(i);
			if(child instanceof TextView) {
				((TextView)child).setTextColor(textColor);
			}
		}		
	}

	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		return indexPath;
	}
	
	public Label titleLabel() {
		return titleLabel;
	}
	
	private static final int PADDING = 4;
	/**
	 * Holds the target-action registrations used by the add, remove and send methods.
	 */
	private final EventManager em = new EventManager(this);
}
