/*
 * The server stand-in's merchant requests (see StubServer), sent by the merchant screens:
 * - merchant/IMT010 opens a merchant for the signed-in user from the verification form
 *   (mchntNm, busCertNo for a firm; corpName, corpIDCard, acctNo): the fields go into the user's
 *   merchant data with a new fifteen-digit mchntCode, and collection opens (the first bit of
 *   UsrBussBmp). Reply: mchntCode and the limits of the merchant data (dDayAddLmt, ...).
 * - merchant/IMU015 binds the signed-in user to an existing merchant: rMchntCode and rCoIDCard
 *   must match a merchant some user holds. The user takes that merchant's data, business bitmap
 *   and fees. Reply: UsrBussBmp, RealPayFee, PrepaidFee, fmrMaxAt.
 * Codes: 00 done, 02 a field missing, 03 merchant code and ID card match no merchant,
 * 04 the user already has a merchant.
 */
package com.unionpay.stub.server;

import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.security.SecureRandom;

import org.json.JSONObject;

final class MerchantEndpoints {

    private static final String[] OPEN_FIELDS = {"corpName", "corpIDCard", "acctNo"};
    private static final String[] FIRM_FIELDS = {"mchntNm", "busCertNo"};
    private static final String[] LIMITS = {"cTrAtLmt", "CDayAddLmt", "CMonAddLmt", "dTrAtLmt",
            "dDayAddLmt", "dMonAddLmt"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private MerchantEndpoints() {
    }

    static void register(StubServer server) {
        server.on("merchant/IMT010", Access.LOGIN, MerchantEndpoints::openMerchant);
        server.on("merchant/IMU015", Access.LOGIN, MerchantEndpoints::bindMerchant);
    }

    private static JSONObject openMerchant(Call call) throws Exception {
        ServerState.User user = call.session.user;
        if (user.merchant.containsKey("mchntCode")) {
            return call.reply("04", "该用户已开通商户");
        }
        for (String field : OPEN_FIELDS) {
            if (isEmpty(call.get(field))) {
                return call.reply("02", "认证资料不完整");
            }
        }
        for (String field : OPEN_FIELDS) {
            user.merchant.put(field, call.get(field));
        }
        for (String field : FIRM_FIELDS) {
            if (!isEmpty(call.get(field))) {
                user.merchant.put(field, call.get(field));
            }
        }
        user.merchant.put("mchntCode", String.format("898%012d",
                Math.floorMod(RANDOM.nextLong(), 1000000000000L)));
        user.usrBussBmp = "1" + user.usrBussBmp.substring(1);
        JSONObject reply = call.reply("00", "开通成功");
        reply.put("mchntCode", user.merchant.get("mchntCode"));
        for (String limit : LIMITS) {
            reply.put(limit, user.merchant.get(limit));
        }
        return reply;
    }

    private static JSONObject bindMerchant(Call call) throws Exception {
        String code = call.get("rMchntCode");
        String idCard = call.get("rCoIDCard");
        if (isEmpty(code) || isEmpty(idCard)) {
            return call.reply("02", "请输入商户号和身份证号");
        }
        ServerState.User user = call.session.user;
        ServerState.User owner = call.state.merchantOwner(code);
        if (owner == null || !idCard.equalsIgnoreCase(owner.merchant.get("corpIDCard"))) {
            return call.reply("03", "商户号或身份证号不正确");
        }
        if (owner != user) {
            user.merchant.putAll(owner.merchant);
            user.usrBussBmp = owner.usrBussBmp;
            user.realPayFee = owner.realPayFee;
            user.prepaidFee = owner.prepaidFee;
            user.fmrMaxAt = owner.fmrMaxAt;
        }
        return UserEndpoints.business(call.reply("00", "绑定成功"), user);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
