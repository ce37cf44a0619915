/*
 * Once the device returns its current time, passes it to TransServer.sendPayConfirmRequest; a
 * device error goes to notifyError instead.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 时间设置
 */
final class TransServerSetTimeHandler extends TradeListener {

    final TransServer transServer;

    TransServerSetTimeHandler(TransServer server) {
        transServer = server;
    }

    @Override
    public final void onError(int error, String message) {
        transServer.notifyError(error, message, null);
    }

    @Override
    public final void onGetTimeSuc(String dtTime) {
        transServer.sendPayConfirmRequest(dtTime);
    }
}
