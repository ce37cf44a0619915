/*
 * Stand-in for the app's server (which can't be had): a small HTTP server on loopback that
 * answers POST /mposWcg/apptrans2/<group>/<CODE> from its own state (ServerState), and GET of
 * the Cordova pages under /pages/ with a plain page per path, and GET of the app update under
 * /download/ (ServerState.appFile at the path of appUpdUrl).
 *
 * Wire format: the body is JSON text; the reply is JSON (code, msg, ...) with
 * Content-Type application/json; charset=UTF-8 and one Set-Cookie (JSESSIONID) once a session
 * exists. The fields in ENCRYPTED travel encrypted both ways with the session's key (XDesCipher,
 * the same cipher as stubs/native/upxdes.c). A request without a live session, or needing a
 * sign-in the session lacks, is answered with code X5.
 *
 * Areas add their requests with on("<group>/<CODE>", access, endpoint), see UserEndpoints.
 * Start: new StubServer().start(port) (0 = any free port; getPort() tells which), or
 * main: [port] [usrid:password ...].
 */
package com.unionpay.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String API_PATH = "/mposWcg/apptrans2/";
    public static final String PAGES_PATH = "/pages/";
    /** GET of the app update (AppUpdater): ServerState.appFile at the path of appUpdUrl */
    public static final String DOWNLOAD_PATH = "/download/";
    static final String COOKIE = "JSESSIONID";

    /** Fields the app encrypts (MposApi.encryptFields) and decrypts (ApiRequest). */
    public static final Set<String> ENCRYPTED = new HashSet<>(Arrays.asList("transLog", "qkRst",
            "drawInfo", "cardList", "usrList", "usrid", "cardNm", "cardNo", "addUsrid", "corpName",
            "corpIDCard", "acctName", "idCardPicP", "idCardPicN", "acctCardPc", "acctNo",
            "holderName", "cardBndNo", "account", "password", "oldPass", "newPass", "phoneNm",
            "rCoIDCard", "addUsrNm", "phone"));

    /** What a request needs before its endpoint runs. */
    public enum Access {
        /** nothing: the endpoint may open a session (key set-up) */
        OPEN,
        /** a live session */
        SESSION,
        /** a live session with a signed-in user */
        LOGIN
    }

    public interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    /** One request: its body, its session and the state. */
    public static final class Call {
        public final String path;
        public final JSONObject body;
        public final ServerState state;
        public ServerState.Session session;
        /** the key of this request's encrypted fields, and of the reply's */
        public byte[] key;

        Call(String path, JSONObject body, ServerState state, ServerState.Session session) {
            this.path = path;
            this.body = body;
            this.state = state;
            this.session = session;
            this.key = session == null ? null : session.key;
        }

        /** A body field, decrypted when it is one of ENCRYPTED; null when absent or unreadable. */
        public String get(String name) {
            if (body.isNull(name)) {
                return null;
            }
            String value = body.optString(name);
            if (!ENCRYPTED.contains(name) || value.isEmpty()) {
                return value;
            }
            return key == null ? null : XDesCipher.decrypt(key, value);
        }

        /** Starts a new session whose fields use key, replacing this request's one. */
        public ServerState.Session openSession(byte[] key) {
            if (session != null) {
                state.removeSession(session.id);
            }
            session = state.newSession(key);
            this.key = key;
            return session;
        }

        public JSONObject reply(String code, String msg) throws JSONException {
            JSONObject reply = new JSONObject();
            reply.put("code", code);
            reply.put("msg", msg);
            return reply;
        }
    }

    private static final class Route {
        final Access access;
        final Endpoint endpoint;

        Route(Access access, Endpoint endpoint) {
            this.access = access;
            this.endpoint = endpoint;
        }
    }

    private final ServerState state = new ServerState();
    private final Map<String, Route> routes = new HashMap<>();
    /** other paths (outside API_PATH) and their handlers */
    private final Map<String, com.sun.net.httpserver.HttpHandler> contexts = new HashMap<>();
    private HttpServer server;

    public StubServer() {
        UserEndpoints.register(this);
        ServiceEndpoints.register(this);
        HistoryEndpoints.register(this);
        HomeEndpoints.register(this);
        DeviceEndpoints.register(this);
        TradeEndpoints.register(this);
        ValueAddedEndpoints.register(this);
        MerchantEndpoints.register(this);
        PaymentEndpoints.register(this);
    }

    /** Registers the answer to POST /mposWcg/apptrans2/<path>, path = "<group>/<CODE>". */
    public void on(String path, Access access, Endpoint endpoint) {
        routes.put(path, new Route(access, endpoint));
    }

    /** Serves a path outside API_PATH (e.g. a GET download) with its own handler. */
    public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
        contexts.put(path, handler);
    }

    public ServerState state() {
        return state;
    }

    public synchronized StubServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Listens on 127.0.0.1:port; 0 takes any free port. */
    public synchronized StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, this::api);
        server.createContext(PAGES_PATH, this::page);
        server.createContext(DOWNLOAD_PATH, this::download);
        contexts.forEach(server::createContext);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The base_url of url.properties for this server. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only", null);
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
            state.logRequest(path);
            Route route = routes.get(path);
            if (route == null) {
                send(exchange, 404, "text/plain", "unknown request " + path, null);
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(new String(readAll(exchange.getRequestBody()),
                        StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", "body is not JSON", null);
                return;
            }
            Call call = new Call(path, body, state, state.session(cookie(exchange)));
            JSONObject reply;
            if (route.access != Access.OPEN && (call.session == null
                    || (route.access == Access.LOGIN && call.session.user == null))) {
                reply = call.reply("X5", "会话已失效，请重新登录");
            } else {
                reply = route.endpoint.handle(call);
                encryptFields(reply, call.key);
            }
            String cookie = call.session == null ? null : COOKIE + "=" + call.session.id + "; Path=/";
            send(exchange, 200, "application/json; charset=UTF-8", reply.toString(), cookie);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e), null);
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        send(exchange, 200, "text/html; charset=UTF-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path
                        + "</title></head><body><h1>" + path + "</h1></body></html>", null);
    }

    /** The app file at the path of ServerState.appUpdUrl; 404 for any other path or no file. */
    private void download(HttpExchange exchange) throws IOException {
        byte[] file = state.appFile;
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || file == null
                || !path.equals(java.net.URI.create(state.appUpdUrl).getPath())) {
            send(exchange, 404, "text/plain", "no file " + path, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
        exchange.close();
    }

    private static void encryptFields(JSONObject reply, byte[] key) throws JSONException {
        if (key == null) {
            return;
        }
        for (String name : ENCRYPTED) {
            Object value = reply.opt(name);
            // an empty text travels as it is: the app reads "" as none
            if ((value instanceof String && !((String) value).isEmpty()) || value instanceof JSONArray
                    || value instanceof JSONObject) {
                reply.put(name, XDesCipher.encrypt(key, value.toString()));
            }
        }
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE.equals(pair[0])) {
                return pair[1];
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String text,
                             String cookie) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (cookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    /** Runs the server: [port] [usrid:password ...]. */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        StubServer server = new StubServer();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon > 0) {
                server.state().addUser(arg.substring(0, colon), arg.substring(colon + 1));
            } else {
                port = Integer.parseInt(arg);
            }
        }
        server.start(port);
        System.out.println("server stand-in on " + server.baseUrl());
    }
}
