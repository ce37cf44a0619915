package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 获取设备时间后发送交易的回调
 */
final class TransServerSendTransHandler extends TradeListener {

    final TransServer transServer;

    /**
     * Instantiates TransServerSendTransHandler.
     */
    TransServerSendTransHandler(TransServer server) {
        transServer = server;
    }

    @Override
    public final void onError(int error, String message) {
        transServer.notifyError(error, message, null);
    }

    @Override
    public final void onGetTimeSuc(String dtTime) {
        // Progress text goes out before the send so the caller sees activity. The device time then
        // drives sendResultQueryRequest.
        if (transServer.callback != null) {
            transServer.callback.notifyProcess("发送交易中 ,请稍候...");
        }
        transServer.sendResultQueryRequest(dtTime);
    }
}
