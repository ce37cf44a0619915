/*
 * Receives the device's result of loading one part of a part-wise non-contact update, and on
 * success requests the following part.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 非接更新
 */
final class PosNoTouchIndexHandler extends TradeListener {

    final CardTransClient cardTransClient;
    /**
     * Index from the reply whose payload was loaded; echoing it in the next request lets the
     * server send the following part.
     */
    final String indexIc;

    /**
     * Instantiates PosNoTouchIndexHandler.
     */
    PosNoTouchIndexHandler(CardTransClient client, String value) {
        cardTransClient = client;
        indexIc = value;
    }

    @Override
    public final void onError(int error, String message) {
        if (cardTransClient.listener != null) {
            cardTransClient.listener.onFailure(error, message, null);
        }
    }

    @Override
    public final void onUpdNoTouchParaSuc() {
        cardTransClient.sendNextPart(indexIc);
    }
}
