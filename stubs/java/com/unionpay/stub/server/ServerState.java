/*
 * State of the server stand-in (see StubServer): users and their passwords, sessions (cookie,
 * field key, signed-in user). Areas add what their requests keep.
 */
package com.unionpay.stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerState {

    public static final class User {
        public final String usrid;
        public String password;
        public String usrLvl = "1";
        /** twenty '0' = no business opened */
        public String usrBussBmp = "00000000000000000000";
        /** amounts in fen, twelve digits */
        public String realPayFee = "000000000200";
        public String prepaidFee = "000000000100";
        public String fmrMaxAt = "000000500000";

        User(String usrid, String password) {
            this.usrid = usrid;
            this.password = password;
        }
    }

    public static final class Session {
        public final String id;
        /** the key of this session's encrypted fields, both ways */
        public byte[] key;
        /** null until a login succeeds */
        public User user;
        /** values an area keeps per session */
        public final Map<String, Object> data = new HashMap<>();
        long lastSeen;

        Session(String id, byte[] key) {
            this.id = id;
            this.key = key;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    /** "<group>/<CODE>" of every request received, in order */
    private final List<String> received = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long sessionTimeoutMs = 30 * 60 * 1000L;
    /** "1" turns the app's analytics on (initialize reply probeIn) */
    public volatile String probeIn = "0";

    /** Adds or replaces a user; usrid is the phone number the app signs in with. */
    public synchronized User addUser(String usrid, String password) {
        User user = new User(usrid, password);
        users.put(usrid, user);
        return user;
    }

    public synchronized User user(String usrid) {
        return usrid == null ? null : users.get(usrid);
    }

    /** A new session whose fields use the given key. */
    public synchronized Session newSession(byte[] key) {
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        Session session = new Session(XDesCipher.toHex(id), key);
        session.lastSeen = System.currentTimeMillis();
        sessions.put(session.id, session);
        return session;
    }

    /** The live session with this id, or null when unknown or idle past the timeout. */
    public synchronized Session session(String id) {
        Session session = id == null ? null : sessions.get(id);
        if (session == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - session.lastSeen > sessionTimeoutMs) {
            sessions.remove(id);
            return null;
        }
        session.lastSeen = now;
        return session;
    }

    synchronized void logRequest(String path) {
        received.add(path);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized void removeSession(String id) {
        sessions.remove(id);
    }

    public synchronized void setSessionTimeout(long millis) {
        sessionTimeoutMs = millis;
    }

    /** Ends every session, as a server restart or a timeout would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }
}
