/*
 * Wraps a HashMap with NSDictionary-style typed getters that convert whatever is stored: numbers,
 * booleans and strings are read back as bool, int or float, and text is turned into URLs. Setting
 * a null object removes the key instead of storing null. withContentsOfFile and writeToFile
 * round-trip only the HashMap through Java object serialisation and report any failure as null or
 * false.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map of string keys to objects, after NSMutableDictionary: setting a null object removes the key.
 * Files are written with Java serialisation, as ArrayUtils writes its lists.
 */
public class Dictionary implements Serializable {
    /**
     * writeToFile stores only the HashMap, so this id matters when a Dictionary is serialised
     * itself, such as one held as a value inside another.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Public, and replaced wholesale by withContentsOfFile; code that writes to it directly
     * bypasses setObject's rule that null removes a key.
     */
    public HashMap<String, Object> map;

    public Dictionary() {
        map = new HashMap<String, Object>();
    }

    public static Dictionary withObject(Object object, String key) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(object, key);
        return dictionary;
    }

    /** Pairs of object and key: withObjectsAndKeys(object1, key1, object2, key2, ...). */
    public static Dictionary withObjectsAndKeys(Object... objectsAndKeys) {
        Dictionary dictionary = new Dictionary();
        // Keys sit at the odd indexes and each must be a String, or the cast throws
        // ClassCastException. A trailing object with no key is ignored, so five arguments give two
        // pairs, and a pair with a null object adds nothing.
        for (int i = 0; i + 1 < objectsAndKeys.length; i += 2)
            dictionary.setObject(objectsAndKeys[i], (String) objectsAndKeys[i + 1]);
        return dictionary;
    }

    @SuppressWarnings("unchecked")
    public static Dictionary withContentsOfFile(String path) {
        Dictionary dictionary = null;
        try {
            // A missing file, unreadable data, a class not on the classpath or a stored object
            // that isn't a HashMap all end in null.
            ObjectInputStream objectInput = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(path))));
            dictionary = new Dictionary();
            // The cast only checks that a HashMap was stored; its key and value types are not
            // checked.
            dictionary.map = (HashMap<String, Object>) objectInput.readObject();
            objectInput.close();
        } catch (IOException | ClassNotFoundException | ClassCastException error) {
            dictionary = null;
        }
        return dictionary;
    }

    public boolean writeToFile(String path) {
        try {
            // Overwrites any file at the path. Every value must be serialisable, or writeObject
            // throws and false is returned.
            ObjectOutputStream objectOutput = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(path)), 8192));
            objectOutput.writeObject(map);
            objectOutput.close();
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    public HashMap<String, Object> map() {
        return map;
    }

    public int count() {
        return map.size();
    }

    public ArrayList<String> allKeys() {
        // A copy in the HashMap's unspecified order; changing the list doesn't change the
        // dictionary.
        return new ArrayList<String>(map.keySet());
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public Object objectForCaseInsensitiveStringKey(String key) {
        Object object = map.get(key);
        // An exact match is tried first, then a linear scan. When several keys differ only in
        // case, whichever the HashMap yields first wins.
        if (object == null && key != null) {
            for (String k : map.keySet()) {
                if (key.equalsIgnoreCase(k))
                    return map.get(k);
            }
        }
        return object;
    }

    public String stringForKey(String key) {
        Object object = map.get(key);
        return object != null ? object.toString() : null;
    }

    public boolean boolForKey(String key) {
        Object object = map.get(key);
        // A Number 0.5 counts as false because intValue truncates it to 0. A string counts as true
        // for "true" or "yes" in any case, or when StringUtils.stringIntegerValue gives a non-zero
        // value.
        if (object instanceof Boolean)
            return (Boolean) object;
        if (object instanceof Number)
            return ((Number) object).intValue() != 0;
        if (object instanceof String)
            return "true".equalsIgnoreCase((String) object) || "yes".equalsIgnoreCase((String) object)
                    || StringUtils.stringIntegerValue((String) object) != 0;
        return false;
    }

    public int integerForKey(String key) {
        Object object = map.get(key);
        // Numbers are truncated, so a stored 2.9 gives 2.
        if (object instanceof Number)
            return ((Number) object).intValue();
        if (object instanceof Boolean)
            return (Boolean) object ? 1 : 0;
        // Anything else is parsed from its toString text, and a missing key gives 0.
        return object != null ? StringUtils.stringIntegerValue(object.toString()) : 0;
    }

    public float floatForKey(String key) {
        Object object = map.get(key);
        if (object instanceof Number)
            return ((Number) object).floatValue();
        // A stored Boolean or any other non-number is parsed from its text; a missing key gives 0.
        return object != null ? StringUtils.stringFloatValue(object.toString()) : 0.0f;
    }

    public URL URLStringForKey(String key) {
        Object object = map.get(key);
        if (object instanceof URL)
            return (URL) object;
        // A stored URL comes back as it is; anything else is converted from its text by
        // URLUtils.URLWithString.
        return object != null ? URLUtils.URLWithString(object.toString()) : null;
    }

    public void setObject(Object object, String key) {
        if (object == null)
            map.remove(key);
        else
            map.put(key, object);
    }

    public void setString(String string, String key) {
        setObject(string, key);
    }

    public void setBool(boolean value, String key) {
        map.put(key, value);
    }

    public void setInteger(int value, String key) {
        map.put(key, value);
    }

    public void setFloat(float value, String key) {
        map.put(key, value);
    }

    /** Keeps the URL itself: its readers take it back with URLStringForKey or as a URL (PPUniquePageToken). */
    public void setURLString(URL url, String key) {
        setObject(url, key);
    }

    public void addEntriesFromDictionary(Dictionary dictionary) {
        if (dictionary != null)
            map.putAll(dictionary.map);
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public void removeAllObjects() {
        map.clear();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
