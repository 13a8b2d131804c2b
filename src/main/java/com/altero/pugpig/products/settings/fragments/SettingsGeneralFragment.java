/*
 * Builds the General settings screen in code as a padded vertical list inside a scroll view. Each
 * control reads its current value from the app delegate and writes changes back to it. Switches
 * and spinners come from small helpers that take a string key, a default text and a callback run
 * with the new value. The archive spinner offers Never (0) plus the config's durations in days.
 * The country spinner, shown only in development mode and only when the feeds name country codes,
 * offers Automatic (null) plus those codes. Both spinner callbacks act only when the chosen value
 * differs from the stored one.
 */
package com.altero.pugpig.products.settings.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The General settings: automatic downloads over Wi-Fi and over mobile data, how long a downloaded edition is kept
 * unread before it is archived, in development mode the country that picks the OPDS feed, and the reset where the
 * config's Features allow it. Its views are made here; their texts are strings looked up by name, with defaults.
 */
public class SettingsGeneralFragment extends BaseFragment {
    /**
     * Day counts are multiplied by this to give the millisecond durations that getDurationString
     * formats. It is long so the product does not overflow: 30 days gives 2,592,000,000, past the
     * int maximum.
     */
    private static final long dayMilliseconds = 24L * 60 * 60 * 1000;

    /**
     * Asks Application for the delegate on every call; the callbacks below call it again each time
     * they run.
     */
    private AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        final Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Sixteen density-independent units of padding on every side, turned into pixels by the
        // theme.
        int padding = (int) PPTheme.currentTheme().scaleToDisplayDensity(16);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setId(R.id.settings_title);
        // Unlike the other texts, which are looked up by key with a default, the title comes from
        // a string resource.
        PPStringUtils.setTextView(R.string.pugpig_title_settings_general, title);
        layout.addView(title);

        // Automatic downloads
        addHeader(layout, "pugpig_title_settings_automaticdownloads", "Automatic downloads");
        // Each switch writes its new state straight to the delegate on every toggle.
        addSwitch(layout, "pugpig_label_settings_wifidownloads", "Over Wi-Fi", appDelegate().allowWifiAutomaticDownloads(), new RunnableWith<Boolean>() {
            public void run(Boolean checked) {
                appDelegate().setAllowWifiAutomaticDownloads(checked);
            }
        });
        addSwitch(layout, "pugpig_label_settings_mobiledownloads", "Over mobile data", appDelegate().allowMobileAutomaticDownloads(), new RunnableWith<Boolean>() {
            public void run(Boolean checked) {
                appDelegate().setAllowMobileAutomaticDownloads(checked);
            }
        });

        // Automatic archive: never, or after each of the config's durations (in days)
        final ArrayList<Integer> durations = new ArrayList<Integer>();
        ArrayList<String> durationLabels = new ArrayList<String>();
        // Index 0 is always 0 days, labelled Never; durations and durationLabels stay in step, one
        // label per value.
        durations.add(0);
        durationLabels.add(StringUtils.getLocalizedString("pugpig_label_settings_autoarchive_never", "Never"));
        for (int duration : PPConfig.sharedConfig().autoArchiveDurations()) {
            durations.add(duration);
            durationLabels.add(PPStringUtils.getDurationString(duration * dayMilliseconds));
        }
        // A stored duration that the config does not offer is appended so the spinner can still
        // show it. With config [7, 30] and a stored 45, durations becomes [0, 7, 30, 45]; without
        // this, indexOf would give -1 as the selection.
        if (!durations.contains(appDelegate().autoArchiveDuration())) {
            durations.add(appDelegate().autoArchiveDuration());
            durationLabels.add(PPStringUtils.getDurationString(appDelegate().autoArchiveDuration() * dayMilliseconds));
        }
        addHeader(layout, "pugpig_title_settings_autoarchive", "Archive editions not read for");
        addSpinner(layout, durationLabels, durations.indexOf(appDelegate().autoArchiveDuration()), new RunnableWith<Integer>() {
            public void run(Integer index) {
                // Only a real change is saved and followed by clearOldEditions, so a call for the
                // item already chosen does nothing.
                if (durations.get(index) != appDelegate().autoArchiveDuration()) {
                    appDelegate().setAutoArchiveDuration(durations.get(index));
                    appDelegate().clearOldEditions();
                }
            }
        });

