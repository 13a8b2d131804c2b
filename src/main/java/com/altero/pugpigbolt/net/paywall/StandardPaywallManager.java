package com.altero.pugpigbolt.net.paywall;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * The standard paywall: a story is locked whenever the reader is not entitled to it.
 */
public class StandardPaywallManager implements PaywallManager {

    protected final BoltConfig.Paywall config;

    public StandardPaywallManager(BoltConfig.Paywall config) {
        this.config = config;
    }

    @Override
    public boolean isLocked(Story story) {
        return story != null && story.isLocked();
    }

    @Override
    public void read(Story story) {
        // Nothing to record: entitlement alone decides
    }

    @Override
    public boolean isPaywallUnlocked(Story story) {
        return false;
    }

    @Override
    public Fragment getFragment(Story story) {
        return new PaywallFragment(story);
    }

    @Nullable
    @Override
    public Fragment getBannerFragment(Story story) {
        return null;
    }
}
