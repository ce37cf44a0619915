/*
 * Runs the card-swipe waiting screen. onCreate copies the trade type, amount and holder fields
 * from the launching Intent into requestParams, shows the amount and starts the swipe animation.
 * It then gives a TradeQuery this activity's handler and starts the query. The handler's message
 * codes switch dialogs, open the device screen, download and load firmware, or move on to the
 * error, result-query or trade-result screens. The response callbacks overridden from MPOSActivity
 * choose between failing, confirming a payment and querying the result, based on tradeType. Once a
 * PAY trade is switched to PAYCONFIRM, later failures go straight to the error page.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.common.TradeQuery;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.resume.DownloadListener;
import com.unionpay.client.mpos.network.resume.DownloadTask;
import com.unionpay.client.mpos.network.resume.ResumeManager;
import com.unionpay.client.mpos.sdk.device.DeviceManager;
import com.unionpay.client.mpos.sdk.device.DeviceOperationListener;
import com.unionpay.client.mpos.sdk.device.DeviceResultCallback;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Title: 刷卡等待界面
 */
public class SwipeCardActivity extends MPOSActivity {
    // 调用设备管理对象
    DeviceManager deviceManager = null;

    /**
     * Trade type read from the Intent. It picks the amount label and every fallback path below,
     * and confirmPayment rewrites PAY to PAYCONFIRM partway through a trade.
     */
    TransactionType tradeType;

    /**
     * Raw amount string from the Intent. It is formatted by StringUtils.parseAmount for display
     * and sent unchanged as the amount request parameter.
     */
    private String amount;
    /**
     * Request code matched in onActivityResult; handler code 103 starts the device screen with the
     * literal 1, which equals this value.
     */
    private final int swipeRequestCode = 1;
    // 请求结果查询对象
    TradeQuery tradeFlow = null;

