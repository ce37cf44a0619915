/*
 * First of two chained device callbacks for registration. With the device time in hand, it asks
 * the device to encrypt the user name and info. The time passes to TransServerBindDeviceHandler,
 * which sends the registration once encryption succeeds.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;

/**
 * 获取设备时间后加密用户信息的回调
 */
final class TransServerTimeSyncHandler extends TradeListener {

    final TransServer transServer;
    final String userName;
    /**
     * Held unchanged until the device time arrives.
     */
    final String userInfo;

    /**
     * Instantiates TransServerTimeSyncHandler.
     */
    TransServerTimeSyncHandler(TransServer server, String output, String value) {
        transServer = server;
        userName = output;
        userInfo = value;
    }

    @Override
    public final void onError(int error, String message) {
        transServer.notifyError(error, message, null);
    }

    @Override
    public final void onGetTimeSuc(String dtTime) {

        transServer.controller.encryptUser(userName, userInfo,
                new TransServerBindDeviceHandler(this, dtTime));
    }
}
