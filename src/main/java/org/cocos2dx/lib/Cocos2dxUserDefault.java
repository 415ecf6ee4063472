/*
 * Reads and writes the engine's integer preferences in one private SharedPreferences file, using
 * the activity that Cocos2dxActivity.onCreate stored as the Context.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's user defaults, kept in the app's SharedPreferences.
 */
public class Cocos2dxUserDefault {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    public static int getIntegerForKey(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        // commit writes synchronously, so a value set here can be read back at once.
        getSharedPreferences().edit().putInt(key, value).commit();
    }

    private static SharedPreferences getSharedPreferences() {
        // sActivity must already be set, so this must not be called before
        // Cocos2dxActivity.onCreate.
        return Cocos2dxActivity.sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
