package com.altero.pugpig;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, which loads no page, keeping what the app posts to a page (postUrl), so that a test can make
 * the request as the WebView would (with @Config(shadows = WebViewPosts.class)).
 */
@Implements(WebView.class)
public class WebViewPosts extends ShadowWebView {
    /** A page's address and its form data, as the app posted it. */
    record Post(String url, byte[] data) {}

    static final List<Post> posts = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posts.add(new Post(url, postData));
    }
}
