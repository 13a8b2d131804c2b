package com.altero.pugpig.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's settings, after NSUserDefaults, kept in the SharedPreferences the app puts in {@link #settings}.
 * Changes made through an instance are written by synchronize().
 * Besides the scalar types it keeps string lists (a JSON array) and dictionaries of string lists (a JSON object
 * whose values are arrays; a single value is kept as a one-string list), as the Pugpig user info is.
 */
public class UserDefaults {
    public static SharedPreferences settings;

    private SharedPreferences.Editor editor;

    private SharedPreferences.Editor editor() {
        if (editor == null)
            editor = settings.edit();
        return editor;
    }

    /* Reading */

    public boolean keyExists(String key) {
        return settings.contains(key);
    }

    public ArrayList<String> allKeys() {
        return new ArrayList<String>(settings.getAll().keySet());
    }

    public boolean boolForKey(String key) {
        return settings.getBoolean(key, false);
    }

    public boolean boolForKeyWithDefault(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public int intForKey(String key) {
        return settings.getInt(key, 0);
    }

    public int integerForKey(String key) {
        return intForKey(key);
    }

    public long longForKey(String key) {
        return settings.getLong(key, 0);
    }

    public float floatForKey(String key) {
        return settings.getFloat(key, 0.0f);
    }

    public String stringForKey(String key) {
        return settings.getString(key, null);
    }

    /** The list that setObject kept for a List; null if there is none. */
    public ArrayList<String> stringsForKey(String key) {
        try {
            String json = settings.getString(key, null);
            return json != null ? stringList(new JSONArray(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The dictionary that setObject kept for a Dictionary, each value a list of strings; null if there is none. */
    public Dictionary dictionaryForKey(String key) {
        try {
            String json = settings.getString(key, null);
            if (json == null)
                return null;
            JSONObject object = new JSONObject(json);
            Dictionary dictionary = new Dictionary();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String k = keys.next();
                dictionary.setObject(stringList(object.getJSONArray(k)), k);
            }
            return dictionary;
        } catch (JSONException e) {
            return null;
        }
    }

    private static ArrayList<String> stringList(JSONArray array) throws JSONException {
        ArrayList<String> strings = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++)
            strings.add(array.getString(i));
        return strings;
    }

    /* Writing */

    public void setBool(boolean value, String key) {
        editor().putBoolean(key, value);
    }

    public void setInt(int value, String key) {
        editor().putInt(key, value);
    }

    public void setInteger(int value, String key) {
        setInt(value, key);
    }

    public void setLong(long value, String key) {
        editor().putLong(key, value);
    }

    public void setFloat(float value, String key) {
        editor().putFloat(key, value);
    }

    /** Keeps a String, Boolean, Integer, Long, Float, List (of strings) or Dictionary; null removes the key. */
    public void setObject(Object value, String key) {
        if (value == null)
            editor().remove(key);
        else if (value instanceof Boolean)
            setBool((Boolean) value, key);
        else if (value instanceof Integer)
            setInt((Integer) value, key);
        else if (value instanceof Long)
            setLong((Long) value, key);
        else if (value instanceof Float)
            setFloat((Float) value, key);
        else if (value instanceof List)
            editor().putString(key, stringArray((List<?>) value).toString());
        else if (value instanceof Dictionary) {
            JSONObject object = new JSONObject();
            Dictionary dictionary = (Dictionary) value;
            try {
                for (String k : dictionary.allKeys()) {
                    Object v = dictionary.objectForKey(k);
                    object.put(k, v instanceof List ? stringArray((List<?>) v) : new JSONArray().put(String.valueOf(v)));
                }
            } catch (JSONException e) {
                // keys are never null
                throw new IllegalArgumentException(e);
            }
            editor().putString(key, object.toString());
        }
        else
            editor().putString(key, value.toString());
    }

    private static JSONArray stringArray(List<?> list) {
        JSONArray array = new JSONArray();
        for (Object item : list)
            array.put(String.valueOf(item));
        return array;
    }

    public void remove(String key) {
        editor().remove(key);
    }

    /** Writes this instance's changes: at once for every reader, to disk in the background. */
    public void synchronize() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
