package com.unionpay.client.mpos.sdk.server;

import java.util.ArrayList;

/**
 * IC卡数据标签列表
 */
final class TransServerTagList extends ArrayList<String> {

    final TransServer transServer;

    /**
     * Instantiates TransServerTagList.
     */
    TransServerTagList(TransServer server) {
        transServer = server;
        // The list holds tag names only, as hex strings; no tag values are stored here.
        add("9F33");// 终端能力
        add("95");// 终端验证结果
        add("9F37");// 不可预知数
        add("9F1E");// 接口设备(IFD)序列号
        add("9F10");// 发卡行应用数据
        add("9F26");//应用密文
        add("9F36");// 应用交易计数器
        add("82");// 应用交互特征
        add("DF31");// 脚本执行结果
        add("9F1A");// 终端国家代码
        add("9A");//交易日期
    }

}
