/*
 * Keeps one shared permission result for the login service and refreshes it with a form POST
 * carrying the current app id and the SDK app id. updatePermissionInfo first replaces the result
 * with a default allowed state. When the reply arrives, a non-zero or unparseable "ret" marks that
 * result as failed, with its code and desc. doPermissionCheck hands whatever result object is
 * current to the callback straight away, without waiting. Its outcome therefore depends on whether
 * a reply has already come in.
 */
package io.dcloud.feature.igetui;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.hostpicker.HostPicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求权限帮忙类。
 */
public class PermissionHelper {
    /**
     * Created eagerly, and the private constructor keeps this the only instance.
     */
    private static PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {

    }

    public static PermissionHelper getInstance() {
        return instance;
    }

    /**
     * Starts in the allowed state, so checks made before any reply pass.
     */
    PermissionCheckResult lastPermissionCheckResult = new PermissionCheckResult();

    /**
     * 访问网络，查看当前appid是否可授权。
     */
    public synchronized void updatePermissionInfo(String gyAppId) {
        // Replacing the object discards any failure stored by an earlier reply.
        lastPermissionCheckResult = new PermissionCheckResult();
        String sCurrentAppOriginalAppid = BaseInfo.sCurrentAppOriginalAppid;
        // The real host is taken from this encoded literal through HostPicker.
        HostPicker.Host host = new HostPicker.Host("YHx8eHsyJyd7OSZsa2RnfWwmZm18JmtmJ31mYWRnb2FmJ2tgbWtjJXhtemVhe3thZ2Y=",
                HostPicker.Host.PriorityEnum.FIRST);
        String realHost = host.getRealHost();
        Map<String, String> form = new HashMap<>();
        form.put("appid", sCurrentAppOriginalAppid);
        form.put("gyid", gyAppId);
        HttpUtil.doPost(realHost, form, new HttpUtil.IHttpCallback() {
            @Override
            public void onSuccess(String result) {
                int ret = -1;
                String desc = "";
                try {
                    JSONObject retObj = new JSONObject(result);
                    // Any missing field or bad JSON sets ret to -1, including a reply that has
                    // "ret" but no "desc". For example, {"ret":5,"desc":"x"} stores code 5 with
                    // desc "x", while {"ret":0,"desc":"ok"} changes nothing.
                    ret = retObj.getInt("ret");
                    desc = retObj.getString("desc");
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret = -1;
                }
                if (ret != 0) {
                    // The field is read when the reply arrives, so the reply updates whichever
                    // result object is current at that moment.
                    synchronized (lastPermissionCheckResult) {
                        lastPermissionCheckResult.threadCheckResult = false;
                        lastPermissionCheckResult.threadPermissionDesc = desc;
                        lastPermissionCheckResult.threadPermissionCode = ret;
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                // A network failure leaves the result in its allowed state.
                e.printStackTrace();
            }
        });
    }

    public void doPermissionCheck(final IPermissionCheckCallback iPermissionCheckCallback) {
        if (iPermissionCheckCallback != null) {
            // Does not wait for a reply, so the callback sees either the defaults or values
            // already filled in.
            iPermissionCheckCallback.callDone(lastPermissionCheckResult);
        }
    }

    public static class PermissionCheckResult {
        public boolean threadCheckResult = true;
        public String threadPermissionDesc = "";
        public int threadPermissionCode = 0;
    }

    public static abstract class IPermissionCheckCallback {
        /**
         * Makes each callback instance fire at most once, however many times callDone is called.
         */
        private boolean hashCallDone = false;

        public synchronized void callDone(PermissionCheckResult permissionCheckResult) {
            if (!hashCallDone) {
                onDone(permissionCheckResult);
                hashCallDone = true;
            }
        }

        /**
         * The default does nothing, and subclasses override it to act on the result.
         */
        public void onDone(PermissionCheckResult permissionCheckResult) {
            if (hashCallDone) {

            }
        }
    }
}
