/*
 * Reads a raw HTTP request from a proxy socket and splits it into method, URI, version and
 * headers. The constructor reads the bytes available, decodes them as UTF-8 lines, then treats the
 * first line as the request line and each later line as a header. Any read or parse failure leaves
 * errorMessage set, which SocketHandler checks before using the other fields.
 */
package com.altero.pugpigbolt.net.noxy;

import com.altero.pugpigbolt.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.Headers;

/**
 * Package-private holder for a request parsed from a proxy socket
 */
class HTTPRequest {
    String method = null;
    String requestURI = null;
    String httpVersion = null;
    Headers headers = null;
    String errorMessage = null;

    HTTPRequest(InputStream inputStream, String localBaseURL) {
        parseInputStream(readInputStream(inputStream), localBaseURL);
    }

    private String[] readInputStream (InputStream inputStream) {
        try {
            ByteArrayOutputStream requestBaos = new ByteArrayOutputStream();

            // Spins until the first bytes arrive, because the read loop below stops as soon as
            // nothing is buffered.
            while (inputStream.available() == 0) {
                // donothing waiting for start of stream.
            }

            byte[] buffer = new byte[1024];

            while (inputStream.available() > 0) {
                int bytes = inputStream.read(buffer);
                requestBaos.write(buffer, 0, bytes);
            }

            String requestString = requestBaos.toString("UTF-8");

            return requestString.split("\\r?\\n");

        } catch (Exception e) {
            App.getLog().w("ERROR: %s [%s]", e.getLocalizedMessage(), this);
        }

        return new String[0];
    }

    private void parseInputStream(String[] lines, String localBaseURL) {
        try {
            String[] status = lines[0].split(" ");
            method = status[0];
            requestURI = status[1];
            if (requestURI.startsWith("/")) {
                requestURI = localBaseURL + requestURI;
            }
            httpVersion = status[2];

            Headers.Builder headerBuilder = new Headers.Builder();
            for (int i = 1 ; i < lines.length ; i++) {
                // split already drops trailing blank lines; any other line without a colon makes
                // add throw, which the catch records in errorMessage.
                headerBuilder.add(lines[i]);
            }
            headers = headerBuilder.build();

        } catch (Exception e) {
            errorMessage = e.getLocalizedMessage();
            App.getLog().w("Failed to parse: %s", e.getLocalizedMessage());
        }
    }

}
