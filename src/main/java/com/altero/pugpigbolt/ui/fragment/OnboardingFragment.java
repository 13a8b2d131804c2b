/*
 * Shows one onboarding help screen chosen by a name from the arguments. With no name it logs a
 * warning and leaves the inflated layout unstyled; otherwise it loads the screen's configuration
 * and per-name theme, applies images, colours and fonts, fills localised text from keys built from
 * the name, and wires buttons that call back into the hosting OnboardingActivity. updateButtons
 * decides button visibility and labels from the configuration and whether this is the last screen.
 * onResume colours the status bar with the screen's background and reports the analytics screen
 * name.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Locale;

public class OnboardingFragment extends Fragment {

    /**
     * Argument keys; the two flags are read as booleans and NAME as a String.
     */
    public static final String IS_LAST_SCREEN        = "IS_LAST_SCREEN";
    public static final String IS_NAVIGATION_VISIBLE = "IS_NAVIGATION_VISIBLE";
    public static final String NAME                  = "NAME";

    private FragmentOnboardingBinding binding;
    /**
     * Stays at its default 0 when no name is given, and onResume still passes it to the status
     * bar.
     */
    private int backgroundColour;
    /**
     * Only set when a name is given; updateButtons reads it, so it is only called in that branch.
     */
    private BoltConfig.HelpScreen helpScreen;
    private boolean    isLastScreen;
    private String     analyticsScreenName;

    public OnboardingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);

        final BoltTheme theme = App.getTheme();

        final String name = getArguments() != null ? getArguments().getString(NAME) : null;
        // Missing arguments make both flags false.
        isLastScreen   = getArguments() != null && getArguments().getBoolean(IS_LAST_SCREEN);
        final boolean isNavigationVisible =  getArguments() != null && getArguments().getBoolean(IS_NAVIGATION_VISIBLE);

        // With navigation visible the dots padding keeps its space and the button spacer is
        // removed; without it the padding collapses and the spacer is shown.
        binding.tabDotsPadding.setVisibility(isNavigationVisible ? View.INVISIBLE : View.GONE);
        binding.onboardingButtonspacer.setVisibility(isNavigationVisible ? View.GONE : View.VISIBLE);

        if (TextUtils.isEmpty(name)) {
            App.getLog().w("Attempted to show missing help screen");
            analyticsScreenName = "/Onboarding/unknown";
        }
        else {
            // --- load HelpScreen configuration ---
            helpScreen = App.getConfig().helpScreen(name);

            // --- analytics ---
            analyticsScreenName = String.format(Locale.US, "/Onboarding/%s", name);

            // --- background ---
            binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(name)));
            binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(name)));

            // Per-screen theme keyed by the same name as the images and strings.
            final BoltTheme.HelpScreenTheme helpScreenTheme = theme.help_screen_theme.get(name);
            backgroundColour = helpScreenTheme.help_screen_backgroundColour;
            binding.onboardingContainer.setBackgroundColor(backgroundColour);

            binding.onboardingTitle.setTextColor(helpScreenTheme.help_screen_title_font_colour);
            binding.onboardingTitle.setTypeface(helpScreenTheme.getHelp_screen_title_font());
            helpScreenTheme.help_screen_title_fontstyle.apply(binding.onboardingTitle, 26);

            binding.onboardingBody.setTextColor(helpScreenTheme.help_screen_body_font_colour);
            binding.onboardingBody.setTypeface(helpScreenTheme.getHelp_screen_body_font());
            helpScreenTheme.help_screen_body_fontstyle.apply(binding.onboardingBody, 21);

            binding.onboardingActionbutton.setTextColor(helpScreenTheme.help_screen_action_button_tint_colour);
            binding.onboardingActionbutton.setTypeface(helpScreenTheme.getHelp_screen_action_button_font());
            binding.onboardingActionbutton.setBackgroundColor(helpScreenTheme.help_screen_action_button_background_colour);
            // setStrokeColor takes a ColorStateList, so the single colour is wrapped.
            binding.onboardingActionbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_action_button_border_colour));

            binding.onboardingNextbutton.setTextColor(helpScreenTheme.help_screen_next_button_tint_colour);
            binding.onboardingNextbutton.setTypeface(helpScreenTheme.getHelp_screen_next_button_font());
            binding.onboardingNextbutton.setBackgroundColor(helpScreenTheme.help_screen_next_button_background_colour);
            binding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(helpScreenTheme.help_screen_next_button_border_colour));

            binding.onboardingSkipbutton.setTextColor(helpScreenTheme.help_screen_skip_button_tint_colour);
            binding.onboardingSkipbutton.setTypeface(helpScreenTheme.getHelp_screen_skip_button_font());
            // Unlike the other two buttons, the skip button gets no stroke colour.
            binding.onboardingSkipbutton.setBackgroundColor(helpScreenTheme.help_screen_skip_button_background_colour);

            // Pricing substitutions used when filling the title, body and action strings.
            ICallableWith<String, String> substitutions = App.getAuth().productPricingSubstitutions();
            // Keys are built from the name, e.g. "welcome" gives "help_screen_welcome_title";
            // Locale.US keeps the key format independent of the device locale.
            binding.onboardingTitle.setText(helpScreenTheme.help_screen_title_fontstyle.transform(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_title", name), substitutions)));
            binding.onboardingBody.setText(helpScreenTheme.help_screen_body_fontstyle.transform(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_body", name), substitutions)));

            // The action button's text and listener are set only when the screen has an action;
            // updateButtons also hides it otherwise.
            if (helpScreen.hasAction) {
                binding.onboardingActionbutton.setText(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_action", name), substitutions));
                binding.onboardingActionbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order per tap: record the analytics event, advance the pager, then open
                        // the deep link from help_screen_<name>_action_url, which is read without
                        // pricing substitutions.
                        App.getAnalytics().trackOnboardingActionTapped(name);

                        ((OnboardingActivity)getActivity()).onPageNext(name);
                        App.handleDeepLink(getContext(),
                                           Uri.parse(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_action_url", name))),
                                           false);
                    }
                });
            }

            // Casts assume the host is OnboardingActivity.
            binding.onboardingNextbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnboardingActivity)getActivity()).onPageNext(name);
                }
            });

            binding.onboardingSkipbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnboardingActivity)getActivity()).onPageSkip(name);
                }
            });

            // Runs last, after every button has been styled.
            updateButtons();
        }

        return binding.getRoot();
    }

    private void updateButtons() {
        binding.onboardingActionbutton.setVisibility(helpScreen.hasAction ? View.VISIBLE : View.GONE);
        // Skip shows only on a non-last screen that allows skipping; e.g. a last screen with skip
        // allowed still hides it.
        binding.onboardingSkipbutton.setVisibility((!isLastScreen && helpScreen.hasSkip) ? View.VISIBLE : View.GONE);
        if (isLastScreen) {
            binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_finished));
        }
        else {
            binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_next));
            // Skip text is only set when skip can be visible.
            binding.onboardingSkipbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_skip));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the status bar is recoloured when returning to this page.
        ThemeUtils.themeStatusBar(getActivity().getWindow(), backgroundColour);
        App.getAnalytics().setScreen(getActivity(), analyticsScreenName, null, null);
    }
}
