/*
 * Reads typed values from the app's default shared preferences. Each getter fetches that store
 * anew through get and returns the caller's default when the key is absent.
 */
package com.jalbeza.app.firelock.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the user's choices from the app's shared preferences.
 */
public class Preferences {

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static int getInteger(Context context, String key, int defaultValue) {
        // getInt throws ClassCastException if the key holds a value of another type.
        return get(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }
}
