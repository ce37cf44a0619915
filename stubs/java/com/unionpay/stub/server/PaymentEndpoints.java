/*
 * The server stand-in's payment requests (see StubServer), sent by the void, FNT account,
 * withdrawal and transfer screens:
 * - trade/IMT009: a card's trades that can be voided (CardNoAft4, AppId 004 consumes, 018 wallet
 *   consumptions), the latest first, paged by lastTranTm: transLog, totalCount.
 * - trade/IMT014: the pay account of the user (AppId 007): mchntNm, mchntCode, today's recharges
 *   and pays (chargeNum, chargeAt, payNum, payAt) and what is left to pay (payLimitAt).
 * - trade/IMT024: what the merchant may withdraw (qryType 0; 1 also sends an SMS code to the
 *   user's phone): qkLimit, useDay, repayDate, chargeWay, phoneNm, orderNo, trPriKey and drawInfo,
 *   the ways to the settlement account (acctNo of the merchant data) by drawWay; no account, no
 *   drawInfo.
 * - trade/IMT025: the fee of a withdrawal (TranAmt, useDay, drawWay): qkCharge, chgDetl.
 * - trade/IMT026: a withdrawal of the order IMT024 gave, with the SMS code: recorded in
 *   ServerState.withdrawals, answered qkRst (amount, account, fee) and procInf.
 * - trade/IMT027: the withdrawal of an order (phoneNm, orderNo, trPriKey), as it was answered.
 * - trade/IMT029: today's withdrawals of the user, the latest first, paged by lastTranTm.
 * - trade/IMT034: checks the account a transfer goes to (cardNm) for a keyed terminal (posSn,
 *   tradeTime): holderName when the server knows the card's holder.
 * A trade belongs to its usrid, else to the user its terminal is bound to. The merchant may
 * withdraw its takings (consumes not voided) less what it withdrew. Amounts are fen, twelve digits.
 */
package com.unionpay.stub.server;

