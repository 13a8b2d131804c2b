/*
 * Downloads an AssetDownload's request on a pooled background thread into a temporary file in its
 * issue's downloads folder. The response, progress and final outcome go to the download's delegate
 * on the main queue. cancel sets a flag and disconnects, and every callback checks that flag on
 * the main queue, so a cancelled download reports nothing to its delegate. The final block deletes
 * the temporary file once the delegate has seen it and tells the Library that the connection
 * ended, whatever the outcome.
 */
package com.altero.pugpig.net.newsstand;

import android.text.TextUtils;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches an AssetDownload's request on a background thread into a file in the issue's Downloads folder, and tells
 * the download's delegate on the main thread (after NSURLConnection with its download delegate).
 */
public class AssetURLConnection {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Minimum number of milliseconds between two progress callbacks.
     */
    private static final long progressInterval = 250;

    private final AssetDownload download;
    /**
     * Set by cancel on one thread and read by the worker and by the main-queue callbacks, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile URLConnection connection;

    AssetURLConnection(AssetDownload download) {
        this.download = download;
    }

    public AssetDownload newsstandAssetDownload() {
        return download;
    }

    public URLRequest originalRequest() {
        return download.URLRequest();
    }

    void start() {
        executor.execute(this::run);
    }

    void cancel() {
        cancelled = true;
        // Only an HTTP connection the worker has already opened can be disconnected; before that,
        // only the flag takes effect.
        URLConnection started = connection;
        if (started instanceof HttpURLConnection)
            ((HttpURLConnection) started).disconnect();
    }

    private void post(final Runnable runnable) {
        // The flag is checked when the callback runs, not when it is posted, so a cancel in
        // between still suppresses it.
        Dispatch.mainQueue().post(() -> {
            if (!cancelled)
                runnable.run();
        });
    }

    private void run() {
        URLRequest request = download.URLRequest();
        File file = null;
        Exception error = null;
        try {
            String folder = download.issue().downloadsFolderPath();
            FileManager.createDirectoryAtPath(folder, true);
            // A unique temporary name keeps parallel downloads for the same issue from overwriting
            // each other.
            file = File.createTempFile("asset", ".download", new File(folder));
            connection = request.URL().openConnection();
            // timeoutInterval is in seconds: 60.0, for example, becomes 60000 ms for both the
            // connect and the read timeout.
            int timeout = Math.round(request.timeoutInterval() * 1000);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(request.useCaches());
            Dictionary fields = request.allHTTPHeaderFields();
            for (String field : fields.allKeys())
                connection.setRequestProperty(field, fields.stringForKey(field));

            InputStream input;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod(request.HTTPMethod());
                int statusCode = http.getResponseCode();
                Dictionary headerFields = new Dictionary();
                // Multi-valued headers are joined with ", ", and the null key, which holds the
                // HTTP status line, is skipped.
                for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet())
                    if (header.getKey() != null)
                        headerFields.setObject(TextUtils.join(", ", header.getValue()), header.getKey());
                final URLResponse response = new URLResponse(http.getURL(), statusCode, headerFields, http.getContentType());
                post(() -> download.delegate().connectionDidReceiveResponse(this, response));
                // For status 400 and above the body comes from the error stream, which may be
                // null; the loop then reads nothing and the file stays empty.
                input = statusCode >= 400 ? http.getErrorStream() : http.getInputStream();
            } else {
                input = connection.getInputStream();
            }

            // This is -1 when the server sends no length, and it is passed to the delegate
            // unchanged.
            final long expected = connection.getContentLengthLong();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long written = 0;
                long reported = System.currentTimeMillis();
                for (int count = input != null ? input.read(buffer) : -1; count != -1; count = input.read(buffer)) {
                    output.write(buffer, 0, count);
                    written += count;
                    // With a 250 ms interval a fast download reports at most about four times a
                    // second, and bytes written after the last report get no progress callback.
                    if (System.currentTimeMillis() - reported >= progressInterval) {
                        reported = System.currentTimeMillis();
                        final long total = written;
                        post(() -> download.delegate().connectionDidWriteData(this, total, expected));
                    }
                }
            } finally {
                output.close();
                if (input != null)
                    input.close();
            }
        } catch (IOException | RuntimeException e) {
            // I/O and runtime errors alike become the failure passed to the delegate.
            error = e;
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }

        final Exception failure = error;
        final File body = file;
        // Posted directly rather than through post, so that the cleanup below runs even after a
        // cancel.
        Dispatch.mainQueue().post(() -> {
            if (!cancelled) {
                if (failure != null)
                    download.delegate().connectionDidFailWithError(this, failure);
                else
                    download.delegate().connectionDidFinishDownloading(this, URLUtils.fileURLWithPath(body.getPath()));
            }
            // The file lives only for the delegate's callback, so the delegate has to copy or move
            // it before returning.
            if (body != null)
                body.delete();
            // This runs for every outcome, cancellation included.
            Library.sharedLibrary().connectionDidEnd();
            // The issue is told only of downloads that were not cancelled.
            if (!cancelled)
                download.issue().downloadDidEnd(download);
        });
    }
}
