package com.altero.pugpigbolt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * RGB_565 has no alpha channel and uses half the memory of ARGB_8888.
     */
    private static final Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    public static BitmapFactory.Options loadBitmapOptions(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = preferredConfig;
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. The stream is
        // consumed, so decoding needs a fresh one.
        BitmapFactory.decodeStream(in, null, options);
        return options;
    }

    // TODO: Handle ARGB 8888
    public static Bitmap loadScaledBitmap(InputStream in, BitmapFactory.Options options, int scaleToWidth, int scaleToHeight) {
        Bitmap result = null;
        // Caller-supplied options are assumed to already hold the image bounds, for example from
        // loadBitmapOptions.
        boolean hasOptions = (options != null);
        try {
            if(!hasOptions) {
                options = new BitmapFactory.Options();
            }
            options.inPreferredConfig = preferredConfig;
            // A width or height of -1 means decode at full size.
            if(scaleToWidth == -1 || scaleToHeight == -1) {
                result = BitmapFactory.decodeStream(in, null, options);
            }
            else {
                // The bounds pass needs mark/reset to reread the same stream. Without it, outWidth
                // and outHeight stay 0 and the sample size stays 1.
                if(!hasOptions && in.markSupported()) {
                    options.inJustDecodeBounds = true;
                    in.mark(Integer.MAX_VALUE);
                    BitmapFactory.decodeStream(in, null, options);
                    in.reset();
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options, scaleToWidth, scaleToHeight);
                result = BitmapFactory.decodeStream(in, null, options);
            }
        }
        catch (Exception | Error e) {
            // Errors, including running out of memory, return null instead of throwing.
            App.getLog().w("loadScaledBitmap error: %s", e.getLocalizedMessage());
        }
        finally {
            if(in != null) {
                try {
                    // The stream is always closed, so callers must not reuse it.
                    in.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }

    public static Bitmap createSolidBitmap(int width, int height, int color) {
        // TODO: Handle preferredConfig
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.eraseColor(color);
        return result;
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request. For
     * 4000x3000 requested at 1000x750, the halves are 2000x1500, the loop stops at 2, and the
     * decode is 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while((halfHeight  / inSampleSize)> reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Inline class for returning multiple values
    public static class SourceImage {
        public String url;
        public float density;

        public SourceImage(String url, float density) {
            this.url = url;
            this.density = density;
        }
    }

    // The definitive srcset parsing function
    // https://html.spec.whatwg.org/multipage/images.html#parsing-a-srcset-attribute
    public static SourceImage sourceImageFromSourceSet(String srcset) {

        float imageDensity = App.getDevice().density();
        // Sentinel. After a match this holds the matched candidate's density, not a distance.
        float densityDistance = 1000.0f;
        String bestMatchUrl = null;
        String biggestMatchUrl = null;
        float biggestDensity = 0.0f;

        // Step 3, you're allowed to have candidate strings that are empty, so instead of splitting on ', ' we just split on ,
        for (String candidate : srcset.split(",")) {
            // Step 4
            String[] components = candidate.trim().split(" ");
            // Step 5
            float candidateDensity;
            // Only "url density" pairs are parsed. A bare url, or one separated by extra spaces,
            // counts as 1x.
            if (components.length == 2) {
                // Parse the density. Assume the sources only ever use x and not w. w is trickier.

                // Step 6.4 strip out anything other than numeric values 0123456789.-, crude fix {
                if (components[1].endsWith("x")) {
                    components[1] = components[1].substring(0, components[1].length() - 1);
                }
                // }

                // Step 6.5
                try {
                    candidateDensity = Float.parseFloat(components[1]);
                }
                catch (NumberFormatException x) {
                    // Broken syntax or invalid density
                    // Step 6.6
                    // TODO: support w w is tricky, maybe just ignore if absent a valid x
                    candidateDensity = 1.0f;
                }
            }
            else {
                // Just the one... applies to all
                candidateDensity = 1.0f;
            }

            // Step 8
            if (biggestDensity < candidateDensity) {
                biggestDensity = candidateDensity;
                biggestMatchUrl = components[0];
            }

            // Step 9
            float distance = candidateDensity - imageDensity;
            // Keeps the lowest candidate denser than the device. On a 2.0 device with 1x, 3x and
            // 4x, 3x wins and 4x is rejected because 2 is not less than |3 - 2|.
            if (distance >  0.0f && distance < Math.abs(densityDistance - imageDensity)) {
                densityDistance = candidateDensity;
                bestMatchUrl = components[0];
            }
        }

        // If we have a suitable link that's bigger than the requested size, use that, otherwise choose the biggest that's smaller
        if (bestMatchUrl != null) {
            return new SourceImage(bestMatchUrl, densityDistance);
        }
        else {
             // With no denser candidate, falls back to the densest one. Both urls are null for a
             // srcset whose candidates all have density 1.0 or less.
             return new SourceImage(biggestMatchUrl, biggestDensity);
        }
    }

}
