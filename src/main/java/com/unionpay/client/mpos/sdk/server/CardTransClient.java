/*
 * Downloads terminal parameters from the server and loads them into the card reader, one request
 * at a time. start picks the first request from the action type. Each server reply comes back
 * through codeSuccessRsp, routed by its request id, and verifyAndDispatch has the device check the
 * reply's MAC before acting on it. A checked reply either adds payloads to pendingList or hands
 * one payload to the controller. The Pos*Handler classes then call back into sendNextPart or
 * sendCompletion. The completion reply ends the run with onComplete, while every failure branch
 * reports through onFailure and sends no further request.
 */
package com.unionpay.client.mpos.sdk.server;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 终端参数(CA/AID/非接参数)更新客户端
 */
public final class CardTransClient implements ApiCallbacks {

    private Context context;
    private String sessionId;
    /**
     * Per the inline comments: "0" is CA, "1" is AID, "2" is a one-shot non-contact refresh, and
     * "3"/"4" are a non-contact update in parts. Any other value takes the CA/AID path in start
     * and sendNextPart, but matches no branch for an IMS002 reply.
     */
    private String actionType;
    /**
     * Package-private so the Pos*Handler classes can report failures directly; when it is null,
     * every outcome is dropped.
     */
    ResultCallback listener;

    private HttpEngine network;
    private MposController controller;
    /**
     * Queue of payload strings collected from IMS001 replies and consumed front-first by
     * sendNextPart; it is only read for action types other than "2", "3" and "4".
     */
    private List<String> pendingList;

    /**
     * Instantiates CardTransClient.
     *
     * @param type     类型
     * @param callback 结果回调
     */
    public CardTransClient(Context context, String sessionId, String type, ResultCallback callback) {

        this.context = context;
        this.sessionId = sessionId;
        actionType = type;
        listener = callback;

        // The controller runs the device-side steps (MAC check, parameter loading) and the engine
        // sends HTTP requests; both are obtained per context.
        controller = MposController.getInstance(this.context);
        network = HttpEngine.getInstance(this.context);
        pendingList = new ArrayList<String>();
    }

    /**
     * Handles the replies to requests 3001 and 3002. MAC and MACrandCd must both be non-empty. The
     * MAC input is built from the whole reply and checked on the device asynchronously, so every
     * later step runs inside onCheckMacResult.
     */
    private void verifyAndDispatch(Map<String, Object> data) {

        final String randCd = (String) data.get("MACrandCd");
        String mac = (String) data.get("MAC");

        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(randCd)) {

            String macString;
            try {
                macString = TransServer.buildMacString(data);
            } catch (UnsupportedEncodingException e) {
                if (listener != null) {
                    // Code 3000 when the MAC input cannot be encoded; no device check is
                    // attempted.
                    listener.onFailure(3000, e.toString(), null);
                }
                return;
            }

            controller.checkMac(randCd, mac, macString, new TradeListener() {
                @Override
                public final void onCheckMacResult(boolean result) {
                    Logger.debug("MAC校验:" + result);

                    if (result) {

                        String transId = (String) data.get("transid");
                        // IMS001 replies carry a batch of payloads to queue, plus the index of the
                        // next batch.
                        if ("IMS001".equals(transId)) {

                            // 分包索引，FF表示结束
                            String indexIc = (String) data.get("indexic");

                            JSONArray array = null;
                            try {
                                // A value that is not a JSONArray throws here and ends the run
                                // with code 0; a missing value leaves array null, so nothing is
                                // queued and the index logic below still runs.
                                array = (JSONArray) data.get("PosResP");
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onFailure(0, e.toString(), null);
                                }
                                return;
                            }
                            String item;
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        item = array.getString(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // An unreadable element is skipped rather than failing the
                                        // batch; empty strings are not queued either.
                                        continue;
                                    }
                                    if (!TextUtils.isEmpty(item)) {
                                        pendingList.add(item);
                                    }
                                }
                            }
                            // "FF" marks the last batch, so sending of the queued payloads starts.
                            // Any other index asks for the batch it names; for example, indexic
                            // "01" leads to fetchCardData("01").
                            if ("FF".equals(indexIc)) {
                                sendNextPart("");
                            } else {
                                fetchCardData(indexIc);
                            }
                        } else if ("IMS002".equals(transId)) {
                            // IMS002 replies answer a sendNextPart request and carry one payload
                            // in PosResPX, which is loaded according to actionType.
                            String posResPx = (String) data.get("PosResPX");
                            if ("0".equals(actionType)) { // CA

                                // On success the handler calls sendNextPart(""), which sends the
                                // next queued payload or, once pendingList is empty, the
                                // completion report.
                                controller.upgradeCA(posResPx, new PosCasHandler(CardTransClient.this));
                            } else if ("1".equals(actionType)) { // AID

                                controller.upgradeAid(posResPx, new PosAidHandler(CardTransClient.this));
                            } else if ("2".equals(actionType)) { // 刷新非接参数

                                // One-shot refresh: the handler goes straight to sendCompletion
                                // once the device accepts the payload.
                                controller.updateNoTouchPara(posResPx,
                                        new PosNoTouchHandler(CardTransClient.this));
                            } else if ("3".equals(actionType) || "4".equals(actionType)) { // 分包更新非接参数

                                String indexIc = (String) data.get("indexic");
                                // When indexic is "FF", this reply's PosResPX is not loaded. For
                                // any other index, including null, the payload is loaded and the
                                // index is echoed in the next sendNextPart request.
                                if (indexIc != null && indexIc.equals("FF")) { // FF结束

                                    sendCompletion();
                                } else { // 继续获取

                                    controller.updateNoTouchPara(posResPx,
                                            new PosNoTouchIndexHandler(CardTransClient.this, indexIc));
                                }
                            }
                        }
                    } else {

                        if (listener != null) {
                            // 3003 is the code ServerException.lookupMessage maps to its
                            // terminal-MAC-failure text.
                            listener.onFailure(3003, "终端验交易MAC失败", null);
                        }
                    }
                }

