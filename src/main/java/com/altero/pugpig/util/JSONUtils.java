/*
 * Parses JSON text into an object. On a syntax error it logs the message and the first 128
 * characters of the input, and returns an empty object.
 */
package com.altero.pugpig.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException exception) {
            Log.log("parse error: %s (%s...)", exception.getLocalizedMessage(), json.substring(0, Math.min(json.length(), 128)));
            return new JSONObject();
        }
    }
    
}
