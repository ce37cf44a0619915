/*
 * Once the device returns its current time, queries the server for a trade by reference using that
 * time, and routes the reply to TransServer under request id 0.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 获取设备时间后查询交易的回调
 */
final class TransServerQueryHandler extends TradeListener {

    final TransServer transServer;
    final String tradeRef;
    /**
     * tradeRef and refNo go in the first and third positions of queryTradeByRef, with the device
     * time between them.
     */
    final String refNo;

    /**
     * Instantiates TransServerQueryHandler.
     */
    TransServerQueryHandler(TransServer server, String ref, String ref2) {
        transServer = server;
        tradeRef = ref;
        refNo = ref2;
    }

    @Override
    public final void onError(int error, String message) {
        transServer.notifyError(error, message, null);
    }

    @Override
    public final void onGetTimeSuc(String nowTime) {
        // 查询
        HttpEngine engine = HttpEngine.getInstance(transServer.context);
        // The engine is looked up from the context on each call rather than taken from
        // TransServer.netClient.
        NetworkRequest request = MposApi.getInstance().queryTradeByRef
                (tradeRef, nowTime, refNo);
        request.setRequestId(0);
        engine.sendRequest(request, new ApiRequest(request.getRequestId(), transServer));
    }
}
