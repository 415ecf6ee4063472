/*
 * Stores the whole settings object as one JSON string in private SharedPreferences and parses it
 * again on every read, so readers always see the last stored object.
 */
package com.talrira.liveops_sdk.settings;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings that the liveops server sent last, kept in SharedPreferences.
 */
public class ApplicationSettings {

    private static final String PREFS_NAME = "liveops_settings";
    private static final String KEY_SETTINGS = "settings";

    public static void setSettings(Context context, JSONObject settings) {
        // Replaces the entire stored object rather than merging keys, and commit writes it
        // synchronously before returning.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SETTINGS, settings.toString()).commit();
    }

    public static JSONObject getSettings(Context context) {
        try {
            // The "{}" default makes a never-stored setting read as an empty object, and the catch
            // below does the same for an unparsable string.
            return new JSONObject(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SETTINGS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static int getValueInt(Context context, String key, int defaultValue) {
        return getSettings(context).optInt(key, defaultValue);
    }

    public static String getValueString(Context context, String key, String defaultValue) {
        return getSettings(context).optString(key, defaultValue);
    }
}
