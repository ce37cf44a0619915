/*
 * A Cordova activity that also starts plugin initialisation through ActionDispatcher with the
 * argument "B", right after the base onCreate has loaded the page. A failed initialisation shows
 * an alert, and its click handler closes the alert and then either retries or exits the process. A
 * successful result and the other listener callbacks do nothing here.
 */
package com.unionpay.cordova;

import android.os.Bundle;
import android.view.View;

import com.unionpay.client.mpos.sdk.support.ActionDispatcher;

public class MPOSCordovaLoginActivity extends MPOSCordovaActivity implements ActionDispatcher.PluginInitListener {
    protected static final String TAG = "MPOSCordovaLoginActivity";

    private void startInitialize() {
        ActionDispatcher.getInstance(this, this).initPlugin("B");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startInitialize();
    }

    @Override
    public void onUPMposPluginInitResult(boolean isSuccess, String msgInfo) {
        if (!isSuccess) {
            String msg = "应用初始化失败，请重试";
            showAlertDialog(msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // retry button
                    if (v.getId() == 268435461) {
                        // Calls initPlugin again, so this listener can run several times until
                        // initialisation succeeds or the user quits.
                        MPOSCordovaLoginActivity.this.startInitialize();
                    } else {
                        // Any other clicked view ends the whole process, not only this activity.
                        System.exit(0);
                    }
                }
            });
        }
    }

    @Override
    public void onUPMposPluginResult(boolean isSuccess, String codeInfo, String reqResp) {

    }

    public void onUPMposPluginLinkResult(boolean isSuccess, String msgInfo) {

    }
}
