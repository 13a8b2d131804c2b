package com.altero.pugpig;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.BottomNavigationView;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpigbolt.AppStart;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The reader's taps on Products' screens as the host gives them, for the link, search, scrapbook and web tests. */
final class Taps {
    private Taps() {}

    /** Starts Products from a link (or its launcher) as a reader who has seen the first start's help. */
    static Activity open(String link) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("is_first_time", false).commit();
        return ProductsStart.launch(link == null ? null : Uri.parse(link));
    }

    /** Opens a link to an edition's page, as a tapped link: the reader on that page. */
    static ContentViewController reader(String link) throws Exception {
        Activity screen = open(link);
        assertTrue("not a reader: " + screen, screen instanceof ContentViewController);
        return (ContentViewController) screen;
    }

    /** The pages the screen shows. */
    static PagedDocControlEx pages(Activity screen) {
        return views(screen.getWindow().getDecorView(), PagedDocControlEx.class).get(0);
    }

    /**
     * Taps a link of the page the reader shows: the page's WebView first says it finished loading (Robolectric's loads
     * nothing), then hands the link, resolved against the page's address, to its client as the WebView does.
     */
    static void tapLink(ContentViewController reader, String href) throws Exception {
        Field main = PagedDocControl.class.getDeclaredField("mainWebView");
        main.setAccessible(true);
        com.altero.pugpig.ui.WebView page = (com.altero.pugpig.ui.WebView) main.get(pages(reader));
        String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(page).getWebViewClient().onPageFinished(page, base);
        AppStart.settle();
        click(page, href.contains(":") ? href : new URL(new URL(base), href).toString());
        AppStart.settle();
    }

    /** Taps the toolbar's icon (shown or in its overflow menu) with this title. */
    static void icon(ContentViewController screen, String title) throws Exception {
        Menu menu = screen.toolbar().getMenu();
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) found = menu.getItem(i);
        }
        assertNotNull("no icon " + title, found);
        ((MenuBuilder) menu).performItemAction(found, 0);
        AppStart.settle();
    }

    /** The titles of the toolbar's icons. */
    static List<String> icons(ContentViewController screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.toolbar().getMenu().size(); i++) titles.add(screen.toolbar().getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    /** The texts of a list's row, as its adapter makes it, with their styles (Label.getText() gives a plain String). */
    static List<CharSequence> row(ListView list, int position) throws Exception {
        Method styled = Label.class.getDeclaredMethod("rawGetText");
        styled.setAccessible(true);
        List<CharSequence> texts = new ArrayList<>();
        for (TextView text : views(list.getAdapter().getView(position, null, list), TextView.class)) {
            texts.add(text instanceof Label ? (CharSequence) styled.invoke(text) : text.getText());
        }
        return texts;
    }

    /** Taps the bottom navigation's tab at this place (the config's Tabs order), and follows what it starts. */
    static Activity tab(Activity screen, int index) throws Exception {
        BottomNavigationView navigation = screen.findViewById(R.id.navigationbar);
        navigation.findViewById(navigation.getMenu().getItem(index).getItemId()).performClick();
        return follow();
    }

    /** Follows what the app started, and gives the screen the reader then sees. */
    static Activity follow() throws Exception {
        AppStart.settle();
        AppStart.start(null);
        return AppStart.shown();
    }

    /** The next screen the app asked for, not followed (e.g. another app's or a chooser). */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A link tapped on a web page, as the WebView hands it to its client; true if the app took it. */
    static boolean click(WebView web, String link) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(link); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
