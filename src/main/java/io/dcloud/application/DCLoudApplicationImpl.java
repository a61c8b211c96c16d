/*
 * Publishes the running Application through a static accessor and starts tracking its activities
 * once the process creates it.
 */
package io.dcloud.application;

import android.app.Application;
import android.content.Context;

import io.dcloud.common.util.RuningAcitvityUtil;

/**
 * The app's Application: the plug-ins reach the app's context through it.
 */
public class DCLoudApplicationImpl extends Application {
    private static DCLoudApplicationImpl sSelf;

    public static DCLoudApplicationImpl self() {
        return sSelf;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // self() returns null until this line runs, so its callers need onCreate to have run
        // first.
        sSelf = this;
        RuningAcitvityUtil.track(this);
    }
}
