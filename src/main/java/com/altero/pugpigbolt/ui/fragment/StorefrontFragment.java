/*
 * Shows the storefront page in a WebView and connects it to native data. The factory packs a tab
 * name, filter name, string filter map and JSON params into the fragment arguments, and onCreate
 * unpacks them into fields. onCreate also subscribes to edition download broadcasts and forwards
 * each one to the page as a "timeline" update, skipping it until onCreateView has created the
 * WebView. onCreateView loads the page, exposes a bridge whose methods build the page's timeline
 * configuration and filtered feed list, and subscribes to auth changes. onDestroy undoes both
 * subscriptions and tears down the WebView.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorefrontFragment extends Fragment {

    /**
     * Keys under which create stores the arguments that onCreate reads back.
     */
    private static final String TAB_NAME = "TAB_NAME";
    private static final String FILTER = "FILTER";
    private static final String FILTER_NAME = "FILTER_NAME";
    private static final String PARAMS = "PARAMS";

    private String tabName;
    private String filterName;
    private JSONObject params;

    /**
     * Filled once in onCreate and later read by the bridge when the page asks for timelinesInfo.
     */
    private final Map<String, String> filterMap = new HashMap<>();
    protected WebView webView = null;

    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Neither filter nor params may be null, since both are dereferenced here. The map is copied
     * entry by entry into a nested Bundle, and params is stored as its JSON text.
     */
    public static StorefrontFragment create(String tabName, String filterName, Map<String, String> filter, JSONObject params) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        Bundle mapArgs = new Bundle();
        for (String key : filter.keySet()) {
            mapArgs.putString(key, filter.get(key));
        }
        args.putBundle(FILTER, mapArgs);
        args.putString(FILTER_NAME, filterName);
        args.putString(PARAMS, params.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, every field stays at its default and no download receiver is
        // registered.
        Bundle args = getArguments();
        if( args != null ) {
            tabName = args.getString(TAB_NAME);
            Bundle mapArgs = args.getBundle(FILTER);
            if( mapArgs != null ) {
                for (String key : mapArgs.keySet()) {
                    filterMap.put(key, mapArgs.getString(key));
                }
            }
            filterName = args.getString(FILTER_NAME);
            params = JSONUtils.parse(args.getString(PARAMS));
            // The receiver is registered with the application context rather than the fragment, so
            // onDestroy must unregister it.
            localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.EditionUpdate, (editionUpdate -> {
                if (webView == null) {
                    return;
                }

                boolean downloading = editionUpdate.getBoolean("downloading");
                double progress = editionUpdate.getDouble("progress");
                String edition = editionUpdate.getString("editionId");
                String downloadError = editionUpdate.getString("downloadError");

                JSONObject update = new JSONObject();
                JSONUtils.put(update, "editionId", edition);
                JSONUtils.put(update, "progress", progress);
                JSONUtils.put(update, "state", downloading ? "downloading" : "idle");
                // A download error is only reported when it is non-empty, and it is replaced by
                // the localised offline message while the device has no connection.
                if (!TextUtils.isEmpty(downloadError)) {
                    JSONUtils.put(update, "downloadError", App.getDevice().isConnected() ? downloadError : StringUtils.getLocalisableString(R.string.not_online_message));
                }
                // Pushes the update to the page through the bridge's update script under the
                // "timeline" key.
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("timeline", update.toString()), null);
            }));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }
        // The WebView is removed from its parent before destroy so that no view tree still holds
        // it.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
        // Uses the same hashCode key that onCreateView used when adding the listener.
        App.getAuth().removeOnAuthChanged(this.hashCode());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_storefront, container, false);
        webView = layout.findViewById(R.id.storefront_webview);

        WebViewHelper.configureWebView(getActivity(), webView, "Storefront", false);
        StorefrontBridge bridge = new StorefrontBridge();
        bridge.setAnalyticsProperties(tabName, filterName);

        // The page reaches the bridge methods through this JavaScript global name.
        webView.addJavascriptInterface(bridge, "pugpigBridgeService");

        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                // Font size is injected both here and when the page becomes visible, so it applies
                // as early as possible and again once loading ends.
                WebViewHelper.injectFontSize(webview, url);
            }

            @Override
            public void onPageCommitVisible (WebView webView, String url) {
                super.onPageCommitVisible(webView, url);
                WebViewHelper.injectFontSize(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Link handling is delegated to the shared helper, with "Storefront" recorded as
                // the deep-link source.
                return standardShouldOverrideUrlLoading(getActivity(), webView, request, new App.DeepLinkSource("Storefront"));
            }
        });
        webView.loadUrl(App.getURLWriter().noxyURL(App.getBoltStorefrontHtmlUrl()));

        // Any auth change makes the page refresh both its general and its per-issue authorisation
        // status.
        App.getAuth().addOnAuthChanged(this.hashCode(), (authState) -> {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        });

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        if( webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds the analytics screen path. For example, tab "news" with filter "latest" gives
        // "/t/news/latest", and an empty tab with filter "latest" gives "/t/latest".
        String url = "/t";
        if (!TextUtils.isEmpty(tabName)) {
            url += String.format(Locale.US, "/%s", tabName);
        }
        if (!TextUtils.isEmpty(this.filterName)) {
            url += String.format(Locale.US, "/%s", this.filterName);
        }

        App.getAnalytics().setScreen(getActivity(), url, null, null, tabName, filterName);

        if( webView != null) {
            webView.onResume();
        }
    }

    public void scrollToTop()
    {
        // Requires onCreateView to have run, because webView is not null-checked here.
        webView.scrollTo(0, 0);
    }

    public int getScrollYPosition()
    {
        // Returns -1 when no WebView has been created yet.
        return webView != null ? webView.getScrollY() : -1;
    }

    protected class StorefrontBridge extends PugpigBridgeService {
        @JavascriptInterface
        public String timelinesInfo() {

            // Works on a copy so that the stored params stay unchanged between calls.
            JSONObject clone = JSONUtils.clone(params);
            JSONUtils.put(clone, "baseurl",  App.getURLWriter().noxyURL( App.getConfig().timeLinesURL.toExternalForm()) );

            // Fixup CSS
            JSONArray css = clone.optJSONArray("css");
            if( css != null ) {
                JSONArray noxyCss = new JSONArray();
                for (int i = 0; i < css.length(); i++) {
                    String urlString = css.optString(i);
                    if( !TextUtils.isEmpty(urlString))
                    {
                        // Relative CSS entries are resolved against the config base URL and then
                        // rewritten. Empty entries are dropped, so the new array can be shorter
                        // than the original.
                        URL url = URLUtils.URLWithString(urlString, App.getConfig().configBaseUrl);
                        noxyCss.put( App.getURLWriter().noxyURL(url.toExternalForm()) );
                    }
                }
                JSONUtils.put(clone, "css", noxyCss);
            }
            JSONObject filter = new JSONObject();

            // Passes the fragment's filter map to the page as a JSON object under "filter".
            for (String key : filterMap.keySet()) {
                JSONUtils.put(filter, key,filterMap.get(key));
            }

            JSONUtils.put(clone, "filter", filter);
            return clone.toString();
        }

        @JavascriptInterface
        public String timelines(String filterDetail) {
            // Expects a JSON object. Each value is read as a string, with "" as the default, so
            // the result matches the string map that matchesFilter takes.
            JSONObject filters = JSONUtils.parse(filterDetail);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> it = filters.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, filters.optString(key, ""));
            }

            // Only feeds the user is authorised for are considered. On success, the raw entries
            // that match the filter are returned as a JSON array, and on failure the page gets an
            // empty array.
            return App.getCatalogFeed().getSynchronousState().filteredByAuthorisedFeeds().fold(s -> {
                JSONArray output = new JSONArray();
                for (FeedReference reference : s) {
                    if (reference.matchesFilter(map)) {
                        output.put(reference.rawEntry);
                    }
                }
                return output.toString();
            }, f -> {
                return "[]";
            });
        }
    }
}
