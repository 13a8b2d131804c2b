/*
 * Base for the settings detail fragments. A subclass supplies its layout through init.
 * onCreateView passes that layout to FragmentHelper's shared theming and then to the postStyling
 * hook. The item id that onCreate reads from the arguments drives analytics: each resume reports a
 * screen whose page is the settings title and whose section comes from the host activity, the item
 * id or the host's menu item. dismissSettings closes the host activity with an OK result, or asks
 * the app delegate to return to the document picker when no activity is attached.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsMenu;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class BaseFragment extends Fragment {

    /**
     * Copied from the arguments under FragmentHelper.ARG_ITEM_ID in onCreate; it stays null when
     * that key is absent.
     */
    String mItemId;

    /**
     * Subclasses override this to inflate and fill their own layout, and the returned root is what
     * onCreateView styles and returns.
     */
    ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey(FragmentHelper.ARG_ITEM_ID)) {
            mItemId = getArguments().getString(FragmentHelper.ARG_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Theming runs after init so that it reaches every inflated child, and postStyling runs
        // last so that subclass adjustments are not overwritten by the theme.
        ViewGroup layout = init(inflater, container);
        FragmentHelper.styleSettingsElements(layout);
        postStyling(layout);
        return layout;
    }

    /**
     * Hook for changes that must survive the theme pass; empty by default.
     */
    void postStyling(ViewGroup rootView) { }

    /*
     * Analytics
     */

    @Override
    public void onResume() {
        super.onResume();
        // Reporting on every resume means that coming back to this fragment sets the analytics
        // screen again.
        trackScreen();
    }

    private void trackScreen() {
        FragmentActivity activity = getActivity();
        boolean isTablet = (activity instanceof DetailViewController);
        boolean isStandaloneLogin = (activity instanceof LoginModalActivity);

        String page = PPStringUtils.get(R.string.pugpig_title_settings);
        String pageSection = null;

        if (isTablet) {
            pageSection = ((DetailViewController)activity).title();
        }

        // The item id is used only when a tablet host gave no title, or when the host is the
        // standalone login. For example, "settings_webcontent_2" splits into three tokens, and its
        // last token "2" picks the indexed settings title.
        if (pageSection == null && (isStandaloneLogin || isTablet)) {
            if (mItemId.contains("settings_general")) {
                pageSection = PPStringUtils.get(R.string.pugpig_title_settings_general);
            } else if (mItemId.contains("settings_webcontent") || mItemId.contains("settings_webcontent")) {
                int len = mItemId.split("_").length;
                pageSection = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, mItemId.split("_")[len-1].toLowerCase(Locale.getDefault()));
            } else if (mItemId.contains("settings_privacy")) {
                pageSection = PPStringUtils.get(R.string.pugpig_title_settings_privacy);
            } else if (mItemId.contains("account_existing_subscribers")) {
                pageSection = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
            } else if (mItemId.contains("account_inapp_purchases")) {
                pageSection = PPStringUtils.get(R.string.pugpig_title_account_appstore);
            }
        }

        // A Callbacks host's menu item for this id overrides any section chosen above, using the
        // item's string form.
        if (activity instanceof Callbacks) {
            SettingsMenu.Item thisItem = ((Callbacks)activity).menuItems().get(mItemId);
            if (thisItem != null) {
                pageSection = thisItem.toString();
            }
        }

        // An empty string, never null, is passed to setScreen.
        if (pageSection == null) {
            pageSection = "";
        }

        KGAnalyticsManager.sharedInstance().setScreen(page, pageSection);
    }

    /*
     * Dismiss
     */

    void dismissSettings() {
        // RESULT_OK is set before finish so the calling activity sees that settings ended
        // normally.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            ((AppDelegate) Application.delegate()).returnToDocumentPicker();
        }
    }
}
