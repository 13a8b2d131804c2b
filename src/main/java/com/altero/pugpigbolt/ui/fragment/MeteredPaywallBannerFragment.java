/*
 * Shows a banner telling the reader how many locked stories the meter still allows, with a button
 * that opens the paywall for the story. create packs the story's string form, the remaining count
 * and an optional display time into the fragment arguments. onCreateView rebuilds the story from
 * them, fills the texts and may schedule the banner to hide itself. onResume reports the display
 * to analytics once per fragment instance.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The conversion banner over a story that the metered paywall let through: how many more
 * locked stories the meter allows, and a call to action that opens the paywall.
 */
public class MeteredPaywallBannerFragment extends Fragment {

    /**
     * Argument keys shared by create, onCreateView and onResume.
     */
    private static final String STORY_JSON = "STORY_JSON";
    private static final String REMAINING = "REMAINING";
    private static final String DISPLAY_TIME = "DISPLAY_TIME";

    private FragmentMeteredPaywallBannerBinding binding;
    private Story story;
    /**
     * An instance field, so returning to the fragment does not log the display again; it is not
     * saved, so a recreated fragment reports once more.
     */
    private boolean hasTrackedDisplay = false;

    public static MeteredPaywallBannerFragment create(Story story, int remaining, double displayTime) {
        MeteredPaywallBannerFragment fragment = new MeteredPaywallBannerFragment();
        Bundle args = new Bundle();
        // The story travels as its toString output and is rebuilt by the Story string constructor
        // in onCreateView, so those two forms must stay compatible.
        args.putString(STORY_JSON, story.toString());
        args.putInt(REMAINING, remaining);
        args.putDouble(DISPLAY_TIME, displayTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_metered_paywall_banner, container, false);
        binding.setTheme(App.getTheme());

        Bundle args = getArguments();
        // With no arguments, the story is null, the count is 0 and no hide timer is set.
        story = args != null ? new Story(args.getString(STORY_JSON)) : null;
        int remaining = args != null ? args.getInt(REMAINING) : 0;
        double displayTime = args != null ? args.getDouble(DISPLAY_TIME) : 0;

        // A quantity string lets the wording follow the plural rules for the remaining count.
        binding.description.setText(StringUtils.getNamedLocalisableQuantityString("paywall_meter_remaining", remaining));
        binding.cta.setText(StringUtils.getLocalisableString(R.string.paywall_subscribe));
        binding.cta.setOnClickListener(v -> {
            // The tap is tracked even when the paywall cannot open because there is no activity or
            // no story.
            App.getAnalytics().trackMeterDisplayTapped(story);
            if (getActivity() != null && story != null) {
                PaywallActivity.start(getActivity(), story, null, null);
            }
        });

        // A positive display_time (seconds) limits how long the banner stays up
        if (displayTime > 0) {
            // Seconds become milliseconds, so a display time of 2.5 hides the banner after 2500
            // ms; the view is set to GONE rather than removed.
            binding.getRoot().postDelayed(() -> binding.getRoot().setVisibility(View.GONE), (long) (displayTime * 1000));
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasTrackedDisplay && getArguments() != null) {
            // The count is read again from the arguments, since onCreateView keeps it only as a
            // local variable.
            App.getAnalytics().trackMeteredDisplayShown(story, getArguments().getInt(REMAINING));
            hasTrackedDisplay = true;
        }
    }
}
