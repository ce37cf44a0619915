/*
 * The server stand-in's key set-up and sign-in requests (see StubServer):
 * user/initialize and user/IMU019 (initPackage), user/IMU004 (login).
 */
package com.unionpay.stub.server;

import com.unionpay.stub.server.StubServer.Access;
import com.unionpay.stub.server.StubServer.Call;

import java.util.Base64;

import org.json.JSONObject;

final class UserEndpoints {

    private UserEndpoints() {
    }

    static void register(StubServer server) {
        server.on("user/initialize", Access.OPEN, UserEndpoints::initialize);
        server.on("user/IMU019", Access.OPEN, call -> {
            if (isEmpty(call.body.optString("pkgNm")) || isEmpty(call.body.optString("pkgSign"))) {
                return call.reply("02", "应用信息不完整");
            }
            String app = call.state.merchantApps.get(call.body.optString("MchTransId"));
            if (app != null && !app.equals(call.body.optString("pkgNm") + "/" + call.body.optString("pkgSign"))) {
                return call.reply("03", "应用未在该商户登记");
            }
            JSONObject reply = initialize(call);
            if (call.session != null) {
                call.session.data.put("pkgNm", call.body.optString("pkgNm"));
                call.session.data.put("MchTransId", call.body.optString("MchTransId"));
            }
            return reply;
        });
        server.on("user/IMU004", Access.SESSION, UserEndpoints::login);
    }

    /**
     * skey is the app's fresh transport key (Base64). A new session gets a random session key;
     * the reply's skey is that key, as hex, encrypted under the transport key.
     */
    private static JSONObject initialize(Call call) throws Exception {
        byte[] transportKey;
        try {
            transportKey = Base64.getDecoder().decode(call.body.optString("skey"));
        } catch (IllegalArgumentException e) {
            transportKey = new byte[0];
        }
        if (transportKey.length != XDesCipher.KEY_LEN) {
            return call.reply("02", "密钥无效");
        }
        call.openSession(transportKey);
        byte[] sessionKey = XDesCipher.newKey();
        // The reply still uses the transport key; later requests use the session key.
        call.session.key = sessionKey;
        JSONObject reply = call.reply("00", "初始化成功");
        reply.put("skey", XDesCipher.encrypt(transportKey, XDesCipher.toHex(sessionKey)));
        reply.put("probeIn", call.state.probeIn);
        return reply;
    }

    private static JSONObject login(Call call) throws Exception {
        ServerState.User user = call.state.user(call.get("usrid"));
        String password = call.get("password");
        if (user == null || password == null || !password.equals(user.password)) {
            call.session.user = null;
            return call.reply("01", "用户名或密码错误");
        }
        call.session.user = user;
        JSONObject reply = call.reply("00", "登录成功");
        reply.put("usrid", user.usrid);
        reply.put("usrLvl", user.usrLvl);
        return business(reply, user);
    }

    /** The user's business bitmap and fees, as login gives them, added to a reply. */
    static JSONObject business(JSONObject reply, ServerState.User user) throws Exception {
        reply.put("UsrBussBmp", user.usrBussBmp);
        reply.put("RealPayFee", user.realPayFee);
        reply.put("PrepaidFee", user.prepaidFee);
        reply.put("fmrMaxAt", user.fmrMaxAt);
        return reply;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
