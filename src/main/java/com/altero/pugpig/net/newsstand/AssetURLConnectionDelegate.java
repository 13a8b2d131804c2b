package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLResponse;

import java.net.URL;

/** Told, on the main thread, how an AssetURLConnection's download goes. */
public interface AssetURLConnectionDelegate {
    /** The HTTP response, before its body. */
    void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response);

    /** So much of the body is written, of the expected length (0 or less if unknown). */
    void connectionDidWriteData(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes);

    /** The body (of an error status too) is in the file, which the delegate may move; what is left is removed. */
    void connectionDidFinishDownloading(AssetURLConnection connection, URL fileURL);

    void connectionDidFailWithError(AssetURLConnection connection, Exception error);
}
