package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.util.Logger;

/**
 * Continues the upload only when the terminal accepts the reply MAC; a false result is only
 * logged.
 */
final class MacCheckCallback extends TradeListener {

    final OfflineTransUploader uploader;

    MacCheckCallback(OfflineTransUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void onCheckMacResult(boolean result) {
        Logger.log("MAC校验:" + result);
        if (result) {
            uploader.sendCurrentTrans();
        }
    }

    @Override
    public final void onError(int eCode, String message) {
        if (uploader.callback != null) {
            uploader.callback.onFailed(eCode, message);
        }
    }

}
