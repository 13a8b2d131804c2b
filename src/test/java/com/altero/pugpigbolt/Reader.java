package com.altero.pugpigbolt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PublicationServer;

/**
 * The reader's way through the app for the reading tests: the tabs, the pages' bridges (called as the pages' scripts
 * call them: by name, on the WebView's bridge thread), the screens they start, and a page that loads.
 */
final class Reader {
    private Reader() {}

    /**
     * This list is static, so it outlives a test. Only track() empties it.
     */
    private static final List<Activity> created = new ArrayList<>();

    /**
     * One phone process has one Application: the host gives each test a new one, while App (one a process) registered
     * its activity callbacks (Session: the foreground activity) on the first. They go on this test's Application too.
     */
    static void sameProcess() throws Exception {
        Application current = RuntimeEnvironment.getApplication();
        // Nothing is copied before App exists, or when App already runs on this test's
        // Application.
        if (App.getContext() == null || App.getContext().getApplicationContext() == current) return;
        // This reads a private field of the framework's Application by reflection.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        // The loop iterates over a snapshot of the list.
        for (Object callbacks : ((List<?>) field.get(App.getContext().getApplicationContext())).toArray()) {
            // Only the app's own callbacks are carried over. Those registered by the host or by
            // the tests stay behind.
            if (!callbacks.getClass().getName().startsWith("com.altero.pugpigbolt.android.")) continue;
            current.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
        }
    }

