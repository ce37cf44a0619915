package com.unionpay.client.mpos.sdk.server;

import java.util.Map;

/**
 * 回调接口
 */
public interface TransCallback {

    /**
     * 返回结果
     *
     * @param resultData 返回结果.
     */
    void onSuccess(Map<String, String> resultData);

    /**
     * 出错回调
     *
     * @param code     错误码
     * @param message  对应错误信息
     * @param response 服务器返回信息,如果是服务器返回错误,该值为非空值
     */
    void onError(int code, String message, Map<String, Object> response);

    /**
     * 进度通知
     *
     * @param text 进度信息
     */
    void notifyProcess(String text);
}
