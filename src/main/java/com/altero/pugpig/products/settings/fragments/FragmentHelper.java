/*
 * Maps settings item ids to fragments and applies the current PPTheme to a settings view tree.
 * createFragment recognises fixed ids and prefixes, builds custom fragments by class name, and
 * stores the id in the arguments bundle that BaseFragment.onCreate reads back.
 * styleSettingsElements walks the view tree recursively. It hides the title inside a
 * DetailViewController and sets the background, then restyles edit fields, labels and switches
 * with the theme font, keeping each view's typeface style and its size relative to the default.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.TextViewLinkHandler;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Fragment helper for loading the appropriate fragment for each detail view item.
 */
public class FragmentHelper {

    public static final String PARENT_ACTIVITY = "parent_activity";
    /**
     * Bundle key shared with BaseFragment.onCreate for passing the item id.
     */
    public static final String ARG_ITEM_ID = "item_id";

    public static Fragment createFragment(String item_id) {
        Fragment fragment = null;

        if (item_id != null) {
            // Only the existing-subscribers and web content ids match by prefix, so they may carry
            // suffixes; the purchases, general and privacy ids must match exactly.
            if (item_id.startsWith("account_existing_subscribers")) {
                fragment = new AccountSubscriptionsFragment();
            } else if ("account_inapp_purchases".equals(item_id)) {
                fragment = new AccountPurchasesFragment();
            } else if ("settings_general".equals(item_id)) {
                fragment = new SettingsGeneralFragment();
            } else if ("settings_privacy".equals(item_id)) {
                fragment = new SettingsPrivacyFragment();
            } else if (item_id.startsWith("settings_webcontent_")) {
                fragment = new SettingsWebContentFragment();
            } else if (item_id.startsWith("settings_custom_")) {
                // The text after the prefix and before any colon is the class name. For example,
                // "settings_custom_MyFragment:x" gives "MyFragment", which is resolved against
                // this package with BaseFragment as the expected type.
                String className = item_id.substring("settings_custom_".length()).split(":")[0];
                fragment = PPCustomClassHelper.instanceFromName(className,
                        "com.altero.pugpig.products.settings.fragments",
                        BaseFragment.class);
            }
        }

        // A null id, an unrecognised id or a null result from PPCustomClassHelper yields a plain
        // BaseFragment. Only a recognised fragment receives the item id argument.
        if (fragment == null) {
            PPLog.Log("Could not create fragment for %s", item_id);
            fragment = new BaseFragment();
        } else {
            Bundle arguments = new Bundle();
            arguments.putString(ARG_ITEM_ID, item_id);
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    /**
     * Loop through all children to style them in the current theme
     */
    public static void styleSettingsElements(ViewGroup parent) {

        // The title view is hidden only when the context is a DetailViewController; elsewhere it
        // stays visible and is styled like any other label.
        TextView titleView = (TextView) parent.findViewById(R.id.settings_title);

        if (parent.getContext() instanceof DetailViewController && titleView != null) {
            titleView.setVisibility(View.GONE);
        }

        PPTheme theme = PPTheme.currentTheme();
        parent.setBackgroundColor(theme.settingsBackgroundColor());

        Font themeFont = theme.fontForKey("Settings.Font");

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            // Spinners are not recursed into, so their item views keep their own look. EditText is
            // tested before the general TextView branch because it is itself a TextView.
            if (view instanceof ViewGroup && !(view instanceof Spinner)) {
                styleSettingsElements((ViewGroup) view);
            } else if (view instanceof EditText) {
                EditText edit = (EditText) view;

                // The bold or italic style set in the layout is kept, so the theme replaces only
                // the font family.
                int existingStyle = 0;
                if (edit.getTypeface() != null) {
                    existingStyle = edit.getTypeface().getStyle();
                }

                float defaultSize = 16.0f;
                // The ratio keeps the layout's size relative to a 16-unit default. For example, if
                // the default scales to 32px and the field is 48px, the ratio is 1.5, and a theme
                // size of 14 becomes 21px.
                float ratio = edit.getTextSize() / theme.scaleToDisplaySize(defaultSize);

                PPTheme.styleEditText(edit, "Settings.TextField.", existingStyle, themeFont.size, theme.settingsBackgroundColor());
                // These calls run after styleEditText, so the kept style and the scaled size are
                // what the field ends with.
                edit.setTypeface(themeFont.typeface, existingStyle);
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeFont.size * ratio);

                TransformationMethod transform = edit.getTransformationMethod();
                // Only non-password fields are forced to one line, because setSingleLine would
                // replace a password field's transformation method.
                if (transform == null || !(transform instanceof PasswordTransformationMethod)) {
                    edit.setSingleLine();
                }
            } else if (view instanceof TextView && !(view instanceof Button)) {
                TextView textView = (TextView) view;

                int existingStyle = 0;
                if (textView.getTypeface() != null) {
                    existingStyle = textView.getTypeface().getStyle();
                }

                // theme applied
                textView.setTextColor(theme.settingsTextColor());
                textView.setLinkTextColor(theme.settingsLinkTextColor());

                float defaultSize = 16.0f;
                float ratio = textView.getTextSize() / theme.scaleToDisplaySize(defaultSize);

                textView.setTypeface(themeFont.typeface, existingStyle);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, themeFont.size * ratio);
                // Link taps in every label go to PPBrowserHelper; a URL that URLUtils cannot parse
                // is ignored.
                textView.setMovementMethod(new TextViewLinkHandler() {
                    @Override
                    public void onLinkClick(String url) {
                        URL parsedUrl = URLUtils.URLWithString(url);
                        if (parsedUrl != null) {
                            PPBrowserHelper.openURL(parsedUrl);
                        }
                    }
                });
            } else if (view instanceof Switch) {
                // A Switch reaches this branch because it is a Button, which the TextView branch
                // skips.
                Switch switchView = (Switch) view;
                theme.styleSwitch(switchView, "Settings");
            }
        }
    }
}
