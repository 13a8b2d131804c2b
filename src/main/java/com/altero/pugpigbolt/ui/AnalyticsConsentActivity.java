/*
 * Shows the consent screen's localised title, a body with tappable links and the switch, themed
 * from App.getTheme. Each switch change is applied at once through setTracking. setTracking
 * compares the value with the dispatcher's current state, so a repeated value does nothing, and it
 * sends the toggle event before or after setEnabled depending on the direction.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

/**
 * The analytics tracking consent (/c/analyticstracking): the switch turns the analytics providers on or off
 * (AnalyticsDispatcher.setEnabled, which the dispatcher keeps in the user defaults), confirm closes.
 */
public class AnalyticsConsentActivity extends BaseActivity {

    private ActivityAnalyticsConsentBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_analytics_consent);
        binding.setTheme(theme);

        ThemeUtils.themeStatusBar(getWindow(), theme.getAnalytics_consent_background_colour());
        ThemeUtils.themeSwitch(binding.trackingToggle, theme.getAnalytics_consent_toggle_onTint(), theme.getAnalytics_consent_toggle_offTint());

        // Every text comes from the named localisable strings rather than from the layout.
        binding.analyticsConsentTitle.setText(StringUtils.getNamedLocalisableString("analytics_consent_title"));
        binding.analyticsConsentBody.setText(MarkdownLinkParser.spannedStringFromMarkdownString(this,
                new App.DeepLinkSource("AnalyticsConsent"),
                StringUtils.getNamedLocalisableString("analytics_consent_body"),
                MarkdownLinkParser.LinkBehaviour.app,
                theme.getAnalytics_consent_body_linkColour()));
        // Without LinkMovementMethod, the link spans from the markdown text would show but would
        // not respond to taps.
        binding.analyticsConsentBody.setMovementMethod(LinkMovementMethod.getInstance());
        binding.trackingToggle.setText(StringUtils.getNamedLocalisableString("analytics_consent_switch"));
        binding.trackingConfirm.setText(StringUtils.getNamedLocalisableString("analytics_consent_confirm"));

        // The switch is set to the current state before the listener is attached, so this initial
        // setChecked does not call setTracking.
        binding.trackingToggle.setChecked(App.getAnalytics().isEnabled());
        binding.trackingToggle.setOnCheckedChangeListener((button, isChecked) -> setTracking(isChecked));

        // Confirm only closes the screen, because the choice was already applied when the switch
        // moved.
        binding.trackingConfirm.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported on every resume, not only when it is created.
        App.getAnalytics().setScreen(this, "/AnalyticsTracking", null, null);
    }

    private void setTracking(boolean enabled) {
        final AnalyticsDispatcher analytics = App.getAnalytics();
        // An unchanged value sends no event and makes no setEnabled call, for example when the
        // listener fires with the value the dispatcher already holds.
        if (analytics.isEnabled() == enabled) {
            return;
        }

        // The toggle event is only sent while tracking is on: before turning it off, after turning it on.
        if (!enabled) {
            analytics.trackAnalyticsTrackingToggled(false);
        }
        analytics.setEnabled(enabled);
        if (enabled) {
            analytics.trackAnalyticsTrackingToggled(true);
        }
    }
}