        // Country: the codes that the OPDS feeds' Autoselect Conditions name
        final ArrayList<String> countryCodes = feedCountryCodes();
        // The country choice appears only in development mode, and only if some feed's conditions
        // name at least one code.
        if (PPConfig.isDevelopmentMode() && !countryCodes.isEmpty()) {
            ArrayList<String> countryLabels = new ArrayList<String>();
            // A Locale with an empty language and the code as its region gives the country's
            // display name in the device language, e.g. GB gives United Kingdom in English.
            for (String countryCode : countryCodes)
                countryLabels.add(new Locale("", countryCode).getDisplayCountry());
            // A null at index 0 stands for Automatic, inserted in both lists so that codes and
            // labels stay in step.
            countryCodes.add(0, null);
            countryLabels.add(0, StringUtils.getLocalizedString("pugpig_label_settings_country_automatic", "Automatic"));
            addHeader(layout, "pugpig_title_settings_country", "Country");
            // A null forced code finds the null at index 0. A forced code that no feed names gives
            // -1, which max turns into 0, Automatic.
            addSpinner(layout, countryLabels, Math.max(0, countryCodes.indexOf(appDelegate().activeForcedNetworkCountryCode())), new RunnableWith<Integer>() {
                public void run(Integer index) {
                    String countryCode = countryCodes.get(index);
                    // Null-aware comparison: the forced code is set only when the choice differs
                    // from it, including a change to or from Automatic (null).
                    if (countryCode == null ? appDelegate().activeForcedNetworkCountryCode() != null : !countryCode.equals(appDelegate().activeForcedNetworkCountryCode()))
                        appDelegate().setActiveForcedNetworkCountryCode(countryCode);
                }
            });
        }

        // Reset
        if (PPConfig.sharedConfig().enableReset()) {
            // Present only when the config enables reset; a tap resets the app through the
            // delegate.
            Button resetButton = new Button(context);
            resetButton.setText(StringUtils.getLocalizedString("pugpig_button_settings_reset", "Reset app"));
            PPTheme.currentTheme().styleButtonWithName(resetButton, "Settings.ResetButton", PPTheme.currentTheme().settingsBackgroundColor());
            resetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appDelegate().reset();
                }
            });
            layout.addView(resetButton);
        }

        // The list sits in a scroll view so it can run past the screen's height.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Collects, in first-seen order and without repeats, each separate run of two capital letters
     * in the endpoints' Autoselect Conditions. For example, conditions "GB IE" and "IE FR" give
     * [GB, IE, FR]; no endpoints, or none with conditions, gives an empty list.
     */
    private static ArrayList<String> feedCountryCodes() {
        ArrayList<String> countryCodes = new ArrayList<String>();
        ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        if (endpoints != null)
            for (Dictionary endpoint : endpoints) {
                String conditions = endpoint.stringForKey("Autoselect Conditions");
                // Missing conditions are matched as an empty string, which adds nothing.
                Matcher matcher = Pattern.compile("\\b[A-Z]{2}\\b").matcher(conditions != null ? conditions : "");
                while (matcher.find())
                    if (!countryCodes.contains(matcher.group()))
                        countryCodes.add(matcher.group());
            }
        return countryCodes;
    }

    private static void addHeader(LinearLayout layout, String key, String defaultText) {
        TextView header = new TextView(layout.getContext());
        header.setText(StringUtils.getLocalizedString(key, defaultText));
        header.setTypeface(null, Typeface.BOLD);
        // Top padding separates each header from the control above it.
        header.setPadding(0, (int) PPTheme.currentTheme().scaleToDisplayDensity(16), 0, 0);
        layout.addView(header);
    }

    private static void addSwitch(LinearLayout layout, String key, String defaultText, boolean checked, final RunnableWith<Boolean> onChange) {
        Switch switchView = new Switch(layout.getContext());
        switchView.setText(StringUtils.getLocalizedString(key, defaultText));
        switchView.setTextOn(PPStringUtils.get(R.string.app_yes));
        switchView.setTextOff(PPStringUtils.get(R.string.app_no));
        switchView.setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state does not call
        // onChange.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> onChange.run(isChecked));
        layout.addView(switchView);
    }

    private static void addSpinner(LinearLayout layout, ArrayList<String> labels, int selection, final RunnableWith<Integer> onSelect) {
        Spinner spinner = new Spinner(layout.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(layout.getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The selection is set before the listener is attached, without animation; the callers'
        // comparisons make a call for the preset item harmless.
        spinner.setSelection(selection, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the labels, which each caller keeps in step with its own
                // list of values.
                onSelect.run(position);
            }

            // Clearing the selection needs no action.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout.addView(spinner);
    }
}
