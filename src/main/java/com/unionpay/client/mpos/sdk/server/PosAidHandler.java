/*
 * Receives the device's result for one AID payload loaded by CardTransClient: success moves the
 * client on to its next queued payload, and an error ends the run through the client's listener.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.command.result.EmptyResult;
import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * AID更新回调
 */
final class PosAidHandler extends TradeListener {

    final CardTransClient cardTransClient;

    /**
     * Instantiates PosAidHandler.
     */
    PosAidHandler(CardTransClient client) {
        cardTransClient = client;
    }

    @Override
    public final void onError(int error, String message) {
        if (cardTransClient.listener != null) {
            cardTransClient.listener.onFailure(error, message, null);
        }
    }

    @Override
    public final void onUpAIDSuc(EmptyResult result) {
        // For AID runs, the empty index makes sendNextPart pop pendingList instead.
        cardTransClient.sendNextPart("");
    }
}
