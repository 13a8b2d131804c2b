/*
 * Lets the reader buy a store subscription. onCreate binds the fixed themed texts, then observes
 * three LiveData streams from SubscribeViewModel (levels, features and offers), and each emission
 * rebuilds its container from scratch. Tapping a level writes the selected index back to the view
 * model, and tapping an offer calls viewModel.subscribe with that offer's id. An auth-change
 * listener registered under this activity's hashCode closes the screen once the reader can no
 * longer buy a store subscription, and onDestroy removes it. Cancel and back both go through
 * dismiss, so those exits are tracked.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel;
import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * The store subscription offers (/c/subscribe, the settings and paywall subscribe buttons), through SubscribeViewModel:
 * the subscription levels and their features when the store config has levels, the offers of the selected level,
 * a subscribe tap, and the signed-in and already-subscribed states.
 */
public class SubscribeActivity extends BaseActivity {

    /**
     * State table for the level buttons: the first row matches checked buttons and the empty
     * second row matches any other state, so a ColorStateList built on it yields its first colour
     * when checked and its second otherwise.
     */
    private static final int[][] CHECKED_STATES = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};

    private ActivitySubscribeBinding binding;
    private SubscribeViewModel viewModel;
    /**
     * Read once in onCreate and used by every bind method, so none of them may run before onCreate
     * assigns it.
     */
    private BoltTheme theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscribe);
        binding.setTheme(theme);

        // Scoped to this activity through ViewModelProvider, so it outlives configuration changes;
        // this is why the fetch at the end of onCreate runs only on a fresh start.
        viewModel = new ViewModelProvider(this).get(SubscribeViewModel.class);

        ThemeUtils.themeStatusBar(getWindow(), theme.getSubscribe_background_colour());
        binding.getRoot().setBackgroundColor(theme.getSubscribe_background_colour());

        // bindTexts reads viewModel.isEligibleForThirdPartySignIn, so it has to run after the view
        // model is obtained above.
        bindTexts();

        // The cancel button and the system back callback both route through dismiss, so either way
        // out is counted by trackSubscriptionDismissed; the back callback is enabled from the
        // start and is bound to this activity's lifecycle.
        binding.subscribeCancelbutton.setOnClickListener(v -> dismiss());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        });

        // The retry button is visible only when bindSubscriptions has received no offers, and a
        // tap asks the view model to fetch them again.
        binding.subscriptionFetchRetry.setOnClickListener(v -> viewModel.updateSubscriptions());

        // Each observer receives the current value when the activity starts and again on every
        // change. Each bind method clears its container first, so repeated emissions replace views
        // rather than append them.
        viewModel.getLevels().observe(this, this::bindLevels);
        viewModel.getFeatures().observe(this, this::bindFeatures);
        viewModel.getSubscriptions().observe(this, this::bindSubscriptions);

        // Nothing left to buy (e.g. the purchase went through): close.
        App.getAuth().addOnAuthChanged(hashCode(), error -> runOnUiThread(() -> {
            // The error argument is never inspected; only eligibility after the change decides
            // whether to close. runOnUiThread moves that check and finish onto the main thread.
            if (!App.getAuth().isEligibleForStoreSubscriptionPurchase()) {
                finish();
            }
        }));

        // Only a fresh start triggers the fetch; after recreation the retained view model's
        // LiveData replays the last offers to the new observers.
        if (savedInstanceState == null) {
            viewModel.updateSubscriptions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so coming back to this screen from another one reports it again.
        App.getAnalytics().setScreen(this, "/Account/Subscribe", null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener under the same hashCode key used in onCreate; without this, an auth
        // change would still call finish on a destroyed activity.
        App.getAuth().removeOnAuthChanged(hashCode());
    }

    /**
     * Only user-initiated exits pass through here; the close triggered by the auth listener calls
     * finish directly and tracks no dismissal.
     */
    private void dismiss() {
        App.getAnalytics().trackSubscriptionDismissed();
        finish();
    }

    /**
     * Every text goes through namedString, so pricing placeholders in the localised strings are
     * filled in; the optional texts (subtitle, notes, already-subscribed) are hidden when empty.
     */
    private void bindTexts() {
        binding.subscribeTitle.setTextColor(theme.getSubscribe_title_colour());
        binding.subscribeTitle.setTypeface(theme.getSubscribe_title_font());
        theme.subscribe_title_fontstyle.apply(binding.subscribeTitle, 26);
        binding.subscribeTitle.setText(theme.subscribe_title_fontstyle.transform(namedString("subscribe_title")));

        binding.subscribeSubtitle.setTextColor(theme.getSubscribe_subtitle_colour());
        binding.subscribeSubtitle.setTypeface(theme.getSubscribe_subtitle_font());
        theme.subscribe_subtitle_fontstyle.apply(binding.subscribeSubtitle, 18);
        binding.subscribeSubtitle.setText(theme.subscribe_subtitle_fontstyle.transform(namedString("subscribe_subtitle")));
        // Checks the text actually set after the font style's transform, not the raw string.
        binding.subscribeSubtitle.setVisibility(TextUtils.isEmpty(binding.subscribeSubtitle.getText()) ? View.GONE : View.VISIBLE);

        // One deep-link source named "Subscribe" is shared by the notes and the already-subscribed
        // text, so links in both are attributed to this screen.
        final App.DeepLinkSource source = new App.DeepLinkSource("Subscribe");

        final String notes = namedString("subscribe_notes");
        binding.subscribeNotes.setTextColor(theme.getSubscribe_label_colour());
        binding.subscribeNotes.setTypeface(theme.getSubscribe_label_font());
        theme.subscribe_label_fontstyle.apply(binding.subscribeNotes, 12);
        binding.subscribeNotes.setText(MarkdownLinkParser.spannedStringFromMarkdownString(this, source, notes,
                MarkdownLinkParser.LinkBehaviour.app, theme.getSubscribe_label_linkColour()));
        // LinkMovementMethod is what makes the links in the spanned markdown text respond to taps.
        binding.subscribeNotes.setMovementMethod(LinkMovementMethod.getInstance());
        binding.subscribeNotes.setVisibility(TextUtils.isEmpty(notes) ? View.GONE : View.VISIBLE);

        // Signed-in state: a reader who may sign in with the publisher is offered that instead.
        final String alreadySubscribed = namedString("subscribe_already_subscribed");
        binding.subscribedAlready.setTextColor(theme.getSubscribe_already_subscribed_colour());
        binding.subscribedAlready.setTypeface(theme.getSubscribe_already_subscribed_font());
        theme.getSubscribe_already_subscribed_fontstyle().apply(binding.subscribedAlready, 16);
        binding.subscribedAlready.setText(MarkdownLinkParser.spannedStringFromMarkdownString(this, source, alreadySubscribed,
                MarkdownLinkParser.LinkBehaviour.app, theme.getSubscribe_already_subscribed_linkColour()));
        binding.subscribedAlready.setMovementMethod(LinkMovementMethod.getInstance());
        // Shown only when both hold: the view model reports that third-party sign-in is possible,
        // and the localised text is non-empty.
        binding.subscribedAlready.setVisibility(viewModel.isEligibleForThirdPartySignIn() && !TextUtils.isEmpty(alreadySubscribed) ? View.VISIBLE : View.GONE);

        binding.subscribeCancelbutton.setText(namedString("subscribe_cancel"));
        binding.subscribeCancelbutton.setTypeface(theme.getSubscribe_cancel_button_font());
        binding.subscribeCancelbutton.setTextColor(theme.getSubscribe_cancel_button_tint_colour());
        binding.subscribeCancelbutton.setBackgroundTintList(ColorStateList.valueOf(theme.getSubscribe_cancel_button_background_colour()));
        binding.subscribeCancelbutton.setStrokeColor(ColorStateList.valueOf(theme.getSubscribe_cancel_button_border_colour()));

        // Only the texts are set here; bindSubscriptions decides whether the retry title and
        // button are visible.
        binding.subscribeRetryTitle.setText(namedString("subscribe_reload_products_title"));
        binding.subscribeRetryTitle.setTextColor(theme.getSubscribe_label_colour());
        binding.subscribeRetryTitle.setTypeface(theme.getSubscribe_label_font());
        binding.subscriptionFetchRetry.setText(namedString("subscribe_reload_products"));
        binding.subscriptionFetchRetry.setTypeface(theme.getSubscribe_reload_products_button_font());
        binding.subscriptionFetchRetry.setTextColor(theme.getSubscribe_reload_products_button_tint_colour());
    }

    /**
     * Rebuilds the level toggle. Old listeners are cleared before views are removed, so tearing
     * down the buttons fires no stale callbacks. The new listener is added only after the initial
     * check, so restoring the selection does not write back to the view model. A null or empty
     * list hides the toggle.
     */
    private void bindLevels(List<SubscribeViewModel.Level> levels) {
        binding.subscribeToggle.clearOnButtonCheckedListeners();
        binding.subscribeToggle.removeAllViews();

        if (levels == null || levels.isEmpty()) {
            binding.subscribeToggle.setVisibility(View.GONE);
            return;
        }

        binding.subscribeToggle.setVisibility(View.VISIBLE);
        // Single selection with selection required keeps one level checked at a time, and tapping
        // the checked level does not clear it.
        binding.subscribeToggle.setSingleSelection(true);
        binding.subscribeToggle.setSelectionRequired(true);

        // Checked buttons get the selected font colour on the selected background; unchecked ones
        // get the plain font colour on a transparent background, each outlined in the selected
        // background colour.
        final ColorStateList textColours = new ColorStateList(CHECKED_STATES,
                new int[]{theme.getSubscribe_levels_selected_font_colour(), theme.getSubscribe_levels_font_colour()});
        final ColorStateList backgroundColours = new ColorStateList(CHECKED_STATES,
                new int[]{theme.getSubscribe_levels_selected_background_colour(), Color.TRANSPARENT});

        int checkedId = View.NO_ID;
        for (int i = 0; i < levels.size(); i++) {
            final SubscribeViewModel.Level level = levels.get(i);
            final MaterialButton button = new MaterialButton(this, null, R.attr.boltOutlineButton);
            // The generated id lets the toggle group track checked state, and the tag keeps the
            // list index for the listener; the second level gets tag 1.
            button.setId(View.generateViewId());
            button.setTag(i);
            button.setAllCaps(false);
            // The label key is "subscribe_level_" followed by the level id, so a level with id
            // "premium" reads the string "subscribe_level_premium".
            button.setText(namedString(String.format("subscribe_level_%s", level.getId())));
            button.setTextColor(textColours);
            button.setBackgroundTintList(backgroundColours);
            button.setStrokeColor(ColorStateList.valueOf(theme.getSubscribe_levels_selected_background_colour()));
            button.setTypeface(i == viewModel.getSelectedLevelIndex() ? theme.getSubscribe_levels_selected_font() : theme.getSubscribe_levels_font());
            // A width of 0 with weight 1 splits the toggle evenly, so three levels each take a
            // third.
            binding.subscribeToggle.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            if (i == viewModel.getSelectedLevelIndex()) {
                checkedId = button.getId();
            }
        }

        // When the view model's selected index matches no button, for example 3 with only three
        // levels, no button starts checked.
        if (checkedId != View.NO_ID) {
            binding.subscribeToggle.check(checkedId);
        }

        binding.subscribeToggle.addOnButtonCheckedListener((group, id, isChecked) -> {
            // The group fires once for the newly checked button and once for the one unchecked, so
            // both get their typeface swapped. Only the checked one updates the view model, using
            // the Integer tag set when it was built.
            final View button = group.findViewById(id);
            if (button instanceof MaterialButton) {
                ((MaterialButton) button).setTypeface(isChecked ? theme.getSubscribe_levels_selected_font() : theme.getSubscribe_levels_font());
            }
            if (isChecked && button != null) {
                viewModel.setSelectedLevelIndex((Integer) button.getTag());
            }
        });
    }

    /**
     * Rebuilds the feature list, one horizontal row per feature with an optional 24dp icon and a
     * text; a null or empty list hides the container.
     */
    private void bindFeatures(List<SubscribeViewModel.Feature> features) {
        binding.subscribeFeature.removeAllViews();

        if (features == null || features.isEmpty()) {
            binding.subscribeFeature.setVisibility(View.GONE);
            return;
        }

        binding.subscribeFeature.setVisibility(View.VISIBLE);
        binding.subscribeFeature.setBackgroundColor(theme.getSubscribe_levels_features_background_colour());

        // Converted once and reused for the row padding and the gap between icon and text.
        final int padding = Display.dpToPixels(8);
        for (SubscribeViewModel.Feature feature : features) {
            final LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            // A feature with no theme entry for its id, or no image for its state, gets a
            // text-only row; enabled features take the granted image and disabled ones the
            // not-granted image.
            final BoltTheme.SubscribeFeatureTheme featureTheme = theme.subscribe_levels_feature_theme.get(feature.getId());
            final Drawable image = featureTheme == null ? null : feature.getEnabled() ? featureTheme.getGranted_image() : featureTheme.getNot_Granted_image();
            if (image != null) {
                final ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(image);
                final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(Display.dpToPixels(24), Display.dpToPixels(24));
                imageParams.setMarginEnd(padding);
                row.addView(imageView, imageParams);
            }

            final TextView text = new TextView(this);
            text.setText(feature.getText());
            text.setTypeface(theme.getSubscribe_levels_features_font());
            // Granted and not-granted features are told apart by text colour as well as by icon.
            text.setTextColor(feature.getEnabled() ? theme.getSubscribe_levels_features_font_colour() : theme.getSubscribe_levels_features_not_granted_font_colour());
            // Weight 1 with zero width lets the text take whatever width the icon leaves.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            binding.subscribeFeature.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void bindSubscriptions(List<SubscribeViewModel.Subscription> subscriptions) {
        binding.subscriptionOptions.removeAllViews();

        // No offers: the store has not answered (yet), offer to fetch them again.
        final boolean noOffers = subscriptions == null || subscriptions.isEmpty();
        // The retry title and button are shown or hidden together with the empty state, so they
        // vanish as soon as offers arrive.
        binding.subscribeRetryTitle.setVisibility(noOffers ? View.VISIBLE : View.GONE);
        binding.subscriptionFetchRetry.setVisibility(noOffers ? View.VISIBLE : View.GONE);
        if (noOffers) {
            return;
        }

        final int margin = Display.dpToPixels(8);
        for (SubscribeViewModel.Subscription subscription : subscriptions) {
            // Each offer gets its own params object; the 8dp top margin spaces the buttons apart.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin, 0, 0);

            // An offer with this id is a marker rather than a product: it becomes a disabled
            // button with no click handler, and no small print is added for it.
            if (SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID.equals(subscription.getId())) {
                // Already subscribed to the selected level.
                final MaterialButton subscribed = new MaterialButton(this);
                subscribed.setAllCaps(false);
                subscribed.setEnabled(false);
                subscribed.setText(namedString("subscribe_subscribed"));
                subscribed.setTypeface(theme.getSubscribe_subscribed_font());
                subscribed.setTextColor(theme.getSubscribe_subscribed_font_colour());
                subscribed.setBackgroundTintList(ColorStateList.valueOf(theme.getSubscribe_subscribed_background_colour()));
                subscribed.setIcon(theme.getSubscribe_subscribed_image());
                // A null icon tint keeps the theme's image in its own colours rather than tinting
                // it to the text colour.
                subscribed.setIconTint(null);
                binding.subscriptionOptions.addView(subscribed, params);
                continue;
            }

            // The offer id is captured for the click lambda and keys every per-offer theme lookup,
            // so each offer can be styled differently.
            final String id = subscription.getId();
            final MaterialButton button = new MaterialButton(this);
            button.setAllCaps(false);
            button.setText(subscription.getPrice());
            button.setTypeface(theme.getSubscribe_subscribe_button_font(id));
            button.setTextColor(theme.getSubscribe_subscribe_button_tint_colour(id));
            button.setBackgroundTintList(ColorStateList.valueOf(theme.getSubscribe_subscribe_button_background_colour(id)));
            // Hands this activity and the offer id to the view model; closing after a successful
            // purchase is left to the auth listener set in onCreate.
            button.setOnClickListener(v -> viewModel.subscribe(this, id));
            binding.subscriptionOptions.addView(button, params);

            // Small print sits directly under its button and only when non-empty; with no font
            // style for the id it is shown untransformed and without the size call.
            if (!TextUtils.isEmpty(subscription.getSmallPrint())) {
                final TextView smallPrint = new TextView(this);
                smallPrint.setGravity(Gravity.CENTER_HORIZONTAL);
                smallPrint.setTypeface(theme.getSubscribe_subscribe_small_print_font(id));
                smallPrint.setTextColor(theme.getSubscribe_subscribe_small_print_colour(id));
                final BoltTheme.FontStyle fontStyle = theme.getSubscribe_subcribe_small_print_fontstyle(id);
                if (fontStyle != null) {
                    fontStyle.apply(smallPrint, 12);
                }
                smallPrint.setText(fontStyle != null ? fontStyle.transform(subscription.getSmallPrint()) : subscription.getSmallPrint());
                binding.subscriptionOptions.addView(smallPrint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Substitution values are read from auth on each call, so texts bound later reflect the
     * pricing current at that moment.
     */
    private static String namedString(String key) {
        return StringUtils.getNamedLocalisableStringWithSubstitutions(key, App.getAuth().productPricingSubstitutions());
    }
}
