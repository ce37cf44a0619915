/*
 * Base ApiCallbacks for Cordova plugins; each request gets one instance tied to the plugin and to
 * its JavaScript CallbackContext. Subclasses supply only codeSuccessRsp. Server error codes,
 * timeouts and HTTP failures reject the callback with a JSON object holding errMessage, and each
 * records a Fail analytics event keyed by the request id. Code X5 goes to the session-invalid
 * handling of the plugin's host, which is either an MPOSCordovaActivity or the activity behind an
 * MPOSCordovaView.
 */
package com.unionpay.cordova;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin 用统一callback
 */
public abstract class MPOSCordovaPluginHTTPCallback implements ApiCallbacks {
    private CallbackContext callback;
    private CordovaPlugin cordovaPlugin;

    public MPOSCordovaPluginHTTPCallback(CordovaPlugin cordovaPlugin, CallbackContext callback) {
        this.callback = callback;
        this.cordovaPlugin = cordovaPlugin;
    }

    @Override
    public abstract void codeSuccessRsp(int e, Map<String, Object> map);

    @Override
    public void codeErrorRsp(int e, Map<String, Object> map) {
        // The error text joins the server code and message with a comma; for example, code 01 with
        // message busy gives errMessage "01,busy".
        collectData(e, "Fail", TransactionUtils.getMsg(map));
        callback.error(getErrorJson(TransactionUtils.getCode(map) + "," + TransactionUtils.getMsg(map)));
    }

    @Override
    public void timeoutResponse(int e) {
        // Timeouts and HTTP failures give the page the same message, and only the analytics text
        // tells them apart.
        collectData(e, "Fail", "网络超时");
        callback.error(getErrorJson("网络错误，请确认网络连接状态"));
    }

    @Override
    public void httpErrorHappened(int e, VolleyError error) {
        callback.error(getErrorJson("网络错误，请确认网络连接状态"));
        collectData(e, "Fail", "网络错误");
    }

    @Override
    public boolean preProcessResponse(int e, Map<String, Object> map) {
        String code = (String) map.get("code");
        String msg = (String) map.get("msg");
        if ("X5".equalsIgnoreCase(code)) {
            // The host is checked by class because plugins can run under either host. When cordova
            // is null or is neither type, no dialog appears but the response is still stopped.
            if (cordovaPlugin.cordova != null && MPOSCordovaActivity.class.isAssignableFrom(cordovaPlugin.cordova.getClass())) {
                ((MPOSCordovaActivity)cordovaPlugin.cordova).onSessionInvalidate(code, msg);
            } else if (cordovaPlugin.cordova != null && MPOSCordovaView.class.isAssignableFrom(cordovaPlugin.cordova.getClass())) {
                ((MPOSActivity)((MPOSCordovaView)cordovaPlugin.cordova).getActivity()).onSessionInvalidate(code, msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Wraps the message as {"errMessage": error}, so every failure reaches JavaScript in the same
     * shape.
     */
    private JSONObject getErrorJson(String error) {
        JSONObject info = new JSONObject();
        try {
            info.put("errMessage", error);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return info;
    }

    /**
     * AnalyticsHelper.getResultPage(e) supplies both the page and the event name, and msg is left
     * out of the map when null.
     */
    protected void collectData(int e, String result, String msg) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("result", result);
        if (msg != null) {
            map.put("msg", msg);
        }
        // Any exception from tracking is printed and swallowed, so the callback calls that follow
        // still run.
        try {
            if (cordovaPlugin.cordova != null && MPOSCordovaActivity.class.isAssignableFrom(cordovaPlugin.cordova.getClass())) {
                AnalyticsHelper.trackEventWithParams((MPOSCordovaActivity)cordovaPlugin.cordova, AnalyticsHelper.getResultPage(e), AnalyticsHelper.getResultPage(e), map);
            } else if (cordovaPlugin.cordova != null && MPOSCordovaView.class.isAssignableFrom(cordovaPlugin.cordova.getClass())) {
                AnalyticsHelper.trackEventWithParams((MPOSActivity)((MPOSCordovaView)cordovaPlugin.cordova).getActivity(), AnalyticsHelper.getResultPage(e), AnalyticsHelper.getResultPage(e), map);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
