package com.altero.pugpig;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarIcons;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigbolt.AppStart;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The reader's way to the editions for the download and reading tests: the library as a returning reader opens it,
 * an edition's cover and its action sheet, the download awaited, the reader opened from the cover, its toolbar icons.
 */
final class Editions {
    private Editions() {}

    /** The library, started from the launcher as a returning reader starts it (no help slides). */
    static Activity library() throws Exception {
        // commit() writes at once, before launch reads the flag. apply() could leave it unwritten.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("is_first_time", false).commit();
        return ProductsStart.launch(null);
    }

    static Document edition(String id) {
        return DocumentManager.sharedManager().documentWithUuid(id);
    }

    /** Whether the edition's cache holds the file of that path on the publication's server. */
    static boolean cached(Document edition, String path) throws Exception {
        // The path is taken on the publication's host, so "editions/x/feed.xml" maps to the same
        // cache file the app wrote.
        return new File(edition.cache().filePathForURL(new URL("https://magazine.example.com/" + path))).isFile();
    }

    /**
     * The reader switches to another app and back to the screen: the app's screens stop (the host leaves those under
     * the top one started), then the screen starts again.
     */
    static void leaveAndReturn(Activity screen) throws Exception {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Pause comes before stop, as the lifecycle requires.
        for (Activity started : monitor.getActivitiesInStage(Stage.RESUMED)) system.callActivityOnPause(started);
        // Screens left STARTED under the top one stop too, not only the one that was paused.
        for (Stage stage : new Stage[] {Stage.PAUSED, Stage.STARTED})
            for (Activity started : monitor.getActivitiesInStage(stage)) system.callActivityOnStop(started);
        // Only the given screen comes back. The others stay stopped.
        system.callActivityOnRestart(screen);
        system.callActivityOnStart(screen);
        system.callActivityOnResume(screen);
        AppStart.settle();
    }

    /** The edition's cover in the library. */
    static View cover(Activity library, String id) {
        return tagged(library, id, 1);
    }

    /** The edition's primary action button in the library (Get, Read, ...). */
    static View button(Activity library, String id) {
        return tagged(library, id, 10);
    }

    private static View tagged(Activity library, String id, int tag) {
        PPDocumentPicker picker = library.findViewById(R.id.documentPicker);
        View view = find(picker, picker, edition(id), tag);
        assertNotNull(id + "'s view " + tag, view);
        return view;
    }

