package com.altero.pugpigbolt.net.paywall;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.domain.Story;

/**
 * Decides whether a story is shown or kept behind the paywall (config.paywall picks the kind).
 */
public interface PaywallManager {
    /**
     * @return true if the reader may not see the story now
     */
    boolean isLocked(Story story);

    /**
     * Records that the reader is opening the story (a metered paywall counts it against the meter).
     */
    void read(Story story);

    /**
     * @return true if the story would be locked but the paywall lets this reader see it (e.g. through the meter)
     */
    boolean isPaywallUnlocked(Story story);

    /**
     * @return the paywall shown over a locked story
     */
    Fragment getFragment(Story story);

    /**
     * @return the banner shown over a story the paywall let through, or null if there is none
     */
    @Nullable
    Fragment getBannerFragment(Story story);
}
