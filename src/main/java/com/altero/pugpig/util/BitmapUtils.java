/*
 * Wraps Android bitmap creation, decoding, scaling, drawing and saving so that running out of
 * memory returns null instead of crashing. Each helper that catches OutOfMemoryError logs it
 * through Helper and then calls outOfMemory, which posts onLowMemory to the top activity on the
 * main queue. The size-limited decoders first read only the image bounds, then choose a
 * power-of-two sample size, so large images are decoded at reduced resolution. preferredConfig is
 * shared mutable state read by decodeFile and loadScaledBitmap.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * RGB_565 stores two bytes per pixel and has no alpha. The field is public and not final, so
     * changing it affects every later decode that reads it.
     */
    public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    /**
     * Requires options already filled by a bounds-only decode. Keeps doubling the sample size
     * while half the image divided by it still exceeds the request on both sides. Example: a
     * 4000x3000 image requested at 1000x700 has halves 2000x1500. With 1, 1500>700 and 2000>1000,
     * so it doubles to 2. With 2, 1000>1000 fails, so the result is 2 and the image decodes at
     * 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // An image already within the requested size in both dimensions keeps a sample size of 1.
        if (height > requestedHeight || width > requestedWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requestedHeight && (halfWidth / inSampleSize) > requestedWidth)
                inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Fractional sizes are truncated toward zero. On OutOfMemoryError or NullPointerException it
     * signals low memory and returns null.
     */
    public static Bitmap createBitmap(float width, float height, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap((int)width, (int)height, config);
            return bitmap;
        } catch (OutOfMemoryError error) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", error);
            /* nop */
        } catch (NullPointerException error) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", error);
            /* nop */
        }
        outOfMemory();
        return bitmap;
    }
    
    /**
     * Scales with filtering enabled. Truncates the target size to whole pixels.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, Size newSize) {
        try {
            return Bitmap.createScaledBitmap(bitmap, (int)newSize.width, (int)newSize.height, true);
        } catch (OutOfMemoryError error) {
            Helper.Log("Exception in Bitmap.createScaledBitmap: %s", error);
            /* nop */
        }
        outOfMemory();
        return null;
    }

    /**
     * Returns null for null data, and BitmapFactory also returns null for bytes it cannot decode.
     * Only an OutOfMemoryError triggers the low-memory signal.
     */
    public static Bitmap decodeByteArray(byte[] data) {
        if (data == null)
            return null;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError error) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", error);
            /* nop */
        }
        outOfMemory();
        return null;
    }
    
    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
     * outHeight and allocates no pixels. The second pass decodes with the chosen sample size.
     * Unlike decodeFile, this does not apply preferredConfig.
     */
    public static Bitmap decodeByteArrayWithSizeLimit(byte[] data, int requestedWidth, int requestedHeight) {
        if (data == null)
            return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        
        final int width = options.outWidth;
        if (options.outHeight > requestedHeight || width > requestedWidth)
            options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);
        else
            options.inSampleSize = 1;
        // Must be reset here, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError error) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", error);
            /* nop */
        }
        outOfMemory();
        return null;
    }
    
    public static Bitmap decodeFile(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = preferredConfig;
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError error) {
            Helper.Log("Exception in BitmapFactory.decodeFile: %s", error);
            /* nop */
        }
        outOfMemory();
        return null;
    }
    
    /**
     * Stretches the whole bitmap to fill rect, so the aspect ratio is not preserved. Float edges
     * are truncated to integers, and a null paint uses default drawing settings.
     */
    public static void drawInRect(Bitmap bitmap, Rect rect, Canvas canvas) {
        android.graphics.Rect bounds1 = new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        android.graphics.Rect bounds2 = new android.graphics.Rect((int)rect.origin.x, (int)rect.origin.y, (int)(rect.origin.x + rect.size.width), (int)(rect.origin.y + rect.size.height));
        canvas.drawBitmap(bitmap, bounds1, bounds2, null);
    }

    /**
     * Decodes at full resolution when either size dimension is -1. Otherwise decodeFile opens its
     * own stream for the bounds pass, so fis is still at its start for the pixel pass. Every
     * Exception or Error, including OutOfMemoryError, is swallowed without calling outOfMemory,
     * and null is returned. The finally block closes the stream whenever it was opened.
     */
    public static Bitmap loadScaledBitmap(String path, Size size) {
        FileInputStream fis = null;
        Bitmap     bitmap = null;
        try {
            fis = new FileInputStream(path);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = preferredConfig;
            if ((size.width == -1.0f) || (size.height == -1.0f)) {
                bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
            } else {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = calculateInSampleSize(opts, (int)size.width, (int)size.height);
                bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
            }
        } catch (Exception error) {
            /* nop */
        } catch (Error error) {
            /* nop */
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException error) { /* nop */ }
            }
        }
        return bitmap;
    }

    /**
     * Posts to the main queue instead of calling directly, because decoding may run off the main
     * thread while onLowMemory is an activity callback. Does nothing when there is no top
     * activity.
     */
    private static void outOfMemory() {
        final Activity activity = Application.topActivity();
        if (activity != null)
            Dispatch.mainQueue().post(new Runnable() {
                public void run() {
                    activity.onLowMemory();
                }
            });
    }
    
    /**
     * Returns the success flag from Bitmap.compress, where quality runs from 0 to 100. Null
     * arguments and I/O failures return false.
     */
    public static boolean writeToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || path == null)
            return false;
        try {
            FileOutputStream output = new FileOutputStream(path);
            boolean result = bitmap.compress(format, quality, output);
            output.close();
            return result;
        } catch (IOException error) {
            /* nop */
        }
        return false;
    }
    
}
