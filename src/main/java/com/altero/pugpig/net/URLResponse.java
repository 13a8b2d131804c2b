package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.Locale;

/** The answer to a URLRequest, after NSHTTPURLResponse. */
public class URLResponse {
    private final URL url;
    private final int statusCode;
    private final Dictionary allHeaderFields;
    private final String MIMEType;

    /**
     * @param url the URL that answered (after redirects)
     * @param allHeaderFields the header fields, by name, each with its value (repeated fields joined with ", ")
     * @param contentType the Content-Type field, whose MIME type (without parameters, lower case) MIMEType() gives
     */
    public URLResponse(URL url, int statusCode, Dictionary allHeaderFields, String contentType) {
        this.url = url;
        this.statusCode = statusCode;
        this.allHeaderFields = allHeaderFields;
        this.MIMEType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : null;
    }

    public URL URL() {
        return url;
    }

    public int statusCode() {
        return statusCode;
    }

    public Dictionary allHeaderFields() {
        return allHeaderFields;
    }

    public String MIMEType() {
        return MIMEType;
    }
}
