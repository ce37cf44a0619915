/*
 * The server stand-in's trade history, statistics and clerk requests (see StubServer):
 * trade/IMT015 (a day's totals), trade/IMT007 (a day's trades, paged), trade/IMT008 (totals by
 * month), user/IMU012 (clerk list, paged), user/IMU014 (edit clerk), user/IMU011 (delete clerk),
 * user/IMU005 (add clerk, with the SMS code the phone was sent).
 *
 * Answers come from the trades ServerState recorded (TradeEndpoints, or addTrade) and the clerks.
 * A trade belongs to its usrid, else to the user its terminal is bound to. Clerks belong to the
 * signed-in user (the merchant). queryType "2" counts the user's trades and its clerks', "1" the
 * user's own. Amounts are fen, twelve digits; times yyyy-MM-dd HH:mm:ss (transDtTm).
 */
package com.unionpay.stub.server;

import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryEndpoints {

    /** the cursor when lastTranTm is absent: later than any time */
    private static final String NO_CURSOR = "9999";

    private HistoryEndpoints() {
    }

    static void register(StubServer server) {
        server.on("trade/IMT015", Access.LOGIN, HistoryEndpoints::dayTotals);
        server.on("trade/IMT007", Access.LOGIN, HistoryEndpoints::tradeList);
        server.on("trade/IMT008", Access.LOGIN, HistoryEndpoints::monthTotals);
        server.on("user/IMU012", Access.LOGIN, HistoryEndpoints::clerkList);
        server.on("user/IMU014", Access.LOGIN, call -> {
            ServerState.Clerk clerk = clerk(call, call.get("addUsrid"));
            String name = call.get("addUsrNm");
            if (clerk == null) {
                return call.reply("01", "收银员不存在");
            }
            if (isEmpty(name)) {
                return call.reply("02", "收银员名称为空");
            }
            clerk.addUsrNm = name;
            clerk.addUsrRmk = call.body.optString("addUsrRmk");
            return call.reply("00", "修改成功");
        });
        server.on("user/IMU005", Access.LOGIN, HistoryEndpoints::addClerk);
        server.on("user/IMU011", Access.LOGIN, call -> {
            ServerState.Clerk clerk = clerk(call, call.get("addUsrid"));
            if (clerk == null || !call.state.removeClerk(clerk)) {
                return call.reply("01", "收银员不存在");
            }
            return call.reply("00", "删除成功");
        });
    }

    /** allAdd/allDe: amount and count of the day's trades and of its voids; statList by kind. */
    private static JSONObject dayTotals(Call call) throws Exception {
        List<String> users = scope(call);
        if (users == null) {
            return call.reply("01", "无权查询该用户");
        }
        String day = day(call);
        long addAmt = 0;
        long deAmt = 0;
        int addCount = 0;
        int deCount = 0;
        List<ServerState.Trade> found = new ArrayList<>();
        for (ServerState.Trade trade : call.state.trades()) {
            if (users.contains(owner(call, trade)) && transDtTm(trade).startsWith(day)
                    && ofType(call, trade)) {
                found.add(trade);
                if (isVoid(trade)) {
                    deAmt += amount(trade);
                    deCount++;
                } else {
                    addAmt += amount(trade);
                    addCount++;
                }
            }
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("allAddAmt", String.format("%012d", addAmt));
        reply.put("allAddAmnt", String.valueOf(addCount));
        reply.put("allDeAmt", String.format("%012d", deAmt));
        reply.put("allDeAmnt", String.valueOf(deCount));
        reply.put("statList", found.isEmpty() ? "" : new JSONArray().put(byKind(found, "dayAmt", "dayAmnt")));
        return reply;
    }

    /** The session user's trades of a day (queryDate, else today), the latest first, paged. */
    private static JSONObject tradeList(Call call) throws Exception {
        String user = call.session.user.usrid;
        String day = day(call);
        String appId = call.body.optString("AppId");
        String last4 = call.body.optString("CardNoAft4");
        String amount = call.body.optString("TranAmt");
        List<ServerState.Trade> found = new ArrayList<>();
        for (ServerState.Trade trade : call.state.trades()) {
            // AppId 002 is the whole account book; another asks for that kind only.
            if (user.equals(owner(call, trade)) && transDtTm(trade).startsWith(day) && ofType(call, trade)
                    && ("002".equals(appId) || appId.equals(trade.appId))
                    && trade.reply.optString("cardNm").endsWith(last4)
                    && (amount.isEmpty() || amount.equals(trade.reply.optString("TranAmt")))) {
                found.add(trade);
            }
        }
        return transLog(call, found, pageCount(call), true);
    }

    /**
     * The trades found, the latest first, as a reply's transLog (pageCount of them before
     * lastTranTm; with signIn: 1 once its signature is uploaded, a reprint; 0 still to sign) and
     * totalCount.
     */
    static JSONObject transLog(Call call, List<ServerState.Trade> found, int pageCount, boolean signIn)
            throws Exception {
        found.sort((a, b) -> transDtTm(b).compareTo(transDtTm(a)));
        String cursor = cursor(call);
        JSONArray page = new JSONArray();
        for (ServerState.Trade trade : found) {
            if (page.length() < pageCount && transDtTm(trade).compareTo(cursor) < 0) {
                JSONObject r = trade.reply;
                JSONObject row = new JSONObject().put("transType", trade.transid).put("AppId", trade.appId)
                        .put("transAmt", r.optString("TranAmt")).put("cardNo", r.optString("cardNm"))
                        .put("tradeTime", trade.tradeTime).put("transDtTm", transDtTm(trade))
                        .put("date", r.optString("date")).put("Time", r.optString("Time"))
                        .put("refNo", r.optString("refNo")).put("imRefNo", r.optString("imRefNo"))
                        .put("posSn", trade.posSn).put("code", r.optString("code", "00"))
                        .put("authId", r.optString("authId"));
                page.put(signIn ? row.put("signIn", trade.signPic != null ? "1" : "0") : row);
            }
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("transLog", page);
        reply.put("totalCount", String.format("%04d", found.size()));
        return reply;
    }

    /** statList: one entry per month with trades, the latest first, month as "yyyy年MM月". */
    private static JSONObject monthTotals(Call call) throws Exception {
        List<String> users = scope(call);
        if (users == null) {
            return call.reply("01", "无权查询该用户");
        }
        TreeMap<String, List<ServerState.Trade>> months = new TreeMap<>();
        for (ServerState.Trade trade : call.state.trades()) {
            if (users.contains(owner(call, trade))) {
                months.computeIfAbsent(transDtTm(trade).substring(0, 7), k -> new ArrayList<>()).add(trade);
            }
        }
        JSONArray stats = new JSONArray();
        for (Map.Entry<String, List<ServerState.Trade>> month : months.descendingMap().entrySet()) {
            String key = month.getKey();
            stats.put(byKind(month.getValue(), "monAmt", "monAmnt")
                    .put("month", key.substring(0, 4) + "年" + key.substring(5) + "月"));
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("statList", stats.length() == 0 ? "" : stats);
        return reply;
    }

    /** Parallel lists AppId, transType, amount and count, one place per kind of trade. */
    private static JSONObject byKind(List<ServerState.Trade> trades, String amtName, String countName)
            throws Exception {
        Map<String, long[]> kinds = new LinkedHashMap<>();
        for (ServerState.Trade trade : trades) {
            long[] sum = kinds.computeIfAbsent(trade.appId + "/" + trade.transid, k -> new long[2]);
            sum[0] += amount(trade);
            sum[1]++;
        }
        JSONArray appIds = new JSONArray();
        JSONArray types = new JSONArray();
        JSONArray amounts = new JSONArray();
        JSONArray counts = new JSONArray();
        for (Map.Entry<String, long[]> kind : kinds.entrySet()) {
            String[] key = kind.getKey().split("/", 2);
            appIds.put(key[0]);
            types.put(key[1]);
            amounts.put(String.format("%012d", kind.getValue()[0]));
            counts.put(String.valueOf(kind.getValue()[1]));
        }
        return new JSONObject().put("AppId", appIds).put("transType", types).put(amtName, amounts)
                .put(countName, counts);
    }

    /**
     * Whose trades a statistic counts: addUsrid (else the session user), with its clerks for
     * queryType 2; null when addUsrid is neither the session user nor one of its clerks.
     */
    private static List<String> scope(Call call) {
        String merchant = call.session.user.usrid;
        String target = call.get("addUsrid");
        if (isEmpty(target)) {
            target = merchant;
        }
        List<String> users = new ArrayList<>();
        users.add(target);
        if (!target.equals(merchant) && clerk(call, target) == null) {
            return null;
        }
        if ("2".equals(call.body.optString("queryType"))) {
            for (ServerState.Clerk clerk : call.state.clerks(target)) {
                users.add(clerk.addUsrid);
            }
        }
        return users;
    }

    /** The trade's usrid, else the user its terminal is bound to. */
    static String owner(Call call, ServerState.Trade trade) {
        if (trade.usrid != null) {
            return trade.usrid;
        }
        return trade.posSn == null ? null : call.state.terminal(trade.posSn).boundTo;
    }

    /** transType and qAppId, sent as a pair, ask for that kind of trade only. */
    private static boolean ofType(Call call, ServerState.Trade trade) {
        String transType = call.body.optString("transType");
        String appId = call.body.optString("qAppId");
        return isEmpty(transType) || isEmpty(appId)
                || (transType.equals(trade.transid) && appId.equals(trade.appId));
    }

    /** The day asked for (queryDate yyyyMMdd, else today) as the date part of transDtTm. */
    private static String day(Call call) {
        String date = call.body.optString("queryDate");
        if (date.length() != 8) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        }
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
    }

    /** The server's time of a trade: the year of its tradeTime, its reply's date (MMdd) and Time. */
    static String transDtTm(ServerState.Trade trade) {
        String date = trade.reply.optString("date");
        String time = trade.reply.optString("Time");
        String at = trade.tradeTime.substring(0, 4) + (date.length() == 4 && time.length() == 6
                ? date + time : trade.tradeTime.substring(4, 14));
        return at.substring(0, 4) + "-" + at.substring(4, 6) + "-" + at.substring(6, 8) + " "
                + at.substring(8, 10) + ":" + at.substring(10, 12) + ":" + at.substring(12, 14);
    }

    private static boolean isVoid(ServerState.Trade trade) {
        return "IMT003".equals(trade.transid) || "IMT033".equals(trade.transid);
    }

    private static long amount(ServerState.Trade trade) {
        try {
            return Long.parseLong(trade.reply.optString("TranAmt", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** pageCount clerks added before lastTranTm, the latest first; totalCount is all of them. */
    private static JSONObject clerkList(Call call) throws Exception {
        List<ServerState.Clerk> clerks = call.state.clerks(call.session.user.usrid);
        String cursor = cursor(call);
        int pageCount = pageCount(call);
        JSONArray page = new JSONArray();
        for (ServerState.Clerk clerk : clerks) {
            if (page.length() < pageCount && clerk.transDtTm.compareTo(cursor) < 0) {
                page.put(new JSONObject().put("transDtTm", clerk.transDtTm)
                        .put("addUsrid", clerk.addUsrid).put("addUsrNm", clerk.addUsrNm)
                        .put("addUsrRmk", clerk.addUsrRmk));
            }
        }
        JSONObject reply = call.reply("00", "查询成功");
        reply.put("usrList", page);
        reply.put("totalCount", String.format("%04d", clerks.size()));
        return reply;
    }

    /**
     * The clerk's phone (addUsrid) must hold the SMS code (smType 3, ServiceEndpoints' user/IMU001)
     * sent as password, which this uses up.
     */
    private static JSONObject addClerk(Call call) throws Exception {
        String phone = call.get("addUsrid");
        String name = call.get("addUsrNm");
        ServerState.SmsCode sent = phone == null ? null : call.state.smsCodes.get(phone);
        if (sent == null || !sent.code.equals(call.get("password"))
                || !sent.smType.equals(call.body.optString("smType"))) {
            return call.reply("04", "验证码错误");
        }
        if (isEmpty(name)) {
            return call.reply("02", "收银员名称为空");
        }
        if (clerk(call, phone) != null) {
            return call.reply("94", "该收银员已存在");
        }
        call.state.smsCodes.remove(phone);
        call.state.addClerk(call.session.user.usrid, phone, name, call.body.optString("addUsrRmk"));
        return call.reply("00", "添加成功");
    }

    /** The signed-in merchant's clerk with this phone, or null. */
    private static ServerState.Clerk clerk(Call call, String phone) {
        for (ServerState.Clerk clerk : call.state.clerks(call.session.user.usrid)) {
            if (clerk.addUsrid.equals(phone)) {
                return clerk;
            }
        }
        return null;
    }

    static String cursor(Call call) {
        String cursor = call.body.optString("lastTranTm");
        return isEmpty(cursor) ? NO_CURSOR : cursor;
    }

    private static int pageCount(Call call) {
        try {
            return Math.max(1, Integer.parseInt(call.body.optString("pageCount")));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
