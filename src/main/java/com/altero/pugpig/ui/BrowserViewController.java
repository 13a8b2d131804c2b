/*
 * Hosts an in-app web browser screen: viewDidLoad builds a full-size LinearLayout holding a
 * WebView, configures it, and loads whatever was queued beforehand through loadHTMLString or
 * loadURL, with queued HTML taking priority. Action-bar items for back, forward and
 * open-externally drive the WebView and Application.openURL. Their enabled state is refreshed by a
 * short delayed dispatch of enableNavButtons after each navigation. The inner WebViewClient copies
 * the page title into the action bar, records the loaded URL in activeUrl, renders load errors
 * through a format template, and can hand every link to the external browser.
 */
package com.altero.pugpig.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class BrowserViewController extends StandardViewController
{
	/**
	 * Applied in viewDidLoad only when non-zero, so a stored value of 0 leaves the default view
	 * colours in place.
	 */
	protected int backgroundColor = Color.WHITE;
	protected boolean canOpenExternalBrowser;
	protected boolean linksOpenInExternalBrowser;
	/**
	 * A String.format pattern with one %s slot that receives the WebView's error description; null
	 * selects the built-in large-font HTML page.
	 */
	protected String errorMessageTemplate;

	/**
	 * Set by loadURL and by each finished page; it decides whether the open-externally item is
	 * enabled and is the URL that item opens.
	 */
	protected URL activeUrl;
	/**
	 * HTML queued by loadHTMLString; viewDidLoad loads it in preference to activeUrl when both are
	 * set.
	 */
	protected String pendingHTMLContent;

	/**
	 * Shared by every instance; created lazily by supportedSchemes and replaceable through
	 * setSupportedSchemes.
	 */
	private static ArrayList<String> StaticSupportedSchemes;

	protected WebView webView;

	protected MenuItem backItem;
	protected MenuItem forwardItem;
	protected MenuItem browserItem;

	/**
	 * Both navigation helpers ignore the call once viewDidUnload has cleared the WebView, and
	 * schedule a refresh so the toolbar icons follow the new history position.
	 */
	private void goBack()
	{
		if (webView != null)
		{
			webView.goBack();
			scheduleNavButtonUpdate();
		}
	}

	private void goForward()
	{
		if (webView != null)
		{
			webView.goForward();
			scheduleNavButtonUpdate();
		}
	}

	/**
	 * Case-insensitive match against the shared list, e.g. "HTTPS" matches "https"; a null scheme
	 * never matches because equalsIgnoreCase returns false for null.
	 */
	public static boolean isSupportedScheme(String scheme)
	{
		for (String supportedScheme : supportedSchemes())
		{
			if (supportedScheme.equalsIgnoreCase(scheme))
				return true;
		}

		return false;
	}

	private void scheduleNavButtonUpdate()
	{
		// enableNavButtons is called by name after a 0.1 delay, so this string must stay in step
		// with that method's name.
		Dispatch.performSelectorAfterDelay(this, "enableNavButtons", null, 0.1f);
	}

	public static void setSupportedSchemes(ArrayList<String> schemes)
	{
		if (StaticSupportedSchemes != schemes)
			StaticSupportedSchemes = schemes;
	}

	/**
	 * Builds the default list of http, https and file on first use; the shared instance itself is
	 * returned, so a caller that modifies it changes the schemes for every browser.
	 */
	public static ArrayList<String> supportedSchemes()
	{
		if (StaticSupportedSchemes == null)
			StaticSupportedSchemes = new ArrayList<>(Arrays.asList("http", "https", "file"));

		return StaticSupportedSchemes;
	}

	public int backgroundColor()
	{
		return backgroundColor;
	}

	public boolean canOpenExternalBrowser()
	{
		return canOpenExternalBrowser;
	}

	protected void configureWebView()
	{
		// Remote content debugging is turned on only when the application is marked debuggable;
		// the &= simply masks the flags down to that bit.
		Context context = getContext();

		if (context != null)
		{
			Context appContext = context.getApplicationContext();

			if (appContext != null)
			{
				int appFlags = appContext.getApplicationInfo().flags;
				boolean isDebuggable = ((appFlags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);

				if (isDebuggable)
					WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// JavaScript must stay enabled for onPageFinished to read document.title through
		// evaluateJavascript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new BrowserViewController.WebViewClient());
		// Overview mode with a wide viewport shows pages zoomed out to fit the screen; pinch zoom
		// stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Mirrors page console output into the app log; returning false leaves the default console
		// handling in place.
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				Helper.Log("Internal browser web console %s - %s (line %d) - %s",
					consoleMessage.messageLevel().name(), consoleMessage.sourceId(),
					consoleMessage.lineNumber(), consoleMessage.message());

				return false;
			}
		});
	}

	@Override
	public void didReceiveMemoryWarning()
	{
		super.didReceiveMemoryWarning();
	}

	@SuppressWarnings("unused")
	void enableNavButtons()
	{
		// Does nothing until the menu has been created or after the WebView is gone. Disabled
		// items are dimmed to alpha 0x40, about a quarter of full opacity, and enabled ones return
		// to fully opaque 0xFF.
		if (webView != null && backItem != null && forwardItem != null && browserItem != null)
		{
			// back button
			boolean backEnabled = webView.canGoBack();
			backItem.setEnabled(backEnabled);
			backItem.getIcon().setAlpha(backEnabled ? 0xFF : 0x40);

			// forward button
			boolean forwardEnabled = webView.canGoForward();
			forwardItem.setEnabled(forwardEnabled);
			forwardItem.getIcon().setAlpha(forwardEnabled ? 0xFF : 0x40);

			// open in browser button
			boolean browserEnabled = (activeUrl != null && isSupportedScheme(activeUrl.getProtocol()));
			browserItem.setEnabled(browserEnabled);
			browserItem.getIcon().setAlpha(browserEnabled ? 0xFF : 0x40);
		}
	}

	public String errorMessageTemplate()
	{
		return errorMessageTemplate;
	}

	/**
	 * Initialization placeholder for internal browser controller
	 */
	@Override
	public void init()
	{
		super.init();
	}

	public boolean linksOpenInExternalBrowser()
	{
		return linksOpenInExternalBrowser;
	}

	public void loadHTMLString(String pendingContent)
	{
		// Kept so viewDidLoad can load it later if the view is not built yet; an empty base URL
		// and null MIME type, encoding and history URL are passed.
		pendingHTMLContent = pendingContent;

		if (webView != null)
			webView.loadDataWithBaseURL("", pendingHTMLContent, null, null, null);
	}

	public void loadURL(URL url)
	{
		// Stored before loading so that a later viewDidLoad can load it.
		activeUrl = url;

		if (webView != null)
			webView.loadUrl(activeUrl.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is added, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Clearing first keeps repeated calls from adding duplicate items; ids 0, 1 and 2 are the
		// ones onOptionsItemSelected switches on.
		menu.clear();

		// Previous Page
		backItem = menu.add(Menu.NONE, 0, 0,"<");
		backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		backItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));

		// Next Page
		forwardItem = menu.add(Menu.NONE, 1, 0, ">");
		forwardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		forwardItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));

		// Open In Browser
		browserItem = menu.add(Menu.NONE, 2, 0, "Browse");
		browserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		browserItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_view));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home (up) button closes this screen; every selection is still passed on to the
		// superclass.
		switch (item.getItemId())
		{
			case android.R.id.home:
				dismissViewController();
				break;
			case 0:
				goBack();
				break;
			case 1:
				goForward();
				break;
			case 2:
				openInBrowserAction();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses and resumes the WebView with the screen so its processing does not continue while
		// the screen is hidden.
		if (webView != null)
			webView.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Refreshing here keeps icon states correct each time the menu is about to be shown.
		enableNavButtons();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (webView != null)
			webView.onResume();
	}

	@SuppressWarnings("unused")
	void openInBrowserAction()
	{
		// enableNavButtons enables this item only while activeUrl is non-null and has a supported
		// scheme.
		Application.openURL(activeUrl);
	}

	public void setBackgroundColor(int color)
	{
		// Paints both the controller's root view and the WebView; because it dereferences webView,
		// it must only be called between viewDidLoad and viewDidUnload.
		backgroundColor = color;
		view().setBackgroundColor(backgroundColor);

		webView.setBackgroundColor(backgroundColor);
		webView.setDrawingCacheBackgroundColor(backgroundColor);
	}

	public void setCanOpenExternalBrowser(boolean allowed)
	{
		canOpenExternalBrowser = allowed;
	}

	/**
	 * Set a template for displaying errors in the webview
	 */
	public void setErrorMessageTemplate(String template)
	{
		errorMessageTemplate = template;
	}


	public void setLinksOpenInExternalBrowser(boolean open)
	{
		linksOpenInExternalBrowser = open;
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		// Pads the LinearLayout that viewDidLoad wraps around the WebView, so the view must
		// already be loaded.
		LinearLayout layout = (LinearLayout)webView.getParent();

		layout.setPadding(left, top, right, bottom);
	}

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		ActionBar actionBar = getActionBar();

		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The WebView sits inside this layout rather than directly in the root view, which is what
		// lets setPadding inset it.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view().addView(layout);

		webView = new WebView(getContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		configureWebView();
		layout.addView(webView);

		if (backgroundColor != 0)
			setBackgroundColor(backgroundColor);

		// Loads whatever was requested before the view existed, preferring queued HTML over a URL.
		if (pendingHTMLContent != null)
			webView.loadDataWithBaseURL("", pendingHTMLContent, null, null, null);
		else if (activeUrl != null)
			webView.loadUrl(activeUrl.toString());
	}

	@Override
	public void viewDidUnload()
	{
		super.viewDidUnload();

		if (webView != null)
		{
			// The client is detached before the reference is dropped; its callbacks also return
			// early once webView is null.
			webView.setWebViewClient(null);
			webView = null;
		}
	}

	/**
	 * An inner class, so its callbacks read the controller's webView, activeUrl, error template
	 * and link setting.
	 */
	private class WebViewClient extends android.webkit.WebViewClient
	{
		public WebViewClient()
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (webView == null)
				return;

			if (getActionBar() != null)
			{
				// The title is blanked first and then filled asynchronously. evaluateJavascript
				// returns a JSON-encoded value, so "\"Home\"" becomes Home once the quotes are
				// stripped, and a missing title that arrives as null or as the text null becomes
				// empty.
				getActionBar().setTitle("");

				webView.evaluateJavascript("document.title", new ValueCallback<String>()
				{
					@Override
					public void onReceiveValue(String receivedTitle)
					{
						String title = (receivedTitle == null) ? "" : receivedTitle;

						if (title.contentEquals("null"))
							title = "";

						if (title.length() > 1 && title.startsWith("\"") && title.endsWith("\""))
							title = title.substring(1, title.length() - 1);

						getActionBar().setTitle(title);
					}
				});
			}

			// Tracks the URL the current page was originally requested with, so link navigation
			// inside the WebView updates what open-externally targets.
			activeUrl = URLUtils.URLWithString(webView.getOriginalUrl());
			scheduleNavButtonUpdate();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			if (webView == null)
				return;

			scheduleNavButtonUpdate();

			// The description fills the single %s; with the default template it appears as one
			// 26pt paragraph in place of the failed page.
			String errorTemplate = (errorMessageTemplate != null) ? errorMessageTemplate :
				"<html><style>body { font-size:26pt; }</style><body><p>%s</p></body></html>";
			String message = String.format(errorTemplate, description);

			webView.loadDataWithBaseURL("", message, null, null, null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true cancels the in-app load after the URL is handed to
			// Application.openURL; returning false lets the WebView load it itself.
			if (linksOpenInExternalBrowser)
			{
				Application.openURL(URLUtils.URLWithString(url));

				return true;
			}

			return false;
		}
	}
}
