/*
 * Receives the device's result for one CA payload loaded by CardTransClient: success moves the
 * client on to its next queued payload, and an error ends the run through the client's listener.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.command.result.PlaceholderResult;
import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * CA更新回调
 */
final class PosCasHandler extends TradeListener {

    final CardTransClient cardTransClient;

    /**
     * Instantiates PosCasHandler.
     */
    PosCasHandler(CardTransClient client) {
        cardTransClient = client;
    }

    @Override
    public final void onError(int error, String message) {
        if (cardTransClient.listener != null) {
            cardTransClient.listener.onFailure(error, message, null);
        }
    }

    @Override
    public final void onUpCASuc(PlaceholderResult result) {
        // For CA runs, the empty index makes sendNextPart pop pendingList instead.
        cardTransClient.sendNextPart("");
    }
}
