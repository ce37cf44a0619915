/*
 * Hosts a Cordova web page in an activity and connects it to the app's network and dialog layer.
 * onCreate loads the page named by the initUrl extra and keeps the newPageCallBackID extra.
 * onResume and onPause report the start and end of that page to analytics. An opened page can
 * answer the page that opened it: sendNewPageBroadcast sends the stored callback id and a JSON
 * payload over a local broadcast, and the opener's receiver, registered through
 * registNewPageBroadcastReceiver, resolves that Cordova callback with the JSON. As ApiCallbacks it
 * turns responses into dialogs, and code X5 leads to the login page.
 */
package com.unionpay.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.DialogHelper;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MPOSCordovaActivity extends CordovaActivity implements ApiCallbacks {
    protected static final String TAG = "MPOSCordovaActivity";
    public static final String INIT_URL = "initUrl";
    public static final String NEWPAGE_ACTION = "newPageAction";
    public static final String NEWPAGE_CALLBACKID = "newPageCallBackID";
    public static final String NEWPAGE_CALLBACKPARAM = "newPageCallBackParam";
    private IntentFilter newPageFilter;
    /**
     * Cordova callback id of the opener's call, read from the launching intent; it is null when
     * the intent has no such extra, and sendNewPageBroadcast sends it as it is.
     */
    private String callbackId;
    /**
     * Used only to name the analytics page; it keeps "default" when no initUrl extra is given.
     */
    private String url = "default";
    // dialogs and toasts, the same code MPOSActivity uses
    private final DialogHelper dialogHelper = new DialogHelper(this);

    public boolean canExecute(String arg0, String arg1) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the web view is created so that screenshots and the recent-apps thumbnail of
        // this window stay blank.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // super.init() builds the Cordova web view, which must exist before the loadUrl call
        // below.
        super.init();

        // 初始化url
        String initUrl = this.getIntent().getStringExtra(INIT_URL);
        // With a missing or empty extra no page is loaded and url keeps its default value.
        if (!StringUtils.isEmpty(initUrl)) {
            super.loadUrl(initUrl);
            url = initUrl;
        }

        // 保存callbackId
        callbackId = getIntent().getStringExtra(NEWPAGE_CALLBACKID);
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(this,AnalyticsHelper.getPageNameForUrl(url));
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.endPage(this,AnalyticsHelper.getPageNameForUrl(url));
        super.onPause();
    }

    /**
     * The opener must call this before the opened page broadcasts. Each call builds a new filter
     * and registers the same receiver again.
     */
    public void registNewPageBroadcastReceiver() {
        newPageFilter = new IntentFilter(NEWPAGE_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(newPageReceiver, newPageFilter);
    }

    /**
     * Called in the opened page. The receiver in the opener rebuilds a CallbackContext from
     * callbackId, so this JSON arrives as the success result of the JavaScript call that opened
     * the page.
     */
    public void sendNewPageBroadcast(JSONObject jsonObject) {
        Intent intent = new Intent();
        intent.setAction(MPOSCordovaActivity.NEWPAGE_ACTION);
        intent.putExtra(MPOSCordovaActivity.NEWPAGE_CALLBACKID, callbackId);
        intent.putExtra(MPOSCordovaActivity.NEWPAGE_CALLBACKPARAM, jsonObject.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Call this when the opener goes away so that the local broadcast manager releases this
     * activity's receiver.
     */
    public void unregistNewPageBroadcastReceiver() {
        if (null != newPageReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newPageReceiver);
    }

    public void toast(String text) {
        dialogHelper.toast(text);
    }

    public void showProgressDialog(String message) {
        dialogHelper.showProgressDialog(message);
    }

    public void showInfoDialog(String message) {
        dialogHelper.showInfoDialog(message);
    }

    public void showInfoDialog(String message, View.OnClickListener listener) {
        dialogHelper.showInfoDialog(message, listener);
    }

    public void showAlertDialog(String message) {
        dialogHelper.showAlertDialog(message);
    }

    public void showAlertDialog(String message, View.OnClickListener listener) {
        dialogHelper.showAlertDialog(message, listener);
    }

    public void showInputPasswordDialog(MPOSActivity.PasswordInputListener listener) {
        dialogHelper.showInputPasswordDialog(listener);
    }

    /**
     * Closes the open dialog. Not Activity.dismissDialog(int), which takes a dialog id.
     */
    public void dismissDialog() {
        dialogHelper.dismissDialog();
    }

    /**
     * Server code X5: the message is shown and confirming opens the login page, as in MPOSActivity.
     */
    public void onSessionInvalidate(String code, String msg) {
        // Confirming the dialog starts the login activity, and this activity stays on the back
        // stack.
        dialogHelper.showSessionInvalid(msg, () -> startActivity(MPOSActivity.loginIntent(this)));
    }

    /**
     * X5 stops the response here.
     */
    @Override
    public boolean preProcessResponse(int requestId, Map<String, Object> response) {
        // A missing code gives null, which equalsIgnoreCase treats as no match, so the response
        // continues.
        String code = (String) response.get("code");
        if ("X5".equalsIgnoreCase(code)) {
            onSessionInvalidate(code, (String) response.get("msg"));
            return false;
        }
        return true;
    }

    @Override
    public void codeSuccessRsp(int requestId, Map<String, Object> response) {
        // A successful response only closes the open dialog; nothing from the response map is used
        // here.
        dismissDialog();
    }

    @Override
    public void codeErrorRsp(int requestId, Map<String, Object> response) {
        dialogHelper.showCodeError(response, false);
    }

    @Override
    public void httpErrorHappened(int requestId, VolleyError error) {
        dialogHelper.showNetworkError(false);
    }

    @Override
    public void timeoutResponse(int requestId) {
        dialogHelper.showTimeout(false);
    }

    /**
     * Runs in the opener. It pairs the id from the broadcast with this activity's appView and
     * sends the parsed JSON as that callback's success result.
     */
    private BroadcastReceiver newPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra(NEWPAGE_CALLBACKID);
            String msg = intent.getStringExtra(NEWPAGE_CALLBACKPARAM);
            JSONObject params = null;
            try {
                // A malformed param string throws JSONException here, so the callback is left
                // unresolved and only a stack trace is printed.
                params = new JSONObject(msg);
                CallbackContext callbackContext = new CallbackContext(msgId, appView);
                callbackContext.success(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
