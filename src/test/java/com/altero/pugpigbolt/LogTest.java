/*
 * Opens the log screen and the log share by launching the app with /c/logs and /c/logs/send links,
 * then checks what each shows or hands out. shownLog reads the HTML last loaded into LogActivity's
 * log WebView, and read drains a stream opened through the content resolver. StandIns.start runs
 * once for the class, and PhoneProcess.start runs before each test. Expected text pairs a header
 * line with an "App initialised" entry, so a test can tell the preamble apart from logged lines.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;

import com.altero.pugpigbolt.ui.LogActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The log screen (/c/logs) and the log sent on (/c/logs/send) through AppProvider's content URI. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void process() throws Exception {
        PhoneProcess.start();
    }

    private static String shownLog() {
        // Uses the shadow's record of loadDataWithBaseURL rather than the view's content, and
        // returns only its data argument.
        WebView log = PhoneProcess.opened(LogActivity.class).findViewById(R.id.log_text);
        return shadowOf(log).getLastLoadDataWithBaseURL().data;
    }

    /** Left open: closing the provider's ParcelFileDescriptor under Robolectric needs java.io opened to it. */
    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void logsLinkShowsTheLog() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/logs"));
        // The preamble, and an entry written while the app started.
        assertTrue(shownLog().contains("Bolt: 3.23.2"));
        assertTrue(shownLog().contains("App initialised"));
    }

    @Test
    public void logsSendLinkSharesTheLogThroughTheProvider() throws Exception {
        // Registers an app able to open text before launching; without it nothing is sent, as
        // withNoAppToOpenTheLogNothingIsSent shows.
        PhoneProcess.textViewer();
        AppStart.launch(Uri.parse("https://news.example.com/c/logs/send"));
        // The share sheet's intent wraps the real share intent in EXTRA_INTENT, as a chooser does.
        Intent share = PhoneProcess.opened(PhoneProcess.ShareSheet.class).getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@news.example.com", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("News Reader log", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Accepts either a single send with one stream Uri or a multiple send with a list, and
        // takes the first Uri.
        Uri log = Intent.ACTION_SEND.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_STREAM)
                : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content://com.example.newsreader.provider/logs-com.altero.pugpigbolt.txt", log.toString());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The provider reports text/plain for the handed-out Uri, so receiving apps treat it as
        // text.
        assertEquals("text/plain", resolver.getType(log));
        String sent = read(resolver.openInputStream(log));
        assertTrue(sent.startsWith("Bolt: 3.23.2"));
        assertTrue(sent.contains("App initialised"));
    }

    @Test
    public void providerServesOnlyTheFilesItHandedOut() throws Exception {
        AppStart.launch(null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A path the provider never handed out yields null, even though a log file of that name
        // exists in the files directory.
        assertNull(resolver.openInputStream(Uri.parse("content://" + PhoneProcess.AUTHORITY + "/PugpigBolt.log")));
    }

    @Test
    public void withNoAppToOpenTheLogNothingIsSent() throws Exception {
        AppStart.launch(Uri.parse("https://news.example.com/c/logs"));
        // Clicks the first menu item while no text viewer is registered, so the expected result is
        // that no activity starts.
        shadowOf(PhoneProcess.opened(LogActivity.class)).clickMenuItem(Menu.FIRST);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyLogShowsThePreambleOnly() throws Exception {
        AppStart.launch(null);
        // Moves the log file aside so the screen has no log entries to show.
        File log = new File(App.getContext().getFilesDir(), "PugpigBolt.log"), away = new File(log.getPath() + ".away");
        // Asserting the rename makes a failed move stop the test, instead of letting it pass
        // against the old log.
        assertTrue(log.renameTo(away));
        try {
            AppStart.launch(Uri.parse("https://news.example.com/c/logs"));
            assertTrue(shownLog().contains("Bolt: 3.23.2"));
            assertFalse(shownLog().contains("App initialised"));
        } finally {
            // Puts the file back even if an assertion failed, so later tests still find it.
            away.renameTo(log);
        }
    }
}
