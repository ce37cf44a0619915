/*
 * The server stand-in's value-added card trades (see StubServer): trade/IMT018 (farmer cash
 * withdrawal), IMT011 (pay limit recharge), IMT012 (pay to a card) and IMT013 (its confirmation),
 * IMT035 (transfer) with IMT022 / IMT021 (a user's bound cards: list, bind or unbind), IMT030
 * (coupon or e-ticket query) and IMT031 (their consumption), IMT036 (e-cash load).
 *
 * Card requests are checked as TradeEndpoints checks them (the reader's MAC of tradeTime, the card
 * number in amtInfo, a known card, its PIN, the amount in IcDa 9F02 or amtTrack); the holder's
 * confirmation field (CredNumNm, inAcctEnc) gives the amount and the text the reader showed
 * (ReaderCrypto.readConfirmation). Trades are recorded with addTrade and answered signed
 * (DeviceEndpoints.signReply); with issuerLate they are made but answered 98.
 */
package com.unionpay.stub.server;

import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class ValueAddedEndpoints {

    /** transfer-out cards a user may bind (AppId 021) */
    private static final int MAX_TRANSFER_CARDS = 5;
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private ValueAddedEndpoints() {
    }

    static void register(StubServer server) {
        server.on("trade/IMT018", Access.SESSION, ValueAddedEndpoints::withdraw);
        server.on("trade/IMT011", Access.LOGIN, ValueAddedEndpoints::recharge);
        server.on("trade/IMT012", Access.LOGIN, ValueAddedEndpoints::pay);
        server.on("trade/IMT013", Access.LOGIN, ValueAddedEndpoints::payConfirm);
        server.on("trade/IMT035", Access.LOGIN, ValueAddedEndpoints::transfer);
        server.on("trade/IMT022", Access.LOGIN, ValueAddedEndpoints::cardList);
        server.on("trade/IMT021", Access.LOGIN, ValueAddedEndpoints::bindCard);
        server.on("trade/IMT030", Access.SESSION, ValueAddedEndpoints::valueAddedQuery);
        server.on("trade/IMT031", Access.SESSION, ValueAddedEndpoints::valueAddedConsume);
        server.on("trade/IMT036", Access.SESSION, ValueAddedEndpoints::load);
    }

    /** A card request that passed the checks, or the error reply. */
    private static final class CardRequest {
        ServerState.Terminal terminal;
        String pan;
        ServerState.Card card;
        /** the chip or swipe amount, else the confirmed one; null when the request has none */
        String amount;
        /** the amount the reader was given when it read the card (amtInfo) */
        String readAmount;
        /** amount and text the holder confirmed on the reader; null when not sent */
        String[] confirmed;
        JSONObject error;
    }

    private static CardRequest check(Call call, String confirmField) throws Exception {
        CardRequest r = new CardRequest();
        String posSn = call.get("posSn");
        r.terminal = isEmpty(posSn) ? null : call.state.terminal(posSn);
        if (r.terminal == null || r.terminal.macKey == null) {
            r.error = call.reply("05", "终端未下载密钥");
            return r;
        }
        String tradeTime = call.get("tradeTime");
        String random = call.get("MACrandCd");
        String mac = call.get("MAC");
        String amtInfo = call.get("amtInfo");
        if (isEmpty(tradeTime) || isEmpty(random) || isEmpty(mac) || isEmpty(amtInfo)) {
            r.error = call.reply("02", "交易信息不完整");
            return r;
        }
        byte[] expected = ReaderCrypto.mac(r.terminal.macKey, ReaderCrypto.hexToBytes(random),
                ReaderCrypto.hexToBytes(tradeTime));
        if (!ReaderCrypto.toHex(expected).equalsIgnoreCase(mac)) {
            r.error = call.reply("A0", "MAC校验错");
            return r;
        }
        String[] info = ReaderCrypto.readConfirmation(r.terminal.trackKey, ReaderCrypto.hexToBytes(amtInfo));
        r.readAmount = info[0];
        r.pan = info[1];
        r.card = call.state.card(r.pan);
        if (r.card == null) {
            r.error = call.reply("14", "无效卡号");
            return r;
        }
        String pinData = call.get("PINData");
        if (!isEmpty(pinData) && !Arrays.equals(ReaderCrypto.decrypt(r.terminal.pinKey,
                ReaderCrypto.hexToBytes(pinData)), ReaderCrypto.pinBlock(r.card.pin, r.pan))) {
            r.error = call.reply("55", "密码错误");
            return r;
        }
        r.amount = TradeEndpoints.cardAmount(call, r.terminal);
        String field = confirmField == null ? null : call.get(confirmField);
        if (!isEmpty(field)) {
            r.confirmed = ReaderCrypto.readConfirmation(r.terminal.trackKey, ReaderCrypto.hexToBytes(field));
            if (r.amount == null) {
                r.amount = r.confirmed[0];
            }
        }
        return r;
    }

    /** The approval of a checked request: recorded, signed, and answered (98 with issuerLate). */
    private static JSONObject approve(Call call, CardRequest r, String transid, JSONObject reply)
            throws Exception {
        int seq = SEQUENCE.incrementAndGet();
        Date now = new Date();
        reply.put("transid", transid);
        reply.put("AppId", call.body.optString("AppId"));
        reply.put("posSn", r.terminal.posSn);
        reply.put("tradeTime", call.get("tradeTime"));
        reply.put("cardNm", TradeEndpoints.mask(r.pan));
        if (r.amount != null) {
            reply.put("TranAmt", r.amount);
        }
        ServerState.User user = call.session.user;
        String[][] merchant = { {"mchntNm", TradeEndpoints.MCHNT_NM}, {"mchntCode", TradeEndpoints.MCHNT_CODE} };
        for (String[] field : merchant) {
            String held = user == null ? null : user.merchant.get(field[0]);
            reply.put(field[0], isEmpty(held) ? field[1] : held);
        }
        // "8" keeps these references apart from TradeEndpoints' ones (imRefNo: batch 000001, voucher 8xxxxx)
        reply.put("refNo", new SimpleDateFormat("HHmmss", Locale.US).format(now) + String.format("8%05d", seq));
        reply.put("imRefNo", String.format("0000018%05d", seq));
        reply.put("date", new SimpleDateFormat("MMdd", Locale.US).format(now));
        reply.put("Time", new SimpleDateFormat("HHmmss", Locale.US).format(now));
        DeviceEndpoints.signReply(reply, r.terminal.macKey);
        ServerState.Trade trade = call.state.addTrade(transid, call.body.optString("AppId"), r.terminal.posSn,
                call.get("tradeTime"), user == null ? null : user.usrid, new JSONObject(reply.toString()));
        trade.pan = r.pan;
        return call.state.issuerLate ? call.reply("98", "交易超时，请查询交易结果") : reply;
    }

    /** An error reply unless the card holds amount (fen); then it is taken. */
    private static JSONObject debit(Call call, CardRequest r) throws Exception {
        if (r.amount == null || Long.parseLong(r.amount) <= 0) {
            return call.reply("13", "无效金额");
        }
        if (r.card.balance < Long.parseLong(r.amount)) {
            return call.reply("51", "余额不足");
        }
        r.card.balance -= Long.parseLong(r.amount);
        return null;
    }

    /** IMT018: cash from the card, up to the user's farmer cash limit (fmrMaxAt). */
    private static JSONObject withdraw(Call call) throws Exception {
        CardRequest r = check(call, null);
        if (r.error != null) {
            return r.error;
        }
        ServerState.User user = call.session.user;
        if (r.amount != null && user != null && Long.parseLong(r.amount) > Long.parseLong(user.fmrMaxAt)) {
            return call.reply("61", "超出取款金额限制");
        }
        JSONObject error = debit(call, r);
        return error != null ? error : approve(call, r, "IMT018", call.reply("00", "交易成功"));
    }

    /** IMT011: the card pays; the user's pay limit (merchant payLimitAt) grows by the amount. */
    private static JSONObject recharge(Call call) throws Exception {
        CardRequest r = check(call, null);
        if (r.error != null) {
            return r.error;
        }
        JSONObject error = debit(call, r);
        if (error != null) {
            return error;
        }
        Map<String, String> merchant = call.session.user.merchant;
        long limit = parse(merchant.get("payLimitAt")) + Long.parseLong(r.amount);
        merchant.put("payLimitAt", String.format("%012d", limit));
        JSONObject reply = call.reply("00", "充值成功");
        reply.put("addLimit", r.amount);
        reply.put("payLimitAt", merchant.get("payLimitAt"));
        return approve(call, r, "IMT011", reply);
    }

    /**
     * IMT012: pays the confirmed amount to the swiped card out of the user's pay limit. The
     * confirmed text is the payee's ID number (digits, X or spaces) and name.
     */
    private static JSONObject pay(Call call) throws Exception {
        CardRequest r = check(call, "CredNumNm");
        if (r.error != null) {
            return r.error;
        }
        if (r.confirmed == null || parse(r.amount) <= 0) {
            return call.reply("13", "无效金额");
        }
        Map<String, String> merchant = call.session.user.merchant;
        long left = parse(merchant.get("payLimitAt")) - Long.parseLong(r.amount);
        if (left < 0) {
            return call.reply("61", "超出付款额度");
        }
        merchant.put("payLimitAt", String.format("%012d", left));
        r.card.balance += Long.parseLong(r.amount);
        String text = r.confirmed[1];
        int split = 0;
        while (split < text.length() && "0123456789Xx ".indexOf(text.charAt(split)) >= 0) {
            split++;
        }
        JSONObject reply = call.reply("00", "交易成功");
        reply.put("credenNo", text.substring(0, split).trim());
        reply.put("holderName", text.substring(split));
        reply.put("PayUse", call.body.optString("PayUse"));
        reply.put("payLimitAt", merchant.get("payLimitAt"));
        return approve(call, r, "IMT012", reply);
    }

    /** IMT013: the pay made at OrgTrKey on this terminal, answered as it was, signed anew. */
    private static JSONObject payConfirm(Call call) throws Exception {
        String posSn = call.get("posSn");
        ServerState.Terminal terminal = isEmpty(posSn) ? null : call.state.terminal(posSn);
        if (terminal == null || terminal.macKey == null) {
            return call.reply("05", "终端未下载密钥");
        }
        for (ServerState.Trade trade : call.state.trades()) {
            if ("IMT012".equals(trade.transid) && posSn.equals(trade.posSn)
                    && trade.tradeTime.equals(call.get("OrgTrKey"))) {
                JSONObject reply = new JSONObject(trade.reply.toString());
                reply.put("msg", "代付确认成功");
                DeviceEndpoints.signReply(reply, terminal.macKey);
                return reply;
            }
        }
        return call.reply("25", "原交易不存在");
    }

    /**
     * IMT035: from the swiped card to the confirmed account ("转入卡" + number). The swiped card
     * becomes one of the user's transfer-out cards; with five bound already the answer is N7.
     */
    private static JSONObject transfer(Call call) throws Exception {
        CardRequest r = check(call, "inAcctEnc");
        if (r.error != null) {
            return r.error;
        }
        String inAccount = r.confirmed == null ? "" : r.confirmed[1].replace("转入卡", "").trim();
        if (inAccount.isEmpty()) {
            return call.reply("02", "转入卡号为空");
        }
        List<String> cards = cards(call, "021");
        if (!cards.contains(r.pan) && cards.size() >= MAX_TRANSFER_CARDS) {
            return call.reply("N7", "该账户绑定的转出卡超过5张");
        }
        JSONObject error = debit(call, r);
        if (error != null) {
            return error;
        }
        if (!cards.contains(r.pan)) {
            cards.add(r.pan);
        }
        ServerState.Card to = call.state.card(inAccount);
        if (to != null) {
            to.balance += Long.parseLong(r.amount);
        }
        JSONObject reply = call.reply("00", "转账成功");
        reply.put("inAcctNo", TradeEndpoints.mask(inAccount));
        return approve(call, r, "IMT035", reply);
    }

    /** The signed-in user's bound cards of an AppId, made on first use. */
    private static List<String> cards(Call call, String appId) {
        return call.state.boundCards.computeIfAbsent(call.session.user.usrid + "/" + appId,
                key -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    /** IMT022: the user's bound cards of the AppId (007 pay-out, 021 transfer-out). */
    private static JSONObject cardList(Call call) throws Exception {
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("cardList", new JSONArray(cards(call, call.get("AppId"))));
        return reply;
    }

    /** IMT021: bndFlag 1 binds cardBndNo, 0 unbinds it. */
    private static JSONObject bindCard(Call call) throws Exception {
        String card = call.get("cardBndNo");
        String flag = call.get("bndFlag");
        if (isEmpty(card) || !("0".equals(flag) || "1".equals(flag))) {
            return call.reply("02", "绑卡信息不完整");
        }
        List<String> cards = cards(call, call.get("AppId"));
        if ("0".equals(flag)) {
            return cards.remove(card) ? call.reply("00", "解绑成功") : call.reply("25", "该卡未绑定");
        }
        if (cards.contains(card)) {
            return call.reply("94", "该卡已绑定");
        }
        if ("021".equals(call.get("AppId")) && cards.size() >= MAX_TRANSFER_CARDS) {
            return call.reply("N7", "该账户绑定的转出卡超过5张");
        }
        cards.add(card);
        return call.reply("00", "绑定成功");
    }

    /**
     * IMT030 (ValAddInf FFA044 CX): the card's coupons (FF9141 1A) or e-tickets (4A) in ValAddInf:
     * FFA056 how many, FFA057 each. The first coupon, FFA077 off (at most the purchase), is offered
     * on the purchase the reader was given (amtInfo): answered as TranAmt, with FFA077 and FFA078,
     * the amount left to pay, and kept as the coupon's TranAmt for IMT031.
     */
    private static JSONObject valueAddedQuery(Call call) throws Exception {
        CardRequest r = check(call, null);
        if (r.error != null) {
            return r.error;
        }
        JSONObject asked = call.body.optJSONObject("ValAddInf");
        String kind = asked == null ? "" : asked.optString("FF9141");
        if (!"CX".equals(asked == null ? null : asked.optString("FFA044"))
                || !("1A".equals(kind) || "4A".equals(kind))) {
            return call.reply("02", "查询信息不完整");
        }
        JSONObject reply = call.reply("00", "查询成功");
        JSONObject valAddInf = new JSONObject().put("FFA044", "CX").put("FF9141", kind);
        JSONArray items = new JSONArray();
        if ("1A".equals(kind)) {
            List<JSONObject> coupons = held(call.state.coupons, r.pan);
            for (JSONObject coupon : coupons) {
                items.put(new JSONObject().put("FFA045", coupon.optString("FFA045"))
                        .put("FFA049", coupon.optString("FFA049")));
            }
            if (!coupons.isEmpty()) {
                JSONObject first = coupons.get(0);
                long price = parse(r.readAmount);
                long off = Math.min(parse(first.optString("FFA077")), price);
                first.put("TranAmt", String.format("%012d", price));
                reply.put("TranAmt", String.format("%012d", price));
                valAddInf.put("FFA077", String.format("%012d", off));
                valAddInf.put("FFA078", String.format("%012d", price - off));
            }
        } else {
            for (JSONObject ticket : held(call.state.eTickets, r.pan)) {
                if (ticket.optInt("FFA076") > 0) {
                    items.put(new JSONObject(ticket.toString()));
                }
            }
        }
        valAddInf.put("FFA056", String.valueOf(items.length()));
        valAddInf.put("FFA057", items);
        reply.put("ValAddInf", valAddInf);
        reply.put("transid", "IMT030");
        reply.put("posSn", r.terminal.posSn);
        DeviceEndpoints.signReply(reply, r.terminal.macKey);
        return reply;
    }

    /**
     * IMT031 (FFA044 CD): AppId 015 pays the first coupon's FFA078 with the card (the chip amount
     * must be it) and uses the coupon; 016 takes FFA076 tickets of FFA057's FFA045 off the card.
     */
    private static JSONObject valueAddedConsume(Call call) throws Exception {
        CardRequest r = check(call, null);
        if (r.error != null) {
            return r.error;
        }
        JSONObject asked = call.body.optJSONObject("ValAddInf");
        if (asked == null || !"CD".equals(asked.optString("FFA044"))) {
            return call.reply("02", "消费信息不完整");
        }
        JSONObject reply = call.reply("00", "交易成功");
        if ("015".equals(call.get("AppId"))) {
            List<JSONObject> coupons = held(call.state.coupons, r.pan);
            if (coupons.isEmpty()) {
                return call.reply("25", "优惠券不存在");
            }
            JSONObject coupon = coupons.get(0);
            long price = parse(coupon.optString("TranAmt"));
            long off = Math.min(parse(coupon.optString("FFA077")), price);
            if (r.amount == null || Long.parseLong(r.amount) != price - off) {
                return call.reply("13", "金额与优惠不符");
            }
            JSONObject error = debit(call, r);
            if (error != null) {
                return error;
            }
            coupons.remove(coupon);
            reply.put("transType", "优惠券消费(CP SALE)");
            reply.put("ValAddInf", new JSONObject().put("FFA077", String.format("%012d", off))
                    .put("FFA078", String.format("%012d", price - off)));
        } else {
            JSONArray wanted = asked.optJSONArray("FFA057");
            JSONObject item = wanted == null ? null : wanted.optJSONObject(0);
            JSONObject ticket = null;
            for (JSONObject held : held(call.state.eTickets, r.pan)) {
                if (item != null && held.optString("FFA045").equals(item.optString("FFA045"))) {
                    ticket = held;
                }
            }
            int count = item == null ? 0 : (int) parse(item.optString("FFA076"));
            if (ticket == null || count <= 0) {
                return call.reply("25", "电子票不存在");
            }
            if (ticket.optInt("FFA076") < count) {
                return call.reply("51", "电子票张数不足");
            }
            ticket.put("FFA076", ticket.optInt("FFA076") - count);
            r.amount = null;
            reply.put("transType", "电子票消费(ET SALE)");
            reply.put("ValAddInf", new JSONObject().put("FFA049", ticket.optString("FFA049"))
                    .put("FFA076", String.valueOf(count)));
        }
        return approve(call, r, "IMT031", reply);
    }

    /** IMT036: the chip amount moves from the card's account to its e-cash. */
    private static JSONObject load(Call call) throws Exception {
        CardRequest r = check(call, null);
        if (r.error != null) {
            return r.error;
        }
        JSONObject error = debit(call, r);
        return error != null ? error : approve(call, r, "IMT036", call.reply("00", "圈存成功"));
    }

    private static List<JSONObject> held(Map<String, List<JSONObject>> byCard, String pan) {
        List<JSONObject> list = byCard.get(pan);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    /** fen digits as a number; 0 when empty or not digits */
    private static long parse(String fen) {
        return fen == null || !fen.matches("\\d{1,18}") ? 0 : Long.parseLong(fen);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
