/*
 * Hosts one tab's web page: the static factory packs a name, URL and scroll flag into the fragment
 * arguments, and onCreateView reads them back to configure and load the web view. The view stays
 * hidden behind a progress indicator until the first page finishes loading, and link taps go
 * through the shared deep-link handling tagged as coming from a tab. The name read during view
 * creation is later reused in onStart to report the analytics screen, so onCreateView must run
 * before onStart for the screen path to carry it.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

/**
 * Fragment containing a web view
 */

public class WebViewFragment extends Fragment {

    /**
     * Bundle keys, read both from the saved-state bundle and, when there is none, from the
     * arguments written by create.
     */
    private static final String NAME = "WEBTAB_NAME";
    private static final String URL = "WEBTAB_URL";
    private static final String SCROLLABLE = "WEBTAB_SCROLLABLE";

    private String name = "";

    private FragmentWebviewBinding binding;
    private Runnable onCreateViewListener;

    /**
     * Builds the fragment through arguments rather than constructor parameters; the listener is
     * only held in a field, not in the bundle.
     */
    public static WebViewFragment create(String name, @Nullable String url, boolean scrollable, @Nullable Runnable listener) {
        WebViewFragment webTabFragment = new WebViewFragment();

        Bundle arguments = new Bundle();
        arguments.putString(NAME, name);
        arguments.putString(URL, url);
        arguments.putBoolean(SCROLLABLE, scrollable);
        webTabFragment.setArguments(arguments);
        webTabFragment.setOnCreateViewListener(listener);
        return webTabFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The listener runs on every view creation, before the layout is inflated, so it cannot
        // touch this fragment's views.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);
        binding.setTheme(App.getTheme());

        // Saved state takes priority; the creation arguments are the fallback on first creation.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            name = savedInstanceState.getString(NAME);
            boolean scrollable = savedInstanceState.getBoolean(SCROLLABLE, true);
            String url = savedInstanceState.getString(URL);
            // With no URL the web view is left unconfigured, with no client and nothing loaded.
            if (url != null) {

                // The settings key is "tab_" plus the name, so a tab named "news" uses "tab_news",
                // and the bridge is enabled only when the helper accepts the URL.
                WebViewHelper.configureWebView(getActivity(), binding.webview, "tab_" + name , WebViewHelper.isBridgeSafeUrl(url));
                binding.webview.setWebViewClient(new WebViewHelperClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Only the first finished page swaps the progress indicator for the web
                        // view; later loads find it already visible and change nothing.
                        if (binding.webview.getVisibility() != View.VISIBLE)
                        {
                            binding.webview.setVisibility(View.VISIBLE);
                            binding.webviewprogress.setVisibility(View.GONE);
                        }
                        super.onPageFinished(view, url);
                    }

                    // This overload takes a WebResourceRequest, which exists from Android N
                    // onward.
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource("Tab"));
                    }

                });
                // The config query parameters are added to the URL before loading, not kept in the
                // stored argument.
                binding.webview.loadBoltUrl(WebViewHelper.injectConfigQueryParamsForUrl(url));
            }
        }
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen as "/t/" plus the tab name, so "news" becomes "/t/news".
        App.getAnalytics().setScreen(getActivity(),"/t/" + name, null, null);
    }

    /**
     * Uses the binding, so it is only valid once onCreateView has run.
     */
    public void scrollToTop() {
        binding.webview.scrollTo(0,0);
    }

    public void setOnCreateViewListener(Runnable listener) {
        this.onCreateViewListener = listener;
    }
}
