/*
 * Drives the library's editions the way a returning reader does, through the helpers in Editions.
 * Those helpers long-press a cover for its action sheet, pick an item, and settle the app until an
 * edition's state() reaches the awaited value. Each test checks the state numbers seen on the way,
 * the files found in the edition's cache, and the items that the next sheet offers. A States
 * observer records those numbers; it is attached before the action it watches. The class setup
 * runs once, before any test. The preview-feed test puts the active endpoint back to the main feed
 * in a finally block.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;

import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.DownloadService;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads from the library (Products' start as a returning reader): the action sheet and the primary action, the
 * states a download goes through, cancel, update, archive, the preview of a paid edition, the zip edition, the
 * background download link with its notifications, and an edition whose page is missing on the server.
 */
@RunWith(ProductsTestRunner.class)
public class DownloadsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void sheetDownloadsTheEditionThroughItsStatesAndArchivesIt() throws Exception {
        Activity library = Editions.library();
        Document autumn = Editions.edition("autumn-2024");
        // The observer is attached before the first tap, so seen starts empty and holds every
        // change from the download on.
        States states = States.of(autumn);
        AlertDialog sheet = Editions.sheet(library, "autumn-2024");
        // An edition that is not downloaded offers only Download.
        assertEquals(Arrays.asList("Download"), Editions.items(sheet));

        Editions.choose(sheet, "Download");
        // await settles the app until the condition holds, and gives up after a minute of
        // wall-clock time.
        Editions.await(() -> autumn.state() == 5);
        // Exactly two notices arrive, 3 then 5, so a repeated or missing notice changes this list.
        assertEquals(Arrays.asList(3, 5), states.seen);
        assertEquals(1.0f, autumn.downloadProgress(), 0);
        assertTrue(Editions.cached(autumn, "editions/autumn-2024/gallery.html"));
        assertTrue(Editions.cached(autumn, "editions/autumn-2024/images/harbour.png"));

