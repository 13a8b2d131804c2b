/*
 * Tells file-scheme URIs apart from other strings to decide what may be shared; the scheme check
 * is case-sensitive.
 */
package com.altero.pugpigaudio.util;

import android.net.Uri;
import android.text.TextUtils;

public class UriUtil {
    public static boolean isLocalFile(Uri uri) {
        return uri != null && uri.getScheme() != null && uri.getScheme().equals("file");
    }

    public static boolean isShareable(String userDefinedUrl) {
        return !TextUtils.isEmpty(userDefinedUrl) && !isLocalFile(Uri.parse(userDefinedUrl));
    }
}
