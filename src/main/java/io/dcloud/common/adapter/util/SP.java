package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

import io.dcloud.application.DCLoudApplicationImpl;

/**
 * The app's stored values: file names the SharedPreferences.
 */
public class SP {
    /**
     * The value stored under key, or "" when there is none.
     */
    public static String getBundleData(String file, String key) {
        return preferences(file).getString(key, "");
    }

    public static void setBundleData(String file, String key, String value) {
        // apply() writes to disk in the background, but the new value is readable from this
        // process at once.
        preferences(file).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(String file) {
        return DCLoudApplicationImpl.self().getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
