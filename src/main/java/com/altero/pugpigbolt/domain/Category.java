/*
 * Parses categories from a JSON array and reads a category's term as a map of lower-cased keys to
 * values. fromJSONArray skips entries that are not objects and returns an empty list for a null
 * array. fields splits the term on semicolons, then splits each part on its first colon.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A feed or story category: a scheme and a term, e.g.
 * {"scheme": "http://schema.pugpig.com/attributes", "term": "private;hidden"}.
 */
public class Category {

    public final String scheme;
    public final String term;

    public Category(String scheme, String term) {
        // A null scheme or term becomes "", so fields can split the term without a null check.
        this.scheme = scheme != null ? scheme : "";
        this.term = term != null ? term : "";
    }

    public static List<Category> fromJSONArray(JSONArray json) {
        List<Category> categories = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject category = json.optJSONObject(i);
                if (category != null) {
                    categories.add(new Category(JSONUtils.string(category, "scheme"), JSONUtils.string(category, "term")));
                }
            }
        }
        return categories;
    }

    /**
     * The term read as a Pugpig property string: "key:value;flag;other: 'quoted value'".
     * Keys are trimmed and lower-cased; a key without a value maps to "".
     */
    public Map<String, String> fields() {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String element : term.split(";")) {
            // A limit of 2 keeps later colons in the value: "time: '10:30'" gives key "time" and
            // value "10:30". A repeated key keeps its first position in the map but takes the last
            // value.
            String[] pair = element.split(":", 2);
            String key = pair[0].trim().toLowerCase(Locale.ROOT);
            if (TextUtils.isEmpty(key)) continue;

            String value = pair.length > 1 ? stripWrappingQuotes(pair[1].trim()) : "";
            fields.put(key, value);
        }
        return fields;
    }

    private static String stripWrappingQuotes(String s) {
        // A lone quote or mismatched quotes are left as they are.
        if (s.length() >= 2 && ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\"")))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
