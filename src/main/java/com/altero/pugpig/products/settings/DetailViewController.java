/*
 * Shows one settings detail screen in its own activity. On a fresh launch it builds a fragment
 * from the intent's "item_id" extra and adds it to the detail container. It takes the toolbar
 * title from the "Title" extra and paints the container and window root with the theme's settings
 * background colour. On tablets the toolbar and bottom navigation bar are hidden. On phones the
 * toolbar's back icon finishes the activity and the navigation bar marks the settings tab.
 */
package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

public class DetailViewController extends AppCompatViewController {

		private View _container;

    private String _title;
    private PPToolbar _toolbar = null;

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				// Re-applies system-bar padding for the new orientation; _container is only set in
				// onCreate, so this relies on onCreate having run first.
				PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
		}

		@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPTheme.currentTheme().setOrientation(this,"Settings.LockOrientation");
        // A recreated instance (non-null saved state) is finished at once, so a restored detail
        // screen closes instead of being rebuilt; the rest of onCreate still runs for this pass.
        if (savedInstanceState != null) {
            finish();
        }

				setContentView(R.layout.settings_detail);
				_container = findViewById(R.id.container);

        // Adds the fragment only when there is no saved state; FragmentHelper picks the fragment
        // from the item_id extra.
        if (savedInstanceState == null) {
            Fragment fragment = FragmentHelper.createFragment(getIntent().getStringExtra("item_id"));
            // begin transaction, add fragment, commit
            getSupportFragmentManager().beginTransaction().add(R.id.settings_detail_container, fragment).commit();
        }

        PPTheme theme = PPTheme.currentTheme();
        View detailContianer = findViewById(R.id.settings_detail_container);
				// The window root gets the same colour so no other background shows around the
				// detail container.
				if (detailContianer != null)
				{
						detailContianer.setBackgroundColor(theme.settingsBackgroundColor());
						View rootView = detailContianer.getRootView();
						rootView.setBackgroundColor(theme.settingsBackgroundColor());
				}

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            _title = bundle.getString("Title");
        }

        _toolbar = findViewById(R.id.settings_toolbar);
        if (_title != null)
        {
            _toolbar.setTitle(_title);
        }

        if (_toolbar != null)
        {
            // On tablets the toolbar stays hidden; the back-icon delegate is set only on phones.
            if (PPTheme.isTablet()) {
                _toolbar.setVisibility(View.GONE);
            }
            else {
                _toolbar.setDelegate(new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String icon_name) {
                        // Returns true when the click is handled; any icon other than "back"
                        // returns false.
                        switch (icon_name) {
                            case "back":
                                finish();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigationbar);
        if (bottomNavigationView != null)
        {
            if (PPTheme.isTablet()) {
                bottomNavigationView.setVisibility(View.GONE);
            }
            else {
                bottomNavigationView.setSelectedTab("settings");
            }
        }
    }

    /**
     * Null when the intent had no extras or no "Title" string.
     */
    public String title() {
        return _title;
    }
}
