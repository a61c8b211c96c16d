/*
 * Base for login services reached from a page: preLogin and login remember the calling page and
 * callback id so a subclass can answer later through onPreLoginFinished or its own
 * onLoginFinished. login hands the options on to the subclass's initAuthOptions, and
 * makeResultJson and getErrorJsonbject build the success and error payloads.
 */
package io.dcloud.feature.oauth;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

/**
 * A login service that a page reaches through the OAuth feature.
 */
public abstract class BaseOAuthService {
    /**
     * id and description go into every result from makeResultJson.
     */
    public String id;
    public String description;
    public boolean nativeClient;
    protected IWebview mLoginWebViewImpl;
    protected String mLoginCallbackId;
    /**
     * Filled by subclasses; org.json's put with a null value removes the key, so an unset
     * authResult leaves it out of the result.
     */
    protected JSONObject authResult;
    private IWebview mPreLoginWebViewImpl;
    private String mPreLoginCallbackId;

    public void init(Context context) {
    }

    /**
     * args[0] is the callback id that onPreLoginFinished answers.
     */
    public void preLogin(IWebview pWebViewImpl, JSONArray args) {
        mPreLoginWebViewImpl = pWebViewImpl;
        // optString gives "" when args is empty, so the answer then goes to an empty callback id.
        mPreLoginCallbackId = args.optString(0);
    }

    protected void onPreLoginFinished(JSONObject json, boolean ok) {
        // keepCallback false: the page's pre-login callback is answered once.
        JSUtil.execCallback(mPreLoginWebViewImpl, mPreLoginCallbackId, json, ok ? JSUtil.OK : JSUtil.ERROR, false);
    }

    /**
     * args[0] is the callback id that onLoginFinished answers, args[1] the options.
     */
    public void login(IWebview pWebViewImpl, JSONArray args) {
        mLoginWebViewImpl = pWebViewImpl;
        // A later login call replaces the stored page and id, so only the newest caller is
        // answered.
        mLoginCallbackId = args.optString(0);
        JSONObject options = args.optJSONObject(1);
        // Missing or non-object options become an empty object, so initAuthOptions never gets
        // null.
        initAuthOptions(options == null ? new JSONObject() : options);
    }

    protected JSONObject makeResultJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", id);
            result.put("description", description);
            result.put("authResult", authResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject getErrorJsonbject(int code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }

    public abstract void initAuthOptions(JSONObject options);

    protected abstract void onLoginFinished(JSONObject json, boolean result);

    public abstract void closeAuthView(IWebview pwebview, JSONArray args);

    public abstract boolean getCheckBoxState();
}
