package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's side of the account jobs: a browser with Custom Tabs on the phone (its screen is a plain Activity,
 * as Robolectric's browser runs nothing), the sign-in page requested and submitted as that browser would, and the
 * settings tab's rows tapped as the list's own views are.
 */
public final class Accounts {
    private Accounts() {}

    /**
     * Screens in the order they were created, filled by the callback that phone() registers.
     * latest() reads it from the end, and openedPage() takes the browser's screens out of it.
     */
    private static final List<Activity> screens = new ArrayList<>();

    /**
     * The phone for a test: a browser that offers Custom Tabs (https pages open in it), and the screens created from
     * now on kept in order, as the system's task stack is.
     */
    static void phone() {
        // Cleared first so that latest() and openedPage() see only the screens created in this
        // test.
        screens.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        installBrowser();
        // the reader allowed notifications when the app first asked (its third screen asks, PushTest tests the asking)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The latest screen of this type created, e.g. the top of a stack a link started. */
    static <T extends Activity> T latest(Class<T> type) {
        // Searching from the end gives the most recently created screen of the type. The result is
        // null when no such screen exists.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i))) return type.cast(screens.get(i));
        }
        return null;
    }

    /** The page the browser was opened at since the last call, or null. */
    static Uri openedPage() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            // The browser's screen is exactly Activity, while the app's screens are subclasses, so
            // only the browser matches. Removing it means each opened page is reported once.
            if (screens.get(i).getClass() == Activity.class) return screens.remove(i).getIntent().getData();
        }
        return null;
    }

    /** Puts a browser that offers Custom Tabs on the phone: https pages open in it. */
    public static void installBrowser() {
        // The browser's activity is the plain Activity class, which is how openedPage() tells its
        // screens apart from the app's.
        ComponentName browser = new ComponentName("com.android.chrome", Activity.class.getName());
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addCategory(Intent.CATEGORY_BROWSABLE);
        pages.addDataScheme("https");
        pages.addDataScheme("http");
        // This is below the priority 0 that filters get when they set none.
        pages.setPriority(-1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, pages);
        // A Custom Tabs client finds a browser that offers Custom Tabs by looking for a service
        // answering this action. The package must match the browser activity's package.
        ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** The page the browser shows for a link. */
    static String page(Uri link) throws IOException {
        // HttpURLConnection follows same-protocol redirects by default. getInputStream() throws
        // IOException for a status of 400 or above, so an error page surfaces as an exception.
        HttpURLConnection connection = (HttpURLConnection) new URL(link.toString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Submits the page's form with the fields (name, value, ...) as the browser would.
     * @return where the answer redirects to, or null if it answered with a page
     */
    public static Uri submit(Uri page, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // Fields come in name/value pairs, so an odd count runs past the array's end. For example,
        // ("email", "a b@x") gives "email=a+b%40x".
        for (int i = 0; i < fields.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the caller gets the Location, for example a sign-in
        // callback link, instead of the page it points to.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        // getInputStream() throws at 400 and above, so the error stream is read instead, and that
        // stream may be null. The body is read to the end and dropped.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in != null) in.transferTo(new ByteArrayOutputStream());
        }
        // Only a 3xx answer that carries a Location counts as a redirect. A 200 page or an error
        // both give null.
        return status >= 300 && status < 400 && location != null ? Uri.parse(location) : null;
    }

    /** Taps the settings tab and returns its list. */
    static PreferenceFragmentCompat settings(Activity tabs) throws Exception {
        BottomNavigationView navigation = tabs.findViewById(R.id.navigationbar);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            // The menu title is a CharSequence, hence contentEquals. If no item is titled Settings
            // nothing is clicked, and the cast below fails or gets null.
            if ("Settings".contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.findViewById(navigation.getMenu().getItem(i).getItemId()).performClick();
            }
        }
        // The tab switch commits its fragment on the main looper, so the looper runs before the
        // fragment is looked up.
        AppStart.settle();
        return (PreferenceFragmentCompat) ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentById(R.id.contentview);
    }

    /** Scrolls the settings list to the row with this key and returns the row's view. */
    static View row(PreferenceFragmentCompat settings, String key) throws Exception {
        RecyclerView list = settings.getListView();
        // The preference list's adapter is the one that maps a preference to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(settings.findPreference(key));
        // A RecyclerView has view holders only for laid-out rows. The list is scrolled and the
        // looper settled, or findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        AppStart.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The reader has been through the onboarding screens on an earlier start. */
    static void returningReader() {
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Every help screen the config lists is marked as seen, so no onboarding screen shows.
        for (com.altero.pugpigbolt.domain.BoltConfig.HelpScreen screen : App.getConfig().helpScreens) seen.add(screen.name);
        // commit() writes synchronously, so the set is stored before the app reads it at launch.
        App.getSharedPreferences().edit().putStringSet("com.altero.pugpigbolt.launcher.seenHelpScreens", seen).commit();
    }

    /**
     * The paid July edition's story, opened from its link given to the launcher, once its page has loaded (the story
     * is looked up then, see Reader.loads): the story's page in ContentActivity.
     */
    static View julyStory(String storyId) throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/editions/july-2024/" + storyId + ".html"));
        View page = Reader.page(latest(ContentActivity.class), R.id.viewpager);
        // The story is looked up only once the page has loaded, so the wait comes before
        // returning.
        Reader.loads(Reader.view(page, WebView.class));
        return page;
    }

    /** The paid July edition's locked story's page. */
    static View lockedStory() throws Exception {
        return julyStory("lighthouse-keeper");
    }

    /** Follows what the last tap started until the screen settles. */
    static Activity next() throws Exception {
        // This takes the latest start. With none, start(null) follows whatever is still pending
        // and returns the top screen.
        return AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
