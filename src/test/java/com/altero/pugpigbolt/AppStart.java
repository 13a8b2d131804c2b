package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.altero.pugpigaudio.service.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The host's part of starting Bolt under Robolectric, as a phone starts it: at process start the manifest's content
 * providers are created (AppProvider starts WorkManager, then App), then the launcher's intent (or a link's VIEW intent)
 * goes to the activity the manifest resolves it to, and each activity that one starts follows in turn, while the main
 * looper and the background work run, until the screen settles.
 */
public final class AppStart {
    /** The screens the host created, the top one first */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Set by a program whose screens follow the foreground through pause and resume (Products): a screen that another
     * covers pauses and stops (and goes if it finished), and shows again restarted and resumed, as on a phone.
     */
    public static boolean coveredScreensStop;
    /**
     * These are the screens paused and stopped because another covers them. They are not paused
     * again, and they are restarted when shown again.
     */
    private static final Set<Activity> stopped = new HashSet<>();

    private AppStart() {}

    /** Creates the manifest's providers, once a process (App and WorkManager are one a process). */
    public static void processStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App has no context until its provider has run, so the providers are created only once
        // per process.
        if (App.getContext() == null) {
            app.getApplicationInfo().processName = app.getPackageName(); // the app's main process, as Android names it
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                // Providers are created in the order the package info lists them. AppProvider has
                // to start WorkManager before App uses it.
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        }
        // This runs on every start, not just the first, because the host's bind answers are reset
        // between tests while the process stays.
        bindableServices(app);
    }

    /** The screens bind the audio player service with BIND_AUTO_CREATE: the host creates it and hands on its binder. */
    public static void bindableServices(Application app) {
        Intent bind = new Intent(app, AudioPlayerService.class);
        // One service is created here, and its binder answers every bindService for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(AudioPlayerService.class, bind).create().get().onBind(bind));
    }

    /** Starts the app from its launcher, or from a link given to it as a tapped link is. */
    public static Activity launch(Uri link) throws Exception {
        processStart();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what earlier screens started is behind this new start
        }
        return start(intent);
    }

    /** Starts the activity the intent resolves to, then follows what it starts until the screen settles. */
    public static Activity start(Intent intent) throws Exception {
        Deque<Intent> pending = new ArrayDeque<>();
        // A null intent means following what the screens have already started.
        if (intent != null) pending.add(intent);
        else startedSince(pending);
        while (!pending.isEmpty()) {
            intent = pending.poll();
            // the system's permission dialog is left unanswered
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                // Only the top screen can be covered, and a screen that is already stopped is not
                // paused a second time.
                ActivityController<? extends Activity> covered = coveredScreensStop ? screens.peek() : null;
                if (covered != null && !stopped.contains(covered.get())) covered.pause();
                else covered = null;
                // Android's order is to pause the covered screen, show the new one, then stop the
                // covered one. The new screen is pushed between those steps.
                screens.push(create(intent));
                if (covered != null) {
                    covered.stop();
                    stopped.add(covered.get());
                    // A covered screen that finished itself goes once it has stopped.
                    if (covered.get().isFinishing()) {
                        screens.remove(covered);
                        covered.destroy();
                    }
                }
                settle();
            }
            // The host hands back the latest start first, and pushing reverses that. If a screen
            // starts A and then B, pending becomes A, B, followed by the older pending intents.
            startedSince(pending);
        }
        // This is the top screen once nothing more is pending. It is null only when no screen was
        // ever created.
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** The host hands back the latest start first: what the screens started goes next, in the order they started it. */
    private static void startedSince(Deque<Intent> pending) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            pending.push(next);
        }
    }

    /**
     * The reader presses back on the top screen: when it closes, the system hands its result to the screen under it
     * where that one started it for a result, and what that screen then starts follows.
     */
    public static Activity back() throws Exception {
        // The top screen is popped before back is pressed. If it does not finish, it is put back
        // and stays the top screen.
        ActivityController<? extends Activity> top = screens.pop();
        Activity closing = top.get();
        closing.onBackPressed();
        settle();
        if (!closing.isFinishing()) {
            screens.push(top);
            return closing;
        }
        // Screens that do not stop when covered are closed here. The other mode closes them
        // through closeTop() after the result is delivered.
        if (!coveredScreensStop) top.pause().stop().destroy();
        try {
            shadowOf(screens.peek().get()).receiveResult(closing.getIntent(), shadowOf(closing).getResultCode(), shadowOf(closing).getResultIntent());
        } catch (NullPointerException startedWithoutResult) {
            // "No intent matches": the screen under it did not ask for a result
        }
        if (coveredScreensStop) {
            // The closing screen is pushed back so that closeTop() can pop it and restart the
            // screen under it.
            screens.push(top);
            closeTop();
        }
        settle();
        // start(null) follows whatever the screen underneath started on getting the result.
        return start(null);
    }

    /** The screen the reader sees: the screens that finished themselves on top of it are gone. */
    public static Activity shown() {
        while (screens.size() > 1 && screens.peek().get().isFinishing()) closeTop();
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** The top screen finished: it pauses, the one under it shows again (where screens stop when covered), it goes. */
    private static void closeTop() {
        ActivityController<? extends Activity> top = screens.pop();
        // A stopped screen was already paused and stopped, so it only needs destroying.
        boolean wasStopped = stopped.remove(top.get());
        if (!wasStopped) top.pause();
        ActivityController<? extends Activity> under = screens.peek();
        // The screen underneath resumes before the top one stops, as on a phone. Only a screen
        // that was stopped is restarted.
        if (under != null && !under.get().isFinishing() && stopped.remove(under.get())) under.restart().resume();
        if (!wasStopped) top.stop();
        top.destroy();
    }

    /**
     * The reader left the app in an earlier test (whose looper and windows the host has reset): its screens, the top
     * one first, finish, stop and are destroyed; the process stays.
     */
    public static void closeAll() {
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.pop();
            // A screen already destroyed, for example one closed by back(), is skipped.
            if (top.get().isDestroyed()) continue;
            top.get().finish();
            // Stopped screens were already paused and stopped, and pausing them again would throw.
            if (!stopped.remove(top.get())) top.pause().stop();
            try {
                top.destroy();
            } catch (IllegalStateException windowOfAnEarlierTest) {
                // the screen was destroyed; removing its window from the earlier test's looper fails
            }
        }
        stopped.clear();
    }

    private static ActivityController<? extends Activity> create(Intent intent) throws Exception {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // With MATCH_DEFAULT_ONLY, only filters that carry CATEGORY_DEFAULT resolve.
        if (resolved == null) throw new AssertionError("No screen of the app takes " + intent);
        ActivityInfo info = resolved.activityInfo;
        // An activity-alias resolves to an ActivityInfo whose targetActivity names the class to
        // build.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the main looper, with time passing, until it has been idle for a second (at most 20 s). */
    public static void settle() throws InterruptedException {
        // The loop ends once the looper has had no work for 1 s of real time, or after 20 s. Each
        // round advances the looper by 100 ms and sleeps 50 ms so background threads can post.
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 20_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
