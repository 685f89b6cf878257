/*
 * Each getter parses the text anew with parse and reads the key through value, which turns JSON
 * null into Java null. It then checks the type and returns the default on any mismatch.
 */
package com.zenrotro.xtravel.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one field of a JSON object. Never throws: empty or invalid JSON, a missing key or a null
 * value give the default. Nested objects and arrays read as strings give their JSON text.
 */
public class JSONUtils {

    private static JSONObject parse(String json) {
        // Null, empty and malformed text all give null, which value in turn treats as a missing
        // key.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object value(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    public static int getInt(String json, String key, int defaultValue) {
        Object value = value(parse(json), key);
        // Numbers are truncated toward zero, so 3.9 gives 3.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Numeric strings are accepted too: " 12.7 " gives 12. Booleans and other types
                // fall through to the default.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getString(String json, String key, String defaultValue) {
        return getString(parse(json), key, defaultValue);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        Object value = value(json, key);
        // Any value that is present is turned into text: 5 gives "5" and true gives "true".
        return value == null ? defaultValue : value.toString();
    }

    public static JSONArray getJSONArray(String json, String key, JSONArray defaultValue) {
        return getJSONArray(parse(json), key, defaultValue);
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defaultValue) {
        Object value = value(json, key);
        // Only a real array counts; a string that holds array text gives the default.
        return value instanceof JSONArray ? (JSONArray) value : defaultValue;
    }

    public static JSONObject getJSONObject(String json, String key, JSONObject defaultValue) {
        // Only a real object counts; a string value, even one holding object text, gives the
        // default.
        Object value = value(parse(json), key);
        return value instanceof JSONObject ? (JSONObject) value : defaultValue;
    }
}
