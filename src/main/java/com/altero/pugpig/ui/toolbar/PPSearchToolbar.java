/*
 * Puts a text field into the themed toolbar and reports searches to one SearchToolbarTextListener.
 * Each text change posts a PPSearchQueryChanged notification and schedules searchText half a
 * second later through PPDispatchUtils, which passes the text to searchTextChanged. Pressing the
 * keyboard's search action hides the keyboard and passes the text to startSearch instead. The
 * field is found in onFinishInflate, so every other member that touches it needs inflation to have
 * finished first.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;

/**
 * Adds the search field and its listener on top of the icons, colours and title that the PPToolbar
 * base sets up.
 */
public class PPSearchToolbar extends PPToolbar {
    private SearchToolbarTextListener _searchListener;
    private EditText _searchEdit;

    public PPSearchToolbar(Context context) {
        super(context);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides the soft keyboard for the search field's window, leaving the typed text in place.
     */
    private void resignKeyboardFocus() {
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchEdit.getWindowToken(), 0);
    }

    /**
     * Reached through the "takeFocusAfterDelay" string passed in takeFocus, so the name and that
     * string must match; it makes the field focusable, focuses it and asks for the keyboard with
     * SHOW_IMPLICIT.
     */
    private void takeFocusAfterDelay() {
        _searchEdit.setFocusable(true);
        _searchEdit.setFocusableInTouchMode(true);
        _searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a view with id search_view that is an EditText, or the
        // cast fails.
        _searchEdit = (EditText)findViewById(R.id.search_view);
        _searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search key counts as submitting; other editor actions fall
                // through untouched.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resignKeyboardFocus();
                    String searchText = _searchEdit.getText().toString();
                    if (_searchListener != null)
                        _searchListener.startSearch(searchText);
                    PPLog.Log("Search for: %s", searchText);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the listener has been told.
                return false;
            }
        });

        _searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Fires on every keystroke and also when setSearchText replaces the text, before
                // the delayed searchText call.
                NotificationCenter.postNotification("PPSearchQueryChanged", null);
                // Runs searchText by name with the current text after a 0.5 delay, so searchText's
                // name must match this string.
                PPDispatchUtils.performNewSelectorAfterDelay(PPSearchToolbar.this, "searchText", text.toString(), 0.5);
                PPLog.Log("Search text: %s", text);
            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });
    }

    /**
     * Target of the delayed dispatch from onTextChanged; it does nothing until a listener has been
     * set.
     */
    void searchText(String searchText) {
        if (_searchListener != null)
            _searchListener.searchTextChanged(searchText);
    }

    public void setSearchListener(SearchToolbarTextListener listener) {
        _searchListener = listener;
    }

    /**
     * Replacing the text fires the TextWatcher, so the listener also gets a delayed
     * searchTextChanged for it.
     */
    public void setSearchText(String text) {
        _searchEdit.setText(text);
    }

    /**
     * The text uses the tint colour, and the hint uses the same colour at alpha 128 of 255 so it
     * looks faded next to typed text.
     */
    public void setTintColor(int color) {
        super.setTintColor(color);
        _searchEdit.setTextColor(tintColor());
        _searchEdit.setHintTextColor(PPColorUtils.colorWithAlpha(tintColor(), 128));
    }

    public void takeFocus() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "takeFocusAfterDelay", null, 0.5);
    }

    /**
     * searchTextChanged receives the delayed live text and startSearch receives the text when the
     * search key is pressed.
     */
    public static interface SearchToolbarTextListener {
        public void searchTextChanged(String text);
        public void startSearch(String text);
    }
}
