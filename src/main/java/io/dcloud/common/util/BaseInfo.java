package io.dcloud.common.util;

/**
 * Process-wide values kept in plain static fields.
 */
public class BaseInfo {
    /** The running app's id, set by the host. */
    public static String sCurrentAppOriginalAppid;
    /** How long, in ms, the app waits for the X5 web view before it gives up on it. */
    public static int timeOut = 5000;
}
