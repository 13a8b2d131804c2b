/*
 * Serves one accepted proxy connection on a pool thread. run parses the request, answers a parse
 * failure with a 500 and /favicon.ico with a built-in icon, and otherwise hands the absolute URI
 * to the app downloader, whose callback runs handleAsyncResponse; on that path the socket is
 * closed there, not in run. handleAsyncResponse rewrites the upstream response with caching
 * disabled and streams its body back, or writes an offline page or a 404 when no response came.
 * The request field is shared by both stages and stays null only if parsing never began, so each
 * log line checks it.
 */
package com.altero.pugpigbolt.net.noxy;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.NoxyOfflineErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Support class for individually threaded proxy requests
 */
class SocketHandler implements Runnable {
    private final Socket socket;
    private final String baseURL;
    /**
     * Hex identity hash used only to tag this connection's log lines.
     */
    private final String id;
    /**
     * Set when WebServer accepts the socket, so the logged duration includes time queued in the
     * executor.
     */
    private final Date started;
    private HTTPRequest request;

    SocketHandler(Socket socket, String remoteBaseURL) {
        this.socket = socket;
        this.baseURL = remoteBaseURL;
        this.id = Integer.toHexString(hashCode());
        this.started = new Date();
    }

    @Override
    public void run() {
        try {

            InputStream inputStream = socket.getInputStream();
            request = new HTTPRequest(inputStream, baseURL);

            // After a failed parse requestURI may be null, so the request is answered and closed
            // here before any use of the URI.
            if (request.errorMessage != null) {
                write500(request.errorMessage);
                closeSocket();
                logFinish();
                return;
            } else {
                App.getLog().d("Socket %s: Request %s", id, request.requestURI);
            }

            if (request.requestURI.endsWith("/favicon.ico")) {
                // If response to a favicon, stream it and return.
                final byte[] contents = WebServer.FAVICON_ICO;
                // The header block declares the icon's byte count and a one-year max-age (31536000
                // seconds); headers and icon bytes go out in a single write.
                String response = "HTTP/1.1 200 OK\n" +
                        "Cache-Control: max-age=31536000\n" +
                        String.format(Locale.US, "Content-Length: %s\n", contents.length) +
                        "\n";

                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(response.getBytes(StandardCharsets.UTF_8));
                outputStream.write(contents);

                final OutputStream stream = socket.getOutputStream();
                stream.write(outputStream.toByteArray());
                stream.flush();

                closeSocket();
                logFinish();
                return;
            }

            // The error argument of the callback is not passed on, so handleAsyncResponse chooses
            // its reply from the response alone.
            App.getDownloader().download(request.requestURI,
                    Headers.of(),
                    CachePolicy.HTTP_STANDARD_STALE_FALLBACK,
                    new Timeout(2L),
                    (response, error) -> handleAsyncResponse(response));

        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to handle request: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        }

    }

