package com.altero.pugpig;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.altero.pugpigbolt.AppStart;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the host does around Products' start in the service tests: a returning reader's data, the screen's texts, time. */
public final class ProductsHost {
    private ProductsHost() {}

    /** A reader who has run the app before: the help was seen and the publication's feed chosen. */
    public static void returningReader() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the app's start reads them.
        app.getSharedPreferences("config", 0).edit().putBoolean("is_first_time", false).commit();
        app.getSharedPreferences("Pugpig.Application", 0).edit()
                .putString("KGActiveEndpoint", "https://magazine.example.com/opds.xml").commit();
    }

    /** The shown view whose text this is, or null. */
    public static View text(View view, String text) {
        // Only views that are actually shown count, so a matching label under a hidden ancestor is
        // skipped.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        // The search is depth-first in child order, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The reader leaves the app from this screen and comes back to it: every screen the host left started (it does not
     * stop the screens that others cover) stops, then this one starts again.
     */
    public static void leaveAndReturn(Activity screen) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.runOnMainSync(() -> {
            ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
            // Screens are paused before they are stopped, as the platform orders it. The second
            // loop also takes screens that were already paused, the ones that were covered.
            for (Activity started : screens.getActivitiesInStage(Stage.RESUMED)) instrumentation.callActivityOnPause(started);
            for (Activity started : screens.getActivitiesInStage(Stage.PAUSED)) instrumentation.callActivityOnStop(started);
            // Only this screen comes back; the other screens stay stopped.
            instrumentation.callActivityOnRestart(screen);
            instrumentation.callActivityOnStart(screen);
            instrumentation.callActivityOnResume(screen);
        });
        // Runs the work that the restart queued.
        AppStart.settle();
    }

    /** Lets the app run (main looper and background work) until the condition holds, for up to a minute. */
    public static boolean within(BooleanSupplier condition) throws Exception {
        // The condition is checked before each round, so a condition that already holds costs no
        // settle.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            AppStart.settle();
        }
        // Checked once more after the last round, so a condition met by the sixtieth settle still
        // counts.
        return condition.getAsBoolean();
    }
}
