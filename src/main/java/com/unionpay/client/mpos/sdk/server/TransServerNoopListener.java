/*
 * Callback for OfflineTransUploader that ignores finish, failure and progress events and does not
 * keep the TransServer passed in.
 */
package com.unionpay.client.mpos.sdk.server;

/**
 * 无什么操作
 */
final class TransServerNoopListener implements OfflineTransUploader.TransCallback {

    /**
     * Instantiates TransServerNoopListener.
     */
    TransServerNoopListener(TransServer server) {
    }

    @Override
    public final void onFinished(int total, int current) {
    }

    @Override
    public final void onFailed(int error, String message) {
    }

    @Override
    public final void onProgress(int total, int current) {
    }
}
