/*
 * Shows a WebView's page-driven full-screen video and forwards the page's JavaScript console to
 * the app log. onShowCustomView puts the view from the WebView into a dedicated video_background
 * container or over the activity content. It also forces sensor rotation and hides the system
 * bars, saving the previous orientation and bar settings in fields. onHideCustomView undoes each
 * step from those same fields, then notifies the WebView through the stored callback. A WebView
 * that implements CustomViewListener is told before either change.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

class WebViewHelperWebChromeClient extends WebChromeClient {
    public interface CustomViewListener {
        void onShowCustomView();

        void onHideCustomView();
    }

    private final Activity activity;
    private final WebView webView;
    private final String name;

    /**
     * Non-null exactly while a custom view is shown; onShowCustomView checks it to detect a second
     * show request.
     */
    private View videoView;
    private WebChromeClient.CustomViewCallback videoCallback;
    /**
     * These saved values are written on show and read on hide, so they only hold meaning after
     * onShowCustomView has run.
     */
    private int originalOrientation;
    private int originalSystemUiVisibility;
    private int originalSystemBarsBehaviour;
    /**
     * Set by the first console message, so the console.log wrapper is injected once for the life
     * of this client, not once per page.
     */
    private boolean initialised = false;
    /**
     * Looked up on the first show and then kept; it stays null when the layout has no
     * video_background view, and the content view is used instead.
     */
    private ViewGroup dedicatedRootView;

    WebViewHelperWebChromeClient(Activity activity, WebView webView, String name) {
        this.activity = activity;
        this.webView = webView;
        // Prefix for every console log line.
        this.name = name == null ? "web" : name;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        if (!initialised) {
            initialised = true;
            // The script wraps console.log so its arguments object goes through JSON.stringify;
            // console.log("a", 1) then reports {"0":"a","1":1}.
            webView.evaluateJavascript(fixNativeConsoleLogJavascript(), null);
        }
        // Errors are logged at warning level with line and source, warnings at warning level, and
        // every other level at debug.
        if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
            App.getLog().w("%s: Console(%s) %s (Line %s of %s)", name, consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
        } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
            App.getLog().w("%s: Console(%s) %s", name, consoleMessage.messageLevel(), consoleMessage.message());
        } else {
            App.getLog().d("%s: Console(%s) %s", name, consoleMessage.messageLevel(), consoleMessage.message());
        }
        return true; // We have handled this message
    }

    @Override
    public void onHideCustomView() {
        if (webView instanceof CustomViewListener) {
            ((CustomViewListener) webView).onHideCustomView();
        }
        // Removes the view from whichever container onShowCustomView used: the cached dedicated
        // root, or else the content view, falling back to the decor view, so both lookups must
        // stay in step.
        if (dedicatedRootView != null) {
            dedicatedRootView.removeView(videoView);
            dedicatedRootView.setVisibility(View.GONE);
        } else {
            View contentView = activity.findViewById(android.R.id.content) != null ? activity.findViewById(android.R.id.content) : activity.getWindow().getDecorView();
            ViewGroup root = (ViewGroup) contentView;
            root.removeView(videoView);
        }
        videoView = null;

        // Cycle the WebView so it redraws after the custom view is removed
        webView.onPause();
        webView.onResume();

        activity.setRequestedOrientation(originalOrientation);
        // Expects a custom view to be showing, because videoCallback is set only in
        // onShowCustomView and is used here without a null check.
        videoCallback.onCustomViewHidden();
        videoCallback = null;

        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.setSystemBarsBehavior(originalSystemBarsBehaviour);
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        }
    }

    @Override
    public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
        if (webView instanceof CustomViewListener) {
            ((CustomViewListener) webView).onShowCustomView();
        }

        // A second show while one is already up hides the current view instead; the new view is
        // not added and its callback is not kept.
        if (videoView != null) {
            onHideCustomView();
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        videoView = paramView;
        originalOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        videoCallback = paramCustomViewCallback;

        if (dedicatedRootView == null) {
            dedicatedRootView = activity.findViewById(R.id.video_background);
        }

        if (dedicatedRootView != null) {
            dedicatedRootView.addView(videoView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dedicatedRootView.setVisibility(View.VISIBLE);
            dedicatedRootView.invalidate();
        } else {
            ViewGroup targetView;
            if (activity.findViewById(android.R.id.content) != null) {
                targetView = (ViewGroup) activity.findViewById(android.R.id.content);
            } else {
                targetView = (ViewGroup) decorView;
            }
            targetView.addView(videoView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        videoView.setBackgroundColor(Color.BLACK);

        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(decorView);
        // Saves the current behaviour, then hides the status and navigation bars and lets a swipe
        // bring them back briefly; without a controller, it saves the old flags and applies
        // immersive low-profile ones.
        if (windowInsetsController != null) {
            originalSystemBarsBehaviour = windowInsetsController.getSystemBarsBehavior();
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        }
    }

    private String fixNativeConsoleLogJavascript() {
        return "(function(){var o=console.log;console.log=function(){o.call(console,JSON.stringify(arguments));}})();";
    }
}