    private void handleAsyncResponse(Response response) {
        try {
            App.getLog().d("Socket %s: Response %s", id, response == null ? "( )" : response.code());

            if (response == null) {
                // With no response, an offline page is sent when the device has no connection and
                // a 404 otherwise; logFinish is called here because the return skips the call
                // after the finally, which still closes the socket.
                if (!App.getDevice().isConnected()) {
                    writeFAIL();
                } else {
                    write404("Unavailable");
                }
                logFinish();
                return;
            } else {

                StringBuilder responseBuilder = new StringBuilder();
                responseBuilder.append(String.format(Locale.US, "HTTP/1.1 %s %s\n", response.code(), response.message()));

                // -1 means no usable length; a missing or non-numeric value also ends up as -1.
                int contentLength = -1;
                for (String header : response.headers().names()) {
                    if (header != null) {
                        // Content-Length is held back, re-emitted after the other headers and checked against the streamed body.
                        if (header.equalsIgnoreCase("content-length")) {
                            try {
                                String value = response.header(header);
                                contentLength = (value != null) ? Integer.parseInt(value) : -1;
                            } catch (NumberFormatException e) {
                                contentLength = -1;
                            }
                            continue;
                        }

                        // Cache-control and chunked transfer-encoding headers are dropped; a no-cache header is added below.
                        if (!header.equalsIgnoreCase("cache-control") &&
                                !(header.equalsIgnoreCase("transfer-encoding") && "chunked".equals(response.header(header)))) {
                            // The body is later copied from OkHttp's decoded byte stream, so a
                            // chunked Transfer-Encoding header would make the client expect chunk
                            // framing that is not sent.
                            responseBuilder.append(String.format(Locale.US, "%s: %s\n", header, response.header(header)));
                        }
                    }
                }

                // Example: upstream Content-Type text/html, Cache-Control max-age=60,
                // Transfer-Encoding chunked and Content-Length 10 become the status line,
                // Content-Type, this no-cache line and Content-Length 10.
                responseBuilder.append("Cache-Control: no-cache, no-store, must-revalidate\n");

                // Without a Content-Length the client can find the end of the body only when the
                // socket is closed in the finally.
                if (contentLength != -1) {
                    responseBuilder.append(String.format(Locale.US, "Content-Length: %s\n", contentLength));
                }

                responseBuilder.append("\n");

                ResponseBody body = response.body();
                if (body != null) {
                    final OutputStream stream = socket.getOutputStream();
                    final InputStream content = body.byteStream();

                    // Headers are written only once a body exists; without one the else branch
                    // sends a 500 instead, so a single status line reaches the client.
                    stream.write(responseBuilder.toString().getBytes(StandardCharsets.UTF_8));

                    try {
                        final byte[] buffer = new byte[2048];
                        int totalBytesRead = 0;
                        int bytesRead;

                        // Stream in chunks, counting bytes to check against Content-Length
                        while ((bytesRead = content.read(buffer, 0, buffer.length)) != -1) {
                            totalBytesRead += bytesRead;
                            stream.write(buffer, 0, bytesRead);
                        }

                        // Example: Content-Length 100 with 80 bytes streamed throws here after all
                        // 80 bytes were sent; the outer catch logs it and the finally closes the
                        // socket.
                        if (contentLength != -1 && totalBytesRead != contentLength) {
                            throw new IOException("Content-Length (" + contentLength + ") and stream length (" + totalBytesRead + ") disagree");
                        }
                    } finally {
                        body.close();
                        content.close();
                    }

                    stream.flush();

                } else {
                    App.getLog().w("Socket %s: Failed to get response body: %s", id, request != null ? request.requestURI : "");
                    write500("Failed to get response body");
                }
            }
        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to handle request: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        } finally {
            try {
                // The body check matters because OkHttp's Response.close throws for a response
                // that has no body.
                if (response != null && response.body() != null) {
                    response.close();
                }
            } catch (Exception e) {
                App.getLog().w("Socket %s: Failed to close response: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
            }
            closeSocket();
        }
        logFinish();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to close socket: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        }
    }

    private void logFinish() {
        // Example: a handler created 1500 ms ago logs Duration=1.5s.
        float duration = (new Date().getTime() - started.getTime()) / (float)1000;
        App.getLog().d("Socket %s: Duration=%ss %s", id, duration, request != null ? request.requestURI : "");
    }

    private void write500(String message) {
        write("HTTP/1.1 500 Internal Server Error",  message);
    }

    private void write404(String message) {
        write("HTTP/1.1 404 Not Found", message);
    }

    private void writeFAIL() {
        NoxyOfflineErrorHelper helper = new NoxyOfflineErrorHelper();
        // The helper supplies both the status line and the body of the offline reply.
        write(helper.getHeader(), helper.getBody());
    }

    /**
     * Writes the status line, then the payload if present, each ending in a newline; callers close
     * the socket afterwards.
     */
    private void write(String header, String payload) {
        App.getLog().d("Socket %s: Write error: %s %s %s", id, header.trim(), payload != null ? payload.trim() : "", request != null ? request.requestURI : "");
        try {
            StringBuilder response = new StringBuilder();
            response.append(header).append("\n");
            if (payload != null) {
                response.append(payload).append("\n");
            }
            final OutputStream stream = socket.getOutputStream();
            stream.write(response.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to write error: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        }
    }
}
