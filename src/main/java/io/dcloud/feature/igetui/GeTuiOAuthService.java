/*
 * Runs the one-tap phone-number login through GYManager and reports results to the calling web
 * page. init configures the SDK and starts a permission request in PermissionHelper. preLogin and
 * login each refresh and then read that permission result before fetching a number, and reuse a
 * still-valid earlier fetch when there is one. login then opens UniVerifyActivity with the intent
 * built by initAuthOptions and listens for its local broadcasts. UniVerifyReceiver routes each
 * broadcast to onLoginSuccess, an error callback, or cleanup. mLoginWebViewImpl and
 * mLoginCallbackId, set by the base class, are shared by every step and cleared when the page
 * closes.
 */
package io.dcloud.feature.igetui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaUniWebView;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DOMException;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.oauth.BaseOAuthService;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiOAuthService extends BaseOAuthService {
    /**
     * Holds at most one registered receiver at a time, because each registration removes the
     * previous one first.
     */
    private BroadcastReceiver mReceiver;
    private Context mContext;
    /**
     * Built by initAuthOptions and reused by startUniVerifyActivity, so initAuthOptions must run
     * before a login reaches the activity.
     */
    private Intent mIntent;
    /**
     * Left package-private so that CodeResult and the static receiver can read it. It is never
     * null after initSDK, but it may be empty.
     */
    String appId;
    /**
     * Set to 1 or 0 by initSDK and used as the leading character of the generated openId.
     */
    public int HBuilderLauncherFlag=1;

    @Override
    public void init( Context context) {
        super.init(context);
        mContext = context;
        id = "univerify";
        description = DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_plugin_description);
        nativeClient = true;
        initSDK();
        // Starts the asynchronous permission request early, so a result may already be in place by
        // the first preLogin or login.
        PermissionHelper.getInstance().updatePermissionInfo(appId);
    }

    private void initSDK() {
        // The flag is 1 only when the host package name equals this exact literal.
        if("io.dcloud.HBuilder".equals(mContext.getPackageName())){
            HBuilderLauncherFlag= 1;
        }else{
            HBuilderLauncherFlag= 0;
        }
        String gyAppId = AndroidResources.getMetaValue("GY_APP_ID");
        // A missing meta value becomes "", so the isEmpty checks in preLogin and login reject it
        // with error -7.
        if(gyAppId==null){
            gyAppId="";
        }
        appId = gyAppId;
        GYManager.getInstance().setDebug(false);
        GYManager.getInstance().setChannel("HBuilder");
        // The init callbacks only log, so a failed SDK init is not reported to the page.
        GYManager.getInstance().init(mContext.getApplicationContext(), new GyCallBack() {
            @Override
            public void onSuccess(GYResponse gyResponse) {
                Logger.d("oauth-univerify", "init success -> " + gyResponse);
            }

            @Override
            public void onFailed(GYResponse gyResponse) {
                Logger.e("oauth-univerify", "init failure -> " + gyResponse);
            }
        });
    }

    @Override
    public void initAuthOptions( JSONObject options) {
        try {
            // A new intent is created before any parsing, so even if an exception is thrown later,
            // login still finds a non-null intent carrying whatever extras were set.
            mIntent = new Intent();
            JSONObject uniVerifyStyle = options.optJSONObject("univerifyStyle");
            boolean fullScreen = false;
            if (null != uniVerifyStyle) {
                fullScreen = uniVerifyStyle.optBoolean("fullScreen", false);
                // Each image path in the style is rewritten in place to an absolute path through
                // getRealPath. Paths become "" when there is no login page, or when the value is
                // absent.
                uniVerifyStyle.put("backgroundImage", getRealPath(uniVerifyStyle.optString("backgroundImage")));
                JSONObject icon = uniVerifyStyle.optJSONObject("icon");
                if (icon != null) {
                    icon.put("path", getRealPath(icon.optString("path")));
                }
                JSONObject closeIcon = uniVerifyStyle.optJSONObject("closeIcon");
                if (closeIcon != null) {
                    closeIcon.put("path", getRealPath(closeIcon.optString("path")));
                }
                JSONObject privacyTerms = uniVerifyStyle.optJSONObject("privacyTerms");
                if (privacyTerms != null) {
                    privacyTerms.put("uncheckedImage", getRealPath(privacyTerms.optString("uncheckedImage")));
                    privacyTerms.put("checkedImage", getRealPath(privacyTerms.optString("checkedImage")));
                }
                JSONObject buttons = uniVerifyStyle.optJSONObject("buttons");
                if (buttons != null) {
                    JSONArray list = buttons.optJSONArray("list");
                    if (list != null) {
                        int length = list.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject button = list.optJSONObject(i);
                            if (button != null) {
                                button.put("iconPath", getRealPath(button.optString("iconPath")));
                            }
                        }
                    }
                }
                mIntent.putExtra("uni_verify_style", uniVerifyStyle.toString());
            }
            // Landscape forces full screen whatever the style asked for.
            if (isHorizontalScreen(mContext)) {
                fullScreen = true;
            }
            mIntent.putExtra("fullScreen", fullScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是 否横屏
     */
    private boolean isHorizontalScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Only the two sideways rotations count as landscape, so 0 and 180 both return false.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * 预取号
     */
    private void doPreLoginAction(final PermissionHelper.PermissionCheckResult permissionCheckResult) {
        // A failed permission check reports its stored code and desc to the page without
        // contacting the SDK.
        if (permissionCheckResult.threadCheckResult) {
            if (GYManager.getInstance().isPreLoginResultValid()) { //取号结果有效时
                onPreLoginFinished(makeResultJson(), true);
            } else {
                // The SDK's failure response goes through CodeResult, so its JSON errorCode and
                // errorDesc, or the localized text for the known codes, reach the page.
                GYManager.getInstance().ePreLogin(5000, new GyCallBack() {
                    @Override
                    public void onSuccess(GYResponse gyResponse) {
                        Logger.d("oauth-univerify", "pre login success -> " + gyResponse);
                        onPreLoginFinished(makeResultJson(), true);
                    }

                    @Override
                    public void onFailed(GYResponse gyResponse) {
                        Logger.e("oauth-univerify", "pre login failure -> " + gyResponse);
                        CodeResult codeResult = new CodeResult(appId,gyResponse);
                        JSONObject resultObject = codeResult.obtainErrorJSONObject(GeTuiOAuthService.this);
                        onPreLoginFinished(resultObject, false);
                    }
                });
            }
        } else {
            onPreLoginFinished(this.getErrorJsonbject(permissionCheckResult.threadPermissionCode, permissionCheckResult.threadPermissionDesc),false);
            return;
        }
    }

    @Override
    public void preLogin(IWebview pWebViewImpl, JSONArray args) {
        // The base class records the page and callback first, because every onPreLoginFinished
        // call below depends on them.
        super.preLogin(pWebViewImpl, args);
        if(TextUtils.isEmpty(appId)){
            onPreLoginFinished(getErrorJsonbject(-7,DOMException.MSG_BUSINESS_PARAMETER_HAS_NOT),false);
            return;
        }
        //判断是否有权限
        PermissionHelper.getInstance().updatePermissionInfo(appId);
        PermissionHelper.getInstance().doPermissionCheck(new PermissionHelper.IPermissionCheckCallback() {
            @Override
            public void onDone(PermissionHelper.PermissionCheckResult permissionCheckResult) {
                doPreLoginAction(permissionCheckResult);
            }
        });
    }

    /**
     * 登录一键登录
     */
    private void doELoginAction(final PermissionHelper.PermissionCheckResult permissionCheckResult) {
        // Same permission and cached-number logic as doPreLoginAction, except that success opens
        // the login page, and failures go to the login callback instead of the pre-login one.
        if (permissionCheckResult.threadCheckResult) {
            if (GYManager.getInstance().isPreLoginResultValid()) { //取号结果有效时
                startUniVerifyActivity();
            } else {
                GYManager.getInstance().ePreLogin(5000, new GyCallBack() {
                    @Override
                    public void onSuccess(GYResponse gyResponse) {
                        Logger.d("oauth-univerify", "pre login success -> " + gyResponse);
                        startUniVerifyActivity();
                    }

                    @Override
                    public void onFailed(GYResponse gyResponse) {
                        Logger.e("oauth-univerify", "pre login failure -> " + gyResponse);
                        CodeResult codeResult = new CodeResult(appId,gyResponse);
                        JSONObject resultObject = codeResult.obtainErrorJSONObject(GeTuiOAuthService.this);
                        onLoginFinished(resultObject, false);
                    }
                });
            }
        } else {
            onLoginFinished(this.getErrorJsonbject(permissionCheckResult.threadPermissionCode, permissionCheckResult.threadPermissionDesc),false);
            return;
        }

    }

    @Override
    protected void onLoginFinished(JSONObject  processJsonObject, boolean result) {
        // Sends the result to the page and callback stored by login, with OK or ERROR chosen by
        // the flag.
        JSUtil.execCallback(mLoginWebViewImpl, mLoginCallbackId, processJsonObject, result ? JSUtil.OK : JSUtil.ERROR, false);
    }

    private void onLoginSuccess(GYResponse gyResponse) {
        boolean isReportDeviceId = false;
        String openId="";
        String token="";
        try {
            String uuId = gyResponse.getGyuid();//号码验证的唯一标识
            String deviceId = PlatformUtil.getBundleData("pdr", "_deviceId");//获取设备Id
            // With no device id the openId is the flag, then "00", then the gyuid. For example,
            // flag 0 gives "000" followed by the gyuid.
            if(TextUtils.isEmpty(deviceId)){
                //不能获取设备Id
                isReportDeviceId=false;
                openId=HBuilderLauncherFlag+"00"+uuId;
            }else{
                //标识格式：基座标志 + 设备Id长度(十六进制) + 设备Id + gyuid
                isReportDeviceId=true;
                // The length is written in hex and padded to at least two digits. For example, a
                // 10-character id gives "a", which is padded to "0a", so flag 1 yields "10a"
                // followed by the device id and the gyuid.
                String deviceIdLength= Integer.toHexString(deviceId.length());
                if(deviceIdLength.length()==1){
                    deviceIdLength="0"+deviceIdLength;//至少两位
                }
                openId=HBuilderLauncherFlag+deviceIdLength+deviceId+uuId;
            }
            // Throws if the message is not JSON, or if data, token or expiredTime is missing. The
            // catch then clears authResult, which leads to the -99 data-format error below.
            JSONObject dataObj = new JSONObject(gyResponse.getMsg()).getJSONObject("data");
            token = dataObj.getString("token");
            long expiredTime = dataObj.getLong("expiredTime");

            ELoginResult loginResult = new ELoginResult();
            loginResult.localAppId = appId;
            loginResult.token = token;
            loginResult.expiredTime = expiredTime;
            loginResult.openId = openId;
            // authResult comes from getAuthJSON and holds only openid and access_token.
            authResult = loginResult.getAuthJSON();
        } catch (Exception e) {
            authResult=null;
            e.printStackTrace();
        }
        if (authResult != null) {
            // The page is answered before the local record below is written.
            onLoginFinished(makeResultJson(), true);
            if(!isReportDeviceId){
                //无设备Id时，将openid记录到本地缓存
                JSONObject reportData = new JSONObject();
                try {
                    reportData.put("openid",openId);
                    reportData.put("token",token);
                    reportData.put("ts",String.valueOf(System.currentTimeMillis()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportData=null;
                }
                if(reportData!=null) {
                    // Appends an entry to a JSON array kept in bundle storage, so the array grows
                    // by one on every login that had no device id. A missing or unparseable stored
                    // value starts a new array.
                    String rpStr= SP.getBundleData("pdr", "report_uni_verify_GYUID");
                    JSONArray dataArray = null;
                    try {
                        dataArray = new JSONArray(rpStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(dataArray==null){
                        dataArray = new JSONArray();
                    }
                    dataArray.put(reportData);
                    SP.setBundleData("pdr", "report_uni_verify_GYUID",dataArray.toString());
                }
            }
        } else {
            onLoginFinished(getErrorJsonbject(-99,DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_data_format_error)), false);
        }
    }

    @Override
    public void closeAuthView(IWebview pwebview, JSONArray args) {
        if (mLoginWebViewImpl != null) {
            Activity activity = mLoginWebViewImpl.getActivity();
            if (activity != null) {
                // Only the topmost activity is checked, and it is finished only if it is the login
                // page.
                activity = RuningAcitvityUtil.getTopRuningActivity(activity);
                if (activity instanceof UniVerifyActivity) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public boolean getCheckBoxState() {
        if (mLoginWebViewImpl != null) {
            Activity activity = mLoginWebViewImpl.getActivity();
            if (activity != null) {
                activity = RuningAcitvityUtil.getTopRuningActivity(activity);
                if (activity instanceof UniVerifyActivity) {
                    return ((UniVerifyActivity)activity).getPrivacyTermsCheckState();
                }
            }
        }
        // Also returns false when there is no login page or the login page is not on top.
        return false;
    }



    @Override
    public void login(final IWebview pWebViewImpl, JSONArray array) {
        super.login(pWebViewImpl, array);
        // If the base class left no login page, there is nowhere to report, so nothing is sent.
        if(mLoginWebViewImpl == null)
        {
            return;
        }
        //判断是否有权限
        if(TextUtils.isEmpty(appId)){
            onLoginFinished(getErrorJsonbject(-7,DOMException.MSG_BUSINESS_PARAMETER_HAS_NOT),false);
            return;
        }
        PermissionHelper.getInstance().updatePermissionInfo(appId);
        PermissionHelper.getInstance().doPermissionCheck(new PermissionHelper.IPermissionCheckCallback() {
            @Override
            public void onDone(PermissionHelper.PermissionCheckResult permissionCheckResult) {
                doELoginAction(permissionCheckResult);
            }
        });
    }

    private String getRealPath(String path) {
        String realPath = "";
        if (TextUtils.isEmpty(path)) {
            return realPath;
        }
        if (this.mLoginWebViewImpl == null) {
            return realPath;
        }
        IApp app = mLoginWebViewImpl.obtainApp();
        if (app == null) {
            return realPath;
        }
        // For AdaUniWebView no base URL is passed. Otherwise the path is resolved against the
        // page's full URL.
        return app.convert2AbsFullPath((mLoginWebViewImpl instanceof AdaUniWebView) ? null : this.mLoginWebViewImpl.obtainFullUrl(), path);
    }

    private void startUniVerifyActivity() {
        // Needs a login page with an activity and the intent from initAuthOptions, and both were
        // set earlier in the login flow.
        Activity activity = mLoginWebViewImpl.getActivity();
        mIntent.setClass(activity, UniVerifyActivity.class);
        activity.startActivity(mIntent);
        // The receiver is registered after the activity starts, and it is bound to the current
        // login page.
        registerUniVerifyReceiver(mContext);
    }

    private void registerUniVerifyReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_3RD);
        filter.addAction(RECEIVER_RESULT);
        filter.addAction(RECEIVER_CANCEL);
        filter.addAction(RECEIVER_OTHER_LOGIN);
        filter.addAction(RECEIVER_PAGE_CLOSE);

        // Removing the previous receiver first keeps a repeated login from delivering each
        // broadcast twice.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
        mReceiver = new UniVerifyReceiver(mLoginWebViewImpl,this);
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);
    }

    /**
     * These action names are shared with UniVerifyActivity's broadcasts. RECEIVER_3RD is also used
     * as the extra key that carries a callback id.
     */
    private static final String RECEIVER_3RD = "3rd_party_login_click";
    private static final String RECEIVER_RESULT = "login_result";
    private static final String RECEIVER_CANCEL = "user_cancelled";
    private static final String RECEIVER_OTHER_LOGIN = "other_login_click";
    private static final String RECEIVER_PAGE_CLOSE = "login_page_closed";

    /**
     * Holds the page and service only through weak references, so get() can return null once they
     * are collected.
     */
    private static class UniVerifyReceiver extends BroadcastReceiver {

        private final WeakReference<IWebview> mWebViewWeakRef;
        private final WeakReference<GeTuiOAuthService> mServiceWeakRef;

        public UniVerifyReceiver(IWebview webView, GeTuiOAuthService service) {
            mWebViewWeakRef = new WeakReference<>(webView);
            mServiceWeakRef = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    IWebview webView = mWebViewWeakRef.get();
                    GeTuiOAuthService service = mServiceWeakRef.get();
                    switch (action) {
                        case RECEIVER_3RD:
                            String callbackId = intent.getStringExtra(RECEIVER_3RD);
                            // Fires the callback id named in the broadcast with an empty payload,
                            // separate from the login callback.
                            JSUtil.execCallback(webView, callbackId, "", JSUtil.OK, false, true);
                            break;
                        case RECEIVER_RESULT:
                            GYResponse gyResponse = (GYResponse)intent.getSerializableExtra("gy_response");
                            // A successful response goes through token parsing and openId
                            // building. Any other response is turned into an error by CodeResult.
                            if (gyResponse.isSuccess()) {
                                service.onLoginSuccess(gyResponse);
                            } else {
                                CodeResult codeResult = new CodeResult(service.appId,gyResponse);
                                JSONObject resultObject = codeResult.obtainErrorJSONObject(service);
                                service.onLoginFinished(resultObject, false);
                            }
                            break;
                        case RECEIVER_CANCEL:
                            // The message is plain text, so CodeResult keeps it as the message
                            // unchanged, with code 30003.
                            CodeResult codeResult = new CodeResult(30003, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_user_close));
                            JSONObject rs = codeResult.obtainErrorJSONObject(service);
                            service.onLoginFinished(rs, false);
                            break;
                        case RECEIVER_OTHER_LOGIN:
                            codeResult = new CodeResult(30002, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_other_login));
                            rs = codeResult.obtainErrorJSONObject(service);
                            service.onLoginFinished(rs, false);
                            break;
                        case RECEIVER_PAGE_CLOSE:
                            // Page close tears down the listener and forgets the login page and
                            // callback. After this, closeAuthView and getCheckBoxState do nothing,
                            // and getRealPath returns "".
                            LocalBroadcastManager.getInstance(service.mContext).unregisterReceiver(service.mReceiver);
                            service.mLoginWebViewImpl = null;
                            service.mLoginCallbackId=null;
                            break;
                    }
                }
            }
        }
    }

    /**
     * expiredTime and localAppId are filled in but not written by getAuthJSON.
     */
    private static class ELoginResult {
        public String localAppId;
        long expiredTime;
        String token;
        String openId;

        public JSONObject getAuthJSON() {
            JSONObject authResult = new JSONObject();
            try {
                authResult.put("openid", openId);
                authResult.put("access_token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return authResult;
        }
    }
}
