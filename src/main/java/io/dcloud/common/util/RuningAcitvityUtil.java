/*
 * Tracks the app's live activities in creation order through Application lifecycle callbacks, and
 * answers which still-alive activity was created last. DCLoudApplicationImpl calls track once from
 * onCreate; getTopRuningActivity then reads the list that the callbacks keep up to date.
 */
package io.dcloud.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows which of the app's activities is on top, from the activity lifecycle callbacks.
 */
public class RuningAcitvityUtil {
    /**
     * Ordered by creation; the last element is treated as the top activity.
     */
    private static final List<Activity> sRunning = new ArrayList<>();

    public static void track(Application application) {
        // Clearing drops activities left from an earlier call, but each call still registers
        // another set of callbacks.
        sRunning.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only creation and destruction change the list; start, resume, pause and stop do
                // not reorder it.
                sRunning.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                sRunning.remove(activity);
            }
        });
    }

    /**
     * The app's activity now on top, or the given one when none is tracked.
     */
    public static Activity getTopRuningActivity(Activity activity) {
        // Example: A then B created gives B; once B is destroyed, A; with none tracked, the
        // argument itself.
        return sRunning.isEmpty() ? activity : sRunning.get(sRunning.size() - 1);
    }
}
