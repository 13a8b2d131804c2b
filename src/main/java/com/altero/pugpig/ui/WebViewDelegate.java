/*
 * Callbacks that report a web view's load failure or completion and decide whether a request, with
 * its navigation type, may start.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

public interface WebViewDelegate
{
    void webViewDidFailLoadWithError(WebView webView, Exception e);
    void webViewDidFinishLoad(WebView webView);
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);
}
