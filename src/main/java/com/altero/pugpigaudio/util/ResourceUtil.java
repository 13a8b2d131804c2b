package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import b.h.h.d.f_2;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class ResourceUtil {

    public static Drawable getDrawable(String identifierName) {
        Drawable drawable = null;
        int id = getIdentifier(identifierName, "drawable");
        if (id != 0) {
            Resources resources = PugpigAudioPlayer.getContext().getResources();
            drawable = f_2.e(resources, id, resources.newTheme());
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

    public static Resources getResources() {
        return PugpigAudioPlayer.getContext() != null ? PugpigAudioPlayer.getContext().getResources() : null;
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
