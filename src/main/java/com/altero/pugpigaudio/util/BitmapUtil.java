/*
 * Converts bitmaps to and from Base64 text. getStringFromBitmap compresses the bitmap to JPEG at
 * full quality and encodes the bytes. getBitmapFromString decodes the text and rebuilds a Bitmap
 * from the bytes. JPEG keeps no alpha channel.
 */
package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil
{
    private static final int IMAGE_COMPRESS_QUALITY = 100;

    /**
     * Returns whether the bitmap wrote its JPEG data into the given stream.
     */
    public static boolean compress(Bitmap bitmapImage, ByteArrayOutputStream byteArrayOutputStream)
    {
        return bitmapImage.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, byteArrayOutputStream);
    }

    public static Bitmap getBitmapFromString(String bitmapString)
    {
        // Null or empty input yields null without attempting a decode.
        if (bitmapString == null || bitmapString.isEmpty())
        {
            return null;
        }
        else
        {
            // Decode and re-instantiate the Bitmap image.
            byte[] decodedByteArray = Base64.decode(bitmapString, Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
        }
    }

    public static String getStringFromBitmap(Bitmap bitmapImage)
    {
        if (bitmapImage == null)
        {
            return null;
        }
        else
        {
            // Compress the Bitmap image and return a String object containing the encoded image data.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            compress(bitmapImage, byteArrayOutputStream);
            // Encoding with Base64.DEFAULT matches the flag used for decoding, so the text
            // round-trips through getBitmapFromString.
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        }
    }
}
