/*
 * Reports the end of printing for TransServer: success completes the caller's TransCallback, and a
 * device error goes to notifyError.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 打印回调
 */
final class TransServerPrintHandler extends TradeListener {

    final TransServer transServer;

    /**
     * Instantiates TransServerPrintHandler.
     */
    TransServerPrintHandler(TransServer server) {
        transServer = server;
    }

    @Override
    public final void onError(int error, String message) {
        transServer.notifyError(error, message, null);
    }

    @Override
    public final void onPrintDataSuc() {
        // onSuccess receives null rather than an empty map.
        if (transServer.callback != null) {
            transServer.callback.onSuccess(null);
        }
    }
}
