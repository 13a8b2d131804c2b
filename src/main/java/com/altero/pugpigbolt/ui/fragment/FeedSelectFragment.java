/*
 * Shows one timeline set as a screen of themed option buttons, either as a page of the onboarding
 * flow or as a standalone picker that closes its activity on confirm. The set name from the
 * fragment arguments picks the config entry, the theme images and the localisable string keys for
 * the title, body, confirm label and each option. onCreateView copies the set's stored selection
 * into selectedSet, and button clicks rebuild that copy from the buttons' selected states. onPause
 * writes the copy back and forces a catalog feed refresh only when it differs from the stored
 * selection, so the stored selection changes only when the fragment pauses.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class FeedSelectFragment extends Fragment {
    /**
     * Looked up in onCreateView; while null, no option buttons are built and onPause writes
     * nothing back.
     */
    private BoltConfig.TimelineSet timelineSet = null;
    /**
     * Working copy of the selected option names, replaced in onCreateView and compared with the
     * stored selection in onPause.
     */
    private HashSet<String> selectedSet = new HashSet<>();

    private static final String PARAM_SET = "FeedSelectFragment.PARAM_SET";
    private static final String IS_LAST_ONBOARDING_SCREEN = "FeedSelectFragment.IS_LAST_ONBOARDING_SCREEN";

    /**
     * Builds a fragment whose only argument is the set name; without the last-screen flag,
     * isLastScreen reads as false.
     */
    public static Fragment create(final String setName) {
        FeedSelectFragment feedSelectFragment = new FeedSelectFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_SET, setName);

        feedSelectFragment.setArguments(args);

        return feedSelectFragment;
    }

    /**
     * The flag only matters when the host is OnboardingActivity, where true switches the next
     * button's key to help_screens_finished.
     */
    public static Fragment createForOnboarding(final String setName, final boolean isLast) {
        Fragment fragment = create (setName);

        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();

        args.putBoolean(IS_LAST_ONBOARDING_SCREEN, isLast);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Activity rootActivity = getActivity();

        Bundle arguments = getArguments();
        // With no arguments the name is null, and that null is also used in the theme lookups and
        // string keys below.
        String setName = arguments != null ? arguments.getString(PARAM_SET) : null;

        boolean isOnboarding = getActivity() instanceof OnboardingActivity;
        boolean isLastScreen = arguments != null && arguments.getBoolean(IS_LAST_ONBOARDING_SCREEN, false);

        timelineSet = App.getConfig().timelineSets.get(setName);

        // If we get here and there is no set to try to display; finish the activity.
        if (timelineSet == null && rootActivity != null) {
            // finish does not end this method; the layout is still inflated, themed and returned,
            // and only the option buttons are skipped.
            rootActivity.finish();
        }

        FragmentOnboardingBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);

        BoltTheme theme = App.getTheme();

        // Fill the layout parts from the theme.
        binding.getRoot().setBackgroundColor(theme.getTimeline_set_backgroundColour());

        binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(setName)));
        binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(setName)));

        binding.onboardingTitle.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_title", setName)));
        binding.onboardingTitle.setTextColor(theme.getTimeline_set_title_font_colour());
        binding.onboardingTitle.setTypeface(theme.getTimeline_set_title_font());

        binding.onboardingBody.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_body", setName)));
        binding.onboardingBody.setTextColor(theme.getTimeline_set_body_font_colour());
        binding.onboardingBody.setTypeface(theme.getTimeline_set_body_font());

        binding.onboardingActionbutton.setVisibility(View.GONE);

        // Key choice: an onboarding host gets help_screens_finished on the last screen and
        // help_screens_next otherwise; any other host gets the set's confirm key, e.g. set "news"
        // reads timeline_set_news_confirm.
        binding.onboardingNextbutton.setText(StringUtils.getNamedLocalisableString(isOnboarding ? isLastScreen ? "help_screens_finished" : "help_screens_next" : String.format(Locale.US, "timeline_set_%s_confirm", setName)));
        binding.onboardingNextbutton.setTextColor(theme.getTimeline_set_confirm_button_font_colour());
        binding.onboardingNextbutton.setBackgroundColor(theme.getTimeline_set_confirm_button_backgroundColour());
        binding.onboardingNextbutton.setTypeface(theme.getTimeline_set_confirm_button_font());
        binding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(theme.getTimeline_set_confirm_button_border_colour()));

        binding.onboardingSkipbutton.setVisibility(View.GONE);

        if (rootActivity != null) {
            // In onboarding the button hands the set name to onPageNext; elsewhere it finishes the
            // activity, and the selection is saved by onPause as the screen goes away.
            binding.onboardingNextbutton.setOnClickListener(isOnboarding ? view -> ((OnboardingActivity) rootActivity).onPageNext(setName) : view -> rootActivity.finish());
        }

        // Each selection allows the user to choose which set of feeds they want to see. Show each as a button..

        Context context = getContext();

        if (context != null && timelineSet != null) {
                int margin = Display.dpToPixels(8);
                int padding = Display.dpToPixels(20);

                // Row 0 matches the not-selected state and row 1 the selected state; each colour
                // array below uses the same order, index 0 normal and index 1 selected.
                int [][] states = new int [][] {
                        new int [] { -android.R.attr.state_selected },
                        new int [] { android.R.attr.state_selected }
                };

                int [] backgroundColours = new int [] {
                        theme.getTimeline_set_option_button_backgroundColour(),
                        theme.getTimeline_set_option_button_selected_backgroundColour()
                };

                int [] fontColours = new int [] {
                        theme.getTimeline_set_option_button_font_colour(),
                        theme.getTimeline_set_option_button_selected_font_colour()
                };

                int [] borderColours = new int [] {
                        theme.getTimeline_set_option_button_border_colour(),
                        theme.getTimeline_set_option_button_selected_border_colour()
                };

                // Copy selected set, modify this; and only write out once we are done.
                selectedSet = new HashSet<>(timelineSet.getSelected());

                final Iterator<String> iterator = timelineSet.options.iterator();

                while (iterator.hasNext()) {
                    String option = iterator.next();

                    MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);

                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Space between buttons, except after the last one.
                    layout.setMargins(0, 0, 0, iterator.hasNext() ? margin : 0);

                    button.setLayoutParams(layout);
                    button.setAllCaps(false);
                    button.setPadding(padding, padding, padding, padding);
                    // The tag holds the option name so the click handler can rebuild selectedSet
                    // from the buttons alone.
                    button.setTag(option);

                    // Option "uk" in set "news" reads the key timeline_set_news_option_uk.
                    button.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_option_%s", setName, option)));
                    button.setTypeface(theme.getTimeline_set_option_button_font());
                    button.setTextColor(new ColorStateList(states, fontColours));
                    button.setBackgroundTintList(new ColorStateList(states, backgroundColours));
                    button.setStrokeColor(new ColorStateList(states, borderColours));

                    button.setOnClickListener(v -> {
                        onOptionSelected((String) v.getTag());

                        // The set is rebuilt from scratch by scanning every button in the
                        // container.
                        selectedSet.clear();

                        // Single select keeps only the clicked button; otherwise the clicked button toggles and the others keep their state.
                        LinearLayout parent = (LinearLayout) v.getParent();

                        for (int i = 0; i < parent.getChildCount(); i++) {
                            View child = parent.getChildAt(i);

                            // Trace with buttons A, B, C: in single mode a click on B selects only
                            // B, and clicking B again keeps it selected. Otherwise, with A
                            // selected, clicking A gives (true != true) = false and deselects it,
                            // while clicking B gives (true != false) = true and selects it,
                            // leaving A as it was.
                            boolean select = timelineSet.selectionType == BoltConfig.TimelineSet.SelectionType.single ? v == child : ((v == child) != child.isSelected());
                            child.setSelected(select);

                            if (select) {
                                selectedSet.add((String) child.getTag());
                            }
                        }
                    });

                    // Initial state comes from the copy taken above, so options already in the
                    // stored selection start selected.
                    button.setSelected(selectedSet.contains(option));

                    binding.optionContainer.addView(button);
                }
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen name on every resume.
        App.getAnalytics().setScreen(getActivity(), "OnboardingTimelineSets",  null, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // When the set was toggled back to its stored state, nothing is written and no refresh
        // runs.
        if (timelineSet != null && !selectedSet.equals(timelineSet.getSelected())) {
            // Update when fragment loses visibility; this should always be the best moment for any updates of this nature.
            timelineSet.setSelected(selectedSet);
            App.getCatalogFeed().forceRefresh();
        }
    }

    /**
     * Records every click, deselecting clicks included.
     */
    private void onOptionSelected(String option) {
        App.getAnalytics().trackTimelineSetChosen(option);
    }
}
