/*
 * Builds and shows the settings screen: a menu with an account section and a settings section,
 * filled from the purchase manager's authorisations, configured providers and bundled HTML pages.
 * The list fragment reads the shared menu through menuItems() and reports taps back to
 * onItemSelected. A tap on an action item opens a URL. Otherwise, on tablets the detail fragment
 * is replaced in the same window, and elsewhere a DetailViewController activity is started. An
 * auth-change notification rebuilds only the account section, and the intent extras choose which
 * item opens first.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsViewController extends AppCompatViewController
        implements Callbacks, AppCompatViewController.OnBackPressedHandler {

    public static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
    public static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

    /**
     * Shared with the list fragment through menuItems(). It is rebuilt in init() and partly
     * rebuilt in authChangeNotification(), so item order depends on the order of the add calls.
     */
    SettingsMenu settingsMenu = new SettingsMenu();

    /**
     * Fixed at construction from the tablet check. It decides between the in-window detail
     * fragment and a separate detail activity, and whether an item is auto-selected.
     */
    private boolean mTwoPane;

    private View _container;

    public SettingsViewController() {
        super(R.layout.settings);
        mTwoPane = PPTheme.isTablet();
    }

    /**
     * Adds one item per purchase-manager authorisation, then the store item, then leftover custom
     * providers and bundled pages. The header and optional subtitle are added last but inserted at
     * positions 0 and 1.
     */
    static void addAccountItems(SettingsMenu menu) {
        SettingsMenu.Section currentSection = SettingsMenu.Section.account;

        final PPPurchasesManager manager = PPPurchasesManager.sharedManager();
        ArrayList<Dictionary> customProviders = PPConfig.sharedConfig().accountProviders();
        for(int i = 0; i<manager.pugpigAuths.size(); i++) {
            PugpigAuthorisation pugpigAuth = (PPPugpigAuthorisation)manager.pugpigAuths.get(i);
            boolean added = false;
            if(customProviders!=null) {
                for(Dictionary provider : customProviders) {
                    // A configured provider matches an authorisation when its "Authorisation
                    // Provider" equals the authorisation's name. On a successful add it is removed
                    // from the list so the later loop does not add it a second time.
                    if(TextUtils.equals(provider.stringForKey("Authorisation Provider"), pugpigAuth.name())) {
                        added = addCustomAuthorisation(menu, provider, i, pugpigAuth.hasLoggedIn());
                        if(added) {
                            customProviders.remove(provider);
                            break;
                        }
                    }
                }
            }
            if(!added) {
                String title = null;
                // Titles use 1-based numbering. The authorisation at index 0 asks for the
                // logged-in string with 1, then the plain indexed string with 1, then the
                // unindexed string. Its id is "account_existing_subscribers:0".
                if(pugpigAuth.hasLoggedIn()) {
                    title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty, i+1);
                }
                if(title==null || title.isEmpty()) {
                    title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty, i+1);
                }
                if ((title == null) || title.length() == 0) {
                    title = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
                }
                menu.add(StringUtils.machineFormat("account_existing_subscribers:%d", i),
                        title,
                        currentSection);
            }
        }

        if (manager.hasStoreSupport()) {
            menu.add("account_inapp_purchases",
                    PPStringUtils.get(R.string.pugpig_title_account_appstore),
                    currentSection);
        }
        if(customProviders!=null) {
            // Leftover providers are numbered after the authorisations. With two authorisations
            // the first leftover gets index 3, and the index only advances when a provider was
            // really added.
            int index = manager.pugpigAuths.size()+1;
            for(Dictionary provider : customProviders) {
                if(addCustomAuthorisation(menu, provider, index, false)) {
                    index++;
                }
            }
        }
        addCustomPageMenuOptions(menu, currentSection);

        // An account section with no items gets no header or subtitle, so it does not appear at
        // all.
        if (menu.size() > 0) {
            menu.add(0, "account_header", PPStringUtils.get(R.string.pugpig_title_account), SettingsMenu.ItemType.header, currentSection);
            String subtitle = PPStringUtils.get(R.string.pugpig_subtitle_account);
            if(!subtitle.isEmpty()) {
                menu.add(1, "account_subtitle", subtitle, SettingsMenu.ItemType.subheader, currentSection);
            }
        }
    }

    /**
     * "Class" wins over "Action". If the class name does not resolve to a BaseFragment subclass,
     * the method returns false without trying the action, and the caller falls back to its default
     * item.
     */
    private static boolean addCustomAuthorisation(SettingsMenu menu, Dictionary providerConfig, int index, boolean loggedIn) {
        final String customAction = providerConfig.stringForKey("Action");
        final String customClass = providerConfig.stringForKey("Class");
        if (customClass != null) {
            String customClassTrimmed = customClass.trim();
            Class cls = PPCustomClassHelper.classFromName(customClassTrimmed,
                    "com.altero.pugpig.products.settings.fragments",
                    BaseFragment.class);
            if (cls != null) {
                String title = null;
                if(loggedIn) {
                    // A logged-in user sees "Logged In Title" when it is set and non-empty,
                    // otherwise "Title".
                    title = providerConfig.stringForKey("Logged In Title");
                }
                if(title==null || title.isEmpty()) {
                    title = providerConfig.stringForKey("Title");
                }
                menu.add(StringUtils.machineFormat("settings_custom_%s:%s", customClassTrimmed, index),
                        title,
                        SettingsMenu.Section.account);
                return true;
            }
        } else if (customAction != null) {
            String title = providerConfig.stringForKey("Title");
            menu.add(StringUtils.machineFormat("settings_customaction_%s", customAction),
                    title,
                    SettingsMenu.Section.account);
            return true;
        }
        return false;
    }

    /**
     * Probes the app assets for numbered pages named after the section, such as "settings_1.html",
     * "settings_2.html" and so on. It stops at the first file that fails to open. If pages 1 and 2
     * exist, two items are added and the loop ends when page 3 throws. Sections other than
     * settings and account add nothing.
     */
    private static void addCustomPageMenuOptions(SettingsMenu menu, SettingsMenu.Section currentSection) {
        String section = currentSection.toString();

        int titleResourceId = 0;
        switch (currentSection) {
            case settings:
                titleResourceId = R.string.pugpig_title_settings;
                break;
            case account:
                titleResourceId = R.string.pugpig_title_account;
                break;
            default:
                return;
        }

        // iterate through and see what custom pages are contained in the bundle
        boolean keepTrying = true;
        int count = 1;
        while (keepTrying) {
            String filename = StringUtils.machineFormat("%s_%d.html", section, count);
            try {
                Application.assets().open(filename);
                menu.add(StringUtils.machineFormat("settings_webcontent_%d", count),
                        PPStringUtils.getLocalizedStringIndexed(titleResourceId, count),
                        currentSection);
            } catch (IOException e) {
                keepTrying = false;
            }
            count++;
        }
    }

    /**
     * The header and the general item are always present. Providers with neither a resolvable
     * class nor an action are skipped. The privacy item appears only when the analytics
     * configuration has at least one key.
     */
    private static void addSettingsItems(SettingsMenu menu) {
        SettingsMenu.Section currentSection = SettingsMenu.Section.settings;
        menu.add("settings_header", PPStringUtils.get(R.string.pugpig_title_settings), SettingsMenu.ItemType.header, currentSection);

        String subtitle = PPStringUtils.get(R.string.pugpig_subtitle_settings);
        if(!subtitle.isEmpty()) {
            menu.add("settings_subtitle", subtitle, SettingsMenu.ItemType.subheader, currentSection);
        }

        menu.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general), currentSection);

        ArrayList<Dictionary> customSettings = PPConfig.sharedConfig().settingsProviders();
        if(customSettings != null) {
            for(Dictionary items : customSettings) {
                final String customAction = items.stringForKey("Action");
                final String customClass = items.stringForKey("Class");
                String id = null;

                if (customClass != null) {
                    String customClassTrimmed = customClass.trim();
                    Class cls = PPCustomClassHelper.classFromName(customClassTrimmed,
                            "com.altero.pugpig.products.settings.fragments",
                            BaseFragment.class);
                    if (cls != null) {
                        id = StringUtils.machineFormat("settings_custom_%s", customClassTrimmed);
                    } else {
                        continue;
                    }
                } else if (customAction != null) {
                    id =StringUtils.machineFormat("settings_customaction_%s", customAction);
                } else {
                    continue;
                }

                String title = items.stringForKey("Title");
                menu.add(id, title, currentSection);
            }
        }

        addCustomPageMenuOptions(menu, currentSection);

        boolean enablePrivacy = (PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0);
        if(enablePrivacy) {
            menu.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy), currentSection);
        }
    }

    /**
     * Keeps the settings-section items, clears the menu, rebuilds the account section and appends
     * the kept items back. This keeps account entries ahead of settings entries without re-reading
     * the settings configuration. The list fragment is then told to refresh.
     */
    private void authChangeNotification() {
        ArrayList<SettingsMenu.Item> restoreItems = new ArrayList<>();
        for(SettingsMenu.Item item : settingsMenu.list()) {
            if(item.section.equals(SettingsMenu.Section.settings)) {
                restoreItems.add(item);
            }
        }
        settingsMenu.clear();

        addAccountItems(settingsMenu);

        for(SettingsMenu.Item item : restoreItems) {
            settingsMenu.add(item);
        }

        ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list)).dataChanged();
    }

    private void startDetailActivity(String itemId) {
        // Request code 0 is what onActivityResult checks. A detail activity that returns RESULT_OK
        // closes this screen too.
        Intent detailIntent = new Intent(this, DetailViewController.class);
        detailIntent.putExtra("item_id", itemId);
        detailIntent.putExtra("parent_activity", "/" + PPStringUtils.get(R.string.pugpig_title_settings));
        detailIntent.putExtra("Title", settingsMenu.get(itemId).content);
        startActivityForResult(detailIntent, 0);
    }

    @Override
    public boolean hasHandledBackPress() {
        finish();
        return true;
    }

    @Override
    public void init () {
        super.init();

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

        setOnBackPressedHandler(this);

        // Clearing first avoids duplicates if init runs again. Account items are added before
        // settings items, and authChangeNotification relies on that order.
        settingsMenu.clear();
        addAccountItems(settingsMenu);
        addSettingsItems(settingsMenu);

        // The observer is registered under the method name "authChangeNotification" and removed
        // again in viewDidUnload.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public SettingsMenu menuItems() {
        return settingsMenu;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            finish();
        }
    }

    @Override
    public void onItemSelected(String itemId) {
        if (itemId.startsWith("settings_customaction_")) {
            PPBrowserHelper.openURL(URLUtils.URLWithString(itemId.substring(22)));
            return;
        }

        if (mTwoPane) {
            // The detail pane's fragment is replaced, and the list highlights the same id so
            // selection and content stay in step.
            Fragment fragment = FragmentHelper.createFragment(itemId);
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, fragment).commit();
            ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list)).setActivatedItemId(itemId);
        } else {
            startDetailActivity(itemId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always display the splash screen
        ((AppDelegate)Application.delegate()).showSplashScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The navigation bar may be absent from the layout, so the tab is only selected when it is
        // found.
        BottomNavigationView navigationBar = (BottomNavigationView)findViewById(R.id.navigationbar);
        if(navigationBar!=null) {
            navigationBar.setSelectedTab("settings");
        }

        // The screen name is only reported in single-pane mode.
        if (!mTwoPane) {
            KGAnalyticsManager.sharedInstance().setScreen("/" + PPStringUtils.get(R.string.pugpig_title_settings));
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);

        // A missing index reads as -1, and a missing title as null.
        int menuOptionIndex = newIntent.getIntExtra(SettingsViewController.MENU_OPTION_INDEX, -1);
        String menuOptionTitle = newIntent.getStringExtra(SettingsViewController.MENU_OPTION_TITLE);

        List<SettingsMenu.Item> menuItems = settingsMenu.cells();
        if (menuItems.isEmpty()) {
            return;
        }

        // Prefer menu option title to index
        if (!TextUtils.isEmpty(menuOptionTitle)) {
            for (SettingsMenu.Item item : menuItems) {
                if (menuOptionTitle.equalsIgnoreCase(item.content)) {
                    onItemSelected(item.id);
                    return;
                }
            }
        }

        // An index past the end falls back to the first cell. On tablets a missing index also
        // picks the first cell so the detail pane is not left empty. For example, with five cells,
        // index 7 becomes 0. On a phone, -1 stays -1 and nothing opens.
        if ((menuOptionIndex >= menuItems.size()) || (mTwoPane && (menuOptionIndex == -1))) {
            menuOptionIndex = 0;
        }

        // Any other negative index opens nothing.
        if ((menuOptionIndex >= 0) && (menuOptionIndex < menuItems.size())) {
            SettingsMenu.Item item = menuItems.get(menuOptionIndex);
            if (item != null) {
                onItemSelected(item.id);
            }
        }
    }

    @Override
    public void viewDidLoad () {
        super.viewDidLoad();

        // An empty menu at this point shows the splash screen instead.
        if (settingsMenu.size() == 0) {
            ((AppDelegate) Application.delegate()).showSplashScreen();
        }

        PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(R.id.container);
        if(_container!=null) {
            _container.setBackgroundColor(theme.settingsBackgroundColor());
            // The root view is coloured as well, so areas outside the container match the settings
            // background.
            _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        if (mTwoPane) {
            ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list)).setActivateOnItemClick(true);

            int borderColor = theme.colorForKey("Settings.Menu.BorderColor");
            // The separator line stays hidden when the theme returns exactly 0x00010101 for the
            // border colour key.
            if(borderColor!=0x00010101) {
                View separatorLine = (View)findViewById(R.id.separator_line);

                separatorLine.setBackgroundColor(borderColor);
                separatorLine.setVisibility(View.VISIBLE);
            }
        }

        if (!PPConfig.sharedConfig().hasTabOfType("settings")) {
            // no settings tab: drop the list margins and show the own toolbar
            View settingsList = findViewById(R.id.settings_list);
            // The cast assumes the list's parent is a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)settingsList.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            settingsList.setLayoutParams(layoutParams);

            PPToolbar toolbar = (PPToolbar)findViewById(R.id.settings_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            // Only the "back" action is handled here. Other toolbar actions return false.
            toolbar.setDelegate(provider -> {
                switch (provider) {
                    // toolbar back button closes the settings
                    case "back":
                        finish();
                        return true;

                    default:
                        return false;
                }
            });
        }

        // Runs after the list fragment and panes exist, because onItemSelected needs them in
        // two-pane mode.
        setIntent(getIntent());
    }

    @Override
    public void viewDidUnload () {
        super.viewDidUnload();

        // Matches the registration in init(), so no auth-change callback reaches a screen that has
        // been torn down.
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    @Override
    public void willRotateToInterfaceOrientation(int orientation) {
        super.willRotateToInterfaceOrientation(orientation);

        // Uses the container found in viewDidLoad, so the resize applies to the same view that was
        // coloured there.
        PPWindowUtils.resizeContainerForSystemBars(_container, orientation);
    }
}
