package com.unionpay.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;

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
    private String callbackId;
    private String url = "default";

    @Override
    public boolean canExecute(String arg0, String arg1) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.init();

        // 初始化url
        String initUrl = this.getIntent().getStringExtra(INIT_URL);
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

    public void registNewPageBroadcastReceiver() {
        newPageFilter = new IntentFilter(NEWPAGE_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(newPageReceiver, newPageFilter);
    }

    public void sendNewPageBroadcast(JSONObject jsonObject) {
        Intent intent = new Intent();
        intent.setAction(MPOSCordovaActivity.NEWPAGE_ACTION);
        intent.putExtra(MPOSCordovaActivity.NEWPAGE_CALLBACKID, callbackId);
        intent.putExtra(MPOSCordovaActivity.NEWPAGE_CALLBACKPARAM, jsonObject.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void unregistNewPageBroadcastReceiver() {
        if (null != newPageReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newPageReceiver);
    }

    private BroadcastReceiver newPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra(NEWPAGE_CALLBACKID);
            String msg = intent.getStringExtra(NEWPAGE_CALLBACKPARAM);
            JSONObject params = null;
            try {
                params = new JSONObject(msg);
                CallbackContext callbackContext = new CallbackContext(msgId, appView);
                callbackContext.success(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