import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PaymentEndpoints {

    /** the SMS purpose of a withdrawal code */
    private static final String DRAW_SMS = "W";
    /** days a withdrawal is charged for, and how the fee is taken */
    private static final int USE_DAY = 1;
    private static final String CHARGE_WAY = "从提现金额中扣除";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PaymentEndpoints() {
    }

    static void register(StubServer server) {
        server.on("trade/IMT009", Access.LOGIN, PaymentEndpoints::voidableTrades);
        server.on("trade/IMT014", Access.LOGIN, PaymentEndpoints::payAccount);
        server.on("trade/IMT024", Access.LOGIN, PaymentEndpoints::drawInfo);
        server.on("trade/IMT025", Access.LOGIN, call -> {
            long amount = parse(call.get("TranAmt"));
            String drawWay = call.get("drawWay");
            if (amount <= 0 || !("0".equals(drawWay) || "1".equals(drawWay))) {
                return call.reply("13", "无效金额");
            }
            int days = (int) Math.max(1, parse(call.get("useDay")));
            JSONObject reply = call.reply("00", "查询成功");
            reply.put("qkCharge", String.format("%012d", fee(amount, drawWay, days)));
            reply.put("chgDetl", ("1".equals(drawWay) ? "费率0.50%,最低2.00元" : "费率0.10%/天,最低1.00元")
                    + ",计费" + days + "天");
            return reply;
        });
        server.on("trade/IMT026", Access.LOGIN, PaymentEndpoints::withdraw);
        server.on("trade/IMT027", Access.LOGIN, call -> {
            for (JSONObject w : call.state.withdrawals) {
                if (w.getString("orderNo").equals(call.get("orderNo"))
                        && w.getString("trPriKey").equals(call.get("trPriKey"))
                        && w.getString("usrid").equals(call.session.user.usrid)) {
                    JSONObject reply = call.reply(w.getString("code"), "查询成功");
                    reply.put("qkRst", w.getJSONArray("qkRst"));
                    reply.put("procInf", w.getString("procInf"));
                    return reply;
                }
            }
            return call.reply("25", "原交易不存在");
        });
        server.on("trade/IMT029", Access.LOGIN, PaymentEndpoints::todayWithdrawals);
        server.on("trade/IMT034", Access.LOGIN, call -> {
            String posSn = call.get("posSn");
            if (isEmpty(posSn) || call.state.terminal(posSn).macKey == null
                    || !String.valueOf(call.get("tradeTime")).matches("\\d{14}")) {
                return call.reply("05", "终端未下载密钥");
            }
            String pan = call.get("cardNm");
            if (pan == null || !pan.matches("\\d{13,19}")) {
                return call.reply("14", "无效卡号");
            }
            ServerState.Card card = call.state.card(pan);
            JSONObject reply = call.reply("00", "查询成功");
            if (card != null && !isEmpty(card.holder)) {
                reply.put("holderName", card.holder);
            }
            return reply;
        });
    }

    /** IMT009: the user's trades on cards ending CardNoAft4 that a void may take back. */
    private static JSONObject voidableTrades(Call call) throws Exception {
        String user = call.session.user.usrid;
        String last4 = call.body.optString("CardNoAft4");
        String transid = "018".equals(call.body.optString("AppId")) ? "IMT031" : "IMT002";
        List<ServerState.Trade> found = new ArrayList<>();
        for (ServerState.Trade trade : call.state.trades()) {
            if (transid.equals(trade.transid) && !trade.voided
                    && user.equals(HistoryEndpoints.owner(call, trade))
                    && last4.length() == 4 && trade.reply.optString("cardNm").endsWith(last4)) {
                found.add(trade);
            }
        }
        return HistoryEndpoints.transLog(call, found, (int) Math.max(1, parse(call.body.optString("pageCount"))),
                false);
    }

    /** IMT014: today's recharges (IMT011) and pays (IMT012) of the user, and the pay limit left. */
    private static JSONObject payAccount(Call call) throws Exception {
        ServerState.User user = call.session.user;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        long[] charge = new long[2];
        long[] pay = new long[2];
        for (ServerState.Trade trade : call.state.trades()) {
            long[] sum = "IMT011".equals(trade.transid) ? charge : "IMT012".equals(trade.transid) ? pay : null;
            if (sum != null && user.usrid.equals(HistoryEndpoints.owner(call, trade))
                    && HistoryEndpoints.transDtTm(trade).startsWith(today)) {
                sum[0]++;
                sum[1] += parse(trade.reply.optString("TranAmt"));
            }
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("mchntNm", user.merchant.getOrDefault("mchntNm", ""));
        reply.put("mchntCode", user.merchant.getOrDefault("mchntCode", ""));
        reply.put("chargeNum", String.valueOf(charge[0]));
        reply.put("chargeAt", String.format("%012d", charge[1]));
        reply.put("payNum", String.valueOf(pay[0]));
        reply.put("payAt", String.format("%012d", pay[1]));
        reply.put("payLimitAt", String.format("%012d", parse(user.merchant.get("payLimitAt"))));
        return reply;
    }

    /** IMT024: the amount open to withdraw and the pending order; qryType 1 sends the SMS code. */
    private static JSONObject drawInfo(Call call) throws Exception {
        ServerState.User user = call.session.user;
        String[] order = (String[]) call.session.data.get("drawOrder");
        if (order == null) {
            order = new String[] {new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                    + String.format("%06d", RANDOM.nextInt(1000000)), hex(8)};
            call.session.data.put("drawOrder", order);
        }
        JSONObject reply = call.reply("00", "查询成功");
        if ("1".equals(call.body.optString("qryType"))) {
            call.state.smsCodes.put(user.usrid, new ServerState.SmsCode(DRAW_SMS,
                    String.format("%06d", RANDOM.nextInt(1000000))));
            reply.put("msg", "验证码已发送");
        }
        String account = user.merchant.get("acctNo");
        reply.put("qkLimit", String.format("%012d", available(call)));
        reply.put("useDay", String.valueOf(USE_DAY));
        reply.put("repayDate", new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() + USE_DAY * 86400000L)));
        reply.put("chargeWay", CHARGE_WAY);
        reply.put("phoneNm", user.usrid);
        reply.put("orderNo", order[0]);
        reply.put("trPriKey", order[1]);
        if (!isEmpty(account)) {
            String tail = account.substring(Math.max(0, account.length() - 4));
            reply.put("drawInfo", new JSONObject().put("1", "实时到账 尾号" + tail).put("0", "次日到账 尾号" + tail));
        }
        return reply;
    }

    /** IMT026: the pending order, the SMS code to the user's phone, an amount within the limit. */
    private static JSONObject withdraw(Call call) throws Exception {
        ServerState.User user = call.session.user;
        String[] order = (String[]) call.session.data.get("drawOrder");
        if (order == null || !order[0].equals(call.get("orderNo")) || !order[1].equals(call.get("trPriKey"))) {
            return call.reply("25", "提现订单不存在");
        }
        ServerState.SmsCode sent = call.state.smsCodes.get(user.usrid);
        if (sent == null || !DRAW_SMS.equals(sent.smType) || !sent.code.equals(call.get("mobileCode"))
                || !user.usrid.equals(call.get("phoneNm"))) {
            return call.reply("04", "验证码错误");
        }
        long amount = parse(call.get("TranAmt"));
        String drawWay = call.get("drawWay");
        String account = user.merchant.get("acctNo");
        if (amount <= 0 || isEmpty(account) || !("0".equals(drawWay) || "1".equals(drawWay))) {
            return call.reply("13", "无效金额");
        }
        if (amount > available(call)) {
            return call.reply("61", "超出可提现额度");
        }
        long fee = fee(amount, drawWay, USE_DAY);
        call.state.smsCodes.remove(user.usrid);
        call.session.data.remove("drawOrder");
        JSONArray result = new JSONArray().put("提现金额:" + yuan(amount) + "元").put("收款账户:" + account)
                .put("手续费:" + yuan(fee) + "元");
        String procInf = "1".equals(drawWay) ? "预计2小时内到账" : "预计下一工作日到账";
        call.state.withdrawals.add(new JSONObject().put("usrid", user.usrid)
                .put("transDtTm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .put("TranAmt", String.format("%012d", amount)).put("fee", String.format("%012d", fee))
                .put("drawWay", drawWay).put("orderNo", order[0]).put("trPriKey", order[1])
                .put("code", "00").put("qkRst", result).put("procInf", procInf));
        JSONObject reply = call.reply("00", "提现申请已提交");
        reply.put("qkRst", result);
        reply.put("procInf", procInf);
        return reply;
    }

    /** IMT029: the user's withdrawals of today before lastTranTm, pageCount at most. */
    private static JSONObject todayWithdrawals(Call call) throws Exception {
        String user = call.session.user.usrid;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String cursor = HistoryEndpoints.cursor(call);
        int pageCount = (int) Math.max(1, parse(call.body.optString("pageCount")));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject w : call.state.withdrawals) {
            if (w.getString("usrid").equals(user) && w.getString("transDtTm").startsWith(today)) {
                found.add(0, w);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject w : found) {
            if (page.length() < pageCount && w.getString("transDtTm").compareTo(cursor) < 0) {
                page.put(new JSONObject().put("transDtTm", w.getString("transDtTm"))
                        .put("code", w.getString("code")).put("qkRst", w.getJSONArray("qkRst")));
            }
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("transLog", page);
        reply.put("totalCount", String.format("%04d", found.size()));
        return reply;
    }

    /** The user's consumes not voided, less its withdrawals. */
    private static long available(Call call) throws Exception {
        String user = call.session.user.usrid;
        long sum = 0;
        for (ServerState.Trade trade : call.state.trades()) {
            if ("IMT002".equals(trade.transid) && !trade.voided && user.equals(HistoryEndpoints.owner(call, trade))) {
                sum += parse(trade.reply.optString("TranAmt"));
            }
        }
        for (JSONObject w : call.state.withdrawals) {
            if (w.getString("usrid").equals(user)) {
                sum -= parse(w.getString("TranAmt"));
            }
        }
        return Math.max(0, sum);
    }

    /** drawWay 1 (at once) 0.5%, at least 2.00; 0 (next day) 0.1% a day, at least 1.00. */
    private static long fee(long amount, String drawWay, int days) {
        return "1".equals(drawWay) ? Math.max(200, (amount * 50 + 9999) / 10000)
                : Math.max(100, (amount * 10 * days + 9999) / 10000);
    }

    private static String yuan(long fen) {
        return BigDecimal.valueOf(fen).movePointLeft(2).toPlainString();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return XDesCipher.toHex(b);
    }

    private static long parse(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
