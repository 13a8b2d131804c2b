/*
 * Loads an image from a URL on a background thread and hands the decoded bitmap back with its URL
 * on the main thread. The callback gets null when the URL is empty, the task is cancelled before
 * starting, the stream cannot be decoded, or an IOException occurs. The URL is passed back with
 * the result so callers can match the bitmap to the request that produced it.
 */
package com.altero.pugpigaudio.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.altero.pugpigaudio.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapRetriever extends AsyncTask<Object, Object, Bitmap> {
    private String bitmapUri;
    private OnMetadataRetrieved onMetadataRetrieved;

    public BitmapRetriever(String bitmapUri, OnMetadataRetrieved onMetadataRetrieved) {
        this.bitmapUri = bitmapUri;
        this.onMetadataRetrieved = onMetadataRetrieved;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = null;

        if (!isCancelled() && !TextUtils.isEmpty(bitmapUri)) {
            try {
                InputStream inputStream = new URL(bitmapUri).openConnection().getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
                if (bitmap != null) {
                    BitmapUtil.compress(bitmap, new ByteArrayOutputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (!isCancelled()) {
            onMetadataRetrieved.run(bitmapUri, bitmap);
        }
    }

    public interface OnMetadataRetrieved {
        void run(String bitmapUri, Bitmap bitmap);
    }
}
