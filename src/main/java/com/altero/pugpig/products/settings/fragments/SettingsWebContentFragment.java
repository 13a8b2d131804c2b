/*
 * Displays a bundled HTML page in a WebView for a web content settings item. init builds the page
 * name from the item id's first and third underscore tokens, and a copy found by
 * PPDynamicBundleManager wins over the app asset. loadWebView reads the file, applies the Settings
 * theme styling and loads it with its own URL as the base. Link taps go to PPBrowserHelper, and
 * the WebView is blanked, detached and destroyed when the fragment's view is destroyed.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsWebContentFragment extends BaseFragment {
    /**
     * Set by loadWebView and reset to null by cleanUpWebView.
     */
    private WebView webView;

    private void cleanUpWebView() {
        if (webView != null) {
            // The page is blanked and the WebView detached from its parent before destroy, and the
            // field is cleared so a repeated cleanup does nothing.
            webView.loadUrl("about:blank");
            ((ViewGroup) webView.getParent()).removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    private void loadWebView (View rootView, String urlString) {
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(0);

        webView.setWebViewClient(new WebViewClient() {

            private boolean handleUrl(String url) {
                try {
                    URL newUrl = new URL(url);
                    // Whatever openURL returns decides whether the WebView skips loading the link
                    // itself. A malformed URL returns false, so the WebView loads it normally.
                    return PPBrowserHelper.openURL(newUrl);
                } catch (MalformedURLException e) {
                    PPLog.Log("ERROR! Invalid URL - %s", url);
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before Android N only this overload is called. From N on, the request overload
                // handles links, so this one returns false to avoid handling a link twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return handleUrl(url);
                } else {
                    return false;
                }
            }
        });

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        try {
            PPTheme.currentTheme();

            URL urlToLoad = new URL(urlString);
            String filebase = urlToLoad.toString();

            // When the file cannot be read, an inline message naming the URL is shown instead of
            // the themed content.
            StringBuilder builder = StringUtils.mutableStringWithContentsOfURL(urlToLoad);
            if (builder != null) {
                builder = PPTheme.styleHtmlString(builder, "Settings");
            } else {
                builder = new StringBuilder(StringUtils.machineFormat("<div style=\'background: #FFFFFF; color: #000000;\'>Could not find file %s</div>", urlString));
            }

            // The file's own URL is the base, so relative references resolve next to it; null MIME
            // type and encoding fall back to the WebView defaults.
            webView.loadDataWithBaseURL(filebase, builder.toString(), null, null, null);
        } catch (MalformedURLException e) {
            PPLog.Log("ERROR: Settings url malformed: %s", urlString);
        }
    }

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        String[] aComponents = mItemId.split("_");
        // For example, "settings_webcontent_2" splits into "settings", "webcontent" and "2", which
        // gives index 2 and the page "settings_2.html". An id with fewer than three tokens uses
        // index 0.
        int nIndex = (aComponents.length > 2 ? Integer.valueOf(aComponents[2]) : 0);

        String pageName = (aComponents.length > 0 ? aComponents[0] : "");

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.settings_webcontent, container, false);

        String htmlName = StringUtils.machineFormat("%s_%d.html", pageName, nIndex);
        String filePath = PPDynamicBundleManager.pathForResource("assets/" + htmlName);

        String url = "file:///android_asset/" + htmlName;
        if (filePath != null) {
            url = "file://" + filePath;
        }

        loadWebView(layout, url);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is released along with the fragment's view, so a recreated view loads a
        // fresh one through init.
        cleanUpWebView();
    }
}
