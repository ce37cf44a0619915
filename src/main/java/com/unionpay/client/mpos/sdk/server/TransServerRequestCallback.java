/*
 * ApiRequest that carries only a request id and the TransServer it belongs to; it adds no
 * behaviour of its own.
 */
package com.unionpay.client.mpos.sdk.server;

import com.unionpay.client.mpos.network.ApiRequest;

/**
 * HTTP请求回调
 */
final class TransServerRequestCallback extends ApiRequest {

    final TransServer transServer;

    /**
     * Instantiates TransServerRequestCallback.
     */
    TransServerRequestCallback(TransServer server, int requestId) {
        super(requestId);
        transServer = server;
    }
}
