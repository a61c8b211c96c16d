/*
 * Forwards bundle-data reads to SP, which returns "" for absent keys.
 */
package io.dcloud.common.adapter.util;

public class PlatformUtil {
    public static String getBundleData(String file, String key) {
        return SP.getBundleData(file, key);
    }
}
