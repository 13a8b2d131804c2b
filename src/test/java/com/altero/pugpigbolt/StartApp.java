package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts Bolt from its launcher, or from a link given as start.link, under Robolectric,
 * and prints what the screen shows once it settles: the activity, its visible texts and a short view tree (with the
 * address that each web view last loaded, as the host draws no page), and writes a PNG of the screen to start.png
 * (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Runs the one test method as a plain program; the exit code is 0 on success and 1 on failure,
     * for scripts.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        // Failures are printed in full, since JUnitCore alone reports only a count.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // An empty or unset start.link starts the app from its launcher.
        String link = System.getProperty("start.link", "");
        show(AppStart.launch(link.isEmpty() ? null : Uri.parse(link)));
    }

    /** Prints the screen's activity, visible texts and view tree, and writes its PNG to start.png. */
    public static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        StringBuilder texts = new StringBuilder(), tree = new StringBuilder();
        describe(root, 0, texts, tree);
        System.out.println("Texts:" + texts + "\nViews:\n" + tree);

        // A window not yet laid out measures 0 × 0, and createBitmap throws on a zero size, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    private static void describe(View view, int depth, StringBuilder texts, StringBuilder tree) {
        // Views that are not VISIBLE, INVISIBLE included, are skipped with all their children, for
        // both the texts and the tree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        // The tree stops at depth 12 to stay short, but web views are listed at any depth so their
        // address shows; texts are still gathered from every depth.
        if (depth < 12 || view instanceof WebView) {
            // Only ids in the app's own package (top byte 0x7f) are named; framework ids and ids
            // made at run time are left bare.
            String id = view.getId() != View.NO_ID && view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                    ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
            tree.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id);
            if (view instanceof WebView) {
                ShadowWebView page = shadowOf((WebView) view);
                ShadowWebView.LoadDataWithBaseURL data = page.getLastLoadDataWithBaseURL();
                // A page loaded with loadDataWithBaseURL is shown by its base URL, as that is the
                // address it runs under.
                String url = data != null ? data.baseUrl : page.getLastLoadedUrl();
                if (url != null) tree.append(' ').append(url);
            }
            tree.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, texts, tree);
        }
    }
}
