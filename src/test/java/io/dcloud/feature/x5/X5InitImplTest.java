/*
 * Tests how X5InitImpl.init decides whether to start the X5 web core, based on the allow flag it
 * is given and the active network type. setUp resets the shared WebViewFactory state and installs
 * a listener before each test. The tests then check the sequence of callback types, whether
 * WebViewFactory waits on or reports another factory as ready, and the cookie provider of a loaded
 * core.
 */
package io.dcloud.feature.x5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.smtt.sdk.QbSdk;

import dc.squareup.cookie.CookieCenter;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.ui.webview.WebViewFactory;
import io.dcloud.feature.igetui.HostExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class X5InitImplTest {
    /**
     * Stands in for an X5 core that loads: none exists here. The real SDK reports only once in a
     * sandbox, so only one test starts it.
     */
    @Implements(QbSdk.class)
    public static class ShadowQbSdkWithCore {
        @Implementation
        protected static void initX5Environment(Context context, QbSdk.PreInitCallback callback) {
            // Reporting true here lets init see a loaded core synchronously, which is why the
            // tests using this shadow can assert isOtherReady right after init.
            callback.onViewInitFinished(true);
        }
    }

    /**
     * Types are recorded in call order and compared as a whole list, so an extra or repeated
     * callback fails the assertion.
     */
    private final List<Integer> callbackTypes = new ArrayList<>();
    private final HostExample.InstallListener installListener = new HostExample.InstallListener();
    /**
     * The args are ignored; only the type of each callback is recorded.
     */
    private final ICallBack callBack = (type, args) -> callbackTypes.add(type);
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the other-factory state so one test's outcome cannot leak into the next.
        WebViewFactory.setOtherState(false, null);
        WebViewFactory.setWebViewInstallListener(installListener);
    }

    @Test
    public void notAllowedWithoutWifiDoesNotStartX5() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A null allow flag on a mobile network must report type 1 and leave nothing waiting for
        // X5.
        X5InitImpl.init(app, null, callBack);
        assertEquals(List.of(1), callbackTypes);
        assertFalse(WebViewFactory.isWaitingOther());
    }

    @Test
    public void allowedStartsX5AndPassesTheTbsEventsOn() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Type 0 is reported at once; the real SDK's events arrive later, so the test idles until
        // X5 has reported before it checks them.
        X5InitImpl.init(app, true, callBack);
        assertEquals(List.of(0), callbackTypes);
        HostExample.idleUntilX5Reported();
        assertFalse(installListener.events.isEmpty());
        assertSame(X5WebViewFactory.getInstance(), WebViewFactory.getOtherFactory());
        // No core loads in the sandbox, so the X5 factory is registered but not ready.
        assertFalse(WebViewFactory.isOtherReady());
    }

    @Test
    @Config(shadows = ShadowQbSdkWithCore.class, instrumentedPackages = "com.tencent.smtt.sdk")
    public void wifiStartsX5WhenDownloadsAreNotAllowed() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is enough to start X5 even though the flag is false.
        X5InitImpl.init(app, false, callBack);
        assertEquals(List.of(0), callbackTypes);
        assertTrue(WebViewFactory.isOtherReady());
    }

    @Test
    @Config(shadows = ShadowQbSdkWithCore.class, instrumentedPackages = "com.tencent.smtt.sdk")
    public void cookieProviderOfALoadedCore() {
        // A null callback must be accepted.
        X5InitImpl.init(app, true, null);
        assertTrue(WebViewFactory.isOtherReady());
        CookieCenter.ICookieProvider cookies = CookieCenter.getCookieProvider();
        assertTrue(cookies.addCookie("https://example.com/", "a=1"));
        assertEquals("a=1", cookies.getCookieByUrl("https://example.com/"));
        assertTrue(cookies.removeAllCookie());
        assertNull(cookies.getCookieByUrl("https://example.com/"));
        // An empty URL or an empty cookie value must be rejected.
        assertFalse(cookies.addCookie("", "a=1"));
        assertFalse(cookies.addCookie("https://example.com/", ""));
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given type the active, connected network. The subtype is 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
