package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Calls whose plain forms are deprecated, made in the form each API level wants. */
public class DeprecatedUtils {

    /** Form encoding in UTF-8 (URLEncoder.encode(String) is deprecated). */
    public static String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every Java platform must have UTF-8
            throw new Error(e);
        }
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return context.getDrawable(resourceId);
    }

    public static Drawable getDrawable(Resources resources, int resourceId, Resources.Theme theme) {
        return resources.getDrawable(resourceId, theme);
    }

    /** Html.fromHtml(String) is deprecated; the legacy mode renders the same (the app's minimum SDK is N). */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
