package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.util.Logger;

/**
 * Continues the upload only when the terminal accepts the reply MAC; a false result ends the run
 * with 3003, as a trade's rejected reply MAC does.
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
        } else if (uploader.callback != null) {
            uploader.callback.onFailed(3003, "终端验交易MAC失败");
        }
    }

    @Override
    public final void onError(int eCode, String message) {
        if (uploader.callback != null) {
            uploader.callback.onFailed(eCode, message);
        }
    }

}
