/*
 * Maps HTTP status codes to reason phrases through a static table that is built on the first call
 * and reused on every later call.
 */
package com.altero.pugpigbolt.util;

import android.util.SparseArray;

public class HttpUtils {

    /**
     * Stays null until the first lookup fills it, and is never rebuilt after that.
     */
    private static SparseArray<String> httpStatusMessages;

    public static String httpStatusFromCode(int code) {
        if (httpStatusMessages == null) {
            // The initial capacity of 100 is only a sizing hint; the table holds 40 entries.
            httpStatusMessages = new SparseArray<>(100);
            httpStatusMessages.append(100, "Continue");
            httpStatusMessages.append(101, "Switching Protocols");
            httpStatusMessages.append(200, "OK");
            httpStatusMessages.append(201, "Created");
            httpStatusMessages.append(202, "Accepted");
            httpStatusMessages.append(203, "Non Authoritative Information");
            httpStatusMessages.append(204, "No Content");
            httpStatusMessages.append(205, "Reset Content");
            httpStatusMessages.append(206, "Partial Content");
            httpStatusMessages.append(300, "Multiple Choices");
            httpStatusMessages.append(301, "Moved Permanently");
            // SparseArray.append is fast for ascending keys and falls back to an ordered insert
            // otherwise, so 303 before 302 still ends up sorted.
            httpStatusMessages.append(303, "See Other");
            httpStatusMessages.append(302, "Moved Temporarily");
            httpStatusMessages.append(304, "Not Modified");
            httpStatusMessages.append(305, "Use Proxy");
            httpStatusMessages.append(307, "Temporary Redirect");
            httpStatusMessages.append(400, "Bad Request");
            httpStatusMessages.append(401, "Unauthorized");
            httpStatusMessages.append(402, "Payment Required");
            httpStatusMessages.append(403, "Forbidden");
            httpStatusMessages.append(404, "Not Found");
            httpStatusMessages.append(405, "Method Not Allowed");
            httpStatusMessages.append(406, "Not Acceptable");
            httpStatusMessages.append(407, "Proxy Authentication Required");
            httpStatusMessages.append(408, "Request Timeout");
            httpStatusMessages.append(409, "Conflict");
            httpStatusMessages.append(410, "Gone");
            httpStatusMessages.append(411, "Length Required");
            httpStatusMessages.append(412, "Precondition Failed");
            httpStatusMessages.append(413, "Request Too Long");
            httpStatusMessages.append(414, "Request-URI Too Long");
            httpStatusMessages.append(415, "Unsupported Media Type");
            httpStatusMessages.append(416, "Requested Range Not Satisfiable");
            httpStatusMessages.append(417, "Expectation Failed");
            httpStatusMessages.append(500, "Internal Server Error");
            httpStatusMessages.append(501, "Not Implemented");
            httpStatusMessages.append(502, "Bad Gateway");
            httpStatusMessages.append(503, "Service Unavailable");
            httpStatusMessages.append(504, "Gateway Timeout");
            httpStatusMessages.append(505, "Http Version Not Supported");
        }

        // Codes missing from the table, such as 418, give null rather than a phrase.
        return httpStatusMessages.get(code);
    }
}