    // 请求参数
    Map<String, String> requestParams = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_card);

        deviceManager = DeviceManager.getInstance();
        deviceManager.setActivity(this);

        // 获取 以后各流程需要的参数
        Intent intent = getIntent();
        // The map is created before the Intent check, so requestParams is non-null for every later
        // query call even when there is no Intent.
        requestParams = new HashMap<String, String>();
        if (intent != null) {
            // Extras absent from the Intent become null map values, and tradeType stays null if no
            // type extra was sent.
            tradeType = (TransactionType) intent.getSerializableExtra("type");
            amount = intent.getStringExtra("amount");
            requestParams.put("amount", amount);
            requestParams.put("OrgTrKey",intent.getStringExtra("OrgTrKey"));
            requestParams.put("holderName",intent.getStringExtra("name"));
            requestParams.put("credenNo",intent.getStringExtra("identify"));
            requestParams.put("authId",intent.getStringExtra("AuthId"));
        }

        // Only GATHERING needs a non-empty amount before the amount row is shown; PAY and RECHARGE
        // show their labelled amount unconditionally, and other types leave layoutAux as the
        // layout defines it.
        if (tradeType == TransactionType.GATHERING && !StringUtils.isEmpty(amount)) {

            findViewById(R.id.layoutAux).setVisibility(View.VISIBLE);
            // 显示金额
            TextView amountView = (TextView) findViewById(R.id.textview_amount);
            if (amountView != null) {
                amountView.setText(StringUtils.parseAmount(amount));
            }
        } else if (tradeType == TransactionType.PAY) {
            findViewById(R.id.layoutAux).setVisibility(View.VISIBLE);
            // 显示金额
            TextView amountView = (TextView) findViewById(R.id.textview_amount);
            if (amountView != null) {
                amountView.setText("付款金额: " + StringUtils.parseAmount(amount));
            }
            ((TextView) findViewById(R.id.tv_input_type)).setText("请在mPOS上插卡/刷卡/输入卡号");
            // PAY also hides the PIN hint view.
            findViewById(R.id.tv_input_pin).setVisibility(View.GONE);
        } else if (tradeType == TransactionType.RECHARGE) {
            findViewById(R.id.layoutAux).setVisibility(View.VISIBLE);
            // 显示金额
            TextView amountView = (TextView) findViewById(R.id.textview_amount);
            if (amountView != null) {
                amountView.setText("充值金额: " + StringUtils.parseAmount(amount));
            }
            ((TextView) findViewById(R.id.tv_input_type)).setText("请在mPOS上插卡/刷卡");
        }

		/* 启动动画 */
        ImageView imgSwipCard = (ImageView) findViewById(R.id.imgSwipCard);
        // The cast expects the layout to give imgSwipCard an AnimationDrawable; such a frame
        // animation only plays once start is called.
        if (imgSwipCard != null) {
            ((AnimationDrawable) imgSwipCard.getDrawable()).start();
        }
        // 设置当返回错误时的强制跳出标识
        setRspErrorFinishFlag(true);

        // 查询流程
        tradeFlow = new TradeQuery(this, handler);

        // 启动交易流程
        tradeFlow.query(tradeType, requestParams);
    }

    /**
     * 打开失败界面
     * @param type TransactionType
     * @param reason String
     */
    private void openErrorPage(TransactionType type, String reason) {
        // Any open dialog is dismissed, and the screen is finished after launching
        // ShowErrorActivity, so back does not return to this swipe screen. The trade type and
        // reason travel as TRADETYPE and ERR_MSG.
        dismissDialog();
        Intent intent = new Intent(SwipeCardActivity.this, ShowErrorActivity.class);
        intent.putExtra("TRADETYPE", type);
        intent.putExtra("ERR_MSG", reason);
        startActivity(intent);
        finish();
    }

    private void openResultQuery() {
        // ResultQueryActivity receives TradeQuery's main request package under main_req_pkg; this
        // screen closes the same way as in openErrorPage.
        dismissDialog();
        Intent intent = new Intent(SwipeCardActivity.this, ResultQueryActivity.class);
        intent.putExtra("main_req_pkg", tradeFlow.getMainReqPkg());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The only request handled is the device screen opened by handler code 103. RESULT_OK
        // reruns the query with the unchanged tradeType and params; any other result closes this
        // screen.
        switch (requestCode) {
            case swipeRequestCode:
                if (resultCode == RESULT_OK) {
                    tradeFlow.query(tradeType, requestParams);
                } else {
                    SwipeCardActivity.this.finish();
                }
                break;
        }
    }

    /**
     * Handles the status codes posted by the TradeQuery built in onCreate and by the firmware
     * download below. The no-argument Handler is bound to the looper of the thread that creates
     * the activity, so each branch runs on the UI thread. Unknown codes fall to default and are
     * ignored.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Codes 100 and 106 both end on the error page, using the String in msg.obj as the
                // reason.
                case 100:
                    openErrorPage(tradeType, (String) msg.obj);
                    break;
                case 101:
                    // The alert's two buttons are told apart by view id: one closes this screen,
                    // and the other reruns the same query with the same params.
                    showAlertDialog(UiMessages.MESSAGE_39,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 对话框按钮的ID
                                    if (v.getId() == 268435462) {
                                        SwipeCardActivity.this.finish();
                                    } else if (v.getId() == 268435461) {
                                        tradeFlow.query(tradeType, requestParams);
                                    }
                                }
                            });
                    break;
                case 102:
                    // 102 shows a progress dialog whose text comes from msg.obj.
                    showProgressDialog((String) msg.obj);
                    break;
                case 103:
                    // 打开设备界面进行刷卡
                    Intent intent = new Intent(SwipeCardActivity.this, DeviceActivity.class);
                    intent.putExtra("stateDevice", "swipe");
                    // Started for a result so that onActivityResult can retry the query or close
                    // the screen.
                    startActivityForResult(intent, 1);
                    break;
                case 104:
                    dismissDialog();
                    break;
                case 105:
                    // 检查固件更新
                    final String file = (String) msg.obj;

                    // Code 105 carries a firmware file name in msg.obj. Terminal info is uploaded
                    // first with request id 2009. Only a success response whose posUpdTp is
                    // present and not "0" leads to downloading that file into ResumeManager's temp
                    // directory. The downloaded content is then loaded onto the terminal, and
                    // finally the original query is rerun.
                    NetworkRequest request = messageFactory.uploadTermInfo().setRequestId(2009);

                    sendHttpRequest(request, new ApiRequest(request.getRequestId(), new
                            ApiCallbacks() {
                                @Override
                                public boolean preProcessResponse(int requestCode, final Map<String, Object> rspData) {
                                    return true;
                                }

                                @Override
                                public void codeSuccessRsp(int requestCode, final Map<String, Object> rspData) {
                                    // If posUpdTp is missing or equals "0", nothing further
                                    // happens in this callback and no query is restarted from
                                    // here.
                                    if (rspData.containsKey("posUpdTp")
                                            && !rspData.get("posUpdTp").equals("0")) {
                                        try {
                                            // ResumeManager is initialised before its tempDir is
                                            // read as the download target.
                                            ResumeManager.init();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        String tempDirPath = ResumeManager.tempDir;
                                        MposApi configManager = MposApi
                                                .getInstance();
                                        // MposApi builds the download URL from the firmware file
                                        // name.
                                        String downloadUrl = configManager.getTmsDownloadUrl(file);
                                        try {
                                            DownloadTask task = new DownloadTask(
                                                    SwipeCardActivity.this, downloadUrl,
                                                    tempDirPath, file, new DownloadListener() {

                                                @Override
                                                public void updateProcess(
                                                        DownloadTask downloadTask) {
                                                }

                                                @Override
                                                public void preDownload(
                                                        DownloadTask downloadTask) {
                                                }

                                                @Override
                                                public void finishDownload(
                                                        final DownloadTask downloadTask) {
                                                    // The current session id goes with the downloaded
                                                    // content to deviceManager.startTrade. On success
                                                    // the original trade query runs again with the same
                                                    // params; on failure the device's error text is
                                                    // shown through showError.
                                                    String sessionId = SessionManager.getInstance().getSessionId();
                                                    deviceManager.startTrade(sessionId, downloadTask.getContent(), "000001", new DeviceOperationListener() {
                                                        @Override
                                                        public void onSuccess() {
                                                            tradeFlow.query(tradeType, requestParams);
                                                        }

                                                        @Override
                                                        public void onError(int errorCode, String errorMsg) {
                                                            showError(errorMsg, true);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void errorDownload(
                                                        DownloadTask downloadTask,
                                                        Throwable error) {
                                                    // A failed download is routed back through this
                                                    // handler as code 100, so it ends on the error page
                                                    // like other fatal errors.
                                                    handler.obtainMessage(100, "固件下载失败").sendToTarget();
                                                }

                                            });
                                            task.execute();
                                        } catch (MalformedURLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void codeErrorRsp(int requestCode, final Map<String, Object> rspData) {

                                }

                                @Override
                                public void timeoutResponse(int requestCode) {

                                }

                                @Override
                                public void httpErrorHappened(int requestCode, VolleyError error) {

                                }
                            }));
                    break;
                case 106:
                    openErrorPage(tradeType, (String) msg.obj);
                    break;
                case 107:
                    // 输入PIN成功
                    showProgressDialog("发送交易中,请稍侯...");
                    break;
                // Codes 109 and 110 share one decision: BALANCE and PAYCONFIRM fail outright, PAY
                // moves to confirmation, and every other type goes to the result query. Only the
                // error text differs between them.
                case 109:
                    if (TransactionType.BALANCE.equals(tradeType) || TransactionType.PAYCONFIRM.equals(tradeType)) {
                        // 余额查询和付款确认直接进入交易失败界面
                        openErrorPage(tradeType, "验系统MAC失败");
                    } else {
                        if (TransactionType.PAY.equals(tradeType)) {
                            // 付款交易转入确认流程
                            confirmPayment();
                        } else {
                            // 其他交易都要进入结果查询界面
                            openResultQuery();
                        }
                    }
                    break;
                case 110:
                    if (TransactionType.BALANCE.equals(tradeType) || TransactionType.PAYCONFIRM.equals(tradeType)) {
                        // 余额查询和付款确认直接进入交易失败界面
                        openErrorPage(tradeType, "执行发卡行脚本失败,交易失败");
                    } else {
                        if (TransactionType.PAY.equals(tradeType)) {
                            // 付款交易转入确认流程
                            confirmPayment();
                        } else {
                            // 其他交易都要进入结果查询界面
                            openResultQuery();
                        }
                    }
                    break;
                case 111:
                    // 111 carries the trade result map. When the map is null, the dialog is only
                    // dismissed and this screen stays open. Otherwise tradeType goes along with
                    // it, and that value may already be PAYCONFIRM after confirmPayment.
                    HashMap<String, String> tradeResult = (HashMap<String, String>) msg.obj;
                    dismissDialog();
                    if (tradeResult != null) {
                        Intent intent1 = new Intent(SwipeCardActivity.this, XTradeResultActivity.class);
                        intent1.putExtra("result_datas", tradeResult);
                        intent1.putExtra("type", tradeType);
                        startActivity(intent1);
                        finish();
                    }
                    break;
                case 115:
                    dismissDialog();
                    // 显示卡片认证失败界面
                    openErrorPage(tradeType, "卡片认证失败,交易失败");
                    break;
                // Codes 119 and 120 replace the current dialog, first with firmware-update
                // progress and then with a notice asking for a terminal restart and reconnect.
                case 119:
                    dismissDialog();
                    showProgressDialog("更新固件中,请稍候......");
                    break;
                case 120:
                    dismissDialog();
                    showAlertDialog("固件升级完成,需要重连终端,重连前请确认终端重启");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Response code 98 on a PAY trade leads to confirmation. Any other code, or 98 on another
     * type, opens the error page with the code and message joined by a comma; for example, code 05
     * gives a reason starting with "05,".
     */
    @Override
    public void codeErrorRsp(int requestCode, Map<String, Object> rspData) {
        // 返回码为98的付款交易转入确认流程
        if ("98".equalsIgnoreCase(TransactionUtils
                .getCode(rspData)) && TransactionType.PAY.equals(tradeType)) {
            confirmPayment();
        } else {
            openErrorPage(tradeType, TransactionUtils.getCode(rspData) + ","
                    + TransactionUtils.getMsg(rspData));
        }
    }

    private void confirmPayment() {
        // tradeType is switched before confirming. As a result, a confirmation that times out,
        // returns code 98, or hits handler code 109 or 110 goes to the error page instead of
        // confirming again.
        this.tradeType = TransactionType.PAYCONFIRM;
        tradeFlow.confirm();
    }

    @Override
    public void codeSuccessRsp(int requestCode, Map<String, Object> rspData) {
        super.codeSuccessRsp(requestCode, rspData);
    }

    @Override
    public void httpErrorHappened(int requestCode, VolleyError error) {
        // 所有交易所有网络错误直接进入交易失败界面
        openErrorPage(tradeType, "网络错误");

        // This still runs after openErrorPage, because finish only takes effect once the method
        // returns.
        Logger.error("mpos_upmp", error.getMessage());
    }

    @Override
    public void timeoutResponse(int requestCode) {
        // Timeouts use the same split as handler codes 109 and 110, and tradeType must already be
        // set because equals is called on it.
        if (tradeType.equals(TransactionType.BALANCE) || tradeType.equals(TransactionType.PAYCONFIRM)) {
            // 余额查询和付款确认超时直接进入交易失败界面
            openErrorPage(tradeType, "网络超时");
        } else if (tradeType.equals(TransactionType.PAY)) {
            // 付款交易转入确认流程
            confirmPayment();
        } else {
            // 其他交易都要进入结果查询界面
            openResultQuery();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels the device operation and closes the screen without waiting for the
            // cancel result, which the empty callback ignores.
            deviceManager.cancel(new DeviceResultCallback() {
                @Override
                public void onResult(int resultCode, String message) {
                }
            });
            finish();
        }

        // Returns false for every key, so no key event is reported as consumed here.
        return false;
    }

}
