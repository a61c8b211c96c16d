package io.dcloud.common.adapter.ui.webview;

import android.os.Handler;
import android.os.Looper;

/**
 * Chooses between the system web view and another one (X5) that may become ready.
 */
public class WebViewFactory {
    public interface WebViewInstallListener {
        void onDownloadFinish(int code);

        void onInstallFinish(int code);

        void onDownloadProgress(int progress);
    }

    /**
     * Bound to the main looper, so sGiveUp always runs on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Runnable sGiveUp = new Runnable() {
        @Override
        public void run() {
            sWaitingOther = false;
        }
    };
    private static WebViewInstallListener sInstallListener;
    private static boolean sWaitingOther;
    private static boolean sOtherReady;
    private static Object sOtherFactory;

    /**
     * Notes whether the other web view is wanted; when it is, gives up waiting for it after timeOut ms.
     */
    public static void initOther(boolean use, long timeOut) {
        // Drops any pending give-up first, so a second call restarts the timer instead of leaving
        // an earlier one to fire.
        removeDelayRunnable();
        sWaitingOther = use;
        if (use) {
            // With use false nothing is posted and waiting ends at once.
            sHandler.postDelayed(sGiveUp, timeOut);
        }
    }

    public static void removeDelayRunnable() {
        sHandler.removeCallbacks(sGiveUp);
    }

    /**
     * Records whether the other web view is ready, and its factory.
     */
    public static void setOtherState(boolean ok, Object factory) {
        // A result ends the wait, so the pending give-up is dropped and cannot run after it.
        removeDelayRunnable();
        sWaitingOther = false;
        sOtherReady = ok;
        sOtherFactory = factory;
    }

    public static boolean isWaitingOther() {
        return sWaitingOther;
    }

    public static boolean isOtherReady() {
        return sOtherReady;
    }

    public static Object getOtherFactory() {
        return sOtherFactory;
    }

    public static WebViewInstallListener getWebViewInstallListener() {
        return sInstallListener;
    }

    public static void setWebViewInstallListener(WebViewInstallListener listener) {
        sInstallListener = listener;
    }
}
