package com.altero.pugpigbolt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * One phone process for the tests of a class. The host gives each test a new Application and forgets the content
 * providers and receivers, while App (one a process) registered its activity callbacks (Session: the foreground
 * activity, the app's foregrounding) and receivers (the language change) on the first: they go on to this test's
 * Application, and AppProvider serves it again. Also the system screens a phone has that the app hands things to,
 * and the screens the app opened since start().
 */
final class PhoneProcess {
    private PhoneProcess() {}

    /**
     * The app provider is looked up and re-registered under this authority; it has to match the
     * one the app declares.
     */
    static final String AUTHORITY = "com.example.newsreader.provider";

    /**
     * Static, so these outlive each test's Application and can be carried over to the next one.
     */
    private static ContentProvider appProvider;
    private static final List<ShadowApplication.Wrapper> receivers = new ArrayList<>();
    private static final List<Activity> opened = new ArrayList<>();

    /** The system's share sheet (Intent.createChooser) and the app's page in the system settings. */
    public static class ShareSheet extends Activity {}
    public static class AppSettings extends Activity {}

    /** Starts the process (AppStart.processStart) or carries it to this test's Application. */
    static void start() throws Exception {
        AppStart.processStart();
        Application current = RuntimeEnvironment.getApplication();
        Application first = (Application) App.getContext();
        // The process started on this Application, so its provider and app receivers are recorded
        // for the tests that follow.
        if (first == current) {
            appProvider = current.getContentResolver().acquireContentProviderClient(AUTHORITY).getLocalContentProvider();
            receivers.clear();
            for (ShadowApplication.Wrapper receiver : shadowOf(current).getRegisteredReceivers()) {
                // Only the app's own receivers are kept, chosen by package prefix; the rest are
                // left behind.
                if (receiver.broadcastReceiver.getClass().getName().startsWith("com.altero.pugpigbolt.")) receivers.add(receiver);
            }
        } else {
            // Application keeps its lifecycle callbacks in a private field with no getter, so it
            // is read by reflection.
            Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            field.setAccessible(true);
            for (Object callbacks : ((List<?>) field.get(first)).toArray()) {
                if (callbacks.getClass().getName().startsWith("com.altero.pugpigbolt.")) {
                    current.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
                }
            }
            // The same provider instance is registered again, so whatever it holds carries on
            // across tests.
            ShadowContentResolver.registerProviderInternal(AUTHORITY, appProvider);
            for (ShadowApplication.Wrapper receiver : receivers) {
                current.registerReceiver(receiver.broadcastReceiver, receiver.intentFilter);
            }
        }
        // Registered at every start, so the chooser and app-settings intents resolve in each test.
        systemScreen(ShareSheet.class, new IntentFilter(Intent.ACTION_CHOOSER));
        IntentFilter settings = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.addDataScheme("package");
        systemScreen(AppSettings.class, settings);

        // opened holds only this test's screens, in creation order, so opened() returns the
        // latest.
        opened.clear();
        current.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { opened.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    private static void systemScreen(Class<? extends Activity> screen, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName name = new ComponentName("android", screen.getName());
        pm.addActivityIfNotPresent(name);
        // Implicit intents passed to startActivity resolve only to activities whose filter has
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(name, filter);
    }

    /** An installed app that views text files, as most phones have (UriUtils.canLaunchUri asks for one). */
    static void textViewer() throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("com.example.textviewer", "com.example.textviewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        view.addDataType("text/*");
        pm.addIntentFilterForActivity(viewer, view);
    }

    /**
     * Runs the app's clock on, a quarter second at a time, with the background work running meanwhile, until done (at
     * most the given seconds of the app's clock). Returns whether it got done.
     */
    static boolean runClock(int seconds, BooleanSupplier done) throws InterruptedException {
        // Four 250 ms steps a second: runClock(10, ...) tries at most 40 steps. The real 50 ms
        // sleep gives background threads time, since idleFor only moves the main looper's clock.
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // Asked once more after the loop, so work finished on the last step still counts.
        return done.getAsBoolean();
    }

    /** The last screen of this type the app opened since start(). */
    static <T extends Activity> T opened(Class<T> type) {
        T found = null;
        // Every match overwrites the last, so the newest screen wins. A missing one fails the test
        // instead of returning null.
        for (Activity activity : opened) if (type.isInstance(activity)) found = type.cast(activity);
        assertNotNull("no " + type.getSimpleName() + " was opened", found);
        return found;
    }
}
