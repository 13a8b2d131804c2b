package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.AppStart;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Products' library as the tests drive it: its start, the editions its picker shows, and the config it starts with. */
final class LibraryScreen {
    private LibraryScreen() {}

    /** Starts Products from its launcher, the first start's help closed as a reader closes it. */
    static Activity open() throws Exception {
        Activity screen = ProductsStart.launch(null);
        // Only a start that shows the help returns the slideshow. Back closes it and leaves the
        // library.
        return screen instanceof SlideshowActivity ? AppStart.back() : screen;
    }

    /** The edition views that the library's picker has laid out, in the picker's order. */
    static List<View> editions(Activity library) {
        List<View> views = new ArrayList<>();
        collect(library.findViewById(R.id.documentPicker), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        // Tag 3 marks an edition's title label. A view whose direct child carries it is an edition
        // cell, and its insides are not searched further.
        View label = view.findViewWithTag(3);
        if (label != null && label.getParent() == view) {
            views.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    static String title(View edition) {
        return ((TextView) edition.findViewWithTag(3)).getText().toString();
    }

    static boolean coverLoaded(View edition) {
        // Tag 2 marks the cover image, and a drawable on it means the cover has loaded.
        return ((ImageView) edition.findViewWithTag(2)).getDrawable() != null;
    }

    /** The titles of the editions that the picker shows. */
    static List<String> titles(Activity library) {
        List<String> titles = new ArrayList<>();
        for (View edition : editions(library)) titles.add(title(edition));
        return titles;
    }

    static List<String> tabs(PPFilterBar filters) {
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < filters.getTabCount(); i++) tabs.add(String.valueOf(filters.getTabAt(i).getText()));
        return tabs;
    }

    /** The phone loses or finds its network: connectivity changes, and the system tells the app's receivers. */
    static void network(boolean connected) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network stands for offline. Online means a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow alone tells no one; the broadcast is what reaches the app's
        // receivers.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.settle();
    }

    /** Time passes (the app checks its feed again only some seconds after its last check). */
    static void later(int seconds) throws Exception {
        // idleFor moves the main looper's clock on and runs the tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppStart.settle();
    }

    /** The uuid of the edition that the reader has open, if any. */
    static String reading() {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        // This is null when no edition is open.
        return document == null ? null : document.uuid();
    }

    /**
     * Installs the shipped Config.plist, changed by the edit, as the configuration bundle that the app downloaded on
     * an earlier run (PPDynamicBundleManager loads it at process start instead of the bundled assets).
     */
    static void configBundle(UnaryOperator<String> edit) throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PPAppBundles");
        // The plist goes under version 1, the same version that bundleconfig names as active; the
        // two must agree.
        File config = new File(base, "Bundles/1/assets/Config.plist");
        config.getParentFile().mkdirs();
        // The path is relative to the working directory, so the tests must run from the module's
        // root.
        String shipped = new String(Files.readAllBytes(Paths.get("src/products/assets/Config.plist")), StandardCharsets.UTF_8);
        Files.write(config.toPath(), edit.apply(shipped).getBytes(StandardCharsets.UTF_8));
        // bundleconfig is written after the plist, so the active version it names already has its
        // file.
        Dictionary.withObject(1L, "activeBundleVersion").writeToFile(new File(base, "bundleconfig").getPath());
    }
}
