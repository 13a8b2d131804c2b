package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsMenu.Item;
import com.altero.pugpig.products.settings.SettingsMenu.ItemType;
import com.altero.pugpig.ui.PPTheme;

import java.util.List;

/**
 * A list fragment representing a list of SettingsMenu items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in the detail pane.
 */
public class ListFragment extends androidx.fragment.app.ListFragment {

		private static final String STATE_ACTIVATED_POSITION = "activated_position";

		/** The current activated item position. */
		private int mActivatedPosition = ListView.INVALID_POSITION;

		/** The fragment's current callback object, which is notified of list item clicks. */
		private Callbacks mCallbacks = null;
        private ArrayAdapter<Item> adapter = null;
        /**
         * Read once per fragment instance. Row highlighting and the reselect shortcut in
         * onListItemClick depend on it.
         */
        private boolean mTwoPane = PPTheme.isTablet();

        /** Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched. */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

		/**
		 * INVALID_POSITION keeps the stored position and re-applies it. The row highlight comes
		 * from mActivatedPosition in getView, not from the ListView check state.
		 */
		private void setActivatedPosition(int position) {
				if (position != ListView.INVALID_POSITION) {
						// If we are tracking activations, remember which item was selected.
						mActivatedPosition = position;
				}
				getListView().setItemChecked(mActivatedPosition, false);
				getListView().setSelection(mActivatedPosition);
				getListView().setSelected(true);
                // Rebuilds every row so getView redraws which one is active.
                adapter.notifyDataSetInvalidated();
        }

        public void dataChanged() {
            adapter.notifyDataSetChanged();
        }

        @Override
		public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				getListView().setDivider(null);
				getListView().setDividerHeight(0);
		}

		@Override
		public void onAttach(Context context) {
				super.onAttach(context);
				// Activities containing this fragment must implement its callbacks.
				if (!(context instanceof Callbacks)) {
						throw new IllegalStateException("Activity must implement fragment's callbacks.");
				}
				mCallbacks = (Callbacks) context;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// The adapter is created only if onAttach has already stored the callbacks. It
				// wraps the menu's own list, so later menu edits show after dataChanged().
				if (mCallbacks != null) {
						setListAdapter(adapter = new ArrayAdapter<Item>(getActivity(), R.layout.settings_list_item, R.id.settings_text_label, mCallbacks.menuItems().list()) {
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
                                    // Active styling applies only in two-pane mode, where the
                                    // detail pane shows the selected item.
                                    boolean isActive = ((position == mActivatedPosition) && mTwoPane);
									SettingsListItem cell = (SettingsListItem)super.getView(position, convertView, parent);
									PPTheme theme = PPTheme.currentTheme();
									float fontSize;
									int color = theme.colorForKey("Settings.BackgroundColor");

									// Headers use size 32 and subheaders size 16, both with the
									// Settings.BackgroundColor value. Cells get theme styling that
									// depends on active state and position.
									switch (getItem(position).type) {
											case header:
													fontSize = 32.0f;
													theme.styleTextViewWithName(cell.textLabel(),"Settings.Menu.Header",fontSize,color);
													break;
											case subheader:
													fontSize = 16.0f;
													theme.styleTextViewWithName(cell.textLabel(),"Settings.Menu.Subtitle",fontSize,color);
													break;
											case cell:
													theme.styleSettingsMenuItems(cell,isActive,position);
													break;
									}
									return cell;
							}

							@Override
							public boolean isEnabled(int position) {
									// Only cell rows can be clicked. Header and subheader rows are
									// disabled.
									return getItem(position).type.equals(ItemType.cell);
							}

					});

				}
		}

		@Override
		public void onDetach() {
				super.onDetach();
				// Cleared on detach. Click handling and setActivatedItemId check for null before
				// using it.
				mCallbacks = null;
		}

		@Override
		public void onListItemClick(ListView listView, View view, int position, long id) {
				super.onListItemClick(listView, view, position, id);

				// Notify the active callbacks interface (the activity, if the
				// fragment is attached to one) that an item has been selected. Normalise the position value.
				int fixedPosition = position - getListView().getHeaderViewsCount();
				
				if (mTwoPane && (fixedPosition == mActivatedPosition)){
						/* The current detail fragment is identical to the one we want to display - bail out here */
						return;
				}
				
				// get(int) returns null at or past the end of the menu, so such positions notify
				// nothing.
				if (mCallbacks != null) {
						Item item = mCallbacks.menuItems().get(fixedPosition);
						if(item != null) {
								mCallbacks.onItemSelected(item.id);
						}
				}
		
				// Runs even when no callback was notified, so the row is still marked active.
				setActivatedPosition(fixedPosition);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				if (mActivatedPosition != ListView.INVALID_POSITION) {
						// Serialize and persist the activated item position.
						outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
				}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				// Restores the highlighted row after recreation. The key is saved only when a row
				// was activated.
				if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
						setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
				}
		}

    /**
     * Activates the first row whose id matches. Does nothing for a null id, missing callbacks, a
     * missing menu or no match.
     */
    public void setActivatedItemId(String itemId) {
        if (itemId == null || mCallbacks == null) return;

        SettingsMenu menu = mCallbacks.menuItems();
        if (menu == null) return;

        List<Item> items = menu.list();
        for (int i = 0; i < items.size(); i++) {
            if (itemId.equals(items.get(i).id)) {
                setActivatedPosition(i);
                break;
            }
        }
    }

}
