/*
 * Receives the device's result of a one-shot non-contact parameter load: success sends the
 * completion report, and an error goes to the client's listener.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 非接更新
 */
final class PosNoTouchHandler extends TradeListener {

    final CardTransClient cardTransClient;

    /**
     * Instantiates PosNoTouchHandler.
     */
    PosNoTouchHandler(CardTransClient client) {
        cardTransClient = client;
    }

    @Override
    public final void onError(int error, String message) {
        if (cardTransClient.listener != null) {
            cardTransClient.listener.onFailure(error, message, null);
        }
    }

    @Override
    public final void onUpdNoTouchParaSuc() {
        // A one-shot refresh has no further parts, so success goes straight to completion.
        cardTransClient.sendCompletion();
    }
}
