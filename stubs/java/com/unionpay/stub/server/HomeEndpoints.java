/*
 * The server stand-in's requests of the home screens (see StubServer): user/IMA004 (app version
 * check), user/IMA010 (home banners), term/IMA013 (app list), user/IMA006 (merchant logo).
 * Replies carry operCode "2" when the app's LogoVer differs from the server's logo.
 */
package com.unionpay.stub.server;

import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeEndpoints {

    private HomeEndpoints() {
    }

    static void register(StubServer server) {
        server.on("user/IMA004", Access.LOGIN, HomeEndpoints::checkVersion);
        server.on("user/IMA010", Access.LOGIN, call -> {
            JSONObject reply = reply(call, "查询成功");
            reply.put("picList", new JSONArray(call.state.banners));
            return reply;
        });
        server.on("term/IMA013", Access.LOGIN, call -> {
            JSONObject reply = reply(call, "查询成功");
            reply.put("AppList", new JSONArray(call.state.apps));
            return reply;
        });
        server.on("user/IMA006", Access.LOGIN, call -> {
            JSONObject reply = call.reply("00", "查询成功");
            for (Map.Entry<String, String> field : call.state.logo.entrySet()) {
                reply.put(field.getKey(), field.getValue());
            }
            return reply;
        });
    }

    /** appUpdTp: 0 up to date, 1 a newer version may be installed, 2 the app must update. */
    private static JSONObject checkVersion(Call call) throws Exception {
        String sent = call.get("appVerNo");
        ServerState state = call.state;
        String type = compare(sent, state.appMinVersion) < 0 ? "2"
                : compare(sent, state.appVersion) < 0 ? "1" : "0";
        JSONObject reply = reply(call, "查询成功");
        reply.put("appUpdTp", type);
        if (!"0".equals(type)) {
            reply.put("appUpdInfo", state.appUpdInfo);
            reply.put("appUpdUrl", state.appUpdUrl);
        }
        return reply;
    }

    /** Version numbers are digit strings ("000012"); a missing one is the oldest. */
    private static int compare(String a, String b) {
        if (a == null || a.isEmpty()) {
            return -1;
        }
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static JSONObject reply(Call call, String msg) throws Exception {
        JSONObject reply = call.reply("00", msg);
        String logoVer = call.state.logo.get("logoVer");
        if (logoVer != null && !logoVer.equals(call.get("LogoVer"))) {
            reply.put("operCode", "2");
        }
        return reply;
    }
}