    /** The first view of the type on the screen. */
    static <T> T view(View view, Class<T> type) {
        // Depth first, the view itself before its children. null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = view(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, PPDocumentPicker picker, Document edition, int tag) {
        // Tags repeat on every edition's views, so the view must also belong to this edition,
        // compared by identity. Integer.equals also copes with a null or non-Integer tag.
        if (Integer.valueOf(tag).equals(view.getTag()) && picker.documentForView(view) == edition) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), picker, edition, tag);
            if (found != null) return found;
        }
        return null;
    }

    /** The action sheet that a long press on the edition's cover shows (at once: the downloads run on meanwhile). */
    static AlertDialog sheet(Activity library, String id) {
        cover(library, id).performLongClick();
        // The latest dialog shown by anything. The long press shows the sheet at once, so it is
        // this one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog sheet) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < sheet.getListView().getAdapter().getCount(); i++) items.add(sheet.getListView().getAdapter().getItem(i).toString());
        return items;
    }

    static void choose(AlertDialog sheet, String item) {
        int index = items(sheet).indexOf(item);
        // Lists the items on offer, so a renamed item shows in the failure.
        if (index < 0) throw new AssertionError(item + " not in " + items(sheet));
        shadowOf(sheet).clickOnItem(index);
    }

    /** Runs the app until the condition holds (at most a minute). */
    static void await(BooleanSupplier condition) throws Exception {
        // The condition is tested before each settle, so one that already holds returns without
        // running the app. The 60_000 ms deadline is wall-clock time.
        for (long deadline = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            AppStart.settle();
        }
    }

    /** Downloads the edition from its action sheet, unless it is downloaded. */
    static Document download(Activity library, String id) throws Exception {
        Document edition = edition(id);
        if (edition.state() != 5) {
            choose(sheet(library, id), "Download");
            // Either state ends the wait. The caller gets the edition back whichever state it
            // ended in.
            await(() -> edition.state() == 5 || edition.state() == 0);
        }
        return edition;
    }

    /** Downloads the edition and opens it from its cover. */
    static DocumentViewController open(Activity library, String id) throws Exception {
        download(library, id);
        cover(library, id).performClick();
        // The screen the cover's click started, taken to be the reader.
        return (DocumentViewController) AppStart.start(null);
    }

    /** The download notification of the edition, as the app last posted it (with the notification manager it keeps). */
    static Notification notification(Document edition) throws Exception {
        // Reads the private field notifyManager, so renaming it breaks this lookup.
        Field manager = DocumentNotificationManager.class.getDeclaredField("notifyManager");
        manager.setAccessible(true);
        NotificationManager notifications = (NotificationManager) manager.get(DocumentNotificationManager.sharedManager());
        // Looked up by the id given by the uuid's hash code.
        return shadowOf(notifications).getNotification(edition.uuid().hashCode());
    }

    /**
     * Runs an animation that moves views as they are drawn (a drawer, a scroller): the system draws the window's
     * frames, which the host does not, for a second of the app's time.
     */
    static void drawFrames(Activity screen) throws Exception {
        View window = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window not yet laid out still gets a
        // 1×1 frame.
        Bitmap frame = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // 60 frames 16 ms apart is 960 ms of the app's time.
        for (int i = 0; i < 60; i++) {
            window.draw(new Canvas(frame));
            // Each draw is followed by a step of the clock, so the animation sees time pass
            // between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        AppStart.settle();
    }

    /** A finger on the view from one point to another (a tap where they are the same), as the system hands it the touches. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        // Every event of the gesture carries the same down time.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten moves, each a tenth further: from (0,0) to (100,50), the third is at (30,15). A tap
        // sends no move, only down and up, 10 ms apart.
        for (int i = 1; i <= 10 && (fromX != toX || fromY != toY); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The texts shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view gives no texts, and neither do its children. An empty TextView adds
        // nothing.
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The reader's paged pages. */
    static PPPagedDocControl pages(Activity reader) {
        return view(reader.getWindow().getDecorView(), PPPagedDocControl.class);
    }

    /** The web view of the page shown (PagedDocControl's main page view). */
    static WebView page(Activity reader) throws Exception {
        // The field is declared on PagedDocControl. getDeclaredField does not see inherited
        // fields, so it is looked up there and read from the PagedDocControlEx instance.
        Field main = PagedDocControl.class.getDeclaredField("mainWebView");
        main.setAccessible(true);
        return (WebView) main.get(view(reader.getWindow().getDecorView(), PagedDocControlEx.class));
    }

    /** The HTML that the page shown was given, and its base URL. */
    static String html(Activity reader) throws Exception {
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page(reader)).getLastLoadDataWithBaseURL();
        // null when the page was not given HTML through loadDataWithBaseURL. Otherwise the base
        // URL is the first line.
        return loaded == null ? null : loaded.baseUrl + "\n" + loaded.data;
    }

    /** Taps a toolbar icon of the screen (its menu item or its navigation icon); false where it is not shown. */
    static boolean tap(PPToolbar toolbar, String icon) {
        MenuItem item = toolbar.getMenu().findItem(new PPToolbarIcons().iconResourceID(icon));
        // An icon with no menu item can only be the navigation icon, found by its label as content
        // description.
        if (item == null) {
            CharSequence label = PPStringUtils.get(new PPToolbarIcons().textResourceID(icon));
            if (!label.equals(toolbar.getNavigationContentDescription())) return false;
            ArrayList<View> navigation = new ArrayList<>();
            toolbar.findViewsWithText(navigation, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return navigation.get(0).performClick();
        }
        if (item == null || !item.isVisible()) return false;
        return ((MenuBuilder) toolbar.getMenu()).performItemAction(item, 0);
    }
}
