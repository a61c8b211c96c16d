package io.dcloud.common.DHInterface;

import android.app.Activity;

/**
 * A page of the app, handed in by the program that loads the plug-in.
 */
public interface IWebview {
    Activity getActivity();

    /**
     * The app this page belongs to; its convert2AbsFullPath resolves the page's paths.
     */
    IApp obtainApp();

    String obtainFullUrl();

    /**
     * Answers the page's callback callbackId; message is JSON text.
     */
    void execCallback(String callbackId, int status, String message, boolean keepCallback);
}
