/*
 * Shows one web tab. onCreate finds the web view in the tab layout, themes its background, enables
 * JavaScript, and routes links with the pugpig scheme to the app delegate instead of loading them.
 * openTabWithConfig marks the tab as selected in the bottom bar, builds the URL from the config,
 * and loads it, turning on file access for file URLs. The web view is paused and resumed together
 * with the screen. openTabWithConfig needs onCreate to have run first, since the web view is only
 * found there.
 */
package com.altero.pugpig.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class WebViewController extends AppCompatViewController
{
    private android.webkit.WebView webView;

    public WebViewController()
    {
        super(R.layout.web_tab);
    }

	@Override
	public void init()
	{
		super.init();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        webView = (android.webkit.WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(PPTheme.currentTheme().colorForKey("Tab.Web.BackgroundColor"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request)
            {
                Uri uri = request.getUrl();
                // app-internal links are routed by the app instead of the web view
                if ("pugpig".equals(uri.getScheme()))
                {
                    AppDelegate appDelegate = (AppDelegate) Application.delegate();
                    appDelegate.routeInternalAppUri(uri);
                    return true;
                }

                // Any other scheme loads normally inside this web view.
                return false;
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Guarded because webView is only assigned in onCreate.
        if (webView != null)
            webView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    public void openTabWithConfig(Dictionary config)
    {
        BottomNavigationView navigationbar = (BottomNavigationView) findViewById(R.id.navigationbar);
        // When the layout has a bottom bar, the tab name from the config selects the matching web
        // tab.
        if (navigationbar != null)
            navigationbar.setSelectedTab("web", config.stringForKey("Name"));

        URL url = URLUtils.URLWithString(config.stringForKey("URL"), PPConfig.sharedConfig().configURL);

        // File access is turned on only for file URLs, and it stays on for later loads in this web
        // view.
        if (URLUtils.isFileURL(url))
        {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccess(true);
        }

        webView.loadUrl(url.toExternalForm());
    }
}
