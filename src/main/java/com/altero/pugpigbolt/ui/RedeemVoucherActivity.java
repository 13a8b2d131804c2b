/*
 * Builds a voucher redemption form at runtime from the voucher auth config and submits it.
 * onCreate styles every view from the theme and adds one EditText per config parameter through
 * addFields. It wires submit, cancel, forgotten-details and help actions, and registers an
 * auth-changed listener that shows error messages. fields and fieldNames are parallel lists filled
 * together: submit pairs them into the request, and setSubmitting locks them while a request runs.
 * The listener is keyed by hashCode() and has to be removed in onDestroy. A single prefilled field
 * is submitted at once on first creation.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAuthBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The voucher code form (settings voucher row, /c/voucher/<code>), started by PugpigVoucherAuthorisation.loginIntent.
 * One field per parameter of the PugpigVoucher auth config, the first filled with the PARAM_CODE extra; submit
 * redeems through Auth.submitVoucherCodeRequest (PugpigVoucherAuthorisation against the config's sign_in endpoint),
 * and the error the auth code gives back is shown in the form.
 */
public class RedeemVoucherActivity extends BaseActivity {

    /**
     * The value of this extra is placed in the first field only.
     */
    public static final String PARAM_CODE = "RedeemVoucherActivity.PARAM_CODE";

