/*
 * Handles the device connection result for TransServer. On success it records the device address
 * and name in the session and advances TransServer to its next step; on failure it reports a
 * connection error.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.util.Logger;

/**
 * 连接设备的回调
 */
final class TransServerConnectHandler extends TradeListener {

    final TransServer transServer;

    /**
     * Instantiates TransServerConnectHandler.
     */
    TransServerConnectHandler(TransServer server) {
        transServer = server;
    }

    @Override
    public final void onConnectSuc() {

        // With a bound service, a fixed label is stored as both address and name; otherwise the
        // values saved in deviceStore are copied.
        if (MposController.getInstance(transServer.context).isServiceBound()) {
            SessionManager.getInstance().put("deviceAddress",
                    "UP-智能终端");
            SessionManager.getInstance().put("deviceName",
                    "UP-智能终端");
        } else {
            SessionManager.getInstance().put("deviceAddress",
                    transServer.deviceStore.getString("deviceAddress"));
            SessionManager.getInstance().put("deviceName",
                    transServer.deviceStore.getString("deviceName"));
        }

        transServer.nextStep();
    }

    @Override
    public final void onError(int error, String message) {
        Logger.info("TransServer", "controller.connect onError" + message);
        // The device's own code and message are only logged and replaced by 1001, which
        // lookupMessage maps to the no-connectable-device text.
        transServer.notifyError(1001, "连接设备出错", null);
    }
}
