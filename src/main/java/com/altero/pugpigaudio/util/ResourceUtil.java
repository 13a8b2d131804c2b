/*
 * Resolves app resources by name at run time through the context held by PugpigAudioPlayer. Each
 * lookup goes through getIdentifier, which searches the application's own package. When there is
 * no context or no resource of that name and type, the result is 0 or null, so callers must check
 * it before use.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class ResourceUtil {

    private static int getDimensionPixelSize(String identifierName) {
        int size = 0;
        int id = getIdentifier(identifierName, "dimen");
        // A non-zero id means the context was present, so getResources() is non-null here; a
        // missing dimension yields 0 pixels.
        if (id != 0) {
            size = getResources().getDimensionPixelSize(id);
        }
        return size;
    }

    public static Drawable getDrawable(String identifierName) {
        Drawable drawable = null;
        int id = getIdentifier(identifierName, "drawable");
        if (id != 0) {
            Resources resources = PugpigAudioPlayer.getContext().getResources();
            // The drawable is inflated against a fresh theme made from the app resources with no
            // style applied, so theme attributes do not resolve from any activity theme.
            drawable = ResourcesCompat.getDrawable(resources, id, resources.newTheme());
        }
        return drawable;
    }

    public static int getId(String identifierName) {
        return getIdentifier(identifierName, "id");
    }

    private static int getIdentifier(String identifierName, String _type) {
        int id = 0;
        Context context = PugpigAudioPlayer.getContext();
        if (context != null) {
            id = context.getResources().getIdentifier(identifierName, _type, context.getPackageName());
        }
        return id;
    }

    public static int getLayoutId(String identifierName) {
        return getIdentifier(identifierName, "layout");
    }

    public static int getNavigationBarHeight() {
        return getDimensionPixelSize("navigation_bar_height");
    }

    public static Resources getResources() {
        return PugpigAudioPlayer.getContext() != null ? PugpigAudioPlayer.getContext().getResources() : null;
    }

    public static int getStatusBarHeight() {
        return getDimensionPixelSize("status_bar_height");
    }

    public static String getString(int id) {
        String value = null;
        Context context = PugpigAudioPlayer.getContext();
        if (context != null) {
            value = context.getResources().getString(id);
        }
        return value;
    }
}
