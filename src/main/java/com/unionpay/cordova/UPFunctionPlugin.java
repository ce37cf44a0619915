/*
 * Maps the startCamera action to SelectPicture, which answers the JavaScript callback later, once
 * a picture is broadcast.
 */
package com.unionpay.cordova;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova对接SDK功能Plugin
 */
public class UPFunctionPlugin extends CordovaPlugin {

    private final int IDCARD_REQUEST_CODE = 1;
    private final int BANKCARD_REQUEST_CODE = 2;

    private CallbackContext callbackContext;

    private void startCamera(JSONArray args, CallbackContext callbackContext) {
        // The cordova interface is cast to MPOSCordovaActivity, so under MPOSCordovaView this cast
        // throws ClassCastException.
        SelectPicture selectPicture = new SelectPicture(((MPOSCordovaActivity) cordova), callbackContext);
        selectPicture.startPicture();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startCamera")) {
            startCamera(args, callbackContext);
        } else {
            return false;
        }
        // Returns true straight away and leaves the callback open for SelectPicture to complete.
        return true;
    }
}
