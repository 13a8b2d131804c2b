/*
 * Each test opens a reader on a page of the autumn-2024 edition with Taps.reader, taps a link in
 * it with Taps.tapLink, then checks what followed: the page number the reader turned to, the
 * intent that was started, the screen that opened, a log line or a notification. The servers start
 * once for the class, and the DocumentManager's editions last across tests in the same process, so
 * a test cannot assume an edition is still undownloaded.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * Links: an https link to an edition's page (its DCTERMS.isPartOf names the edition: PPDeepLinkUtils), and the links
 * of a page in the reader: to another page, out of the app (PPBrowserHelper), and the pugpig:// commands that
 * ContentViewController runs or hands to the app's routes and the JavascriptBridge (issue 17, item 4).
 */
@RunWith(ProductsTestRunner.class)
public class PageLinksTest {
    /**
     * Page links are this edition's base plus a page's file name.
     */
    private static final String AUTUMN = "https://magazine.example.com/editions/autumn-2024/";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void linkToAPageOpensItsEditionThereDownloadingItFirst() throws Exception {
        // An earlier test may have left autumn-2024 in state 5, the state these tests check after
        // a download; archiving it and settling makes this link's download really happen.
        Document autumn = DocumentManager.sharedManager().documentWithUuid("autumn-2024");
        if (autumn != null && autumn.state() == 5) {
            PPDocumentUtils.archive(autumn);  // an earlier test of the process downloaded it
            AppStart.settle();
        }
        ContentViewController reader = Taps.reader(AUTUMN + "gallery.html");
        assertTrue(reader instanceof DocumentViewController);
        // The link waits for the download to finish before the reader opens, then turns to the
        // linked page: gallery.html is page 1 and tide-report.html is page 2.
        assertEquals(5, DocumentManager.sharedManager().documentWithUuid("autumn-2024").state());
        assertEquals(1, Taps.pages(reader).pageNumber());

        assertEquals(2, Taps.pages(Taps.reader(AUTUMN + "tide-report.html")).pageNumber());
    }

    @Test
    public void pageLinksTurnToTheEditionsPageOrLeaveTheApp() throws Exception {
        ContentViewController reader = Taps.reader(AUTUMN + "extras.html");
        // A relative link stays in the same reader and turns it to that page.
        Taps.tapLink(reader, "gallery.html");
        assertEquals(1, Taps.pages(reader).pageNumber());

        // The reader opens on extras.html again, so each of the following links is tapped from
        // that page.
        reader = Taps.reader(AUTUMN + "extras.html");
        Taps.tapLink(reader, "https://www.example.org/coast-path");
        Intent browser = Taps.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/coast-path", browser.getDataString());
        // With no component, the VIEW intent is implicit and goes to whatever app on the phone
        // handles the link.
        assertNull(browser.getComponent());

        Taps.tapLink(reader, "mailto:letters@example.com?subject=Autumn%202024");
        // The started intent carries the SENDTO intent in EXTRA_INTENT, so the mail's address and
        // subject are read from that inner intent; %20 comes back as a space.
        Intent mail = Taps.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"letters@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Autumn 2024", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With the internal- prefix removed, the address loads in the app's own browser screen
        // instead of leaving the app.
        Taps.tapLink(reader, "internal-https://magazine.example.com/about.html");
        Activity inApp = Taps.follow();
        assertTrue(inApp instanceof BrowserViewController);
        WebView web = Taps.views(inApp.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://magazine.example.com/about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void imageTapShowsThePagesImagesFromTheTappedOne() throws Exception {
        // The number after onImageClick is the tapped image's index: with two images on the page,
        // 1 opens the viewer on the second, the cliffs.
        Taps.tapLink(Taps.reader(AUTUMN + "gallery.html"), "pugpig://onImageClick/1");
        ImageViewController images = (ImageViewController) Taps.follow();
        assertEquals(2, images.numberOfPages());
        assertEquals(1, images.pageNumber());
        assertTrue(images.urlForPageNumber(1).toString().endsWith("/editions/autumn-2024/images/cliffs.png"));
        assertEquals("The cliffs above the harbour", images.captionLabel().getText());
    }

    @Test
    public void otherCommandsGoToAnalyticsTheAppsRoutesAndTheBridge() throws Exception {
        ContentViewController reader = Taps.reader(AUTUMN + "extras.html");
        Taps.tapLink(reader, "pugpig://trackAnalyticsEvent?category=extras&action=read");
        boolean tracked = false;
        // Any one matching line under the Pugpig tag is enough, hence |= over them all.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig")) {
            tracked |= item.msg.equals("KGLogAnalytics: EVENT: CustomHTMLInteraction - category=extras&action=read");
        }
        assertTrue(tracked);

        Bridge bridge = new Bridge();
        // The center calls the observer's command method for each bridge notification.
        NotificationCenter.addObserver(bridge, "command", "PPJavascriptBridgeCommandNotification", null);
        Taps.tapLink(reader, "pugpig://browseproductlist");
        Taps.tapLink(reader, "pugpig://shareEdition?id=autumn-2024");
        assertEquals("pugpig://shareEdition?id=autumn-2024", String.valueOf(bridge.heard.userInfo().objectForKey("url")));
        // browseproductlist goes to the app's routes and never reaches the bridge, so after two
        // taps the bridge has heard once, the shareEdition URL.
        assertEquals(1, bridge.count);

        Taps.tapLink(reader, "pugpig://scrapbook");
        assertTrue(Taps.follow() instanceof ScrapbookingViewController);
    }

    /** The app's own code listening to the bridge's commands. */
    private static class Bridge {
        /**
         * Only the latest notification is kept; count tells how many arrived.
         */
        Notification heard;
        int count;

        void command(Notification notification) {
            heard = notification;
            count++;
        }
    }
}
