package io.dcloud.common.util;

import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

/**
 * Answers a page's callbacks.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        // The object goes on as JSON text; String.valueOf turns a null message into "null".
        execCallback(webview, callbackId, String.valueOf(message), status, true, keepCallback);
    }

    /**
     * isJson: message is JSON text; otherwise it is a plain string, handed on quoted.
     */
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson, boolean keepCallback) {
        // With no page to answer, the result is dropped without error.
        if (webview != null) {
            webview.execCallback(callbackId, status, isJson ? message : JSONObject.quote(message), keepCallback);
        }
    }
}