    /** Records the activities created from now on (a link's back stack is created top first: see created()). */
    static void track() {
        created.clear();
        // Nothing here unregisters the callback. Calling track() twice in one test records each
        // activity twice; created() still gives the last one.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** The last recorded activity of this type. */
    static <T extends Activity> T created(Class<T> type) {
        T found = null;
        // The last match wins.
        for (Activity activity : created) if (type.isInstance(activity)) found = type.cast(activity);
        assertNotNull("no " + type.getSimpleName() + " was created", found);
        return found;
    }

    /** Starts what the app asked to start (and what that starts), as AppStart does. */
    static Activity follow() throws Exception {
        Intent next = started();
        assertNotNull("nothing was started", next);
        return AppStart.start(next);
    }

    /**
     * The next intent the app started, not followed (e.g. a chooser). What the app starts from its own context
     * (App.getContext(): the process's first Application, see sameProcess()) is recorded by that one's host thread.
     */
    static Intent started() throws Exception {
        // Starts made from this test's Application are looked at first.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no App yet, there is no other Application whose starts could be recorded.
        if (next != null || App.getContext() == null) return next;
        // This follows the first Application's base context to its main thread's Instrumentation,
        // whose shadow records the starts. Each call takes one intent off that record.
        Context base = ((ContextWrapper) App.getContext().getApplicationContext()).getBaseContext();
        Field mainThread = base.getClass().getDeclaredField("mMainThread");
        mainThread.setAccessible(true);
        Object thread = mainThread.get(base);
        Object instrumentation = thread.getClass().getMethod("getInstrumentation").invoke(thread);
        Method nextStarted = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
        nextStarted.setAccessible(true);
        return (Intent) nextStarted.invoke(Shadow.extract(instrumentation));
    }

    /** Taps the bottom navigation's tab with this title. */
    static void tab(Activity tabs, String title) throws Exception {
        BottomNavigationView navigation = tabs.findViewById(R.id.navigationbar);
        // Every item with a matching title is clicked, then the main thread settles.
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (title.contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.findViewById(navigation.getMenu().getItem(i).getItemId()).performClick();
            }
        }
        AppStart.settle();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth first, with the root included and parents listed before their children.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static <T extends View> T view(View root, Class<T> type) {
        List<T> found = views(root, type);
        // An empty list is turned into null, so the assertion fails with the type's name instead
        // of get(0) throwing.
        assertNotNull("no " + type.getSimpleName(), found.isEmpty() ? null : found);
        return found.get(0);
    }

    static Object bridge(WebView webView) {
        // This is the name under which the pages' scripts reach the bridge.
        return shadowOf(webView).getJavascriptInterface("pugpigBridgeService");
    }

    /** Calls the bridge's method as the page's script does: by name, on the WebView's bridge thread. */
    static String js(Object bridge, String name, String... args) throws Exception {
        // A script can call only methods marked @JavascriptInterface. Of overloads with the same
        // number of arguments, the first one returned by getMethods() is taken.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                Object[] result = new Object[1];
                Throwable[] error = new Throwable[1];
                // The call runs on its own thread named JavaBridge, off the main thread. The
                // one-element arrays carry the outcome out of the lambda.
                Thread thread = new Thread(() -> {
                    try {
                        result[0] = method.invoke(bridge, (Object[]) args);
                    } catch (Throwable e) {
                        error[0] = e;
                    }
                }, "JavaBridge");
                thread.start();
                // join() ends before the arrays are read, so their contents are visible here.
                thread.join();
                // A failure inside the bridge arrives wrapped as the cause of an
                // InvocationTargetException.
                if (error[0] != null) throw new AssertionError(name, error[0]);
                // Work the bridge posted to the main thread runs before the result is returned.
                AppStart.settle();
                // A void bridge method gives null.
                return (String) result[0];
            }
        }
        throw new AssertionError("the bridge has no " + name);
    }

    /** The bridge of the screen's page whose stories() list the story with this id. */
    static Object timelineWith(Activity screen, String storyId) throws Exception {
        for (WebView webView : views(screen.getWindow().getDecorView(), WebView.class)) {
            Object bridge = bridge(webView);
            if (bridge != null && story(bridge, storyId) != null) return bridge;
        }
        throw new AssertionError("no timeline lists " + storyId);
    }

    /** The story with this id as the timeline's stories() gives it to the page. */
    static String story(Object timeline, String storyId) throws Exception {
        // stories() must return an object whose "stories" array holds items with entry.id.
        JSONArray stories = new JSONObject(js(timeline, "stories")).getJSONArray("stories");
        for (int i = 0; i < stories.length(); i++) {
            if (storyId.equals(stories.getJSONObject(i).getJSONObject("entry").optString("id"))) {
                return stories.getJSONObject(i).toString();
            }
        }
        // Null when the story is not listed, which tests use to check that a story was removed.
        return null;
    }

    /** The Editions tab's storefront page's bridge. */
    static Object storefront(Activity tabs) throws Exception {
        tab(tabs, "Editions");
        for (WebView webView : views(tabs.getWindow().getDecorView(), WebView.class)) {
            Object bridge = bridge(webView);
            // The storefront's bridge is told apart from other pages' bridges by its class name.
            if (bridge != null && bridge.getClass().getName().contains("Storefront")) return bridge;
        }
        throw new AssertionError("no storefront");
    }

    /** From the launcher: the Editions tab, the edition (its timeline), then the story the reader taps there. */
    static ContentActivity read(String editionId, String storyId) throws Exception {
        // autoDownload is false, so opening the edition starts no download.
        js(storefront(AppStart.launch(null)), "openEdition", "{\"editionId\":\"" + editionId + "\",\"autoDownload\":false}");
        Object timeline = timelineWith(follow(), storyId);
        js(timeline, "viewArticle", story(timeline, storyId));
        return (ContentActivity) follow();
    }

    /** The view of the pager's current page. */
    static View page(Activity screen, int pagerId) {
        ViewPager2 pager = screen.findViewById(pagerId);
        // The first child of a ViewPager2 is the RecyclerView that holds its pages.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // This gives null for a position that is not laid out, hence the assertion.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pager.getCurrentItem());
        assertNotNull("page " + pager.getCurrentItem() + " is not shown", holder);
        return holder.itemView;
    }

    /** The page's WebView finishes loading what it was given, as a WebView tells its client. */
    static void loads(WebView webView) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        // These are the callbacks a WebView gives its client, in the order it gives them.
        client.onPageStarted(webView, url, null);
        client.onPageCommitVisible(webView, url);
        client.onPageFinished(webView, url);
        AppStart.settle();
    }

    /** Time passes on the main thread (timers, animations). */
    static void wait(int seconds) throws Exception {
        // This moves the main looper's clock forward and runs the tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppStart.settle();
    }

    /** The publication's server can't be reached while the block runs, then comes back. */
    static void withServerDown(ThrowingRunnable block) throws Exception {
        // This reaches StandIns' private static publication server.
        Field field = StandIns.class.getDeclaredField("publication");
        field.setAccessible(true);
        ((PublicationServer) field.get(null)).stop();
        // In a finally block, so a failing block still brings the server back for the tests that
        // follow.
        try {
            block.run();
        } finally {
            field.set(null, null);
            StandIns.start();
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
