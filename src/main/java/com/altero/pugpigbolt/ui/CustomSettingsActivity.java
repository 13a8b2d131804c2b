/*
 * Builds an internal settings screen in which onCreate wires each control once. Current values for
 * the admin code, configuration mode and log level are read from App. Rows whose provider is
 * absent are hidden: the consent provider, the push dispatcher, and an ad provider that is missing
 * or cannot debug. Most actions take effect on tap. The admin code is stored only in onPause, and
 * only when the trimmed text differs from the stored value. Every message shown is a localisation
 * key resolved by the toast helper.
 */
package com.altero.pugpigbolt.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.UpgradeCheck;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.work.BoltWorker;

/**
 * Internal settings, opened by five taps on the settings version row: the admin code (sent as x-pugpig-admin-code
 * from the next start), configuration mode (follow the latest rather than the active configuration), the log level,
 * clearing the cache, forcing the background download, a forced crash, a consent reset, the push identifier,
 * a test notification and the ad provider's debug screen.
 */
public class CustomSettingsActivity extends BaseActivity {

    /**
     * A single fixed id is passed with every test notification this screen posts.
     */
    private static final int TEST_NOTIFICATION_ID = 102;

    private ActivityCustomSettingsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_custom_settings);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);

        ThemeUtils.themeStatusBar(getWindow(), theme.getSettings_toolbar_backgroundColour());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(BoltTheme.styledStringWithFont(StringUtils.getNamedLocalisableString("custom_settings_title"), theme.getSettings_toolbar_titleFont()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), theme.getSettings_toolbar_tintColour()));

        binding.adminCodeInput.setText(App.getAdminModeCode());

        // The saved state is applied before the listener is attached, so restoring it does not
        // schedule a properties update.
        binding.configurationMode.setChecked(App.isConfigurationModeActive());
        binding.configurationMode.setOnCheckedChangeListener((button, isChecked) -> {
            App.setConfigurationModeActive(isChecked);
            // Each toggle schedules a properties update so the chosen mode is picked up.
            UpgradeCheck.schedulePropertiesUpdate();
        });

        bindLogLevel();

        binding.clearCache.setOnClickListener(v -> clearCache());

        binding.forceBackgroundDownload.setOnClickListener(v -> {
            BoltWorker.forceBackgroundUpdate();
            toast("custom_settings_background_download_started");
        });

        // The exception is thrown from the click handler and is not caught, so it stops the app on
        // the main thread.
        binding.forceCrash.setOnClickListener(v -> {
            throw new RuntimeException("Crash forced from the custom settings");
        });

        final ConsentProvider consentProvider = App.INSTANCE.consentProvider;
        // The button is hidden when there is no provider. Although the listener is still set, it
        // cannot be tapped, so the null provider is never used.
        binding.consentResetButton.setVisibility(consentProvider != null ? View.VISIBLE : View.GONE);
        binding.consentResetButton.setOnClickListener(v -> resetConsent(consentProvider));

        final Push push = App.getAnalytics().pushDispatcher;
        binding.pushIdentifierButton.setVisibility(push != null ? View.VISIBLE : View.GONE);
        binding.pushIdentifierButton.setOnClickListener(v -> copyPushIdentifier(push));

        binding.testNotification.setOnClickListener(v -> showTestNotification());

        final AdProvider adProvider = App.getAdProvider();
        // The button is visible only when the provider exists and canDebug() is true, so
        // adProvider is non-null whenever the lambda runs.
        binding.adDebugModeButton.setVisibility(adProvider != null && adProvider.canDebug() ? View.VISIBLE : View.GONE);
        binding.adDebugModeButton.setOnClickListener(v -> adProvider.debug(this));

        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The admin code goes into the downloader's headers when the app starts.
        final String adminCode = binding.adminCodeInput.getText() != null ? binding.adminCodeInput.getText().toString().trim() : "";
        // Only a change is saved and logged. The log line says "set" or "cleared" and never
        // includes the code itself.
        if (!adminCode.equals(App.getAdminModeCode())) {
            App.setAdminModeCode(adminCode);
            App.getLog().i("Admin code %s", TextUtils.isEmpty(adminCode) ? "cleared" : "set");
        }
    }

    private void bindLogLevel() {
        // The log-level field is bound only when its inner EditText is an AutoCompleteTextView
        // dropdown; otherwise it is left unbound.
        final EditText editText = binding.logLevel.getEditText();
        final Log.LogLevel[] levels = Log.LogLevel.values();
        if (editText instanceof AutoCompleteTextView) {
            final AutoCompleteTextView dropdown = (AutoCompleteTextView) editText;
            // Passing false skips filtering, so the dropdown still lists every level rather than
            // only those matching the current text.
            dropdown.setText(App.getLog().getUserLogLevel().toString(), false);
            dropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, levels));
            // The position indexes the same array given to the adapter, so position 0 maps to
            // levels[0].
            dropdown.setOnItemClickListener((parent, view, position, id) -> App.getLog().setUserLogLevel(levels[position]));
        }
    }

    private void clearCache() {
        // Every edition is undownloaded first. The cache is then reduced towards a target of 0 on
        // the background executor, keeping the items in the edition library's force-keep list.
        App.getEditionLibrary().undownloadAll();
        App.INSTANCE.backgroundExecutor.execute(() ->
                App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0, App.getEditionLibrary().getForceKeepList()));
        // The toast appears straight away, before the background trim has finished.
        toast("custom_settings_cache_cleared");
    }

    private void resetConsent(ConsentProvider consentProvider) {
        consentProvider.reset();
        // Ask again, as at start-up; ads load once consent is settled.
        consentProvider.requestConsentInfoUpdate(this, success -> {
            // The ad provider is loaded only after a successful update; on failure nothing more
            // happens here.
            if (success) {
                App.INSTANCE.loadAdProviderIfNeeded();
            }
        });
    }

    private void copyPushIdentifier(Push push) {
        final String identifier = push.getPushIdentifier();
        // A null or empty identifier shows a toast and copies nothing.
        if (TextUtils.isEmpty(identifier)) {
            toast("custom_settings_push_identifier_missing");
            return;
        }

        // The identifier is also logged, so it can be read even when no clipboard service is
        // returned.
        App.getLog().i("Push identifier: %s", identifier);
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("push identifier", identifier));
        }
        toast("custom_settings_push_identifier_copied");
    }

    private void showTestNotification() {
        // The notification is posted right after the permission request, without waiting for the
        // answer.
        askNotificationPermission();
        AppUtils.showNotification(this,
                TEST_NOTIFICATION_ID,
                getString(R.string.app_name),
                StringUtils.getNamedLocalisableString("custom_settings_test_notification_message"),
                null,
                AppUtils.getNotificationPendingIntent(null, null));
    }

    /**
     * Callers pass localisation keys, not display text; a short toast shows the resolved string.
     */
    private void toast(String messageKey) {
        Toast.makeText(this, StringUtils.getNamedLocalisableString(messageKey), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
