/*
 * Accepts a regist action from JavaScript and reports any other action as not handled.
 */
package com.unionpay.cordova;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 注册相关的Cordova Plugin
 */
public class RegisterPlugin extends MPOSCordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (super.execute(action, args, callbackContext)) {
            return false;
        }
        if (action.equals("regist")) {
            // accepted without further handling
        } else {
            return false;
        }
        return true;
    }
}
