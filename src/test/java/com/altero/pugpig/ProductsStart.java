package com.altero.pugpig;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.altero.pugpigbolt.AppStart;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting Pugpig Products under its runner, as a phone starts it: at process start the manifest's
 * content providers are created (PugpigProductsInitProvider: SandboxReset, Application.initialise, the audio player,
 * AppDelegate.init) and the audio player service that the screens bind, then the launcher's intent (or a link's VIEW
 * intent) goes to the activity the manifest resolves it to, and each activity that one starts follows in the order it
 * was started (AppStart.start) until the screen settles.
 */
public final class ProductsStart {
    /**
     * These are static, so they last for the whole process, across all the tests that share it.
     */
    private static boolean started, launched;
    /**
     * The instances are kept by authority so a later test's Application can register the same
     * providers again.
     */
    private static final Map<String, ContentProvider> providers = new HashMap<>();

    private ProductsStart() {}

    /** Creates the manifest's providers, once a process. */
    public static void processStart() throws Exception {
        if (started) return;
        started = true;
        AppStart.coveredScreensStop = true; // ViewControllerHelper follows the foreground screen through pause and resume
        Application app = RuntimeEnvironment.getApplication();
        // Providers declared without a process of their own then match the application's process
        // in ProcessProviders.
        app.getApplicationInfo().processName = app.getPackageName();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            // Providers are created in manifest order, which is the order their onCreate runs.
            ProductsStart.providers.put(info.authority,
                    Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info).get());
        }
        // The service registration comes after the providers have started.
        AppStart.bindableServices(app);
    }

    /**
     * A later test of the class starts Products again in the same process: the last test's screens are closed, and
     * what the app starts from its own context (Application.context(), the process's first Application) goes to this
     * test's Application, whose host follows it and binds its audio player service.
     */
    private static void sameProcess() throws Exception {
        Application current = RuntimeEnvironment.getApplication();
        // Nothing needs moving when this is still the Application the process started with.
        if (com.altero.pugpig.app.Application.context() == current) return;
        providers.forEach(ShadowContentResolver::registerProviderInternal); // the process's providers (the host resets them)
        // The last test's screens are closed before the context is moved to the new Application.
        AppStart.closeAll();
        current.getApplicationInfo().processName = current.getPackageName();
        // Application keeps its context in the private static field "context" as a WeakReference.
        // Renaming or retyping that field breaks this reflection.
        Field context = com.altero.pugpig.app.Application.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, new WeakReference<Context>(current));
        AppStart.bindableServices(current);
    }

    /** Starts Products from its launcher, or from a link given to it as a tapped link is. */
    public static Activity launch(Uri link) throws Exception {
        processStart();
        sameProcess();
        Application app = RuntimeEnvironment.getApplication();
        // A link comes as VIEW with BROWSABLE, as a tapped link does, so only activities that
        // accept browsable links resolve it.
        Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        Deque<Intent> startedBefore = new ArrayDeque<>();
        // Drains the intents the process start issued before the launch, to be replayed after the
        // launched screen.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) startedBefore.push(next);
        if (launched) startedBefore.clear(); // what earlier screens started is behind this new start
        launched = true;
        Activity screen = AppStart.start(intent);
        // what the process start's own work started before the launch (a phone starts it once the launcher's screen is up)
        for (Intent next : startedBefore) screen = AppStart.start(next);
        return screen;
    }
}
