/*
 * Lets the user query the result of the transaction described by the request map passed in as
 * main_req_pkg. The button starts a query on TradeQuery, which was built with this activity's
 * handler. Outcomes come back as handler messages. Depending on the message, the screen shows an
 * error, closes or opens a dialog, or forwards the result to XTradeResultActivity and closes
 * itself.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.common.TradeQuery;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.HashMap;
import java.util.Map;

public class ResultQueryActivity extends MPOSActivity {

    private String tag = "ResultQueryActivity";
    private Button button;
    private TradeQuery tradeQuery = null;
    HashMap<String, String> requestData = null;
    /**
     * Created while the activity is constructed, so it handles TradeQuery's messages on that
     * thread's looper, where dialogs can be shown.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 109:
                    showError("MAC校验失败", false);
                    break;
                case 111:
                    // A null result is ignored and the screen stays open; otherwise
                    // TransactionUtils.fromImtCode turns the original request's transid into the
                    // result type passed along with the result map.
                    HashMap result = (HashMap) msg.obj;
                    if (result != null) {
                        Intent i = new Intent(ResultQueryActivity.this, XTradeResultActivity.class);
                        i.putExtra("type",
                                TransactionUtils.fromImtCode(requestData.get("transid")));
                        i.putExtra("result_datas", result);
                        startActivity(i);
                        finish();
                    }
                    break;
                case 110:
                    showError("执行发卡行脚本失败,交易失败", false);
                    break;
                case 115:
                    showError("卡片认证失败,交易失败", false);
                    break;
                case 113:
                    // This case carries its own error text in msg.obj instead of a fixed message.
                    showError((String) msg.obj, false);
                    break;
                case 112:
                    dismissDialog();
                    break;
                case 119:
                    showProgressDialog("更新固件中,请稍候...");
                    break;
                case 120:
                    showAlertDialog("固件升级完成,需要重连终端,重连前请确认终端重启");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void codeSuccessRsp(int reqCode, Map<String, Object> resp) {
        super.codeSuccessRsp(reqCode, resp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_query);
        tradeQuery = new TradeQuery(this, handler);

        Intent i = getIntent();
        if (i != null) {
            // The extra is required: the key loop below reads requestData without a null check.
            requestData = (HashMap<String, String>) i
                    .getSerializableExtra("main_req_pkg");
            // 只记录字段名，不记录交易数据
            for (String key : requestData.keySet()) {
                Logger.debug(tag, key);
            }
        }

        button = (Button) findViewById(R.id.button_banlance_result);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialog("查询交易结果中,请稍候...");
                // The same requestData is sent on every press; message 112 is the one that
                // dismisses the progress dialog.
                tradeQuery.query(requestData);
            }
        });
    }
}
