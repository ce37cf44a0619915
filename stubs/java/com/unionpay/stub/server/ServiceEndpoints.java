/*
 * The server stand-in's account and service requests (see StubServer), sent by the Cordova
 * pages' plugins and by the account screens:
 * - SMS codes: user/IMU001 sends a random six-digit code for (phoneNm, smType) and keeps it as
 *   the last code of that phone (ServerState.smsCodes: what the phone's owner reads); user/IMU002
 *   checks it; IMU003, IMU007 and IMU016 check it again and use it up. smType "1" register (the
 *   phone must be new), "2" reset password (the phone must be a user), "4" change phone (signed
 *   in; the new phone must be new); any other type (clerks) gets its code without a rule.
 * - accounts: user/IMU003 register, IMU006 change password (signed in), IMU007 reset password,
 *   IMU016 change phone (signed in: phoneNm the new phone, password the SMS code sent to it,
 *   oldPass the login password; the sign-in ends).
 * - service: trade/IMA012 system messages, trade/IMT019 the trade summary (userCount: per day of
 *   the signed-in user's recorded trades, voids left out, {date yyyyMMdd, count, amount in fen}),
 *   merchant/reqBankList bank search, trade/IMU008 the merchant's data and limits (any
 *   bussType), user/IMU017 service info, merchant/IMU009 merchant update (the fields sent are
 *   stored), user/IMU00X the app entry (ServerState.apps) for AppId.
 * Codes: 00 done, 01 wrong password, 02 a field missing, 03 phone registered or unknown,
 * 04 wrong SMS code.
 */
package com.unionpay.stub.server;

