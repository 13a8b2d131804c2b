/*
 * Decodes bitmaps from app assets or from any InputStream, shrunk by a power-of-two sampling
 * factor. Callers first get a factor from an optimal...InSampleSize method, which reads only the
 * image bounds, and then pass it to a load method. Each asset method opens and closes its own
 * stream. Every method catches Exceptions and Errors, giving a null bitmap or a factor of 1
 * instead.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

public class PPBitmapUtils {

    /**
     * Doubles the factor while half of each source dimension, divided by the factor, still reaches
     * the request. The requested height times scale is held in width and compared with the source
     * height, and the same is done for width. Example: source 2000x1500, request 400x300, scale 1:
     * the halves 1000 and 750 pass for factors 1 and 2, but 750/4=187 is below 300, so 4 is
     * returned.
     */
    private static int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight, float scale) {
        int width = (int)(scale * reqHeight);
        int height = (int)(scale * reqWidth);
        int inSampleSize = 1;

        // A source that is not larger than the request in both dimensions keeps a factor of 1.
        if (srcHeight > width && srcWidth > height) {

            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= width
                    && (halfWidth / inSampleSize) >= height) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap loadScaledAssetBitmap(String assetName, int inSampleSize) {
        Bitmap result = null;
        InputStream assetStream = null;

        try {
            assetStream = Application.assets().open(assetName);
            // Any failure, including an Error such as running out of memory, leaves result null;
            // the stream is still closed in finally.
            result = loadScaledBitmap(assetStream, inSampleSize);
        } catch (Exception |Error e) {
            // Do nothing - we'll just return null
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException e) {
                    // Ditto
                }
            }
        }

        return result;
    }

    public static Bitmap loadScaledBitmap(InputStream stream, int inSampleSize) {
        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapUtils.preferredConfig sets the pixel format. A sample size of 4 decodes at a
            // quarter of the width and height.
            options.inPreferredConfig = BitmapUtils.preferredConfig;
            options.inSampleSize = inSampleSize;
            result = BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception | Error e) {
            // Do nothing - we'll just return null
        }

        return result;
    }

    public static int optimalAssetInSampleSize(String assetName, int reqWidth, int reqHeight) {
        int result = 1;
        InputStream assetStream = null;

        try {
            assetStream = Application.assets().open(assetName);
            result = optimalBitmapInSampleSize(assetStream, reqWidth, reqHeight);
        } catch (Exception | Error e) {
            // Do nothing - we'll just return 1
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException e) {
                    // Ditto
                }
            }
        }

        return result;
    }

    public static int optimalBitmapInSampleSize(InputStream stream, int reqWidth, int reqHeight) {
        int result = 1;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled in; no pixels are decoded and no pixel memory
            // is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);

            int width = options.outWidth;
            int height = options.outHeight;
            PPLog.Log("Bitmap dimensions: %s x %s", width, height);
            result = calculateInSampleSize(width, height, reqWidth, reqHeight, 1.0f);
        } catch (Exception | Error e) {
            // Do nothing - we'll just return 1
        }

        return result;
    }



}
