/*
 * Turns a login SDK outcome, given either as a code and text or as a GYResponse, into the error
 * object handed back to the page. Both constructors go through doCustomErrorCode. If the message
 * parses as JSON, its errorCode, errorDesc and metadata fields are used, and codes 30002 to 30006
 * take a localized sub-message instead of errorDesc. If it does not parse, the message is kept as
 * it is. obtainErrorJSONObject then packs appid, code, message, metadata and uid for the caller.
 */
package io.dcloud.feature.igetui;

import android.text.TextUtils;

import com.g.gysdk.GYResponse;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.common.constant.DOMException;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeResult {
    /**
     * Result code stored as given and reported as "code", including non-error values.
     */
    private int statusCode;
    public String statusMessage;
    /**
     * The next three fields are filled only when the message parses as JSON and otherwise keep
     * these empty defaults.
     */
    private String errCode = "";
    private String subMsg = "";
    private JSONObject metadata = new JSONObject();
    /**
     * These stay null with the (code, msg) constructor, and org.json then leaves the "appid" and
     * "uid" keys out of the error object.
     */
    public String gyUid, appid;

    public CodeResult(int code, String msg) {
        init( code, msg);
    }

    public CodeResult(String pappid, GYResponse response) {
        // gyUid and appid are set before init, but doCustomErrorCode never reads them.
        gyUid = response.getGyuid();
        appid = pappid;
        init(response.getCode(), response.getMsg());
    }


    private void init( int resultCode, String msg) {
        doCustomErrorCode(resultCode, msg);

    }

    /**
     * 自定义错误码信息
     * @param resultCode
     * @param msg
     */
    private void doCustomErrorCode( int resultCode, String msg) {
        JSONObject msgJson = null;
        // Plain-text messages, such as the localized strings passed for cancel and other-login,
        // fail to parse here, and that failure is what selects the plain branch below.
        try {
            msgJson = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        statusCode = resultCode;
        if (msgJson == null) {
            statusMessage = msg;
        } else {
            errCode = msgJson.optString("errorCode");
            // For the listed codes, the localized text overrides whatever errorDesc the SDK sent.
            // Any other code falls through with subMsg still empty.
            switch (resultCode) {
                case 30002:
                    subMsg = DCLoudApplicationImpl.self().getContext().getResources().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_other_login);
                    break;
                case 30003:
                    subMsg = DCLoudApplicationImpl.self().getContext().getResources().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_user_close);
                    break;
                case 30004:
                    subMsg = DCLoudApplicationImpl.self().getContext().getResources().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_other_error);
                    break;
                case 30005:
                    subMsg = DCLoudApplicationImpl.self().getContext().getResources().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_prelogin_error);
                    break;
                case 30006:
                    subMsg = DCLoudApplicationImpl.self().getContext().getResources().getString(R.string.dcloud_feature_oauth_univerify_error_msg_by_onekeylogin_error);
                    break;
                default:
                    break;
            }
            try {
                metadata = msgJson.getJSONObject("metadata");
            } catch (Exception e) {
                metadata = new JSONObject();
            }
            if (TextUtils.isEmpty(subMsg)) {
                subMsg = msgJson.optString("errorDesc");
            }
            // errCode and subMsg are joined with no separator. For example, errorCode "E1" with
            // code 30003 gives "E1" followed by the user-closed string.
            statusMessage = errCode + subMsg;
        }
    }

    public JSONObject obtainErrorJSONObject(GeTuiOAuthService service) {
        JSONObject jsonObject = new JSONObject();
        // An unconfigured service app id overrides this result entirely, and the caller gets the
        // service's generic -7 missing-parameter error instead.
        if(TextUtils.isEmpty(service.appId)){
            return service.getErrorJsonbject(-7,DOMException.MSG_BUSINESS_PARAMETER_HAS_NOT);
        }
        try {
            jsonObject.put("appid", appid);
            jsonObject.put("code", statusCode);
            jsonObject.put("message", statusMessage);
            jsonObject.put("metadata", metadata);
            jsonObject.put("uid",gyUid);
        } catch (Exception e) {
            // If any put fails, an empty object is returned rather than a partial one.
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }
}
