/*
 * Handles the working-key download reply for TransServer. A successful reply's three keys are
 * passed to the device through disperseWorkingKey, and its mpasDtTm then sets the device clock.
 * The stored restart action runs and the static needParamsUpdate flag is cleared only after both
 * device steps succeed. A device error at either step goes to notifyError.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.util.TransactionUtils;

import java.util.Map;

/**
 * 下载工作密钥回调
 */
final class TransServerKeyHandler implements CodeCallback {

    final TransServer transServer;
    final TransServer.RestartAction restartAction;

    /**
     * Instantiates TransServerKeyHandler.
     */
    TransServerKeyHandler(TransServer server, TransServer.RestartAction action) {
        transServer = server;
        restartAction = action;
    }

    @Override
    public final void codeErrorRsp(int code, Map<String, Object> response) {

        // A server-side rejection is reported as 3000, with the reply's code and msg in the text
        // and the full reply attached.
        transServer.notifyError(3000, "报文失败,应答码:" + response.get("code") + ",错误描述" + response.get("msg"), response);
    }

    @Override
    public final void codeSuccessRsp(int code, Map<String, Object> response) {

        if (TransactionUtils.isSuccess(response)) {

            final String dateTime;

            String trackKey = (String) response.get("trackKey");
            String pinKey = (String) response.get("pinKey");
            String macKey = (String) response.get("macKey");
            dateTime = (String) response.get("mpasDtTm");

            // The clock is set only from the key-success callback, so a key failure leaves the
            // device time untouched.
            transServer.controller.disperseWorkingKey(trackKey, macKey, pinKey,
                    new TradeListener() {
                        @Override
                        public final void onDisperseWKSuc() {
                            transServer.controller.setTime(dateTime,
                                    new TradeListener() {
                                        @Override
                                        public final void onError(int error, String message) {
                                            transServer.notifyError(error, message, null);
                                        }

                                        @Override
                                        public final void onSetTimeSuc() {
                                            // runRestart runs before the flag is cleared, so
                                            // anything it checks synchronously still sees
                                            // needParamsUpdate as true.
                                            transServer.runRestart(restartAction);
                                            TransServer.needParamsUpdate = false;
                                        }
                                    });
                        }

                        @Override
                        public final void onError(int error, String message) {
                            transServer.notifyError(error, message, null);
                        }
                    });
        }
    }
}
