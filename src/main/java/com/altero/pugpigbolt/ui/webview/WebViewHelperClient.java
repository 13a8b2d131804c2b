package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;

import java.net.URL;

/**
 * Forwards every load error, including subresource failures, and HTTP errors to the single
 * onWebViewReceivedError hook.
 */
public class WebViewHelperClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        onWebViewReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only forwarded when the request, its url and the response are all present.
        if (request != null && errorResponse != null && request.getUrl() != null) {
            onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }
    }

    /**
     * No-op hook. errorCode is a WebViewClient error code for load failures and an HTTP status for
     * HTTP errors.
     */
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Override to respond to a WebView error
    }

    // Derived standardShouldOverrideURLLoading that can be called from an Activity's WebViewClient subclass

    public static boolean standardShouldOverrideUrlLoading(Activity activity, WebView view, WebResourceRequest request, App.DeepLinkSource source) {
        Uri uri = request.getUrl();
        // Only top-level navigations are handed off, and only when config forces the url external
        // or the user started the load. Subframe loads always return false, so the WebView loads
        // them itself.
        if (request.isForMainFrame() && uri != null && (App.getConfig().isForcedExternalUrl(uri.toString()) || request.hasGesture())) {
            // Hand off main-frame loads that are forced external by config or started by the user
            return launchUrl(activity, view, uri.toString(), source);
        }
        return false;
    }

    // Derived handleDeepLink that can be called from an Activity's WebViewClient subclass
    // Optional view is the webview or null for native
    public static boolean launchUrl(Activity activity, WebView view, String url, App.DeepLinkSource source) {
        if (activity != null && url != null) {
            // Relative urls are only resolved for forced-external links. Any other url reaches
            // handleDeepLink exactly as given.
            if (App.getConfig().isForcedExternalUrl(url)) {
                if (view != null) {
                    // Turn relative urls into absolute against the webview's current url
                    URL u = URLUtils.URLWithString(url, URLUtils.URLWithString(view.getUrl()));
                    // If the url cannot be parsed, the unresolved string is passed on unchanged.
                    if (u != null) {
                        url = u.toExternalForm();
                    }
                } else {
                    URL u = URLUtils.URLWithString(url);
                    if (u != null) {
                        url = u.toExternalForm();
                    }
                }
            }
            // Returns whether the deep link was handled. A null activity or url returns false
            // without handling anything.
            return App.handleDeepLink(activity, Uri.parse(url), source, false);
        }
        return false;
    }

}
