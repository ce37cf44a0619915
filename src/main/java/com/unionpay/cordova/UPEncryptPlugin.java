/*
 * Provides encrypt and decrypt actions that pass the first JavaScript argument through XDesUtils
 * and return the resulting string.
 */
package com.unionpay.cordova;

import com.unionpay.client.mpos.util.XDesUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * des 加密、解密Cordova Plugin
 */
public class UPEncryptPlugin extends MPOSCordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (super.execute(action, args, callbackContext)) {
            return false;
        }
        if (action.equals("encrypt")) {
            // An empty argument list gets an error reply but still counts as handled, so Cordova
            // does not report an invalid action.
            if (args.length() <= 0) {
                callbackContext.error("缺少参数");
                return true;
            }
            // A JSON null first argument makes getString throw JSONException, which execute passes
            // on to Cordova.
            String iStr = args.getString(0);
            String oStr = XDesUtils.getInstance().encrypt(iStr);
            callbackContext.success(oStr);
        } else if (action.equals("decrypt")) {
            if (args.length() <= 0) {
                callbackContext.error("缺少参数");
                return true;
            }
            String iStr = args.getString(0);
            String oStr = XDesUtils.getInstance().decrypt(iStr);
            callbackContext.success(oStr);
        } else {
            // Returning false makes Cordova report the action as invalid.
            return false;
        }
        return true;
    }
}
