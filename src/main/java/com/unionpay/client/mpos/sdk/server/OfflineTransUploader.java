/*
 * Uploads the electronic-cash records stored on the terminal to the server one at a time.
 * loadOfflineSummary reads the list of stored ids and starts processNext, which takes one id,
 * reads its detail and queues a submit through sendDelayed and the handler. beginUpload instead
 * queues a single record built from in-memory card data. Server replies arrive through the
 * ApiCallbacks methods; a reply MAC is checked by the terminal before sendCurrentTrans hands the
 * record back and calls processNext again. currentTransId, posSn and tradeTime carry the record in
 * flight across these asynchronous steps, and no further record is processed after any onFailed
 * call.
 */
package com.unionpay.client.mpos.sdk.server;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.command.result.BitmapResponse;
import com.unionpay.client.mpos.sdk.command.result.KeyInfoResponse;
import com.unionpay.client.mpos.sdk.controller.BaseTradeController;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OfflineTransUploader implements ApiCallbacks {

    private MposController pbocController;
    private HttpEngine networkManager;
    /**
     * Ids still to upload, taken from the front by processNext; null until a summary is read, and
     * beginUpload leaves it untouched.
     */
    private List<Integer> pendingTransIds;
    private Integer currentTransId;
    /**
     * Package-visible so MacCheckCallback can report through it; it may be null, so every use is
     * guarded.
     */
    TransCallback callback;
    /**
     * totalCount - failCount is reported as the success count when the pending list runs out.
     */
    private int totalCount;
    private int doneCount;
    private int failCount;
    /**
     * posSn and tradeTime keep the values sent for the current record, so sendCurrentTrans can
     * give the terminal the same ones after the server replies.
     */
    private String posSn;
    private String tradeTime;
    private TransServer serverHost;

    public OfflineTransUploader(TransServer serverHost, TransCallback callback) {
        this.serverHost = serverHost;
        this.callback = callback;
        Context context = serverHost.getContext();
        this.pbocController = MposController.getInstance(context);
        this.networkManager = HttpEngine.getInstance(context);
    }

    /**
     * Final step for a record whose reply MAC passed or whose error code was 94. Both the success
     * and error callbacks move on to processNext, and an error also adds to failCount, so one
     * record failing here does not stop the rest.
     */
    final void sendCurrentTrans() {
        MposController pbocController = this.pbocController;
        if (pbocController != null && MposController
                .isBluetoothConnected()) {
            this.pbocController
                    .sendDataBlock(currentTransId, posSn, tradeTime,
                            new TradeListener() {
                                @Override
                                public final void onDelPBOCOfflineTransDetailSuc() {
                                    processNext();
                                }

                                @Override
                                public final void onError(int errorCode,
                                        String msg) {
                                    failCount++;
                                    processNext();
                                }
                            });
            return;
        }
        // 终端没有连接上
        if (callback != null) {
            callback.onFailed(0, "终端没有连接上");
        }
    }

    /**
     * Entry point for a batch: it needs a connected terminal, then the summary's field numbers
     * become the pending ids and fix totalCount, e.g. five ids give progress out of 5.
     */
    public final void loadOfflineSummary() {
        if (pbocController == null
                || !MposController.isBluetoothConnected()) {
            // 终端无法连接上
            if (callback != null) {
                callback.onFailed(0, "终端无法连接上");
            }
            return;
        }
        pbocController.readOfflineSummary(new TradeListener() {
            @Override
            public final void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onFailed(0, msg.toString());
                }
            }

            @Override
            public final void onReadOfflineTransSummary(
                    BitmapResponse data) {
                pendingTransIds = data.getFieldNumbers();
                totalCount = pendingTransIds.size();
                processNext();
            }

        });
    }

    /**
     * 发送之前处理的数据
     *
     */
    public final void beginUpload(TradeIcData params) {
        // Single-record path that builds the request from a finished trade's card data instead of
        // a terminal read. Unless ids remain from an earlier summary, the processNext after
        // sendCurrentTrans finds nothing pending and reports the finish against a totalCount of 1.
        if (params != null) {
            this.currentTransId = params.getSerialNo();
            this.posSn = (String) SessionManager.getInstance().get("posSn");
            this.tradeTime = params.getTradeTime();
            totalCount = 1;// 设置当前只要上送一条数据
            doneCount = 0;
            String cId = TransactionUtils
                    .getCategoryCode(TransactionType.ELECTRONICCASH);
            Map<String, String> requestMap = new LinkedHashMap<>();
            requestMap.put("AppId", cId);
            requestMap.put("posSn", SessionManager.getInstance()
                    .getString("posSn"));
            requestMap.put("tradeTime", params.getTradeTime());
            requestMap.put("icFlag", "" + params.getIcFlag());
            requestMap.put("MACrandCd", params.getMacRandom());
            requestMap.put("MAC", params.getMac());
            requestMap.put("IcDa", TradeIcData.buildIcDaTags(
                    params.getIcDataMap()));
            requestMap.put("ICCdSeq", params.getIcCardSeq());
            requestMap.put("55keyTag", params.getKeyTag());
            // 延迟一段时间再提交
            sendDelayed(requestMap);
        }
    }

    /**
     * Built with the no-argument constructor, so it delivers on the Looper of the thread that
     * creates the uploader. Only what 0 is acted on: the queued map becomes an electronic-cash
     * submit whose replies come back to this object's ApiCallbacks methods.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Map<String, String> params = (Map<String, String>)msg.obj;
                NetworkRequest request = MposApi.getInstance().submitTrade(
                        TransactionUtils
                                .getImtCode(TransactionType.ELECTRONICCASH),
                        params);
                request.setRequestId(TransactionUtils
                        .getTypeId(TransactionType.ELECTRONICCASH));
                networkManager.sendRequest(request, new ApiRequest(
                        request.getRequestId(), OfflineTransUploader.this));
            }

            super.handleMessage(msg);
        }
    };

    /**
     * A plain background thread sleeps one second and then posts the map to the handler, so the
     * network send happens on the handler's thread. An interrupt during the sleep drops the
     * message, and that record is never sent.
     */
    public final void sendDelayed(final Map<String, String> params) {
        // 延迟一定时间后再发送
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain();
                    msg.obj = params;
                    msg.what = 0;
                    Thread.sleep(1000);
                    handler.sendMessage(msg);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
    }

    /**
     * With no ids left it reports onFinished(failCount, totalCount - failCount), e.g. five ids
     * with two failed gives (2, 3). Otherwise it advances doneCount before the read, so the first
     * record reports progress 1 of 5.
     */
    public final void processNext() {
        if (pendingTransIds == null || pendingTransIds.size() == 0) {
            if (callback != null) {
                callback.onFinished(failCount, totalCount - failCount);
            }
            return;
        }
        doneCount += 1;
        if (callback != null) {
            callback.onProgress(doneCount, totalCount);
        }
        // The id is removed before the connection check, so if the terminal is gone it is dropped
        // from the list and the run stops through onFailed.
        currentTransId = pendingTransIds.remove(0);
        if (pbocController == null
                || !MposController.isBluetoothConnected()) {
            // 终端无法连接上
            if (callback != null) {
                callback.onFailed(0, "终端无法连接上");
            }
            return;
        }
        pbocController.readOfflineTransDetail(currentTransId,
                new TradeListener() {
                    @Override
                    public final void onReadPBOCOfflineTransDetailSuc(
                            KeyInfoResponse data) {
                        // The detail's key id and random value are kept as posSn and tradeTime for
                        // the later sendDataBlock call and are also sent under those names.
                        posSn = data.getKeyId();
                        tradeTime = data.getRandom();
                        Map<String, String> requestMap = new LinkedHashMap<>();
                        requestMap.put("AppId", TransactionUtils
                                .getCategoryCode(TransactionType.ELECTRONICCASH));
                        requestMap.put("posSn", data.getKeyId());
                        requestMap.put("tradeTime", data.getRandom());
                        // The terminal's flag goes through BaseTradeController.convertReaderMode
                        // before being sent as icFlag.
                        requestMap.put("icFlag", "" + BaseTradeController
                                .convertReaderMode(data.getFlag()));
                        requestMap.put("MACrandCd", data.getSerial());
                        requestMap.put("MAC", data.getMac());
                        requestMap.put("IcDa", data.getTlvString());
                        Map<String, String> tlvMap = data.getTlvData();
                        // 卡序列号(5F34)补齐为三位
                        requestMap.put("ICCdSeq",
                                tlvMap != null && tlvMap.get("5F34") != null
                                        ? String.format("%03d",
                                                Integer.valueOf(tlvMap.get("5F34")))
                                        : null);
                        requestMap.put("55keyTag", data.getInfo());
                        sendDelayed(requestMap);
                    }

                    @Override
                    public final void onError(int errorCode, String msg) {
                        if (callback != null) {
                            callback.onFailed(0, msg.toString());
                        }
                    }

                });
    }

    /**
     * Code 94 goes straight to sendCurrentTrans with no MAC check. Any other code counts the
     * record as failed and moves on to the next one, so a rejected record does not end the batch.
     */
    @Override
    public final void codeErrorRsp(int requestId,
            Map<String, Object> resultMap) {
        String code = (String) resultMap.get("code");
        if ("94".equals(code)) {
            sendCurrentTrans();
        } else {
            failCount += 1;
            processNext();
        }
    }

    @Override
    public final void codeSuccessRsp(int requestId,
            Map<String, Object> resultMap) {
        // Both MAC fields must be present. TransServer.buildMacString builds the MAC input from
        // the whole reply and the terminal verifies it; MacCheckCallback continues to
        // sendCurrentTrans only on a true result, and an encoding failure reports 3000 and stops.
        String macRandC = (String) resultMap.get("MACrandCd");
        String mac = (String) resultMap.get("MAC");
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(macRandC)) {
            String macStr;
            try {
                macStr = TransServer.buildMacString(resultMap);
            } catch (UnsupportedEncodingException e) {
                if (callback != null) {
                    callback.onFailed(3000, e.toString());
                }
                return;
            }
            pbocController.checkMac(macRandC, mac, macStr,
                    new MacCheckCallback(this));
        } else {
            if (callback != null) {
                callback.onFailed(0, "MAC取值为空或者MACRandC取值为空");
            }
        }
    }

    /**
     * Network errors and timeouts end the run through onFailed rather than counting a failed
     * record and continuing.
     */
    @Override
    public final void httpErrorHappened(int requestId, VolleyError error) {
        if (callback != null) {
            callback.onFailed(0, "网络错误");
        }
    }

    /**
     * Delegates to the owning TransServer, so replies here get the same preprocessing as its
     * trades.
     */
    @Override
    public final boolean preProcessResponse(int requestId,
            Map<String, Object> resultMap) {
        return serverHost.preProcessResponse(requestId, resultMap);
    }

    @Override
    public final void timeoutResponse(int requestId) {
        if (callback != null) {
            callback.onFailed(0, "交易超时");
        }
    }

    /**
     * onFinished takes the failed count first, then the succeeded count; onProgress counts records
     * started, not finished.
     */
    public interface TransCallback {
        void onFinished(int failed, int succeeded);

        void onProgress(int doneCount, int totalCount);

        void onFailed(int errorCode, String message);
    }

}
