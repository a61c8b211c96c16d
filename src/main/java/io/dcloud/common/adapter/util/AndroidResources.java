/*
 * Reads manifest meta-data through the Application that DCLoudApplicationImpl publishes.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.dcloud.application.DCLoudApplicationImpl;

public class AndroidResources {
    /**
     * The application's manifest meta-data value for key, or null when there is none.
     */
    public static String getMetaValue(String key) {
        Context context = DCLoudApplicationImpl.self().getContext();
        try {
            // Without GET_META_DATA the metaData bundle is not filled in, and an app with no
            // meta-data still gives null, which the next line handles.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Non-string values come back as their String.valueOf text, e.g. 42 becomes "42".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
