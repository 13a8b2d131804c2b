/*
 * Shows the privacy policy text and, when configured, an analytics opt-out switch. init fills the
 * title, policy heading and HTML copy from string resources and hides the heading and copy when
 * they come out empty. The switch appears only if opt-out is enabled in PPConfig and at least one
 * analytics dictionary has keys. The switch's state is stored inverted as the
 * "KGAnalyticsManagerDisabled" flag in UserDefaults, and each toggle also records an opt-in or
 * opt-out event for the current screen.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsPrivacyFragment extends BaseFragment {

    private void analyticsSwitched(boolean checked) {

        // Analytics is enabled before tracking on opt-in and disabled only after tracking on
        // opt-out, so the event for either change is sent while the manager is on.
        if (checked) { // First, enable if it needs to be enabled
            KGAnalyticsManager.sharedInstance().setEnabled(true);
        }

        UserDefaults defaults = new UserDefaults();
        // The flag holds the negated switch state, and savedAnalyticsIsEnabled negates it back;
        // synchronize persists the value.
        defaults.setBool(!checked, "KGAnalyticsManagerDisabled");
        defaults.synchronize();

        // Now, log the state (if enabled)
        ArrayList<String> dimensions = new ArrayList<>();
        dimensions.add(checked ? "State:Opted In" : "State:Opted Out");
        KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", dimensions);

        if (!checked) {
            KGAnalyticsManager.sharedInstance().setEnabled(false);
        }
    }

    private boolean savedAnalyticsIsEnabled() {
        UserDefaults defaults = new UserDefaults();
        return !defaults.boolForKey("KGAnalyticsManagerDisabled");
    }

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.settings_privacy, container, false);

        PPStringUtils.setTextView(R.string.pugpig_title_settings_privacy, layout.findViewById(R.id.settings_title));

        // Load policy copy

        TextView policyLabel = (TextView)layout.findViewById(R.id.policy_label);

        PPStringUtils.setTextView(R.string.pugpig_title_privacy, policyLabel);

        // An empty policy heading is hidden so it leaves no blank row; the copy below gets the
        // same check.
        if (policyLabel.getText() == null || policyLabel.getText().equals("")) {
            policyLabel.setVisibility(View.GONE);
        }

        TextView copyLabel = (TextView)layout.findViewById(R.id.policy_copy);
        PPStringUtils.setHTML(R.string.pugpig_copy_privacy, copyLabel);

        if (copyLabel.getText() == null || copyLabel.getText().equals("")) {
            copyLabel.setVisibility(View.GONE);
        }

        // Analytics Settings

        boolean analyticsEnabled = PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0 || PPConfig.sharedConfig().aggregateAnalyticsDictionary().allKeys().size() > 0;

        // The opt-out controls stay at their layout default unless opt-out is enabled and some
        // analytics is configured; only then are they made visible.
        if (PPConfig.sharedConfig().enableAnalyticsOptOut() && analyticsEnabled) {
            TextView analyticsLabel = (TextView)layout.findViewById(R.id.analytics_label);
            PPStringUtils.setTextView(R.string.pugpig_title_analytics, analyticsLabel);
            analyticsLabel.setVisibility(View.VISIBLE);

            Switch analyticsSwitch = (Switch)layout.findViewById(R.id.analytics_toggle);
            analyticsSwitch.setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so restoring the saved
            // value does not call analyticsSwitched.
            analyticsSwitch.setChecked(savedAnalyticsIsEnabled());
            analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    analyticsSwitched(isChecked);
                }
            });
            analyticsSwitch.setTextOn(PPStringUtils.get(R.string.app_yes));
            analyticsSwitch.setTextOff(PPStringUtils.get(R.string.app_no));


            TextView analyticsCopy = (TextView)layout.findViewById(R.id.analytics_copy);
            PPStringUtils.setHTML(R.string.pugpig_copy_analytics, analyticsCopy);
            analyticsCopy.setVisibility(View.VISIBLE);
        }

        return layout;
    }
}
