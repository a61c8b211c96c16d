/*
 * Drives GeTuiOAuthService end to end under Robolectric: HostExample's page records every
 * callback, login starts UniVerifyActivity, and the tests build that activity from the started
 * intent, tap its views and check the answered callback ids, statuses and JSON codes. Each test
 * gets a fresh service initialised with a GY app id in the manifest meta-data, and any page left
 * open is torn down after it.
 */
package io.dcloud.feature.igetui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GeTuiOAuthServiceTest {
    private Application app;
    private HostExample.HostWebview webview;
    private GeTuiOAuthService service;
    private ActivityController<UniVerifyActivity> page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // init reads GY_APP_ID, so the meta-data must be set before service.init.
        HostExample.setGyAppId(app, "test-gy-app");
        webview = new HostExample.HostWebview();
        service = new GeTuiOAuthService();
        service.init(app);
    }

    /** Closing the page unregisters the service's receiver from the process-wide LocalBroadcastManager. */
    @After
    public void closePage() {
        // Pages the test already destroyed itself are skipped.
        if (page != null && !page.get().isDestroyed()) {
            page.pause().stop().destroy();
        }
        // Runs pending main-looper work, including the page-closed broadcast, before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initTakesIdDescriptionAndGyAppId() {
        assertEquals("univerify", service.id);
        assertEquals(app.getString(R.string.dcloud_feature_oauth_univerify_plugin_description), service.description);
        assertEquals("test-gy-app", service.appId);
    }

    @Test
    public void preLoginAnswersOkWithTheResultJson() throws Exception {
        service.preLogin(webview, new JSONArray().put("pre"));
        assertOk("pre");
        JSONObject result = lastJson();
        assertEquals("univerify", result.getString("id"));
        assertEquals(service.description, result.getString("description"));
    }

    @Test
    public void withoutGyAppIdPreLoginAndLoginAnswerMinus7() throws Exception {
        // The second init must see the null value, which getMetaValue reports as absent.
        HostExample.setGyAppId(app, null);
        service.init(app);
        service.preLogin(webview, new JSONArray().put("pre"));
        assertError("pre", -7);
        service.login(webview, new JSONArray().put("login"));
        assertError("login", -7);
        // No page may be started when the app id is missing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginOpensThePageWithTheResolvedStyle() throws Exception {
        service.login(webview, new JSONArray().put("login").put(new JSONObject().put("univerifyStyle", HostExample.style())));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UniVerifyActivity.class.getName(), started.getComponent().getClassName());
        // The default true makes this fail if the extra is absent, so it proves the style's false
        // was passed on.
        assertFalse(started.getBooleanExtra("fullScreen", true));
        JSONObject style = new JSONObject(started.getStringExtra("uni_verify_style"));
        // Relative style paths must come back resolved with a null base, that is from the app's
        // root.
        assertEquals(webview.convert2AbsFullPath(null, "static/background.png"), style.getString("backgroundImage"));
        assertEquals(webview.convert2AbsFullPath(null, "static/wechat.png"),
                style.getJSONObject("buttons").getJSONArray("list").getJSONObject(0).getString("iconPath"));
    }

    @Test
    public void loginTapWithoutDeviceIdAnswersOkAndReportsTheOpenid() throws Exception {
        UniVerifyActivity page = openPage().get();
        click(page, R.id.univerify_login);
        assertOk("login");
        JSONObject authResult = lastJson().getJSONObject("authResult");
        String openid = authResult.getString("openid");
        // With no stored _deviceId the openid carries the flag, then "00", a zero length in two
        // hex digits.
        assertTrue(openid.startsWith(service.HBuilderLauncherFlag + "00"));
        assertFalse(authResult.getString("access_token").isEmpty());
        // The report is a JSON array whose newest entry holds this openid.
        JSONArray report = new JSONArray(SP.getBundleData("pdr", "report_uni_verify_GYUID"));
        assertEquals(openid, report.getJSONObject(report.length() - 1).getString("openid"));
        // A successful login leaves the page open for closeAuthView to close.
        assertFalse(page.isFinishing());

        // The pre-login is used up: a second tap fails with the one-click login error.
        click(page, R.id.univerify_login);
        assertError("login", 30006);
        assertTrue(lastJson().getString("message").endsWith(app.getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_onekeylogin_error)));
    }

    @Test
    public void loginTapWithDeviceIdCarriesItsHexLength() throws Exception {
        SP.setBundleData("pdr", "_deviceId", "device-123");
        click(openPage().get(), R.id.univerify_login);
        String openid = lastJson().getJSONObject("authResult").getString("openid");
        // "device-123" has 10 characters, written as the hex digits "0a" before the id itself.
        assertTrue(openid.startsWith(service.HBuilderLauncherFlag + "0adevice-123"));
        // With a device id nothing is written to the report store, which reads back as SP's ""
        // default.
        assertEquals("", SP.getBundleData("pdr", "report_uni_verify_GYUID"));
    }

    @Test
    public void otherLoginAndCancelAnswerTheirCodes() throws Exception {
        UniVerifyActivity page = openPage().get();
        click(page, R.id.univerify_other_login);
        assertError("login", 30002);
        assertEquals(app.getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_other_login),
                lastJson().getString("message"));
        click(page, R.id.univerify_close);
        assertError("login", 30003);
        assertEquals(app.getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_user_close),
                lastJson().getString("message"));
        // Close finishes the page itself through cancel.
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginAgainWhileThePageIsOpenAnswersOnce() throws Exception {
        // Two logins before any tap; one tap afterwards must add exactly one callback, not one per
        // login.
        openPage();
        UniVerifyActivity page = openPage().get();
        int answered = webview.callbacks.size();
        click(page, R.id.univerify_other_login);
        assertEquals(answered + 1, webview.callbacks.size());
    }

    @Test
    public void thirdPartyTapAnswersOkAndKeepsItsCallback() throws Exception {
        UniVerifyActivity page = openPage().get();
        ((LinearLayout) page.findViewById(R.id.univerify_buttons)).getChildAt(0).performClick();
        // performClick only sends a broadcast; idling delivers it to the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertOk("wechat-1");
        // keepCallback true leaves the login callback usable for later answers.
        assertTrue(webview.last().keepCallback());
    }

    @Test
    public void afterThePageClosesTheReceiverIsGone() throws Exception {
        // Full teardown as the system would do it, then idle so the page-closed broadcast is
        // handled.
        openPage().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        int answered = webview.callbacks.size();
        // Sends the other-login action directly; no callback may follow once the page has closed.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("other_login_click"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answered, webview.callbacks.size());
    }

    @Test
    public void closeAuthViewAndCheckBoxStateFollowThePage() throws Exception {
        UniVerifyActivity page = openPage().get();
        // The checkbox starts unchecked, and the service reads the open page's state.
        assertFalse(service.getCheckBoxState());
        page.findViewById(R.id.univerify_privacy_terms).performClick();
        assertTrue(service.getCheckBoxState());
        // closeAuthView only finishes here; destroy is left to closePage.
        service.closeAuthView(webview, new JSONArray());
        assertTrue(page.isFinishing());
    }

    @Test
    public void codeResultMessages() {
        // For 30005 the message is errorCode followed by the pre-login error text, for 30100
        // errorCode followed by errorDesc, and text that is not JSON is used as it stands.
        String msg = "{\"errorCode\":\"E1\",\"errorDesc\":\"from the SDK\"}";
        assertEquals("E1" + app.getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_prelogin_error),
                new CodeResult(30005, msg).statusMessage);
        assertEquals("E1from the SDK", new CodeResult(30100, msg).statusMessage);
        assertEquals("not json", new CodeResult(30005, "not json").statusMessage);
        // The error JSON built for the service also carries a metadata key.
        assertTrue(new CodeResult(30005, msg).obtainErrorJSONObject(service).has("metadata"));
    }

    private ActivityController<UniVerifyActivity> openPage() throws Exception {
        service.login(webview, new JSONArray().put("login").put(new JSONObject().put("univerifyStyle", HostExample.style())));
        // The started intent carries the extras login set, so the page is built as the service
        // asked; setup runs create, start and resume.
        page = Robolectric.buildActivity(UniVerifyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return page;
    }

    private static void click(UniVerifyActivity page, int id) {
        page.findViewById(id).performClick();
        // LocalBroadcastManager delivers on the main looper, so idling makes the service see the
        // tap before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastJson() throws Exception {
        return new JSONObject(webview.last().message());
    }

    private void assertOk(String callbackId) {
        assertEquals(callbackId, webview.last().id());
        assertEquals(JSUtil.OK, webview.last().status());
    }

    private void assertError(String callbackId, int code) throws Exception {
        assertEquals(callbackId, webview.last().id());
        assertEquals(JSUtil.ERROR, webview.last().status());
        // Error answers carry the numeric code inside the message JSON.
        assertEquals(code, lastJson().getInt("code"));
    }
}
