/*
 * Maps numeric error codes to fixed Chinese messages, using one table per thousand range: 1xxx for
 * device, 2xxx for transaction and 3xxx for session errors.
 */
package com.unionpay.client.mpos.sdk.server;

import java.util.HashMap;

/**
 * 服务异常类
 */
public final class ServerException extends Exception {

    /**
     * 设备相关错误
     */
    private static HashMap<Integer, String> deviceErrors = new HashMap<Integer, String>() {
        {
            put(1001, "没有可连接的设备");
            put(1002, "连接失败");
            put(1003, "卡片认证失败");
            put(1004, "设备可选更新");
            put(1005, "设 备强制更新");
        }
    };

    /**
     * 交易相关错误
     */
    private static HashMap<Integer, String> transErrors = new HashMap<Integer, String>() {
        {
            put(2001, "交易超时");
        }
    };

    /**
     * 会话相关错误
     */
    private static HashMap<Integer, String> sessionErrors = new HashMap<Integer, String>() {
        {
            put(3001, "会话超时");
            put(3002, "输密错误次数超限");
            put(3003, "终端验MAC失败");
            put(3004, "执行二次授权指令失败");
            put(3005, "交易超时,应答返回98");
        }
    };

    /**
     * 根据错误码查询错误信息
     *
     * @param error 错误码
     * @return 错误信息，未找到时为null
     */
    public static String lookupMessage(int error) {
        String message = null;

        // Codes below 1000, negatives included, always give null.
        if (error >= 1000) {
            // Rounds down to the thousand to pick a table. For example, 3003 - 3 = 3000 selects
            // the session table and its MAC-failure text. 2500 selects the transaction table but
            // has no entry, so it gives null. 4001 gives 4000, which matches no table and also
            // gives null.
            int code = error - error % 1000;

            if (code == 1000) {
                message = deviceErrors.get(error);
            } else if (code == 2000) {
                message = transErrors.get(error);
            } else if (code == 3000) {
                message = sessionErrors.get(error);
            }
        }

        return message;
    }
}