        sheet = Editions.sheet(library, "autumn-2024");
        assertEquals(Arrays.asList("Archive"), Editions.items(sheet));
        Editions.choose(sheet, "Archive");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editions.await(() -> autumn.state() == 0);
        // The same observer keeps recording, so the list grows across both actions.
        assertEquals(Arrays.asList(3, 5, 6, 0), states.seen);
        assertFalse(Editions.cached(autumn, "editions/autumn-2024/gallery.html"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesTheEditionNew() throws Exception {
        Activity library = Editions.library();
        Document autumn = Editions.edition("autumn-2024");
        // There is no await after Download, so the sheet opened next sees the download still
        // running and offers only Cancel download.
        Editions.choose(Editions.sheet(library, "autumn-2024"), "Download");
        AlertDialog sheet = Editions.sheet(library, "autumn-2024");
        assertEquals(Arrays.asList("Cancel download"), Editions.items(sheet));

        Editions.choose(sheet, "Cancel download");
        // settle runs the app's pending work, so the cancel has taken effect before the checks.
        AppStart.settle();
        assertEquals(0, autumn.state());
        // A cancel leaves failure cause -5, no asset still downloading, and Download offered
        // again.
        assertEquals(-5, autumn.downloadFailureCause());
        assertEquals(0, autumn.numberOfDownloadingAssets());
        assertEquals(Arrays.asList("Download"), Editions.items(Editions.sheet(library, "autumn-2024")));
    }

    @Test
    public void primaryActionDownloadsTheZipEditionAndOpensItWhereTheCacheUnpackedIt() throws Exception {
        Activity library = Editions.library();
        Document special = Editions.edition("special-2024");
        States states = States.of(special);
        // AppStart.start(null) then gives the screen that the tap started, as Editions.open uses
        // it after a cover tap.
        Editions.button(library, "special-2024").performClick();
        Activity reader = AppStart.start(null);
        Editions.await(() -> special.state() == 5);

        assertTrue(states.seen.toString(), states.seen.contains(4)); // Processing: the zip being unpacked
        for (String entry : Arrays.asList("intro.html", "routes.html", "style.css", "images/map.png"))
            assertTrue(entry, Editions.cached(special, "editions/special-2024/" + entry));
        // the zip's data is emptied once unpacked, its headers kept for the next update check
        assertEquals(0, new File(special.cache().filePathForURL(new URL("https://magazine.example.com/editions/special-2024/walks.zip"))).length());
        // The reader opens on the first page, index 0.
        assertEquals(0, Editions.pages(reader).pageNumber());
        String page = Editions.html(reader);
        // html() joins the base URL and the HTML with a newline, so startsWith checks the base
        // URL: intro.html's path in the edition's cache, where the zip was unpacked.
        assertTrue(page, page.startsWith("file://" + special.cache().filePathForURL(new URL("https://magazine.example.com/editions/special-2024/intro.html"))));
        assertTrue(page, page.contains("<h1>Five walks along the cliffs</h1>"));
    }

    @Test
    public void changedEditionIsMarkedUpdatedAndTheSheetUpdatesIt() throws Exception {
        Activity library = Editions.library();
        Document autumn = Editions.download(library, "autumn-2024");
        // the edition was downloaded before its last change on the server: the feed says it changed when the reader
        // comes back to the app a while later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // updatedDate is a private field of Document, so reflection reads it and moves it back by
        // 86,400,000 ms, one day.
        Field updated = Document.class.getDeclaredField("updatedDate");
        updated.setAccessible(true);
        updated.set(autumn, new Date(((Date) updated.get(autumn)).getTime() - 86_400_000L));

        Editions.leaveAndReturn(library);
        // After the return the state must leave 5 and land on 1, with Update now offered beside
        // Archive.
        Editions.await(() -> autumn.state() != 5);
        assertEquals(1, autumn.state());
        AlertDialog sheet = Editions.sheet(library, "autumn-2024");
        assertEquals(Arrays.asList("Update", "Archive"), Editions.items(sheet));
        // Attached only now, so seen holds just the update's states, the same pair as a first
        // download.
        States states = States.of(autumn);
        Editions.choose(sheet, "Update");
        Editions.await(() -> autumn.state() == 5);
        assertEquals(Arrays.asList(3, 5), states.seen);
    }

    @Test
    public void paidEditionsPreviewDownloadsItsSampleWithoutCredentials() throws Exception {
        Activity library = Editions.library();
        Document winter = Editions.edition("winter-2024");
        AlertDialog sheet = Editions.sheet(library, "winter-2024");
        assertEquals("Preview", Editions.items(sheet).get(0));

        Editions.choose(sheet, "Preview");
        // Waiting for 0 as well ends the wait at once if the preview fails, instead of after the
        // minute; the next line then tells which state was reached.
        Editions.await(() -> winter.state() == 5 || winter.state() == 0);
        assertEquals(5, winter.state());
        assertTrue(winter.requiresAuthorisation());
        // Only the sample's 3 pages come down: the teaser page is cached, the full page is not.
        assertEquals(3, winter.dataSource().numberOfPages());
        assertTrue(Editions.cached(winter, "editions/winter-2024/teasers/night-ferry.html"));
        assertFalse(Editions.cached(winter, "editions/winter-2024/pages/night-ferry.html"));
    }

    @Test
    public void editionWhosePageIsMissingFailsWithTheDownloadError() throws Exception {
        Editions.library();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the reader taps the link a while later
        // The preview link moves the app onto another feed; the finally block restores the main
        // endpoint whether or not the checks pass, so later tests do not start on it.
        Taps.open("pugpig://previewfeed?code=SPRING25");
        try {
            Activity library = Taps.follow(); // the splash screen of the preview feed, then its library
            // Follows at most ten more screens, until the screen is the library and the preview
            // feed's spring-2025 edition is known.
            for (int i = 0; i < 10 && !(library instanceof DocumentPickerViewController && Editions.edition("spring-2025") != null); i++)
                library = Taps.follow();
            Document spring = Editions.edition("spring-2025");
            Editions.choose(Editions.sheet(library, "spring-2025"), "Download");
            // A failed download ends in state 0, so that is the state awaited.
            Editions.await(() -> spring.state() == 0);

            assertTrue(spring.downloadFailed());
            assertEquals(-2, spring.downloadFailureCause()); // the page's 404
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Download did not complete", shadowOf(alert).getTitle().toString());
            assertEquals("There was an error while downloading: HTTP error 404", shadowOf(alert).getMessage().toString());
        } finally {
            ((AppDelegate) Application.delegate()).resetActiveEndpoint("https://magazine.example.com/opds.xml");
        }
    }

    @Test
    public void downloadLinkDownloadsInTheBackgroundWithNotificationsWhoseTapOpensTheEdition() throws Exception {
        Editions.library();
        Uri link = Uri.parse("pugpig://download?editionID=special-2024");
        Taps.open(link.toString());
        // the app handed the link to DownloadService's job; the system runs it, its work on a thread of its own
        JobInfo job = shadowOf(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class)).getPendingJob(102);
        assertEquals(DownloadService.class.getName(), job.getService().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // onHandleWork is protected in JobIntentService, so it is reached through reflection with
        // the link as the intent's data.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The work runs on its own thread while await settles the main looper, so anything the
        // work posts to the main thread can proceed; the wait ends when the thread finishes.
        Thread system = new Thread(() -> {
            try {
                work.invoke(service, new Intent(RuntimeEnvironment.getApplication(), DownloadService.class).setData(link));
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, including an exception from onHandleWork wrapped in
                // InvocationTargetException, is thrown in that thread and not in the test, which
                // then fails on the state check.
                throw new AssertionError(e);
            }
        });
        system.start();
        Editions.await(() -> !system.isAlive());
        Document special = Editions.edition("special-2024");
        assertEquals(5, special.state());

        Notification done = Editions.notification(special);
        assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coastal Walks Special", done.extras.getString(Notification.EXTRA_TEXT));
        // The notification's PendingIntent is unwrapped to its saved Intent and started, which
        // must open the edition's reader.
        Activity reader = AppStart.start(shadowOf(done.contentIntent).getSavedIntent());
        assertTrue(reader instanceof DocumentViewController);
        assertTrue(Editions.html(reader), Editions.html(reader).contains("<h1>Five walks along the cliffs</h1>"));
    }

    /** Records the states that an edition goes through. */
    public static class States {
        /**
         * Package-private so the tests compare it directly, in notice order.
         */
        final List<Integer> seen = new ArrayList<>();
        private Document edition;

        static States of(Document edition) {
            States states = new States();
            states.edition = edition;
            // Observes the "state" key with options 0 and no context, so each change reaches
            // observeValueForKeyPath.
            edition.addObserver(states, "state", 0, null);
            return states;
        }

        /**
         * Reads state() when the notice arrives rather than the change dictionary.
         */
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            seen.add(edition.state());
        }
    }
}