    private ActivityAuthBinding binding;
    /**
     * Parallel to fieldNames: the entry at index i in each list is the same parameter.
     */
    private final List<EditText> fields = new ArrayList<>();
    private final List<String> fieldNames = new ArrayList<>();
    /**
     * True from submit until the result callback runs. While true, a second submit is ignored.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_auth);
        binding.setTheme(theme);

        ThemeUtils.themeStatusBar(getWindow(), theme.getVoucher_code_background_colour());
        binding.getRoot().setBackgroundColor(theme.getVoucher_code_background_colour());

        binding.authLogo.setImageDrawable(theme.getVoucher_code_logo());
        // The logo is hidden when the theme supplies no drawable.
        binding.authLogo.setVisibility(binding.authLogo.getDrawable() != null ? View.VISIBLE : View.GONE);

        setText(binding.authTitle, "voucher_code_prompt", theme.getVoucher_code_prompt_label_text_colour());
        binding.authTitle.setTypeface(theme.getVoucher_code_prompt_label_font());
        setText(binding.authSubtitle, "voucher_code_subtitle", theme.getVoucher_code_subtitle_label_text_colour());
        binding.authSubtitle.setTypeface(theme.getVoucher_code_subtitle_label_font());

        binding.authMessage.setTextColor(theme.getVoucher_code_server_message_label_text_colour());
        binding.authMessage.setTypeface(theme.getVoucher_code_server_message_label_font());
        // Starts with the message hidden until there is something to show.
        showMessage(null);

        // This may be null. Then no fields are added, submit does nothing, and both links stay
        // hidden.
        final BoltConfig.PugpigAuthConfig config = voucherAuthConfig();
        addFields(config, getIntent().getStringExtra(PARAM_CODE));

        binding.authSubmit.setText(StringUtils.getNamedLocalisableString("voucher_code_submit"));
        binding.authSubmit.setTypeface(theme.getVoucher_code_submit_button_font());
        binding.authSubmit.setTextColor(theme.getVoucher_code_submit_button_text_colour());
        binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_submit_button_background_colour()));
        binding.authSubmit.setOnClickListener(v -> submit());

        binding.authCancel.setText(StringUtils.getNamedLocalisableString("voucher_code_cancel"));
        binding.authCancel.setTypeface(theme.getVoucher_code_cancel_button_font());
        binding.authCancel.setTextColor(theme.getVoucher_code_cancel_button_text_colour());
        binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_cancel_button_background_colour()));
        binding.authCancel.setOnClickListener(v -> finish());

        // Forgotten details and help: pages (or mailto links) named by the bundle's strings; help falls back to the support email.
        final Uri forgottenUri = uriFromString(StringUtils.getNamedLocalisableString("voucher_code_forgotten_password_url"));
        // The link is shown only when the config allows it and the localised string holds a URL.
        final boolean showForgotten = config != null && config.showForgottenPasswordLink && forgottenUri != null;
        binding.authForgotten.setVisibility(showForgotten ? View.VISIBLE : View.GONE);
        binding.authForgotten.setText(StringUtils.getNamedLocalisableString("voucher_code_forgotten_password"));
        binding.authForgotten.setTypeface(theme.getVoucher_code_forgotten_password_button_font());
        binding.authForgotten.setTextColor(theme.getVoucher_code_forgotten_password_button_text_colour());
        binding.authForgotten.setOnClickListener(v -> App.handleDeepLink(this, forgottenUri, new App.DeepLinkSource("Voucher"), false));

        Uri helpUri = uriFromString(StringUtils.getNamedLocalisableString("voucher_code_need_help_url"));
        // With no help URL, a mailto link to the first support email is used instead.
        if (helpUri == null && !App.getConfig().supportEmails.isEmpty()) {
            helpUri = Uri.parse("mailto:" + App.getConfig().supportEmails.get(0));
        }
        // Final copy so the click lambda can capture it.
        final Uri needHelpUri = helpUri;
        final boolean showHelp = config != null && config.showHelpLink && needHelpUri != null;
        binding.authHelpheading.setVisibility(showHelp ? View.VISIBLE : View.GONE);
        binding.authNeedhelp.setVisibility(showHelp ? View.VISIBLE : View.GONE);
        binding.authHelpheading.setText(StringUtils.getNamedLocalisableString("voucher_code_need_help_heading"));
        binding.authHelpheading.setTypeface(theme.getVoucher_code_need_help_heading_font());
        binding.authHelpheading.setTextColor(theme.getVoucher_code_need_help_heading_text_colour());
        binding.authNeedhelp.setText(StringUtils.getNamedLocalisableString("voucher_code_need_help"));
        binding.authNeedhelp.setTypeface(theme.getVoucher_code_need_help_button_font());
        binding.authNeedhelp.setTextColor(theme.getVoucher_code_need_help_button_text_colour());
        binding.authNeedhelp.setOnClickListener(v -> App.handleDeepLink(this, needHelpUri, new App.DeepLinkSource("Voucher"), false));

        // Progress stays hidden until setSubmitting(true).
        binding.authProgress.setVisibility(View.GONE);

        // The auth code reports the outcome of a redemption, with its error message, to these listeners.
        App.getAuth().addOnAuthChanged(hashCode(), message -> runOnUiThread(() -> {
            if (!TextUtils.isEmpty(message)) {
                showMessage(message);
            }
        }));

        // A code given by a link is redeemed straight away.
        if (savedInstanceState == null && fields.size() == 1 && !TextUtils.isEmpty(fields.get(0).getText())) {
            submit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen on every resume, not only on creation.
        App.getAnalytics().setScreen(this, "/Account/Voucher", null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered under the same hashCode() key. The listener captures
        // this activity, so without this it would stay registered after the screen is gone.
        App.getAuth().removeOnAuthChanged(hashCode());
    }

    private static BoltConfig.PugpigAuthConfig voucherAuthConfig() {
        // The config from Auth is preferred. Next comes the first PugpigAuthConfig of type
        // "PugpigVoucher" among the auth providers, and failing that null.
        final BoltConfig.PugpigAuthConfig config = App.getAuth().getPugpigVoucherAuthConfig();
        if (config != null) {
            return config;
        }
        for (BoltConfig.AuthConfig authConfig : App.getConfig().authProviders) {
            if (authConfig instanceof BoltConfig.PugpigAuthConfig && "PugpigVoucher".equals(authConfig.type)) {
                return (BoltConfig.PugpigAuthConfig) authConfig;
            }
        }
        return null;
    }

    private void addFields(BoltConfig.PugpigAuthConfig config, String code) {
        if (config == null) {
            App.getLog().w("RedeemVoucherActivity: no PugpigVoucher auth config");
            return;
        }

        final BoltTheme theme = App.getTheme();
        // A 12 dp inner padding converted to pixels, shared by all fields.
        final int padding = Display.dpToPixels(12);
        for (int i = 0; i < config.numberOfParameters(); i++) {
            final String name = config.nameForParameter(i);
            final EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setPadding(padding, padding, padding, padding);
            field.setInputType(inputTypeFor(config.typeForParameter(i)));
            // Every field but the last gets Next and the last gets Done, so the keyboard steps
            // through the form in order and Done triggers submit.
            field.setImeOptions(i == config.numberOfParameters() - 1 ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            // The hint key comes from the parameter name. For example, "code" gives
            // "voucher_code_field_code", and an empty string falls back to the raw name. Locale.US
            // keeps the key the same in any device locale.
            final String hint = StringUtils.getNamedLocalisableString(String.format(Locale.US, "voucher_code_field_%s", name));
            field.setHint(TextUtils.isEmpty(hint) ? name : hint);
            field.setTypeface(theme.getVoucher_code_field_font());
            field.setTextColor(theme.getVoucher_code_field_text_colour());
            // Hints use the field text colour at alpha 128 of 255, about half opacity.
            field.setHintTextColor(ColorStateList.valueOf(theme.getVoucher_code_field_text_colour()).withAlpha(128));
            field.setBackgroundColor(theme.getVoucher_code_field_background_colour());
            if (i == 0 && !TextUtils.isEmpty(code)) {
                field.setText(code);
            }

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, Display.dpToPixels(8), 0, 0);
            binding.authFields.addView(field, params);

            fields.add(field);
            fieldNames.add(name);
        }

        if (!fields.isEmpty()) {
            // Only the last field submits on Done. The others use Next and return false here.
            fields.get(fields.size() - 1).setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            });
        }
    }

    private static int inputTypeFor(BoltConfig.AuthConfigParamType type) {
        switch (type) {
            case password:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case email:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            default:
                // Other parameter types get plain text with suggestions turned off.
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    private void submit() {
        // Ignores taps while a request is running, and any tap when no config produced fields.
        if (submitting || fields.isEmpty()) {
            return;
        }

        final HashMap<String, String> parameters = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            // Values are trimmed. Two parameters with the same name would leave only the later
            // value in the map.
            parameters.put(fieldNames.get(i), fields.get(i).getText().toString().trim());
        }
        // The first field's value is kept for the analytics calls in the callback.
        final String code = parameters.get(fieldNames.get(0));

        setSubmitting(true);
        // Clears the previous error before the new attempt.
        showMessage(null);

        // The result is handled on the UI thread. Success closes the screen, and failure unlocks
        // the form.
        App.getAuth().submitVoucherCodeRequest(parameters, success -> runOnUiThread(() -> {
            setSubmitting(false);
            if (success) {
                App.getAnalytics().trackVoucherRedemptionSuccess(code);
                finish();
            } else {
                App.getAnalytics().trackVoucherRedemptionFail(code);
                // The specific message follows through the auth-changed listener; this stands until it does.
                if (binding.authMessage.getVisibility() != View.VISIBLE) {
                    showMessage(StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown));
                }
            }
        }));
    }

    /**
     * Locks the submit button and all fields together. Cancel stays usable during a request.
     */
    private void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        binding.authProgress.setVisibility(submitting ? View.VISIBLE : View.GONE);
        binding.authSubmit.setEnabled(!submitting);
        for (EditText field : fields) {
            field.setEnabled(!submitting);
        }
    }

    private void showMessage(String message) {
        binding.authMessage.setText(message);
        binding.authMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private static void setText(android.widget.TextView view, String key, int colour) {
        final String text = StringUtils.getNamedLocalisableString(key);
        view.setText(text);
        view.setTextColor(colour);
        // Views whose localised string is empty are hidden.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static Uri uriFromString(String string) {
        // A null or empty string gives null, which keeps the matching link hidden.
        return TextUtils.isEmpty(string) ? null : Uri.parse(string);
    }
}
