/*
 * Handles the getDatas action with the same app-info query as MerchantPlugin, tagged with request
 * id 22 instead of 21. The successful response map is turned into a JSON string for JavaScript,
 * and every other outcome goes through MPOSCordovaPluginHTTPCallback.
 */
package com.unionpay.cordova;

import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class MessagePlugin extends MPOSCordovaPlugin {
    /**
     * The JavaScript arguments are ignored; only the callback context is used.
     */
    private void getDatas(JSONArray args, final CallbackContext callbackContext) {
        NetworkRequest request = MposApi.getInstance().queryAppInfo()
                .setRequestId(22);
        SessionManager.getInstance().sendRequest(
                request,
                new ApiRequest(request.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext) {
                    @Override
                    public void codeSuccessRsp(int e, Map<String, Object> map) {
                        // The map constructor converts the whole response, and the result is sent
                        // as a string rather than a JSON object.
                        String responseString = new org.json.JSONObject(map).toString();
                        callbackContext.success(responseString);
                    }
                })
        );
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getDatas")) {
            getDatas(args, callbackContext);
            // The callback stays open until the request completes on the network side.
            return true;
        }
        return false;
    }
}
