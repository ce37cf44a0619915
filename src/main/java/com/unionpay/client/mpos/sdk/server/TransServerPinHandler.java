/*
 * Handles the PIN-entry result from the device for TransServer. Success merges the returned key
 * data into the shared TradeIcData and advances to the next step. An error is reported through
 * notifyError and then logged as an analytics event on the terminate page for the current trade
 * type, with the message as "msg".
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.command.result.StatusKeysResult;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 密码键盘回调
 */
final class TransServerPinHandler extends TradeListener {

    final TransServer transServer;
    final TradeIcData tradeIcData;

    /**
     * Instantiates TransServerPinHandler.
     */
    TransServerPinHandler(TransServer server, TradeIcData trandeIcData) {
        transServer = server;
        tradeIcData = trandeIcData;
    }

    @Override
    public final void onError(int error, String message) {
        transServer.notifyError(error, message, null);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msg", message);
        AnalyticsHelper.trackEventWithParams(transServer.context,
                AnalyticsHelper.getTerminatePage(transServer.tradeType),
                AnalyticsHelper.getTerminatePage(transServer.tradeType),
                params);
    }

    @Override
    public final void onInputPinSuc(StatusKeysResult result) {

        // Filled before nextStep so the following step works on the merged data.
        tradeIcData.fillFromTransExt(result);
        transServer.nextStep();
    }
}
