package com.altero.pugpig.net;

/** Told the outcome of an AsynchronousDownloader, on the main thread. */
public interface AsynchronousDownloadCompletionHandler {
    /**
     * @param response the response, or null if none came
     * @param data the body (of an error status too), or null if none came
     * @param error why no response came (connection, timeout, I/O), or null
     */
    void run(URLResponse response, byte[] data, Exception error);
}
