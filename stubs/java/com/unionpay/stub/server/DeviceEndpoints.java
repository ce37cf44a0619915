/*
 * The server stand-in's card-reader requests (see StubServer): term/IMA008 (terminal version
 * check), term/IMA007 (binding state), term/IMA003 (working keys), term/IMA002 (binding),
 * trade/IMS001-003 (CA, AID and contactless parameter pages), trade/IMT028 (offline trade upload)
 * and GET /mposWcg/downloadTms (reader firmware, resumable with Range: bytes=n-).
 *
 * Each terminal (posSn) keeps its keys, binding, loaded tables and uploads in ServerState.
 * Keys and MACs follow com.unionpay.stub.common.ReaderCrypto; a reply the reader checks carries
 * MACrandCd and MAC (signReply).
 */
package com.unionpay.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceEndpoints {

    static final String TMS_PATH = "/mposWcg/downloadTms";
    /** CA keys and AIDs per IMS001 page */
    static final int PAGE_SIZE = 2;
    private static final Charset GBK = Charset.forName("GBK");
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reply fields the terminal MACs, in order: "A" as the hex of their GBK bytes, "H" (MACrandCd)
     * as sent. Absent or empty fields add nothing.
     */
    private static final String[][] MAC_FIELDS = { { "code", "A" }, { "msg", "A" }, { "operCode", "A" },
            { "operId", "A" }, { "OrgTrKey", "A" }, { "CredNumNm", "A" }, { "amtInfo", "A" }, { "posSn", "A" },
            { "tradeTime", "A" }, { "TranAmt", "A" }, { "Balance", "A" }, { "refNo", "A" }, { "mchntNm", "A" },
            { "mchntCode", "A" }, { "cardNm", "A" }, { "issNo", "A" }, { "acqNo", "A" }, { "date", "A" },
            { "Time", "A" }, { "MACrandCd", "H" }, { "amtTrack", "A" }, { "55keyTag", "A" }, { "procInf", "A" },
            { "imRefNo", "A" }, { "addLimit", "A" }, { "payLimitAt", "A" } };

    private DeviceEndpoints() {
    }

    static void register(StubServer server) {
        server.on("term/IMA008", Access.SESSION, DeviceEndpoints::versionCheck);
        server.on("term/IMA007", Access.SESSION, DeviceEndpoints::bindState);
        server.on("term/IMA003", Access.SESSION, DeviceEndpoints::workingKeys);
        server.on("term/IMA002", Access.SESSION, DeviceEndpoints::bind);
        server.on("trade/IMS001", Access.SESSION, DeviceEndpoints::parameterPage);
        server.on("trade/IMS002", Access.SESSION, DeviceEndpoints::parameterData);
        server.on("trade/IMS003", Access.SESSION, DeviceEndpoints::parametersLoaded);
        server.on("trade/IMT028", Access.SESSION, DeviceEndpoints::offlineUpload);
        server.context(TMS_PATH, exchange -> firmware(server.state(), exchange));
    }

    /**
     * Adds MACrandCd and MAC to a reply: the MAC of the reply's MAC block (MAC_FIELDS) under the
     * terminal's MAC key, as the reader checks it (0204).
     */
    static void signReply(JSONObject reply, byte[] macKey) throws Exception {
        byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        reply.put("MACrandCd", ReaderCrypto.toHex(random));
        StringBuilder block = new StringBuilder();
        for (String[] field : MAC_FIELDS) {
            Object value = reply.opt(field[0]);
            if (value instanceof String && !((String) value).isEmpty()) {
                String text = (String) value;
                block.append("A".equals(field[1]) ? ReaderCrypto.toHex(text.getBytes(GBK)) : text);
            }
        }
        reply.put("MAC", ReaderCrypto.toHex(ReaderCrypto.mac(macKey, random,
                ReaderCrypto.hexToBytes(block.toString()))));
    }

    /** posUpdTp: 0 the reader's firmware (MposSVer) is current, 1 an update is offered, 2 forced. */
    private static JSONObject versionCheck(Call call) throws Exception {
        if (isEmpty(call.get("posSn"))) {
            return call.reply("02", "终端序列号为空");
        }
        ServerState state = call.state;
        String type = state.firmware == null || state.firmwareVersion == null
                || state.firmwareVersion.equals(call.get("MposSVer")) ? "0"
                : state.firmwareForced ? "2" : "1";
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("posUpdTp", type);
        return reply;
    }

    /**
     * bindFlg 1 asks the signed-in user to bind the terminal (and load all its tables); 0 when it
     * is bound to that user, or no user is signed in. operCode 1 while it has no working keys.
     */
    private static JSONObject bindState(Call call) throws Exception {
        String posSn = call.get("posSn");
        if (isEmpty(posSn)) {
            return call.reply("02", "终端序列号为空");
        }
        ServerState.Terminal terminal = call.state.terminal(posSn);
        ServerState.User user = call.session.user;
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("bindFlg", user != null && !user.usrid.equals(terminal.boundTo) ? "1" : "0");
        if (terminal.macKey == null) {
            reply.put("operCode", "1");
        }
        return reply;
    }

    /** New working keys for the terminal, each as key + check value in hex, and the server time. */
    private static JSONObject workingKeys(Call call) throws Exception {
        String posSn = call.get("posSn");
        if (isEmpty(posSn)) {
            return call.reply("02", "终端序列号为空");
        }
        ServerState.Terminal terminal = call.state.terminal(posSn);
        terminal.trackKey = newKey();
        terminal.pinKey = newKey();
        terminal.macKey = newKey();
        JSONObject reply = call.reply("00", "密钥下载成功");
        reply.put("trackKey", keyField(terminal.trackKey));
        reply.put("pinKey", keyField(terminal.pinKey));
        reply.put("macKey", keyField(terminal.macKey));
        reply.put("mpasDtTm", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        return reply;
    }

    /** Binds the terminal to the signed-in user when usridPosSn is the reader's MAC of the user id. */
    private static JSONObject bind(Call call) throws Exception {
        String posSn = call.get("posSn");
        String random = call.get("MACrandCd");
        String mac = call.get("usridPosSn");
        if (isEmpty(posSn) || isEmpty(random) || isEmpty(mac)) {
            return call.reply("02", "绑定信息不完整");
        }
        ServerState.User user = call.session.user;
        if (user == null) {
            return call.reply("01", "请先登录");
        }
        ServerState.Terminal terminal = call.state.terminal(posSn);
        if (terminal.macKey == null) {
            return call.reply("05", "终端未下载密钥");
        }
        if (!macMatches(terminal.macKey, random, user.usrid.getBytes(GBK), mac)) {
            return call.reply("03", "终端绑定校验失败");
        }
        terminal.boundTo = user.usrid;
        return call.reply("00", "绑定成功");
    }

    /** IMS001, sign 0 (CA keys) or 1 (AIDs), PosResQ the page: the ids on it; indexic the next page or FF. */
    private static JSONObject parameterPage(Call call) throws Exception {
        ServerState.Terminal terminal = keyedTerminal(call);
        if (terminal == null) {
            return call.reply("05", "终端未下载密钥");
        }
        String sign = call.get("sign");
        List<String> table = "0".equals(sign) ? call.state.caKeys : "1".equals(sign) ? call.state.aids : null;
        int page;
        try {
            page = Integer.parseInt(call.get("PosResQ"));
        } catch (NumberFormatException e) {
            page = -1;
        }
        if (table == null || page < 0) {
            return call.reply("04", "参数请求错误");
        }
        JSONArray ids = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(table.size(), (page + 1) * PAGE_SIZE); i++) {
            ids.put(paramId(table.get(i)));
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("transid", "IMS001");
        reply.put("indexic", (page + 1) * PAGE_SIZE < table.size() ? String.format("%02d", page + 1) : "FF");
        reply.put("PosResP", ids);
        signReply(reply, terminal.macKey);
        return reply;
    }

    /**
     * IMS002: sign 0/1 with an id from IMS001 gives that entry; sign 2 the contactless parameters;
     * sign 3/4 (white / black list) with the count of pages loaded gives the next page and its
     * number as indexic, or indexic FF when none is left.
     */
    private static JSONObject parameterData(Call call) throws Exception {
        ServerState.Terminal terminal = keyedTerminal(call);
        if (terminal == null) {
            return call.reply("05", "终端未下载密钥");
        }
        ServerState state = call.state;
        String sign = call.get("sign");
        String requested = call.get("PosResPX");
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("transid", "IMS002");
        if ("0".equals(sign) || "1".equals(sign)) {
            String entry = null;
            for (String candidate : "0".equals(sign) ? state.caKeys : state.aids) {
                if (paramId(candidate).equals(requested)) {
                    entry = candidate;
                }
            }
            if (entry == null) {
                return call.reply("04", "参数不存在");
            }
            reply.put("PosResPX", entry);
        } else if ("2".equals(sign)) {
            reply.put("PosResPX", state.contactlessParams);
        } else if ("3".equals(sign) || "4".equals(sign)) {
            List<String> pages = "3".equals(sign) ? state.whiteListPages : state.blackListPages;
            int loaded;
            try {
                loaded = Integer.parseInt(requested);
            } catch (NumberFormatException e) {
                return call.reply("04", "参数请求错误");
            }
            if (loaded < pages.size()) {
                reply.put("indexic", String.format("%03d", loaded + 1));
                reply.put("PosResPX", pages.get(loaded));
            } else {
                reply.put("indexic", "FF");
            }
        } else {
            return call.reply("04", "参数请求错误");
        }
        signReply(reply, terminal.macKey);
        return reply;
    }

    /** IMS003: the terminal reports a table loaded. */
    private static JSONObject parametersLoaded(Call call) throws Exception {
        String posSn = call.get("posSn");
        String sign = call.get("sign");
        if (isEmpty(posSn) || isEmpty(sign)) {
            return call.reply("04", "参数请求错误");
        }
        call.state.terminal(posSn).loaded.add(sign);
        return call.reply("00", "更新成功");
    }

    /**
     * IMT028: an offline trade the reader approved. Its MAC is the reader's MAC of tradeTime with
     * MACrandCd; one already received is answered 94.
     */
    private static JSONObject offlineUpload(Call call) throws Exception {
        ServerState.Terminal terminal = keyedTerminal(call);
        if (terminal == null) {
            return call.reply("05", "终端未下载密钥");
        }
        String tradeTime = call.get("tradeTime");
        String random = call.get("MACrandCd");
        String mac = call.get("MAC");
        if (isEmpty(tradeTime) || isEmpty(random) || isEmpty(mac)) {
            return call.reply("02", "交易信息不完整");
        }
        if (!macMatches(terminal.macKey, random, ReaderCrypto.hexToBytes(tradeTime), mac)) {
            return call.reply("03", "MAC校验失败");
        }
        for (JSONObject earlier : terminal.offlineTrades) {
            if (tradeTime.equals(earlier.optString("tradeTime")) && random.equals(earlier.optString("MACrandCd"))) {
                return call.reply("94", "重复交易");
            }
        }
        terminal.offlineTrades.add(call.body);
        JSONObject reply = call.reply("00", "上送成功");
        reply.put("transid", "IMT028");
        reply.put("posSn", terminal.posSn);
        reply.put("tradeTime", tradeTime);
        String amount = tlv(call.get("IcDa")).get("9F02");
        if (amount != null) {
            reply.put("TranAmt", amount);
        }
        signReply(reply, terminal.macKey);
        // recorded as a trade too, for a later query by posSn and tradeTime (IMT006, AppId 020)
        call.state.addTrade("IMT028", call.body.optString("AppId"), terminal.posSn, tradeTime,
                call.session.user == null ? null : call.session.user.usrid,
                new JSONObject(reply.toString()).put("IcDa", call.body.optString("IcDa"))
                        .put("ICCdSeq", call.body.optString("ICCdSeq")));
        return reply;
    }

    /** GET downloadTms?LogoVer=..&posSn=..: the firmware, from the Range offset on (206), whole (200). */
    private static void firmware(ServerState state, HttpExchange exchange) throws IOException {
        byte[] image = state.firmware;
        String query = exchange.getRequestURI().getRawQuery();
        boolean hasPosSn = false;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            hasPosSn |= kv.length == 2 && "posSn".equals(kv[0])
                    && !URLDecoder.decode(kv[1], "UTF-8").isEmpty() && !"null".equals(kv[1]);
        }
        if (!"GET".equals(exchange.getRequestMethod()) || !hasPosSn || image == null) {
            sendBytes(exchange, image == null ? 404 : 400, new byte[0], null);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            try {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            } catch (NumberFormatException e) {
                from = -1;
            }
            if (from < 0 || from >= image.length) {
                sendBytes(exchange, 416, new byte[0], "bytes */" + image.length);
                return;
            }
            sendBytes(exchange, 206, Arrays.copyOfRange(image, from, image.length),
                    "bytes " + from + "-" + (image.length - 1) + "/" + image.length);
            return;
        }
        sendBytes(exchange, 200, image, null);
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body, String contentRange)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** Whether mac (hex) is the reader's MAC of data with the random (hex) under macKey. */
    static boolean macMatches(byte[] macKey, String random, byte[] data, String mac) {
        return ReaderCrypto.toHex(ReaderCrypto.mac(macKey, ReaderCrypto.hexToBytes(random), data))
                .equalsIgnoreCase(mac);
    }

    /** The terminal posSn names, once it has working keys; else null. */
    static ServerState.Terminal keyedTerminal(Call call) {
        String posSn = call.get("posSn");
        if (isEmpty(posSn)) {
            return null;
        }
        ServerState.Terminal terminal = call.state.terminal(posSn);
        return terminal.macKey == null ? null : terminal;
    }

    /** A CA key is named by RID + index (9F06 9F22), an AID entry by its AID (9F06). */
    private static String paramId(String entry) {
        Map<String, String> tags = tlv(entry);
        String index = tags.get("9F22");
        return tags.get("9F06") + (index == null ? "" : index);
    }

    private static byte[] newKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }

    private static String keyField(byte[] key) {
        return ReaderCrypto.toHex(key) + ReaderCrypto.toHex(ReaderCrypto.checkValue(key));
    }

    /** Tags of a hex TLV (1- or 2-byte tags, short or 81/82 lengths); empty when unreadable. */
    static Map<String, String> tlv(String hex) {
        Map<String, String> tags = new LinkedHashMap<>();
        if (hex == null) {
            return tags;
        }
        byte[] d = ReaderCrypto.hexToBytes(hex);
        int pos = 0;
        try {
            while (pos < d.length) {
                int start = pos;
                if ((d[pos++] & 0x1F) == 0x1F) {
                    pos++;
                }
                String tag = ReaderCrypto.toHex(Arrays.copyOfRange(d, start, pos));
                int len = d[pos++] & 0xFF;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = 0;
                    for (int i = 0; i < n; i++) {
                        len = (len << 8) | (d[pos++] & 0xFF);
                    }
                }
                tags.put(tag, ReaderCrypto.toHex(Arrays.copyOfRange(d, pos, pos + len)));
                pos += len;
            }
        } catch (RuntimeException e) {
            // a truncated TLV keeps the tags read so far
        }
        return tags;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