                @Override
                public final void onError(int error, String message) {
                    if (listener != null) {
                        listener.onFailure(error, message, null);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onFailure(0, "MAC取值为空或者MACRandC取值为空", null);
            }
        }
    }

    /**
     * Sends the final report under id 3003; its successful reply is what triggers onComplete.
     */
    final void sendCompletion() {
        NetworkRequest request = MposApi.getInstance().reportSignOff(sessionId, actionType);
        request.setRequestId(3003);
        network.sendRequest(request, new ApiRequest(request.getRequestId(), this));
    }

    /**
     * Sends the next request under id 3002. Type "2" sends no index and types "3"/"4" send the
     * given index. Every other type pops the head of pendingList: with two queued payloads, the
     * first two calls send them and the third call finds the list empty and sends the completion
     * report instead.
     */
    final synchronized void sendNextPart(String indexIc) {

        NetworkRequest request;
        if ("2".equals(actionType)) {
            request = MposApi.getInstance().reportSignResultPx(sessionId, actionType, null);
        } else if ("3".equals(actionType)
                || "4".equals(actionType)) {
            request = MposApi.getInstance().reportSignResultPx(sessionId, actionType, indexIc);
        } else {
            if (pendingList.size() == 0) {
                sendCompletion();
                return;
            } else {
                String comand = pendingList.remove(0);
                request = MposApi.getInstance()
                        .reportSignResultPx(sessionId, actionType, comand);
            }
        }
        request.setRequestId(3002);
        network.sendRequest(request, new ApiRequest(request.getRequestId(), this));
    }

    /**
     * start
     */
    public final void start() {

        // start is the entry point; each later request is issued from a reply or a device
        // callback.
        if ("2".equals(actionType)) { // 刷新非接参数

            sendNextPart("");
        } else if ("3".equals(actionType) || "4".equals(actionType)) { // 分包更新非接参数

            // The part-wise update starts at index "000".
            sendNextPart("000");
        } else { // CA-AID

            // The CA/AID download starts by asking for batch "00".
            String indexIc = "00";
            fetchCardData(indexIc);
        }
    }

    /**
     * fetch card data
     */
    public final synchronized void fetchCardData(String indexIc) {

        // Requests the payload batch at indexIc under id 3001; the reply is handled as IMS001.
        NetworkRequest request = MposApi.getInstance()
                .reportSignResult(sessionId, actionType, indexIc);
        request.setRequestId(3001);
        network.sendRequest(request, new ApiRequest(request.getRequestId(), this));
    }

    @Override
    public final void codeErrorRsp(int code, Map<String, Object> response) {
        // The server's code and msg are combined into the text, and the raw reply is passed on so
        // the caller can inspect it.
        String msg = "应答码:" + TransactionUtils.getCode(response) + "错误原因:" +
                (TransactionUtils.getMsg(response));
        if (listener != null) {
            listener.onFailure(0, msg, response);
        }
    }

    @Override
    public final void codeSuccessRsp(int code, Map<String, Object> response) {

        // 3001 and 3002 both go through MAC verification, and transid in the body decides the
        // branch; ids other than the three used here are ignored.
        if (code == 3001) {
            verifyAndDispatch(response);
        } else if (code == 3002) {
            verifyAndDispatch(response);
        } else if (code == 3003) {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    @Override
    public final void httpErrorHappened(int code, VolleyError error) {
        // Network errors and timeouts both report code 0 with no response body.
        if (listener != null) {
            listener.onFailure(0, "网络错误", null);
        }
    }

    @Override
    public final boolean preProcessResponse(int code, Map<String, Object> response) {
        // Every response is accepted regardless of request id or content.
        return true;
    }

    @Override
    public final void timeoutResponse(int code) {
        if (listener != null) {
            listener.onFailure(0, "交易超时", null);
        }
    }

    /**
     * callback for result
     */
    public interface ResultCallback {

        /**
         * 更新成功
         */
        void onComplete();

        /**
         * 失败回调
         *
         * @param error    错误码
         * @param message  错误描述
         * @param response 应答数据
         */
        void onFailure(int error, String message, Map<String, Object> response);
    }
}
