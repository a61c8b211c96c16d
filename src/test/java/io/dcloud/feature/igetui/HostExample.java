/*
 * Acts as the host program in the tests and as a runnable walkthrough: HostWebview records
 * callbacks and resolves app paths under the activity's files folder, setGyAppId edits the
 * meta-data the service reads, and style builds a login style with relative paths. run goes
 * through init, preLogin, login and opening the page, then starts the X5 core with an
 * InstallListener and waits for WebViewFactory to record its factory before printing the outcome.
 */
package io.dcloud.feature.igetui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import dc.squareup.cookie.CookieCenter;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.webview.WebViewFactory;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.x5.X5InitImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the program that loads the plug-in: run it with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * One recorded execCallback call, fields in argument order.
     */
    public record Callback(String id, int status, String message, boolean keepCallback) {
    }

    /** A page of the host app over a host activity: it prints and keeps every callback it gets. */
    public static class HostWebview implements IWebview, IApp {
        public final List<Callback> callbacks = new ArrayList<>();
        /**
         * Built and resumed through Robolectric at construction, so a HostWebview must be created
         * inside a Robolectric test.
         */
        private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public IApp obtainApp() {
            // The page is also its own app, so path conversion goes through this object.
            return this;
        }

        @Override
        public String obtainFullUrl() {
            return "file:///android_asset/apps/example/www/pages/login.html";
        }

        @Override
        public void execCallback(String callbackId, int status, String message, boolean keepCallback) {
            System.out.println("callback " + callbackId + " status=" + status + " keep=" + keepCallback + " " + message);
            // Kept in arrival order; last() is the newest answer.
            callbacks.add(new Callback(callbackId, status, message, keepCallback));
        }

        /** The app's files lie under its own folder; a path is taken from there. */
        @Override
        public String convert2AbsFullPath(String baseUrl, String path) {
            // baseUrl is ignored, so "static/wechat.png" becomes the files folder plus
            // apps/example/www/static/wechat.png whatever the base.
            return new File(activity.getFilesDir(), "apps/example/www/" + path).getAbsolutePath();
        }

        public Callback last() {
            // Throws IndexOutOfBoundsException when no callback has come yet.
            return callbacks.get(callbacks.size() - 1);
        }
    }

    /** Prints and keeps the X5 core's download and install events. */
    public static class InstallListener implements WebViewFactory.WebViewInstallListener {
        /**
         * Events in arrival order as readable text, e.g. "download progress 50".
         */
        public final List<String> events = new ArrayList<>();

        private void add(String event) {
            System.out.println("install listener: " + event);
            events.add(event);
        }

        @Override
        public void onDownloadFinish(int code) {
            add("download finished " + code);
        }

        @Override
        public void onInstallFinish(int code) {
            add("install finished " + code);
        }

        @Override
        public void onDownloadProgress(int progress) {
            add("download progress " + progress);
        }
    }

    /** Sets the host app's manifest meta-data GY_APP_ID (null removes it). */
    public static void setGyAppId(Application app, String gyAppId) {
        // Edits Robolectric's package info in place, so later PackageManager reads, such as
        // AndroidResources.getMetaValue, see the change.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // An app built without meta-data has a null bundle, which must exist before putString.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // A null value maps the key to null, which getMetaValue reports as null.
        info.metaData.putString("GY_APP_ID", gyAppId);
    }

    /** The TBS SDK reports from its own threads through the main looper: idle it until it has (10 s at most). */
    public static void idleUntilX5Reported() throws InterruptedException {
        // Stops once a factory is recorded or after 100 rounds of 100 ms, about 10 s; it returns
        // normally either way, so callers check the state themselves.
        for (int i = 0; i < 100 && WebViewFactory.getOtherFactory() == null; i++) {
            // Runs posted main-thread work, including WebViewFactory's give-up runnable, before
            // sleeping to let other threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Paths are relative so the service must resolve them; a tap on the one button answers
     * callback "wechat-1".
     */
    public static JSONObject style() throws Exception {
        return new JSONObject()
                .put("fullScreen", false)
                .put("backgroundImage", "static/background.png")
                .put("icon", new JSONObject().put("path", "static/logo.png"))
                .put("closeIcon", new JSONObject().put("path", "static/close.png"))
                .put("privacyTerms", new JSONObject()
                        .put("uncheckedImage", "static/unchecked.png").put("checkedImage", "static/checked.png"))
                .put("buttons", new JSONObject().put("list", new JSONArray()
                        .put(new JSONObject().put("iconPath", "static/wechat.png").put("callbackId", "wechat-1"))));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setGyAppId(app, "example-gy-app");
        BaseInfo.sCurrentAppOriginalAppid = "__UNI__EXAMPLE";
        HostWebview webview = new HostWebview();

        GeTuiOAuthService service = new GeTuiOAuthService();
        service.init(app);
        System.out.println("init: id=" + service.id + " description=" + service.description + " appId=" + service.appId);
        service.preLogin(webview, new JSONArray().put("preLogin-1"));
        service.login(webview, new JSONArray().put("login-1").put(new JSONObject().put("univerifyStyle", style())));
        // Robolectric records the started intent instead of launching it, so the page is built
        // from it next.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started " + started.getComponent().getClassName()
                + " fullScreen=" + started.getBooleanExtra("fullScreen", true)
                + " uni_verify_style=" + started.getStringExtra("uni_verify_style"));
        UniVerifyActivity page = Robolectric.buildActivity(UniVerifyActivity.class, started).setup().get();
        System.out.println("page open: " + !page.isFinishing() + ", privacy terms checked: " + service.getCheckBoxState());

        // Registered before X5 init so download and install events are caught from the start.
        WebViewFactory.setWebViewInstallListener(new InstallListener());
        // The lambda is the ICallBack; it only prints the type and returns null.
        X5InitImpl.init(app, true, (type, args) -> {
            System.out.println("X5 init callback type " + type);
            return null;
        });
        idleUntilX5Reported();
        // A null factory here means the wait ended without a report.
        System.out.println("X5 ready=" + WebViewFactory.isOtherReady() + " factory=" + WebViewFactory.getOtherFactory()
                + " still waiting=" + WebViewFactory.isWaitingOther()
                + " cookie provider=" + CookieCenter.getCookieProvider());
    }
}
