package com.altero.pugpigaudio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * Return a JSON object and if it fails (and log exception) return an empty JSON
     * @param in String
     * @return JSON object or empty
     */
    public static JSONObject fromString(String in) {
        JSONObject obj;
        try {
            obj = new JSONObject(in);
        } catch (JSONException e) {
            // Malformed input is logged and replaced by an empty object, so callers can chain opt
            // lookups without null checks.
            obj = new JSONObject();
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Get a JSON object item from a key and if it fails or doesnt exist, return an empty JSON object
     * @param obj JSON object
     * @param key String
     * @return JSON object or empty
     */
    public static JSONObject getJSONObject(JSONObject obj, String key) {
        // A missing key and a non-object value both give null here. Either way a new empty object
        // is returned, and writes to it do not reach obj.
        JSONObject item = obj.optJSONObject(key);
        if (item == null) {
            return new JSONObject();
        }
        else {
            return item;
        }
    }

    public static void put(JSONObject obj, String key, Object value) {
        try {
            // A put that throws JSONException is logged and skipped, leaving obj as it was.
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void put(JSONArray arr, int pos, Object value) {
        try {
            // Errors such as a negative pos are logged and ignored.
            arr.put(pos, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
