package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/** What to ask of a URL, after NSMutableURLRequest: method, header fields, body, cache use and timeout. */
public class URLRequest {
    private final URL url;
    private final boolean useCaches;
    private final float timeoutInterval;
    private String HTTPMethod = "GET";
    private byte[] HTTPBody;
    private Dictionary HTTPHeaderFields = new Dictionary();

    public URLRequest(URL url) {
        this(url, true, 60.0f);
    }

    /**
     * @param useCaches whether a cached response may answer the request
     * @param timeoutInterval seconds to wait for the connection and for each read
     */
    public URLRequest(URL url, boolean useCaches, float timeoutInterval) {
        this.url = url;
        this.useCaches = useCaches;
        this.timeoutInterval = timeoutInterval;
    }

    public URL URL() {
        return url;
    }

    public boolean useCaches() {
        return useCaches;
    }

    public float timeoutInterval() {
        return timeoutInterval;
    }

    public String HTTPMethod() {
        return HTTPMethod;
    }

    public void setHTTPMethod(String method) {
        HTTPMethod = method;
    }

    public byte[] HTTPBody() {
        return HTTPBody;
    }

    public void setHTTPBody(byte[] body) {
        HTTPBody = body;
    }

    /** The header fields, by name; never null. */
    public Dictionary allHTTPHeaderFields() {
        return HTTPHeaderFields;
    }

    public void setAllHTTPHeaderFields(Dictionary fields) {
        HTTPHeaderFields = new Dictionary();
        HTTPHeaderFields.addEntriesFromDictionary(fields);
    }

    /** Sets the field's value (null removes the field). */
    public void setHTTPHeaderField(String field, String value) {
        HTTPHeaderFields.setObject(value, field);
    }
}
