package com.altero.pugpigbolt.net.paywall;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.MeteredPaywallBannerFragment;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.time.Instant;
import java.time.temporal.TemporalAmount;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The metered paywall: a reader who is not entitled to a locked story may still open up to
 * paywall.parameters.meter.total of them per meter (the story's "meter", "default" if it names none)
 * in each meter.resetPeriod (an ISO 8601 duration; no period means the meter never resets).
 * A story let through by the meter stays open and carries the conversion banner.
 */
public class MeteredPaywallManager extends StandardPaywallManager {

    private static final String METERS_KEY = "com.altero.pugpigbolt.paywall.meters";
    private static final String START = "start";
    private static final String STORIES = "stories";

    private final int total;
    private final TemporalAmount resetPeriod;
    private final double displayTime;

    public MeteredPaywallManager(BoltConfig.Paywall config) {
        super(config);
        BoltConfig.Paywall.MeteredPaywallParameters parameters = (BoltConfig.Paywall.MeteredPaywallParameters) config.parameters;
        total = parameters.totalMeter;
        resetPeriod = TimeUtils.temporalAmountFromString(parameters.resetPeriod);
        displayTime = parameters.displayTime;
    }

    @Override
    public synchronized boolean isLocked(Story story) {
        return super.isLocked(story) && !isMetered(story);
    }

    @Override
    public synchronized void read(Story story) {
        if (!super.isLocked(story) || isMetered(story)) {
            return;
        }

        JSONObject meter = meter(story.meter());
        JSONArray stories = meter.optJSONArray(STORIES);
        if (stories.length() < total) {
            stories.put(storyKey(story));
            saveMeter(story.meter(), meter);
            App.getLog().d("Paywall meter '%s': %d of %d used", story.meter(), stories.length(), total);
        }
    }

    @Override
    public synchronized boolean isPaywallUnlocked(Story story) {
        return super.isLocked(story) && isMetered(story);
    }

    @Nullable
    @Override
    public Fragment getBannerFragment(Story story) {
        return MeteredPaywallBannerFragment.create(story, remaining(story), displayTime);
    }

    /**
     * @return how many more locked stories the story's meter lets through in this period
     */
    private synchronized int remaining(Story story) {
        return Math.max(0, total - meter(story.meter()).optJSONArray(STORIES).length());
    }

    private boolean isMetered(Story story) {
        JSONArray stories = meter(story.meter()).optJSONArray(STORIES);
        String key = storyKey(story);
        for (int i = 0; i < stories.length(); i++) {
            if (key.equals(stories.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String storyKey(Story story) {
        return story.getFeedId() + "/" + story.getId();
    }

    // The meter's state in this period: {"start": epoch ms, "stories": ["feedId/storyId", ...]}; a new period starts empty
    private JSONObject meter(String name) {
        JSONObject meter = JSONUtils.parse(App.getSharedPreferences().getString(METERS_KEY, "{}")).optJSONObject(name);
        boolean expired = meter != null && resetPeriod != null && TimeUtils.isPositive(resetPeriod)
                && TimeUtils.hasElapsedAmountSinceInstant(resetPeriod, Instant.ofEpochMilli(meter.optLong(START)));

        if (meter == null || expired || meter.optJSONArray(STORIES) == null) {
            meter = new JSONObject();
            JSONUtils.put(meter, START, System.currentTimeMillis());
            JSONUtils.put(meter, STORIES, new JSONArray());
            saveMeter(name, meter);
        }
        return meter;
    }

    private void saveMeter(String name, JSONObject meter) {
        SharedPreferences prefs = App.getSharedPreferences();
        JSONObject meters = JSONUtils.parse(prefs.getString(METERS_KEY, "{}"));
        JSONUtils.put(meters, name, meter);
        prefs.edit().putString(METERS_KEY, meters.toString()).apply();
    }
}
