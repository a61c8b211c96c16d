/*
 * Stand-in for the GY one-click login SDK, which no package registry serves: see README.
 * No operator is asked: init gives this device a gyuid, a pre-login after init is valid until a
 * login uses it, and a login after a valid pre-login gets a new token. A call out of order fails.
 */
package com.g.gysdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class GYManager {
    private static final int CODE_SUCCESS = 30000;
    private static final int CODE_PRELOGIN_ERROR = 30005;
    private static final int CODE_LOGIN_ERROR = 30006;
    /** How long a token lasts, in ms. */
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000;
    private static final GYManager sInstance = new GYManager();

    private String gyuid;
    private boolean preLoginValid;

    public static GYManager getInstance() {
        return sInstance;
    }

    /** The stand-in logs nothing. */
    public void setDebug(boolean debug) {
    }

    /** The stand-in reports to nobody. */
    public void setChannel(String channel) {
    }

    public synchronized void init(Context context, GyCallBack callBack) {
        if (gyuid == null) {
            gyuid = UUID.randomUUID().toString().replace("-", "");
        }
        callBack.onSuccess(new GYResponse(gyuid, true, CODE_SUCCESS, "{}"));
    }

    public synchronized boolean isPreLoginResultValid() {
        return preLoginValid;
    }

    public synchronized void ePreLogin(int timeout, GyCallBack callBack) {
        if (gyuid == null) {
            callBack.onFailed(failure(CODE_PRELOGIN_ERROR, "-1", "init has not succeeded"));
            return;
        }
        preLoginValid = true;
        callBack.onSuccess(new GYResponse(gyuid, true, CODE_SUCCESS, "{}"));
    }

    /**
     * One-click login with the number that the pre-login found; it uses that pre-login up.
     */
    public synchronized void eLogin(GyCallBack callBack) {
        if (!preLoginValid) {
            callBack.onFailed(failure(CODE_LOGIN_ERROR, "-2", "no valid pre-login"));
            return;
        }
        preLoginValid = false;
        try {
            JSONObject data = new JSONObject()
                    .put("token", UUID.randomUUID().toString())
                    .put("expiredTime", System.currentTimeMillis() + TOKEN_LIFETIME);
            callBack.onSuccess(new GYResponse(gyuid, true, CODE_SUCCESS, new JSONObject().put("data", data).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private GYResponse failure(int code, String errorCode, String errorDesc) {
        try {
            String msg = new JSONObject().put("errorCode", errorCode).put("errorDesc", errorDesc).toString();
            return new GYResponse(gyuid, false, code, msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
