package com.altero.pugpigbolt.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * An application-specific class to factor out common webview support.
 */
public class WebViewHelper {

    static public String getUserAgent() {
        final Context context = App.getContext();
        String brand = android.os.Build.BRAND;
        // Falls back to the manufacturer when the brand is empty. Locale.US fixes formatting
        // whatever the device locale is.
        if (brand == null || brand.isEmpty()) {
            brand = android.os.Build.MANUFACTURER;
        }
        return String.format(
                Locale.US, "PugpigBolt %s (%s, Android %s) on %s (model %s)",
                "3.23.2",
                brand,
                android.os.Build.VERSION.RELEASE,
                context.getString(R.string.device_type),
                android.os.Build.MODEL);
    }

    static public String getWebVersion(Context context) {
        if (context == null) {
            return "n/a";
        }

        try {
            // A throwaway WebView is created only to read its default user agent; any exception
            // gives "n/a".
            WebView webView = new WebView(context);
            WebSettings settings = webView.getSettings();
            return settings.getUserAgentString();
        } catch (Exception e) {
            return "n/a";
        }
    }

    // This is the basic initialisation of the containing tab page and div pages
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    static public void configureWebView(final Activity activity, WebView view, String javascriptIdentifier, boolean webBridge) {
        final WebSettings settings = view.getSettings();

        // Over-ride the default cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Enable the ability to run javascript
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Declare that the agent is a browser, followed by the app's own user agent
        final String userAgent = WebSettings.getDefaultUserAgent(activity) + " - " + getUserAgent();
        settings.setUserAgentString(userAgent);
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setAllowFileAccess(true);

        // Set the default text zoom to ensure this is actually used.
        settings.setTextZoom(100);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Set to the most compatible value
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Render while offscreen.
        settings.setOffscreenPreRaster(true);

        // Force Dark Mode if available / active.
        if (App.getConfig().darkModeIsAvailable()) {
            // The strategy limits darkening to the page's own dark theme; force dark is then
            // switched on or off to follow the app setting.
            WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            if (AppUtils.isAppInDarkmode()) {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
            } else {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
            }
        }

        // Chrome client.
        view.setWebChromeClient(new WebViewHelperWebChromeClient(activity, view, javascriptIdentifier));

        // Transparent, so the activity background shows behind the page.
        view.setBackgroundColor(Color.TRANSPARENT);

        // Add JS bridge
        if (webBridge) {
            // Registered as the JavaScript global "pugpigBridgeService" only when webBridge is
            // true. This subclass starts the audio player from the given activity and does nothing
            // when the activity is null.
            view.addJavascriptInterface(new PugpigBridgeService() {
                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    if (activity != null) {
                        AudioPlayerActivity.start(activity);
                    }
                }
            }, "pugpigBridgeService");
        }
    }

    /**
     * Returns true if the URL is trusted. false otherwise.
     *
     * This function checks if the URL passed in is either
     * a) a file URL
     * b) a localhost address
     * c) on the app Live Domain
     * d) part of the secure domains list
     *
     * @param url the URL to check
     * @return true if the provided url is deemed safe, false otherwise.
     */
    static public boolean isBridgeSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) return false;

        // Hosts are compared exactly, so a subdomain of the live domain matches only if it is
        // listed in secureDomains. A URL with no host passes only as a file URL.
        return ("file".equals(uri.getScheme())
                || "localhost".equals(uri.getHost())
                || App.getConfig().liveDomain.equals(uri.getHost())
                || App.getConfig().secureDomains.contains(uri.getHost())
        );
    }

    /**
     * Params are appended, not replaced, so a name already in the URL gets a second copy. HashMap
     * order is unspecified, so the order of the added params is not fixed.
     */
    static public String injectConfigQueryParamsForUrl(String url) {
        HashMap<String, String> injectedQueryParams = App.getConfig().getInjectedQueryParamsForUrl(url);

        if (!injectedQueryParams.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            for (String paramName: injectedQueryParams.keySet()) {
                builder.appendQueryParameter(
                        paramName,
                        StringUtils.stringWithSubstitutions(
                                injectedQueryParams.get(paramName),
                                (paramToSub) -> {
                                    // Substitution keys: "access_token" becomes the third-party
                                    // token, "userinfo.<key>" the user info value, and
                                    // "app.darkmode" Light for 1, Dark for 2, or System for
                                    // anything else. Any other key, or a missing value, becomes an
                                    // empty string.
                                    if (paramToSub != null) {
                                        if ("access_token".equals(paramToSub)) {
                                            String accessToken = App.getAuth().activeThirdPartyToken();
                                            return (accessToken != null) ? accessToken : "";
                                        } else if (paramToSub.startsWith("userinfo.")) {
                                            String key = paramToSub.substring("userinfo.".length());
                                            String value = App.getAuth().userInfo().get(key);
                                            return (value != null) ? value : "";
                                        } else if (paramToSub.equals("app.darkmode")) {
                                            switch (App.userDarkmodeSetting()) {
                                                case 1:
                                                    return "Light";
                                                case 2:
                                                    return "Dark";
                                                default:
                                                    return "System";
                                            }
                                        }
                                    }
                                    return "";
                                }
                        )
                );
            }

            url = builder.build().toString();
        }

        return url;
    }

    /**
     * Checks if both the FORCE_DARK and FORCE_DARK_STRATEGY options are supported.
     * @return true is feasible
     */
    static public boolean darkModeIsFeasible() {
        boolean result = false;
        try {
            // Any Throwable, Errors included, is treated as unsupported.
            result = WebViewFeature.isFeatureSupported("FORCE_DARK")
                    && WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY");
        } catch (Throwable throwable) {
            result = false;
        }
        return result;
    }

    static public void injectFontSize(WebView webView, String currentUrl) {
        // Locale.US keeps the decimal point a "." so the script stays valid JavaScript; "%%" emits
        // a literal percent. Example: font size 1.2 gives "(1.200000*100) + '%'", i.e. 120%.
        String script = String.format(
                Locale.US, "document.documentElement.style.fontSize = (%f*100) + '%%';",
                App.activeFontSize());

        // The script runs only for URLs that pass isBridgeSafeUrl; other pages keep their own root
        // font size.
        if (WebViewHelper.isBridgeSafeUrl(currentUrl)) {
            webView.evaluateJavascript(script, null);
        }
    }
}
