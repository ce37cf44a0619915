/*
 * Last step of device registration. Once the device has encrypted the user data, it sends the
 * registration request (id 2005) with the terminal serial number from the session, the device's
 * sequence and payload, and the earlier device time, and routes the reply to TransServer.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.command.result.SequencedResponse;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.util.Logger;

/**
 * 终端注册回调
 */
final class TransServerBindDeviceHandler extends TradeListener {

    /**
     * Reached through outer.transServer for both the network client and the error callback.
     */
    final TransServerTimeSyncHandler outer;
    /**
     * Device time obtained by TransServerTimeSyncHandler; it is sent unchanged with the
     * registration.
     */
    final String time;

    /**
     * Instantiates TransServerBindDeviceHandler.
     */
    TransServerBindDeviceHandler(TransServerTimeSyncHandler background, String dtTime) {
        outer = background;
        time = dtTime;
    }

    @Override
    public final void onEncryptUserSucc(SequencedResponse result) {

        Logger.info("TransServer", "bindDevice");
        NetworkRequest request = MposApi.getInstance().reportTerm
                (SessionManager.getInstance().getString("posSn"), result.getSequence(),
                        result.getPayload(), time).setRequestId(2005);
        outer.transServer.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), outer.transServer));
    }

    @Override
    public final void onError(int error, String message) {
        // Device errors go to TransServer with no server response attached.
        outer.transServer.notifyError(error, message, null);
    }
}
