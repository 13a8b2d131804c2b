/*
 * Static helpers that consume an OkHttp Response and turn it into a Bitmap, a String or a
 * temporary file. decodeBitmapFromResponse and getBodyFromResponse close any non-null response
 * they are given, and saveRawResponse closes it when a body is present, so callers must not read
 * the response afterwards. Failures become a null result, a logged warning or a rethrown error,
 * depending on the helper.
 */
package com.altero.pugpigbolt.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloaderUtils {

    /**
     * Calls setResult exactly once, on the calling thread. It passes null when the response is
     * null, unsuccessful, has no body or does not decode; a null size skips downscaling.
     */
    public static void decodeBitmapFromResponse(Response response, Size size, IRunnableWith<Bitmap> setResult) {
        Bitmap bitmap = null;

        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                // A bitmap larger than size in either dimension (for example 2000x800 against
                // 1000x1000) is re-encoded to lossless PNG bytes and passed to
                // BitmapUtils.loadScaledBitmap with the target width and height.
                if (bitmap != null && size != null && (bitmap.getWidth() > size.getWidth() || bitmap.getHeight() > size.getHeight())) {
                    ByteArrayOutputStream   baos = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    bitmap = BitmapUtils.loadScaledBitmap(new ByteArrayInputStream(baos.toByteArray()), null, size.getWidth(), size.getHeight());
                }
            }

            response.close();
        }

        setResult.run(bitmap);
    }

    /**
     * Returns the body text, or null when the response is null, unsuccessful or has no body. An
     * error while reading the body is logged and rethrown only after the response has been closed.
     */
    public static String getBodyFromResponse(Response response) throws Throwable {
        String  result = null;
        Throwable bodyError   = null;

        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                try {
                    result = response.body().string();

                } catch (Throwable anyException) {
                    App.getLog().w("Downloader: Error extracting body: %s", anyException.getLocalizedMessage());
                    bodyError = anyException;
                }
            }

            response.close();

            if (bodyError != null) {
                throw bodyError;
            }

        } else {
            App.getLog().w("Downloader: Failed to extract body form response: response is null");
        }

        return result;
    }

    //  Saves the response body to a temporary file.
    //  Returns null if there is no body or the write fails.
    //
    public static File saveRawResponse(Response response, String prefix) {
        File    result = null;

        ResponseBody    responseBody = response.body();

        if (responseBody != null) {

            try {
                // The temp file gets the default suffix and belongs to the caller. It is deleted
                // here only when copying fails with an IOException.
                result = File.createTempFile(prefix, null);

                try (FileOutputStream   fos = new FileOutputStream(result, false);
                     InputStream        is  = responseBody.byteStream()) {

                    final int               BufferSize = 2048;
                    byte[]                  buffer     = new byte[BufferSize];

                    int                     read = 0;

                    while ((read = is.read(buffer, 0, BufferSize)) != -1) {
                        fos.write(buffer, 0, read);
                    }

                }

            } catch (IOException ex) {
                if (result != null) {
                    result.delete();
                }

                result = null;

            } finally {
                responseBody.close();
                response.close();
            }
        }

        return result;
    }
}
