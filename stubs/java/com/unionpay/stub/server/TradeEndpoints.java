/*
 * The server stand-in's card trades (see StubServer): trade/IMT002 (consume), IMT003 (void),
 * IMT001 (balance), IMT006 (trade status, by OrgTrKey or by order id), IMT004 (signature upload),
 * IMT020 (receipt data for a reprint), IMT005 (chip script results) and IMT017 (a trade the card
 * declined after the host approved it).
 *
 * A card trade carries the reader's MAC of tradeTime with MACrandCd, the card number as amtInfo
 * (track key), the PIN block as PINData (PIN key) and the amount: in IcDa 9F02 for chip cards, in
 * amtTrack for a swipe (com.unionpay.stub.common.ReaderCrypto). Cards are those of
 * ServerState.addCard; trades are recorded in ServerState (addTrade) and replies the reader checks
 * are signed (signReply).
 */
package com.unionpay.stub.server;

import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class TradeEndpoints {

    /** the merchant the terminals trade for */
    static final String MCHNT_NM = "银联测试商户";
    static final String MCHNT_CODE = "898310048990001";
    private static final String TERM_ID = "10000001";
    private static final String ISS_NO = "01020000";
    private static final String ACQ_NO = "48020000";
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private TradeEndpoints() {
    }

    static void register(StubServer server) {
        server.on("trade/IMT002", Access.SESSION, call -> cardTrade(call, "IMT002"));
        server.on("trade/IMT003", Access.SESSION, call -> cardTrade(call, "IMT003"));
        server.on("trade/IMT001", Access.SESSION, call -> cardTrade(call, "IMT001"));
        server.on("trade/IMT006", Access.SESSION, TradeEndpoints::status);
        server.on("trade/IMT004", Access.SESSION, TradeEndpoints::signature);
        server.on("trade/IMT020", Access.SESSION, TradeEndpoints::receipt);
        server.on("trade/IMT005", Access.SESSION, call -> {
            ServerState.Trade trade = byTradeTime(call, call.get("OrgTrKey"));
            return trade == null ? call.reply("25", "原交易不存在") : call.reply("00", "上送成功");
        });
        server.on("trade/IMT017", Access.SESSION, TradeEndpoints::cardDeclined);
    }

    /**
     * Consume, void or balance: the reader's MAC, the card and its PIN are checked; a consume takes
     * the chip amount from the card's balance, a void finds the consume by order id, OrgTrKey or
     * OimRefNo on the same card and gives the amount back. With issuerLate the trade is still made
     * but answered 98.
     */
    private static JSONObject cardTrade(Call call, String transid) throws Exception {
        ServerState.Terminal terminal = DeviceEndpoints.keyedTerminal(call);
        if (terminal == null) {
            return call.reply("05", "终端未下载密钥");
        }
        String tradeTime = call.get("tradeTime");
        String random = call.get("MACrandCd");
        String mac = call.get("MAC");
        String amtInfo = call.get("amtInfo");
        if (isEmpty(tradeTime) || isEmpty(random) || isEmpty(mac) || isEmpty(amtInfo)) {
            return call.reply("02", "交易信息不完整");
        }
        if (!DeviceEndpoints.macMatches(terminal.macKey, random, ReaderCrypto.hexToBytes(tradeTime), mac)) {
            return call.reply("A0", "MAC校验错");
        }
        String pan = ReaderCrypto.readConfirmation(terminal.trackKey, ReaderCrypto.hexToBytes(amtInfo))[1];
        ServerState.Card card = call.state.card(pan);
        if (card == null) {
            return call.reply("14", "无效卡号");
        }
        String pinData = call.get("PINData");
        if (!isEmpty(pinData) && !Arrays.equals(ReaderCrypto.decrypt(terminal.pinKey,
                ReaderCrypto.hexToBytes(pinData)), ReaderCrypto.pinBlock(card.pin, pan))) {
            return call.reply("55", "密码错误");
        }
        JSONObject reply = call.reply("00", "交易成功");
        reply.put("transid", transid);
        reply.put("AppId", call.body.optString("AppId"));
        reply.put("posSn", terminal.posSn);
        reply.put("tradeTime", tradeTime);
        reply.put("cardNm", mask(pan));
        reply.put("mchntNm", MCHNT_NM);
        reply.put("mchntCode", MCHNT_CODE);
        reply.put("termId", TERM_ID);
        reply.put("issNo", ISS_NO);
        reply.put("acqNo", ACQ_NO);
        if ("IMT001".equals(transid)) {
            reply.put("Balance", String.format("%012d", card.balance));
            DeviceEndpoints.signReply(reply, terminal.macKey);
            return reply;
        }
        String amount = cardAmount(call, terminal);
        ServerState.Trade original = null;
        if ("IMT003".equals(transid)) {
            original = voidable(call, reply.getString("cardNm"));
            if (original == null) {
                return call.reply("25", "原交易不存在");
            }
            if (original.voided) {
                return call.reply("12", "原交易已撤销");
            }
            amount = original.reply.optString("TranAmt", null);
            reply.put("OTermBt", original.reply.optString("TermBt"));
            reply.put("OTermSsn", original.reply.optString("TermSsn"));
        } else if (amount != null && card.balance < Long.parseLong(amount)) {
            return call.reply("51", "余额不足");
        }
        int seq = SEQUENCE.incrementAndGet();
        Date now = new Date();
        if (amount != null) {
            reply.put("TranAmt", amount);
        }
        reply.put("refNo", new SimpleDateFormat("HHmmss", Locale.US).format(now) + String.format("%06d", seq));
        reply.put("imRefNo", "000001" + String.format("%06d", seq));
        reply.put("date", new SimpleDateFormat("MMdd", Locale.US).format(now));
        reply.put("Time", new SimpleDateFormat("HHmmss", Locale.US).format(now));
        reply.put("TermBt", "000001");
        reply.put("TermSsn", String.format("%06d", seq));
        if (!isEmpty(call.get("transOrdId"))) {
            reply.put("transOrdId", call.get("transOrdId"));
        }
        if (!isEmpty(call.get("shelfFlag"))) {
            reply.put("shelfFlag", call.get("shelfFlag"));
        }
        DeviceEndpoints.signReply(reply, terminal.macKey);
        if (amount != null) {
            card.balance += ("IMT003".equals(transid) ? 1 : -1) * Long.parseLong(amount);
        }
        if (original != null) {
            original.voided = true;
        }
        ServerState.Trade trade = call.state.addTrade(transid, call.body.optString("AppId"), terminal.posSn,
                tradeTime, call.session.user == null ? null : call.session.user.usrid, new JSONObject(reply.toString()));
        trade.pan = pan;
        return call.state.issuerLate ? call.reply("98", "交易超时，请查询交易结果") : reply;
    }

    /**
     * The consume a void names (transOrdId, OrgTrKey or OimRefNo), made with the same card: an
     * IMT002, or the OTransid a wallet void (AppId 018) names.
     */
    private static ServerState.Trade voidable(Call call, String cardNm) {
        for (ServerState.Trade trade : call.state.trades()) {
            JSONObject r = trade.reply;
            boolean named = matches(call.get("transOrdId"), r.optString("transOrdId"))
                    || matches(call.get("OrgTrKey"), trade.tradeTime)
                    || matches(call.get("OimRefNo"), r.optString("imRefNo"));
            String consume = isEmpty(call.get("OTransid")) ? "IMT002" : call.get("OTransid");
            if (consume.equals(trade.transid) && named && cardNm.equals(r.optString("cardNm"))) {
                return trade;
            }
        }
        return null;
    }

    /**
     * IMT006: the trade made at OrgTrKey (a trade whose answer was lost), or the order's consume
     * (QueTransType Sale) or void (Void) with that amount; answered as it was, with its OrgTrKey
     * (signIn 1 once its signature is uploaded), signed anew.
     */
    private static JSONObject status(Call call) throws Exception {
        ServerState.Terminal terminal = DeviceEndpoints.keyedTerminal(call);
        if (terminal == null) {
            return call.reply("05", "终端未下载密钥");
        }
        ServerState.Trade found = null;
        if (!isEmpty(call.get("OrgTrKey"))) {
            found = byTradeTime(call, call.get("OrgTrKey"));
        } else {
            String transid = "Sale".equals(call.get("QueTransType")) ? "IMT002"
                    : "Void".equals(call.get("QueTransType")) ? "IMT003" : null;
            for (ServerState.Trade trade : call.state.trades()) {
                if (trade.transid.equals(transid)
                        && matches(call.get("transOrdId"), trade.reply.optString("transOrdId"))
                        && trade.reply.optString("TranAmt").equals(call.get("TranAmt"))) {
                    found = trade;
                }
            }
        }
        if (found == null) {
            return call.reply("25", "原交易不存在");
        }
        JSONObject reply = new JSONObject(found.reply.toString());
        reply.put("msg", "查询成功");
        if (found.signPic != null) {
            reply.put("signIn", "1");
        }
        reply.put("OrgTrKey", found.tradeTime);
        DeviceEndpoints.signReply(reply, terminal.macKey);
        return reply;
    }

    /** The amount a card trade is for: the chip's 9F02, else the one a swipe's amtTrack carries; null without both. */
    static String cardAmount(Call call, ServerState.Terminal terminal) {
        String amount = DeviceEndpoints.tlv(call.get("IcDa")).get("9F02");
        String track = call.get("amtTrack");
        return amount != null || isEmpty(track) ? amount
                : ReaderCrypto.amountOfTrack(terminal.trackKey, ReaderCrypto.hexToBytes(track));
    }

    /** IMT004: the signature (a JBIG image, Base64 or hex) of the trade with that imRefNo; a second one is 94. */
    private static JSONObject signature(Call call) throws Exception {
        ServerState.Trade trade = byImRefNo(call, call.get("imRefNo"));
        if (trade == null) {
            return call.reply("25", "原交易不存在");
        }
        if (trade.signPic != null) {
            return call.reply("94", "签名已上送");
        }
        String pic = call.get("signPic");
        if (!isEmpty(pic)) {
            byte[] jbig;
            try {
                // hex from XTradeResultActivity, Base64 from TradeResultView
                jbig = pic.matches("([0-9A-Fa-f]{2})+") ? ReaderCrypto.hexToBytes(pic) : Base64.getDecoder().decode(pic);
            } catch (IllegalArgumentException e) {
                jbig = new byte[0];
            }
            if (jbig.length < 20) {
                return call.reply("02", "签名数据无效");
            }
            trade.signPic = jbig;
        }
        JSONObject reply = call.reply("00", "上送成功");
        reply.put("transid", "IMT004");
        return reply;
    }

    /** IMT020: the receipt of the trade with that imRefNo as GBK text for the reader's printer. */
    private static JSONObject receipt(Call call) throws Exception {
        ServerState.Terminal terminal = DeviceEndpoints.keyedTerminal(call);
        if (terminal == null) {
            return call.reply("05", "终端未下载密钥");
        }
        ServerState.Trade trade = byImRefNo(call, call.get("imRefNo"));
        if (trade == null) {
            return call.reply("25", "原交易不存在");
        }
        JSONObject r = trade.reply;
        StringBuilder text = new StringBuilder("POS签购单 重打印\n");
        text.append("商户名称:").append(r.optString("mchntNm")).append('\n');
        text.append("终端编号:").append(r.optString("termId")).append('\n');
        text.append("卡号:").append(r.optString("cardNm")).append('\n');
        text.append("交易类型:").append("IMT003".equals(trade.transid) ? "消费撤销" : "消费").append('\n');
        text.append("参考号:").append(r.optString("refNo")).append('\n');
        text.append("日期时间:").append(r.optString("date")).append(' ').append(r.optString("Time")).append('\n');
        text.append("金额:").append(r.optString("TranAmt")).append('\n');
        text.append(trade.signPic != null ? "持卡人签名:电子签名已上送\n" : "持卡人签名:\n\n\n");
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("transid", "IMT020");
        reply.put("posSn", terminal.posSn);
        reply.put("refNo", r.optString("refNo"));
        reply.put("imRefNo", r.optString("imRefNo"));
        reply.put("printData", text.toString());
        DeviceEndpoints.signReply(reply, terminal.macKey);
        return reply;
    }

    /** IMT017: the card declined the trade made at OrgTrKey after the host approved it: it is undone. */
    private static JSONObject cardDeclined(Call call) throws Exception {
        ServerState.Trade trade = byTradeTime(call, call.get("OrgTrKey"));
        if (trade == null) {
            return call.reply("25", "原交易不存在");
        }
        if (!trade.voided) {
            trade.voided = true;
            ServerState.Card card = call.state.card(trade.pan);
            String amount = trade.reply.optString("TranAmt", null);
            if (card != null && amount != null) {
                card.balance += ("IMT003".equals(trade.transid) ? -1 : 1) * Long.parseLong(amount);
            }
        }
        return call.reply("00", "冲正成功");
    }

    private static ServerState.Trade byTradeTime(Call call, String tradeTime) {
        for (ServerState.Trade trade : call.state.trades()) {
            if (matches(tradeTime, trade.tradeTime) && matches(call.get("posSn"), trade.posSn)) {
                return trade;
            }
        }
        return null;
    }

    private static ServerState.Trade byImRefNo(Call call, String imRefNo) {
        for (ServerState.Trade trade : call.state.trades()) {
            if (matches(imRefNo, trade.reply.optString("imRefNo"))) {
                return trade;
            }
        }
        return null;
    }

    /** 6222021234567890123 as 622202*********0123 */
    static String mask(String pan) {
        if (pan.length() < 10) {
            return pan;
        }
        char[] stars = new char[pan.length() - 10];
        Arrays.fill(stars, '*');
        return pan.substring(0, 6) + new String(stars) + pan.substring(pan.length() - 4);
    }

    private static boolean matches(String wanted, String value) {
        return !isEmpty(wanted) && wanted.equals(value);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
