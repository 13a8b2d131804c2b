package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

public class BitmapUtils {
    /**
     * @param contents The contents of the image encoded with base64
     * @return A Bitmap object, or NULL if the contents are empty or can't be decoded as an image
     */
    public static Bitmap decodeBitmapFromString(String contents) {
        // Null and empty input both return null before any decoding is tried.
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        final byte[] decodedString = Base64.decode(contents, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not a supported image.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
