package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;

import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.sounds.AudioPlayerViewController;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.AudioHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The audio jobs' steps in Products: the Autumn 2024 edition's tide report page (its audio enclosure and its playAudio
 * link), its toolbar icons, the actions they show and the audio player service, which AudioHost reaches as for Bolt.
 */
final class Listening {
    static final String PAGE = "https://magazine.example.com/editions/autumn-2024/tide-report.html";
    /** tide-report.html's "Listen to the tide report" link */
    static final String PLAY = "pugpig://playAudio?%7B%22url%22%3A%22https%3A%2F%2Fmagazine.example.com%2Feditions%2Fautumn-2024%2Faudio%2Ftide-report.wav%22%2C%22title%22%3A%22The%20tide%20report%22%2C%22detail%22%3A%22Autumn%202024%22%2C%22duration%22%3A%222%22%7D";

    /**
     * Whether a test in this process has already opened the app. It is static, so it lasts from
     * one test to the next.
     */
    private static boolean started;

    private Listening() {}

    /** Starts Products at a link (or its launcher) with an empty, stopped player, as a returning reader. */
    static Activity open(String link) throws Exception {
        if (started) { // an earlier test's queue goes (its service stays as it left it: its host is gone)
            // The saved queue is emptied and the item index and elapsed time go back to zero, so
            // the player starts empty and stopped.
            AudioPlayerCache.INSTANCE.writeItems(new ArrayList<>());
            AudioPlayerCache.INSTANCE.writeItemIndexAndElapsedTime(0, 0);
        }
        Activity screen = Taps.open(link);
        // Lets the player service take in what the start asked of it.
        AudioHost.settle();
        started = true;
        return screen;
    }

    /**
     * At a test's end the reader leaves the player screen (back): it unbinds the service and its receiver while this
     * test's host has them (a later test's start would close it on a host that no longer has them).
     */
    static void leave() throws Exception {
        // Only the player screen holds the binding, so any other screen needs no back.
        if (AppStart.shown() instanceof AudioPlayerViewController) AppStart.back();
    }

    /** The tide report's page, opened from its link. */
    static ContentViewController page() throws Exception {
        return (ContentViewController) open(PAGE);
    }

    /** A link tapped on the page: its WebView hands it to the reader (Robolectric's WebView runs no page). */
    static void tap(ContentViewController page, String link) throws Exception {
        // The first paged reader in the page's window is the one whose WebView takes the link.
        PagedDocControlEx reader = Taps.views(page.getWindow().getDecorView(), PagedDocControlEx.class).get(0);
        Taps.click(Taps.views(reader, WebView.class).get(0), link);
        AudioHost.settle();
    }

    /** Taps the screen's toolbar icon with that title (its menu item, shown or in the overflow). */
    static void icon(Activity screen, int title) {
        for (PPToolbar toolbar : Taps.views(screen.getWindow().getDecorView(), PPToolbar.class)) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // Titles are compared as resolved strings, the text the toolbar shows.
                if (menu.getItem(i).getTitle().toString().equals(PPStringUtils.get(title))) {
                    // performIdentifierAction runs the item whether it shows on the bar or sits in
                    // the overflow.
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    // The item's action is posted to the main looper, and idle runs it before
                    // returning.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // It fails when no toolbar on the screen has an item with that title.
        throw new AssertionError("no icon " + PPStringUtils.get(title));
    }

    /** The actions sheet the playAudio command shows. */
    static Dialog sheet() {
        // This is the latest dialog shown anywhere in the process.
        return ShadowDialog.getLatestDialog();
    }

    /** The actions the audioarticle icon drops down. */
    static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This is null when no popup has been shown.
        return popup == null ? null : popup.getContentView();
    }

    /** Taps an action of the sheet or popup, and lets the service take what it started. */
    static void action(View actions, int id) throws Exception {
        actions.findViewById(id).performClick();
        AudioHost.settle();
    }

    /** The audio player service's notification. */
    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The player's notification is found by the suffix of its channel id.
            if (notification.getChannelId().endsWith(".AudioPlayerService")) return notification;
        }
        throw new AssertionError("no audio player notification");
    }
}
