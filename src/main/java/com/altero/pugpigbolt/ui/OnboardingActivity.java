package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;
import com.altero.pugpigbolt.ui.fragment.OnboardingFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the configured help screens (config help_screens): OnboardingFragment for a help_screen,
 * FeedSelectFragment for a timeline_select (which saves the chosen timelines). Only the screens whose conditions
 * match the reader's subscriber status are shown. Next moves on, finishing after the last page; skip leaves.
 * (LauncherActivity records which screens were shown at start-up.)
 */
public class OnboardingActivity extends BaseActivity {

    /** Optional ArrayList<String> extra: show only these help screens (e.g. the ones not seen yet). */
    public static final String SCREEN_NAMES = "OnboardingActivity.SCREEN_NAMES";

    private ActivityOnboardingBinding binding;
    private final List<BoltConfig.HelpScreen> screens = new ArrayList<>();

    /**
     * The configured help screens (those named, if names is given) whose conditions match the reader's
     * subscriber status (a timeline_select screen only when its timeline set exists), in config order.
     */
    private static List<BoltConfig.HelpScreen> helpScreensToShow(List<String> names) {
        final Auth.VagueAuthState status = App.getAuth().subscriberStatus();
        final List<BoltConfig.HelpScreen> result = new ArrayList<>();
        for (BoltConfig.HelpScreen screen : App.getConfig().helpScreens) {
            if (!screen.conditions.contains(status)) continue;
            if (names != null && !names.contains(screen.name)) continue;
            if (screen.type == BoltConfig.HelpScreen.Type.timeline_select && App.getConfig().timelineSets.get(screen.name) == null) continue;
            result.add(screen);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);

        screens.addAll(helpScreensToShow(getIntent().getStringArrayListExtra(SCREEN_NAMES)));
        if (screens.isEmpty()) {
            App.getLog().w("Onboarding has no help screens to show");
            finishOnboarding();
            return;
        }

        final boolean isNavigationVisible = screens.size() > 1;

        binding.onboardingpager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                final BoltConfig.HelpScreen screen = screens.get(position);
                final boolean isLast = position == screens.size() - 1;

                if (screen.type == BoltConfig.HelpScreen.Type.timeline_select) {
                    return FeedSelectFragment.createForOnboarding(screen.name, isLast);
                }

                final OnboardingFragment fragment = new OnboardingFragment();
                final Bundle args = new Bundle();
                args.putString(OnboardingFragment.NAME, screen.name);
                args.putBoolean(OnboardingFragment.IS_LAST_SCREEN, isLast);
                args.putBoolean(OnboardingFragment.IS_NAVIGATION_VISIBLE, isNavigationVisible);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getItemCount() {
                return screens.size();
            }
        });

        binding.tabDots.setVisibility(isNavigationVisible ? View.VISIBLE : View.GONE);
        if (isNavigationVisible) {
            new TabLayoutMediator(binding.tabDots, binding.onboardingpager, (tab, position) -> {}).attach();
            themeTabDots();
        }
    }

    private void themeTabDots() {
        final BoltTheme theme = App.getTheme();
        final ColorStateList dotColours = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{theme.getHelp_screen_page_indicator_selected_colour(), theme.getHelp_screen_page_indicator_tint_colour()});

        binding.tabDots.setSelectedTabIndicatorHeight(0);
        for (int i = 0; i < binding.tabDots.getTabCount(); i++) {
            final TabLayout.Tab tab = binding.tabDots.getTabAt(i);
            if (tab != null) {
                tab.view.setBackgroundTintList(dotColours);
            }
        }
    }

    /**
     * Called by a page's next (or action) button: moves to the following page, or completes onboarding after the last one.
     */
    public void onPageNext(String name) {
        final int index = indexOfScreen(name);
        if (index >= 0 && index < screens.size() - 1) {
            binding.onboardingpager.setCurrentItem(index + 1);
        } else {
            App.getAnalytics().trackOnboardingCompleted(name);
            finishOnboarding();
        }
    }

    /**
     * Called by a page's skip button: leaves onboarding, the remaining pages unseen.
     */
    public void onPageSkip(String name) {
        App.getAnalytics().trackOnboardingSkipped(name);
        finishOnboarding();
    }

    private int indexOfScreen(String name) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void finishOnboarding() {
        // Nothing under it (not started over the launcher or the tabs): continue into the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, TabContainerActivity.class));
        }
        finish();
    }
}
