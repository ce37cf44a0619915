/*
 * Holds user-facing Chinese texts as public static String fields that callers read directly by
 * name. The fields are not final, so any code may replace a text at runtime, and every later
 * reader in the process sees the change. Several texts repeat: MESSAGE_03 and MESSAGE_04 share one
 * text, MESSAGE_36 and MESSAGE_69 another, and each named field at the end copies a numbered one.
 * All of them are separate fields, so reassigning one leaves its twin unchanged.
 */
package com.unionpay.client.mpos.constant;

/**
 * UI 文案统一管理类
 * 
 * 使用方式: UiMessages.MESSAGE_01
 */
public final class UiMessages {

    // ==================== 通用提示信息 ====================

    public static String MESSAGE_01 = "服务器异常";

    public static String MESSAGE_02 = "登录中,请稍后...";

    public static String MESSAGE_03 = "用户名或密码为空";

    /**
     * Repeats MESSAGE_03's text, which says the user name or password is empty.
     */
    public static String MESSAGE_04 = "用户名或密码为空";

    public static String MESSAGE_05 = "用户名输入有误";

    public static String MESSAGE_06 = "";

    // ==================== 认证相关 ====================

    public static String MESSAGE_07 = "商户号长度不对，应为15位数字";

    /**
     * States the 18 digits-or-letters rule for an ID number only as text; no check in this class
     * enforces it, nor the lengths in MESSAGE_07 and MESSAGE_21.
     */
    public static String MESSAGE_08 = "身份证输入错误，应为18位数字或字母";

    public static String MESSAGE_09 = "手机号输入错误";

    public static String MESSAGE_10 = "请输入正确的手机号";

    public static String MESSAGE_11 = "短信验证码输入错误";

    public static String MESSAGE_12 = "请先获取短信验证码";

    public static String MESSAGE_13 = "发送成功";

    public static String MESSAGE_14 = "发送失败";

    public static String MESSAGE_15 = "原密码为空";

    public static String MESSAGE_16 = "密码为空";

    public static String MESSAGE_17 = "密码不一致!!!";

    public static String MESSAGE_18 = "注册成功";

    public static String MESSAGE_19 = "密码修改成功";

    public static String MESSAGE_20 = "密码设置成功";

    public static String MESSAGE_21 = "密码应该输入6-16位字母、数字或下划线";

    public static String MESSAGE_22 = "请阅读并同意用户协议";

    // ==================== 交易相关 ====================

    public static String MESSAGE_23 = "金额不能为0";

    public static String MESSAGE_24 = "金额超过额度";

    public static String MESSAGE_25 = "商品名称不能为空";

    public static String MESSAGE_26 = "商品金额应大于0";

    public static String MESSAGE_27 = "商品图片未添加";

    // ==================== 设备相关 ====================

    public static String MESSAGE_28 = "连接设备失败,请检查蓝牙是否启用";

    public static String MESSAGE_29 = "刷新";

    public static String MESSAGE_30 = "设备管理";

    public static String MESSAGE_31 = "请在mPOS上点击确认";

    public static String MESSAGE_32 = "确认绑定设备？";

    public static String MESSAGE_33 = "正在连接";

    public static String MESSAGE_34 = "管理";

    public static String MESSAGE_35 = "请先选择商品";

    public static String MESSAGE_36 = "保存";

    public static String MESSAGE_37 = "请输入正确的卡号";

    public static String MESSAGE_38 = "连接设备";

    public static String MESSAGE_39 = "请确保mPOS设备开启，并点确定尝试重新连接";

    public static String MESSAGE_40 = "查询成功";

    /**
     * Ends with a full-width colon and carries no value after it.
     */
    public static String MESSAGE_41 = "您的余额为：";

    // ==================== 入网认证相关 ====================

    public static String MESSAGE_42 = "姓名不正确";

    public static String MESSAGE_43 = "身份证不正确";

    public static String MESSAGE_44 = "身份证正面照未添加";

    public static String MESSAGE_45 = "身份证反面照未添加";

    public static String MESSAGE_46 = "商户名称不正确";

    public static String MESSAGE_47 = "商户地址不正确";

    public static String MESSAGE_48 = "未同意收单协议";

    public static String MESSAGE_49 = "银行卡号不正确";

    public static String MESSAGE_50 = "公司帐号不正确";

    public static String MESSAGE_51 = "公司户名不正确";

    public static String MESSAGE_52 = "下一步";

    public static String MESSAGE_53 = "申请提高额度";

    // ==================== 商品相关 ====================

    public static String MESSAGE_54 = "请点击右上角<font color=\"#20a8fc\">管理</font>添加商品";

    // ==================== 签名相关 ====================

    public static String MESSAGE_55 = "未检测到存储";

    public static String MESSAGE_56 = "请签名确认该交易";

    public static String MESSAGE_57 = "确认签名无误后请点击完成";

    public static String MESSAGE_58 = "蓝牙连接未打开，请开启蓝牙后再尝试";

    // ==================== 图案密码相关 ====================

    public static String MESSAGE_59 = "绘制解锁图案";

    public static String MESSAGE_60 = "再次绘制解锁图案";

    public static String MESSAGE_61 = "启用手势密码";

    public static String MESSAGE_62 = "关闭手势密码";

    // ==================== 说明相关 ====================

    public static String MESSAGE_63 = "已向收单机构提交入网材料、并获得mPOS入网商户号的用户，请在屏幕上方输入mPOS商户号和申请时填写的身份证。\n\n没有申请过mPOS入网商户号的用户，请在屏幕下方点击“立即开通新商户”。";

    // ==================== 收银员管理相关 ====================

    public static String MESSAGE_64 = "新增收银员信息成功";

    public static String MESSAGE_65 = "修改收银员信息成功";

    public static String MESSAGE_66 = "删除收银员信息成功";

    public static String MESSAGE_67 = "是否确认删除此收银员?";

    public static String MESSAGE_68 = "编辑";

    /**
     * Has the same "save" text as MESSAGE_36.
     */
    public static String MESSAGE_69 = "保存";

    public static String MESSAGE_70 = "收银员名称输入错误";

    public static String MESSAGE_71 = "收银员描述输入错误";

    public static String MESSAGE_72 = "没有卡信息";

    public static String MESSAGE_73 = "有卡信息";

    // ==================== 按名称引用 ====================
    // Named texts; each repeats the numbered message it matches, as separate fields.

    public static String SMS_SEND_SUCCESS = "发送成功";

    /**
     * Same text as MESSAGE_14, "send failed", held in its own field.
     */
    public static String SMS_SEND_FAILURE = "发送失败";

    /**
     * Copies MESSAGE_18 ("registration succeeded"), and the next two fields copy MESSAGE_19 and
     * MESSAGE_20.
     */
    public static String MESSAGE_REGISTER_SUCCESS = "注册成功";

    public static String MESSAGE_CHANGE_SUCCESS = "密码修改成功";

    public static String MESSAGE_RESET_SUCCESS = "密码设置成功";

    /**
     * Copies MESSAGE_61, and the field below copies MESSAGE_62; these are the gesture-password on
     * and off texts.
     */
    public static String MESSAGE_GESTURE_ON_SHOW = "启用手势密码";

    public static String MESSAGE_GESTURE_OFF_SHOW = "关闭手势密码";

    /**
     * Copies MESSAGE_55, the text shown when no storage is detected.
     */
    public static String SD_CARD_NOT_MOUNTED = "未检测到存储";

    /**
     * Copies MESSAGE_72, the text for having no card information.
     */
    public static String EMPTY_CARD_LIST = "没有卡信息";

}
