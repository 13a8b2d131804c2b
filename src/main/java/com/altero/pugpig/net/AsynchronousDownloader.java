/*
 * The constructor queues the request on a shared thread pool. download sets up the connection from
 * the request, sends any body, reads the status, body and header fields, and then posts the
 * outcome to the main looper. The handler gets either a response with its data, or an error with a
 * null response and null data.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a URLRequest as soon as it is made, on a background thread, and hands the response, its body and any error
 * to the completion handler on the main thread, as NSURLConnection did on the run loop that started it.
 * An HTTP error status is a response (with its body), not an error.
 */
public class AsynchronousDownloader {
    /**
     * A cached pool gives each pending request a thread, reusing idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public AsynchronousDownloader(final URLRequest request, final AsynchronousDownloadCompletionHandler completionHandler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request, completionHandler);
            }
        });
    }

    private static void download(URLRequest request, final AsynchronousDownloadCompletionHandler completionHandler) {
        URLResponse response = null;
        byte[] data = null;
        Exception error = null;
        URLConnection connection = null;
        try {
            connection = request.URL().openConnection();
            // The interval is in seconds; 60 becomes 60000 ms, used for both connecting and
            // reading.
            int timeout = Math.round(request.timeoutInterval() * 1000);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(request.useCaches());
            Dictionary fields = request.allHTTPHeaderFields();
            for (String field : fields.allKeys())
                connection.setRequestProperty(field, fields.stringForKey(field));
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).setRequestMethod(request.HTTPMethod());
            byte[] body = request.HTTPBody();
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                output.write(body);
                output.close();
            }

            // A connection that is not HTTP, such as a file URL, has no status, so it counts as
            // 200.
            int statusCode = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
            InputStream input = statusCode >= 400 ? ((HttpURLConnection) connection).getErrorStream() : connection.getInputStream();
            // The error stream of an HTTP error can be null; that gives empty data rather than
            // null.
            data = input != null ? DataUtils.dataWithContentsOfStream(input) : new byte[0];

            Dictionary headerFields = new Dictionary();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped;
                // repeated fields are joined with commas.
                if (header.getKey() != null)
                    headerFields.setObject(TextUtils.join(", ", header.getValue()), header.getKey());
            }
            // getURL gives the address reached after any redirects that were followed.
            response = new URLResponse(connection.getURL(), statusCode, headerFields, connection.getContentType());
        } catch (Exception e) {
            // Any failure drops partial data, and response stays null because it is set last.
            error = e;
            data = null;
        } finally {
            // Disconnecting in finally releases the connection whether or not reading succeeded.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }

        final URLResponse finalResponse = response;
        final byte[] finalData = data;
        final Exception finalError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.run(finalResponse, finalData, finalError);
            }
        });
    }
}
