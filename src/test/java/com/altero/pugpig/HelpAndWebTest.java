/*
 * Drives the app's help slides, its web tab, the in-app browser, the settings' web page and page
 * sharing, each test starting the app at a link or from its launcher. Robolectric's WebView runs
 * no page, so Taps.click hands a link straight to the app's handling, and Taps.follow or
 * Taps.started return the screen or intent that follows. Methods run in name order, so the
 * first-start test is the process's first start.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.WebViewController;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The help slides, the web tab, the in-app browser and the settings' web pages (issue 17, item 7). */
@RunWith(ProductsTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first start is the process's first test (its name sorts first)
public class HelpAndWebTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * The help slides show only on a first start. This name sorts first under NAME_ASCENDING;
     * renamed to sort later, an earlier test would make this start a returning one and the
     * slideshow check would fail.
     */
    @Test
    public void firstStartShowsTheHelpSlidesThenTheLibrary() throws Exception {
        Activity help = ProductsStart.launch(null);
        assertTrue(help instanceof SlideshowActivity);
        // The slideshow's pager holds three slides.
        assertEquals(3, ((ViewPager) help.findViewById(R.id.pager)).getAdapter().getCount());
        // Going back from the slides lands in the library, not out of the app.
        assertTrue(AppStart.back() instanceof DocumentPickerViewController);
    }

    @Test
    public void helpLinkShowsTheSlides() throws Exception {
        // The slideshow link opens the slides on any start, not only the first.
        Activity help = Taps.open("pugpig://slideshow");
        assertTrue(help instanceof SlideshowActivity);
    }

    @Test
    public void webTabShowsItsPageWhoseAppLinksTheAppRoutes() throws Exception {
        // Tab index 1 is the second bottom tab, which the config names About.
        Activity tab = Taps.tab(Taps.open(null), 1);
        assertTrue(tab instanceof WebViewController);
        WebView web = tab.findViewById(R.id.webView);
        // The WebView's last loaded URL is the tab's configured page.
        assertEquals("https://magazine.example.com/about.html", shadowOf(web).getLastLoadedUrl());

        // The app's own storefront link, tapped in the web page, is routed to the library screen.
        assertTrue(Taps.click(web, "pugpig://storefront"));
        assertTrue(Taps.follow() instanceof DocumentPickerViewController);
    }

    @Test
    public void settingsWebPageShowsTheBundledPageWhoseMailLinkOpensAMailApp() throws Exception {
        SettingsViewController settings = (SettingsViewController) Taps.open("pugpig://settings");
        // The row is found by its menu key rather than a fixed position, so reordering the
        // settings menu does not break the test.
        int row = settings.menuItems().list().indexOf(settings.menuItems().get("settings_webcontent_1"));
        // Clicks the settings list's row by position, passing that position as the row id too.
        Taps.views(settings.getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, row, row);
        Activity page = Taps.follow();
        assertTrue(page instanceof DetailViewController);
        WebView web = Taps.views(page.getWindow().getDecorView(), WebView.class).get(0);
        // The bundled page is loaded as data with a base URL, not from a URL, so the check reads
        // the loaded HTML.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>About this app</h1>"));

        // A mailto link starts a chooser wrapping an ACTION_SENDTO intent whose EXTRA_EMAIL holds
        // the link's address.
        assertTrue(Taps.click(web, "mailto:help@example.com"));
        Intent mail = Taps.started();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void sharingAPageSendsItsLinkTitleAndImage() throws Exception {
        // Opens the reader at the gallery page and taps its Share icon.
        Taps.icon(Taps.reader("https://magazine.example.com/editions/autumn-2024/gallery.html"), "Share");
        Intent chooser = Taps.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://magazine.example.com/editions/autumn-2024/gallery.html", share.getStringExtra(Intent.EXTRA_TEXT));
        // The subject joins the page title, its description and its link, separated by single
        // spaces.
        assertEquals("Harbour lights The harbour and the cliffs at dusk, in pictures. https://magazine.example.com/editions/autumn-2024/gallery.html",
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's file-sharing content provider rather than as a
        // file path.
        assertEquals("content://com.altero.pugpig.products.filesharing/shared-image.png", image.toString());
        // Reads the shared image back and compares its size with the page's own image stub, so the
        // shared image must be that picture at full size.
        try (InputStream png = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
            Bitmap shared = BitmapFactory.decodeStream(png);
            Bitmap page = BitmapFactory.decodeFile("stubs/publication/magazine.example.com/editions/autumn-2024/images/harbour.png");
            assertEquals(page.getWidth(), shared.getWidth());
            assertEquals(page.getHeight(), shared.getHeight());
        }
    }

    @Test
    public void linkToAPageOfNoEditionOpensInTheAppsBrowserOverTheLibrary() throws Exception {
        // A link to a page that is in no edition opens the in-app browser.
        Activity browser = Taps.open("https://magazine.example.com/about.html");
        assertTrue(browser instanceof BrowserViewController);
        WebView web = Taps.views(browser.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://magazine.example.com/about.html", shadowOf(web).getLastLoadedUrl());
        // The browser sits over the library, so going back returns there.
        assertTrue(AppStart.back() instanceof DocumentPickerViewController);
    }
}
