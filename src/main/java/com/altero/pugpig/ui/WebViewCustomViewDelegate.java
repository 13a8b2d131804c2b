/*
 * Callback pair for showing a web page's custom view with its WebChromeClient callback, and for
 * hiding it.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.webkit.WebChromeClient;

public interface WebViewCustomViewDelegate
{
    void onHideCustomView();
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
}
