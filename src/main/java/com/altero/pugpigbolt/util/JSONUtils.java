/*
 * org.json helpers that absorb JSONException and hand back empty objects or arrays, defaults or
 * empty collections instead of throwing. Parse and array-access failures are logged through the
 * App log, with parsed input cut to its first 128 characters. Readers coerce values through
 * optString, so numbers and strings can be read the same way.
 */
package com.altero.pugpigbolt.util;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {

    /**
     * Copies only the top-level mappings, so nested objects and arrays stay shared with orig. A
     * null orig gives a new empty object.
     */
    public static JSONObject clone(JSONObject orig) {
        if (orig != null) {
            ArrayList<String> names = new ArrayList<>();
            Iterator<String> keys = orig.keys();
            while (keys.hasNext()) {
                names.add(keys.next());
            }
            try {
                return new JSONObject(orig, names.toArray(new String[0]));
            } catch (JSONException e) {
            }
        }
        return new JSONObject();
    }

    public static String unstringifyRawString(String json) {
        try {
            // The tokener reads only the first JSON value, and only a string value is returned.
            // For example, a quoted "a\nb" gives a, a newline and b, while an input of 12 gives
            // null.
            Object o = new JSONTokener(json).nextValue();
            if (o instanceof String) {
                return (String)o;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    public static JSONObject parse(String json) {
        if (json != null) {
            try {
                // Null or invalid text gives an empty object, so callers can chain lookups without
                // null checks.
                return new JSONObject(json);
            } catch (JSONException e) {
                App.getLog().w("parse error: %s (%s...)", e.getLocalizedMessage(), json.substring(0, Math.min(json.length(), 128)));
            }
        }
        return new JSONObject();
    }
    public static JSONArray parseArray(String json) {
        try {
            // Invalid text is logged and gives an empty array.
            return new JSONArray(json);
        } catch (JSONException e) {
            App.getLog().w("parse error: %s (%s...)", e.getLocalizedMessage(), json.substring(0, Math.min(json.length(), 128)));
        }
        return new JSONArray();
    }

    public static JSONObject optJSONObject(JSONObject jsonObject, String name) {
        // A missing key or a value that is not an object gives a new empty object. That object is
        // not attached to jsonObject, so writes to it never reach the parent.
        JSONObject jsonObj = jsonObject.optJSONObject(name);
        return jsonObj != null ? jsonObj : new JSONObject();
    }

    public static JSONArray optJSONArray(JSONObject jsonObject, String name) {
        JSONArray jsonArr = jsonObject.optJSONArray(name);
        return jsonArr != null ? jsonArr : new JSONArray();
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String name) {
        // Behaves exactly like optJSONObject above, returning a detached empty object when the
        // value is absent.
        JSONObject jsonObj = jsonObject.optJSONObject(name);
        return jsonObj != null ? jsonObj : new JSONObject();
    }

    public static JSONArray getJSONArray(JSONArray jsonArray, int location) {
        JSONArray jArray = null;
        try {
            // Throws JSONException for an out-of-range index or a value that is not an array, and
            // that case falls back to an empty array.
            jArray = jsonArray.getJSONArray(location);
        } catch (JSONException e) {
            App.getLog().w("Get json array error: %s", e.getLocalizedMessage());
            jArray = new JSONArray();
        }
        return jArray;
    }

    public static ArrayList<String> getStringArrayList(JSONArray jsonArray){

        ArrayList<String> results = new ArrayList<>();

        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // optString turns non-string elements into their text, so 5 becomes "5".
                String value = jsonArray.optString(i);
                results.add(value);
            }
        }
        return results;
    }

    public static String string(JSONObject jsonObject, String name, String def) {
        // isNull is true both for a missing key and for JSON null, so both give def. Other values
        // are coerced, so 5 becomes "5".
        return jsonObject == null || jsonObject.isNull(name) ? def : jsonObject.optString(name, def);
    }

    public static String string(JSONObject jsonObject, String name) {
        return string(jsonObject, name, "");
    }

    private static String string(JSONArray jsonArray, int location, String def) {
        // Out-of-range or null entries give def instead of throwing.
        return jsonArray == null || location < 0 || location >= jsonArray.length() || jsonArray.isNull(location) ? def : jsonArray.optString(location, def);
    }

    public static String string(JSONArray jsonArray, int location) {
        return string(jsonArray, location, "");
    }


    public static int integer(JSONObject jsonObject, String name, int def) {
        // Reads through string first, so both a number 42 and a string "42" give 42, while 4.5
        // reads as "4.5", fails parseInt and gives def.
        String s = string(jsonObject, name, null);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // NOP
            }
        }
        return def;
    }

    public static void put(JSONObject jsonObject, String name, Object obj) {
        if (jsonObject != null) {
            try {
                // Failures such as a null name or a non-finite number are dropped silently.
                jsonObject.put(name, obj);
            } catch (JSONException e) {
                // NOP
            }
        }
    }

    public static void put(JSONArray jsonArray, int location, Object obj) {
        try {
            // An index past the end pads the gap with nulls, as JSONArray.put does.
            jsonArray.put(location, obj);
        } catch (JSONException e) {
            // NOP
        }
    }

    public static void insert(JSONArray jsonArray, JSONObject jsonObject, int location){

        List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();

        // For each element in array
        for(int i=0; i < jsonArray.length(); ++i) {
            // optJSONObject turns any element that is not an object into null in the rebuilt list.
            jsonObjectList.add(jsonArray.optJSONObject(i));
        }

        // Inserting into [a, b] at 1 gives [a, c, b], while at 5 it appends to give [a, b, c]. A
        // negative location makes List.add throw IndexOutOfBoundsException.
        if(location > jsonObjectList.size()){
            jsonObjectList.add(jsonObject);
        } else {
            jsonObjectList.add(location, jsonObject);
        }

        try {
            for (int i = 0; i < jsonObjectList.size(); ++i) {
                // Writing back over indices 0..n overwrites the old elements in place and grows
                // the array by one.
                jsonArray.put(i, jsonObjectList.get(i));
            }
        }catch (JSONException e) {
            // NOP
        }
    }


    /**
     * @param exceptionMessage message which describes the item that was invalid (eg. "Link missing URL.")
     */
    public static String[] toStringArray(JSONArray jsonArray, String exceptionMessage) {
        // Any empty element aborts with IllegalArgumentException carrying the caller's message. A
        // null array gives an empty array.
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.optString(i);
                if( TextUtils.isEmpty(url) ) {
                    throw new IllegalArgumentException(exceptionMessage);
                }

                list.add(url);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Ignores empty strings and adds everything else to a set
     */
    public static Set<String> toStringSet(JSONArray jsonArray) {
        // Iteration order of the result is unspecified and duplicates collapse. Unlike
        // toLinkedHashSet, this method has no null check on the array.
        Set<String> result = new HashSet<>();
        for (int i=0; i < jsonArray.length(); i++) {
            String s = jsonArray.optString(i);
            if( !TextUtils.isEmpty(s) ) {
                result.add(s);
            }
        }
        return result;
    }

    public static LinkedHashSet<String> toLinkedHashSet(JSONArray jsonArray) {
        // Keeps first-seen order, and a null array gives an empty set.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String s = jsonArray.optString(i);
                if( !TextUtils.isEmpty(s) ) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    public static boolean isEmpty(JSONObject jsonObject) {
        return jsonObject == null || jsonObject.length() == 0;
    }
}
