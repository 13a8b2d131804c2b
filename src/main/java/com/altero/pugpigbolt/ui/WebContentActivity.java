/*
 * Shows a web page, named by the launching intent's data URI, under a toolbar themed from intent
 * extras. onCreate reads the title, analytics screen name, deep-link source, colours and toolbar
 * font from the intent. It themes the status bar, toolbar and background, then configures the web
 * view and loads the URL with config query parameters injected. Links followed inside the page go
 * through the standard override handler, tagged with the source. onResume reports the screen to
 * analytics, and onDestroy detaches and destroys the web view.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityWebContentBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.ThemeUtils;

public class WebContentActivity extends BaseActivity {

    public static final String SCREENNAME = "SCREENNAME";
    public static final String SOURCE = "SOURCE";
    public static final String TITLE = "TITLE";
    public static final String THEME_TOOLBARTINT = "THEME_TOOLBARTINT";
    public static final String THEME_TOOLBARBACKGROUND = "THEME_TOOLBARBACKGROUND";
    public static final String THEME_BACKGROUND = "THEME_BACKGROUND";
	public static final String THEME_TOOLBARFONT = "THEME_TOOLBARFONT";
    private ActivityWebContentBinding binding = null;
    private String analyticsScreenName;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setSupportActionBar, since the toolbar comes from it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_web_content);
        setSupportActionBar(binding.toolbar);

        // Without a data URI, the web view is never configured and nothing loads, so only the
        // themed toolbar and background show.
        Uri uri = getIntent().getData();
		String title = getIntent().getStringExtra(TITLE);
		analyticsScreenName = getIntent().getStringExtra(SCREENNAME);
        source = getIntent().getStringExtra(SOURCE);
        // Each colour extra falls back to the same fixed default when the launcher did not supply
        // it.
        int toolbarTint = getIntent().getIntExtra(THEME_TOOLBARTINT, 0x010101);
        int toolbarBackground = getIntent().getIntExtra(THEME_TOOLBARBACKGROUND, 0x010101);
        int backgroundColor = getIntent().getIntExtra(THEME_BACKGROUND, 0x010101);
		String fontName = getIntent().getStringExtra(THEME_TOOLBARFONT);
		// fontName is null when the extra is absent; what that yields is decided by fontByName.
		Typeface face =  App.getTheme().fontByName(fontName); 

        ThemeUtils.themeStatusBar(getWindow(), toolbarBackground);
        binding.webviewParent.setBackgroundColor(backgroundColor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			// A missing or empty title is set as a blank string, so the toolbar shows no title
			// text.
			actionBar.setTitle(TextUtils.isEmpty(title)? "" : BoltTheme.styledStringWithFont(title, face));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        binding.toolbar.setBackgroundColor(toolbarBackground);
        binding.toolbar.setTitleTextColor(toolbarTint);
        // This re-tints the up arrow that setDisplayHomeAsUpEnabled installed, so it must run
        // after that call.
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), toolbarTint));

        if (uri != null) {
            String url = uri.toString();
            // The result of isBridgeSafeUrl is handed to configureWebView together with the
            // analytics screen name.
            boolean urlIsTrusted = WebViewHelper.isBridgeSafeUrl(url);
            WebViewHelper.configureWebView(this, binding.webview, analyticsScreenName, urlIsTrusted);
            // Every URL the page tries to load is passed to standardShouldOverrideUrlLoading with
            // a DeepLinkSource built from the SOURCE extra, so onward navigation records where
            // this screen was opened from.
            binding.webview.setWebViewClient(new WebViewHelperClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return WebViewHelperClient.standardShouldOverrideUrlLoading(WebContentActivity.this, view, request, new App.DeepLinkSource(source));
                }
            });
            binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(url));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The web view is taken out of its parent before destroy, so it is no longer in the view
        // hierarchy when destroyed; binding is always set here because onCreate assigned it.
        ViewParent parent = binding.webview.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(binding.webview);
        }
        binding.webview.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported on every resume, not only the first, and only when a screen name
        // was passed in.
        if (!TextUtils.isEmpty(analyticsScreenName)) {
            App.getAnalytics().setScreen(this, analyticsScreenName, null, null);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like back, returning to whatever screen is below rather than a
        // declared parent.
        this.onBackPressed();
        return true;
    }
}