import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceEndpoints {

    /** The fields buildCommonParams adds to every body: not merchant data. */
    private static final Set<String> COMMON = new HashSet<>(Arrays.asList("longitude", "latitude",
            "posiGetTm", "MposSVer", "MposHVer", "MposPdt", "MposDcTp", "JoinCd", "ProgVer",
            "bootVer", "coreVer", "driverVer", "otherVer", "LogoVer", "BasetaInf", "timeZone",
            "usedMem", "freeMem", "batryPower", "netwkType", "SSID", "phoneIP", "phoneDNS",
            "mposHPara"));
    private static final SecureRandom RANDOM = new SecureRandom();

    private ServiceEndpoints() {
    }

    static void register(StubServer server) {
        server.on("user/IMU001", Access.SESSION, ServiceEndpoints::sendSmsCode);
        server.on("user/IMU002", Access.SESSION, call -> {
            if (!codeMatches(call, call.get("phoneNm"), call.get("mobileCode"))) {
                return call.reply("04", "验证码错误");
            }
            return call.reply("00", "验证成功");
        });
        server.on("user/IMU003", Access.SESSION, ServiceEndpoints::registerUser);
        server.on("user/IMU006", Access.LOGIN, call -> {
            ServerState.User user = call.session.user;
            if (!user.password.equals(call.get("oldPass"))) {
                return call.reply("01", "原密码错误");
            }
            if (isEmpty(call.get("newPass"))) {
                return call.reply("02", "请输入新密码");
            }
            user.password = call.get("newPass");
            return call.reply("00", "密码修改成功");
        });
        server.on("user/IMU007", Access.SESSION, call -> {
            String usrid = call.get("usrid");
            ServerState.User user = call.state.user(usrid);
            if (!codeMatches(call, usrid, call.get("mobileCode"))) {
                return call.reply("04", "验证码错误");
            }
            if (user == null) {
                return call.reply("03", "该手机号未注册");
            }
            if (isEmpty(call.get("newPass"))) {
                return call.reply("02", "请输入新密码");
            }
            user.password = call.get("newPass");
            call.state.smsCodes.remove(usrid);
            return call.reply("00", "密码重置成功");
        });
        server.on("user/IMU016", Access.LOGIN, ServiceEndpoints::changePhone);
        server.on("trade/IMA012", Access.LOGIN, ServiceEndpoints::messages);
        server.on("trade/IMT019", Access.LOGIN, ServiceEndpoints::tradeSummary);
        server.on("merchant/reqBankList", Access.LOGIN, ServiceEndpoints::banks);
        server.on("trade/IMU008", Access.LOGIN, call -> {
            ServerState.User user = call.session.user;
            JSONObject reply = call.reply("00", "查询成功");
            for (Map.Entry<String, String> field : user.merchant.entrySet()) {
                reply.put(field.getKey(), field.getValue());
            }
            reply.put("usrLvl", user.usrLvl);
            reply.put("UsrBussBmp", user.usrBussBmp);
            reply.put("RealPayFee", user.realPayFee);
            reply.put("PrepaidFee", user.prepaidFee);
            return reply;
        });
        server.on("user/IMU017", Access.LOGIN, call -> {
            JSONObject reply = call.reply("00", "查询成功");
            reply.put("InsNm", call.session.user.insNm);
            reply.put("ServInfo", call.session.user.servInfo);
            return reply;
        });
        server.on("merchant/IMU009", Access.LOGIN, ServiceEndpoints::updateMerchant);
        server.on("user/IMU00X", Access.LOGIN, call -> {
            String appId = call.get("AppId");
            for (JSONObject app : call.state.apps) {
                if (app.optString("appId").equals(appId)) {
                    JSONObject reply = call.reply("00", "查询成功");
                    for (Iterator<String> keys = app.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        reply.put(key, app.get(key));
                    }
                    return reply;
                }
            }
            return call.reply("02", "应用不存在");
        });
    }

    private static JSONObject sendSmsCode(Call call) throws Exception {
        String phone = call.get("phoneNm");
        String smType = call.get("smType");
        if (isEmpty(phone) || isEmpty(smType)) {
            return call.reply("02", "请输入手机号");
        }
        boolean registered = call.state.user(phone) != null;
        if (("1".equals(smType) || "4".equals(smType)) && registered) {
            return call.reply("03", "该手机号已注册");
        }
        if ("2".equals(smType) && !registered) {
            return call.reply("03", "该手机号未注册");
        }
        if ("4".equals(smType) && call.session.user == null) {
            return call.reply("X5", "会话已失效，请重新登录");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        call.state.smsCodes.put(phone, new ServerState.SmsCode(smType, code));
        return call.reply("00", "验证码已发送");
    }

    /** The request's smType and code are those last sent to the phone. */
    private static boolean codeMatches(Call call, String phone, String code) {
        ServerState.SmsCode sent = phone == null ? null : call.state.smsCodes.get(phone);
        return sent != null && sent.code.equals(code) && sent.smType.equals(call.get("smType"));
    }

    private static JSONObject registerUser(Call call) throws Exception {
        String usrid = call.get("usrid");
        if (!codeMatches(call, usrid, call.get("mobileCode"))) {
            return call.reply("04", "验证码错误");
        }
        if (call.state.user(usrid) != null) {
            return call.reply("03", "该手机号已注册");
        }
        if (isEmpty(call.get("password"))) {
            return call.reply("02", "请输入密码");
        }
        ServerState.User user = call.state.addUser(usrid, call.get("password"));
        // a user of an existing merchant
        if ("1".equals(call.get("hasMchntCd")) && !isEmpty(call.get("rMchntCode"))) {
            user.merchant.put("mchntCode", call.get("rMchntCode"));
            if (!isEmpty(call.get("rCoIDCard"))) {
                user.merchant.put("corpIDCard", call.get("rCoIDCard"));
            }
        }
        call.state.smsCodes.remove(usrid);
        return call.reply("00", "注册成功");
    }

    private static JSONObject changePhone(Call call) throws Exception {
        ServerState.User user = call.session.user;
        String phone = call.get("phoneNm");
        if (!user.password.equals(call.get("oldPass"))) {
            return call.reply("01", "登录密码错误");
        }
        if (!codeMatches(call, phone, call.get("password"))) {
            return call.reply("04", "验证码错误");
        }
        if (call.state.user(phone) != null) {
            return call.reply("03", "该手机号已注册");
        }
        call.state.changeUsrid(user, phone);
        call.state.smsCodes.remove(phone);
        call.session.user = null;
        return call.reply("00", "修改成功");
    }

    /** Newest first, those before lastTranTm, pageCount at most; totalCount counts them all. */
    private static JSONObject messages(Call call) throws Exception {
        String before = call.get("lastTranTm");
        int pageCount;
        try {
            pageCount = Integer.parseInt(call.get("pageCount"));
        } catch (NumberFormatException e) {
            return call.reply("02", "分页参数错误");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : call.state.messages) {
            if (isEmpty(before) || message.optString("transDtTm").compareTo(before) < 0) {
                found.add(message);
            }
        }
        found.sort((a, b) -> b.optString("transDtTm").compareTo(a.optString("transDtTm")));
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("msgList", new JSONArray(found.subList(0, Math.min(pageCount, found.size()))));
        reply.put("totalCount", String.valueOf(found.size()));
        return reply;
    }

    private static JSONObject tradeSummary(Call call) throws Exception {
        TreeMap<String, long[]> days = new TreeMap<>();
        for (ServerState.Trade trade : call.state.trades()) {
            if (trade.voided || !call.session.user.usrid.equals(trade.usrid) || trade.tradeTime == null
                    || trade.tradeTime.length() < 8) {
                continue;
            }
            long[] day = days.computeIfAbsent(trade.tradeTime.substring(0, 8), d -> new long[2]);
            day[0]++;
            try {
                day[1] += Long.parseLong(trade.reply.optString("TranAmt", "0"));
            } catch (NumberFormatException e) {
                // a trade without an amount counts, adding nothing
            }
        }
        JSONArray userCount = new JSONArray();
        for (Map.Entry<String, long[]> day : days.entrySet()) {
            userCount.put(new JSONObject().put("date", day.getKey())
                    .put("count", String.valueOf(day.getValue()[0]))
                    .put("amount", String.format("%012d", day.getValue()[1])));
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("userCount", userCount);
        return reply;
    }

    /** Banks of the type banktp (any when empty) whose name holds keyword. */
    private static JSONObject banks(Call call) throws Exception {
        String type = call.get("banktp");
        String keyword = call.get("keyword");
        JSONArray list = new JSONArray();
        for (JSONObject bank : call.state.banks) {
            if ((isEmpty(type) || type.equals(bank.optString("banktp")))
                    && (isEmpty(keyword) || bank.optString("lname").contains(keyword))) {
                list.put(new JSONObject().put("bnkcode", bank.optString("bnkcode"))
                        .put("lname", bank.optString("lname")));
            }
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("bankList", list);
        return reply;
    }

    /**
     * Stores every field sent (not the common ones). A request carrying the account the reader
     * encrypted (acctNmNo, from the collection opening) opens collection: the first bit of
     * UsrBussBmp.
     */
    private static JSONObject updateMerchant(Call call) throws Exception {
        ServerState.User user = call.session.user;
        boolean opening = call.body.has("acctNmNo");
        if (opening && (isEmpty(call.get("acctNmNo")) || isEmpty(call.get("MACrandCd")))) {
            return call.reply("02", "账户信息不完整");
        }
        for (Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = call.get(key);
            if (!COMMON.contains(key) && !isEmpty(value)) {
                user.merchant.put(key, value);
            }
        }
        if (opening) {
            user.usrBussBmp = "1" + user.usrBussBmp.substring(1);
        }
        return UserEndpoints.business(call.reply("00", "提交成功"), user);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
