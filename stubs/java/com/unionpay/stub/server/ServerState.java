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
        /** changed by user/IMU016 (new phone) */
        public volatile String usrid;
        public String password;
        public String usrLvl = "1";
        /** twenty '0' = no business opened */
        public String usrBussBmp = "00000000000000000000";
        /** amounts in fen, twelve digits */
        public String realPayFee = "000000000200";
        public String prepaidFee = "000000000100";
        public String fmrMaxAt = "000000500000";
        /**
         * The merchant's data by trade/IMU008 reply field (mchntCode, mchntNm, mchntAddr, corpName,
         * corpIDCard, acctName, acctNo, ...; limits in fen: cTrAtLmt, CDayAddLmt, CMonAddLmt
         * credit, dTrAtLmt, dDayAddLmt, dMonAddLmt debit, PrepaidLmt the least recharge; PreDayLmt
         * recharges a day); merchant/IMU009 stores what it is sent.
         */
        public final Map<String, String> merchant = new java.util.concurrent.ConcurrentHashMap<>();
        /** the institution that serves the merchant and its service text (user/IMU017) */
        public volatile String insNm = "收单服务机构";
        public volatile String servInfo = "客服电话 95516";

        User(String usrid, String password) {
            this.usrid = usrid;
            this.password = password;
            for (String limit : new String[] {"cTrAtLmt", "CDayAddLmt", "CMonAddLmt", "dTrAtLmt",
                    "dDayAddLmt", "dMonAddLmt"}) {
                merchant.put(limit, limit.contains("Mon") ? "000010000000" : "000000500000");
            }
            merchant.put("PreDayLmt", "10");
            merchant.put("PrepaidLmt", "000000010000");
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

    /** A card reader the server knows, by its serial (posSn). */
    public static final class Terminal {
        public final String posSn;
        /** working keys issued by term/IMA003, 16 bytes each; null before */
        public volatile byte[] trackKey;
        public volatile byte[] pinKey;
        public volatile byte[] macKey;
        /** usrid of the user it is bound to (term/IMA002); null while unbound */
        public volatile String boundTo;
        /** parameter tables it reported loaded (trade/IMS003 sign: 0 CA, 1 AID, 2-4 contactless) */
        public final List<String> loaded = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** offline trades it uploaded (trade/IMT028), the request bodies in order */
        public final List<org.json.JSONObject> offlineTrades = new java.util.concurrent.CopyOnWriteArrayList<>();

        Terminal(String posSn) {
            this.posSn = posSn;
        }
    }

    /** An SMS code the server sent (user/IMU001) for a purpose (smType). */
    public static final class SmsCode {
        public final String smType;
        public final String code;

        SmsCode(String smType, String code) {
            this.smType = smType;
            this.code = code;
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
    /** the app a merchant registered for the SDK, "pkgNm/pkgSign" by merchant code (user/IMU019) */
    public final Map<String, String> merchantApps = new java.util.concurrent.ConcurrentHashMap<>();
    /** the last SMS code sent to each phone: what its owner reads (user/IMU001) */
    public final Map<String, SmsCode> smsCodes = new java.util.concurrent.ConcurrentHashMap<>();
    /** system messages (trade/IMA012), each {Title, transDtTm "yyyy-MM-dd HH:mm:ss", ...} */
    public final List<org.json.JSONObject> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** banks and branches (merchant/reqBankList), each {bnkcode, lname, banktp} */
    public final List<org.json.JSONObject> banks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    /** reader firmware (GET downloadTms), its version and whether term/IMA008 forces it; null = none */
    public volatile byte[] firmware;
    public volatile String firmwareVersion;
    public volatile boolean firmwareForced;
    /** terminal parameters (trade/IMS001-002), TLV hex: CA public keys, AIDs, contactless parameters */
    public final List<String> caKeys = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.Arrays.asList(
            "9F0605A0000003339F220101DF050420301231DF060101DF070101DF0208C3D4E5F60718293ADF040103",
            "9F0605A0000003339F220102DF050420301231DF060101DF070101DF0208B0C1D2E3F4051627DF040103",
            "9F0605A0000003339F220103DF050420301231DF060101DF070101DF0208A1B2C3D4E5F60718DF040103"));
    public final List<String> aids = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.Arrays.asList(
            "9F0608A000000333010101DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000",
            "9F0608A000000333010102DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000"));
    public volatile String contactlessParams = "DF6906000000050000DF7006000000030000DF7106000000010000";
    /** pages of the contactless white list (sign 3) and black list (sign 4), TLV hex */
    public final List<String> whiteListPages = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.Arrays.asList(
            "DF6E0A62220200000000000000", "DF6E0A62284800000000000000"));
    public final List<String> blackListPages = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.Arrays.asList(
            "DF6F0A62220299999999999999"));
    /** the app version offered (user/IMA004); an app below appMinVersion must update */
    public volatile String appVersion = "000012";
    public volatile String appMinVersion = "000012";
    public volatile String appUpdInfo = "发现新版本，是否更新？";
    public volatile String appUpdUrl = "/download/mpos.apk";
    /** the app file served at appUpdUrl's path (GET, StubServer.DOWNLOAD_PATH); null = none */
    public volatile byte[] appFile;
    /** home banners (user/IMA010), each {picUrl, picDlUrl} */
    public final List<org.json.JSONObject> banners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** the app list (term/IMA013), each {appId, appVer, appName, config, iconUrl, appStat, seniorId} */
    public final List<org.json.JSONObject> apps = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** the merchant logo (user/IMA006) by reply field: logoVer, logoPicMain, ...; empty = none */
    public final Map<String, String> logo = new java.util.concurrent.ConcurrentHashMap<>();

    /** Adds or replaces a user; usrid is the phone number the app signs in with. */
    public synchronized User addUser(String usrid, String password) {
        User user = new User(usrid, password);
        users.put(usrid, user);
        return user;
    }

    /** The terminal with this serial, made on first use. */
    public synchronized Terminal terminal(String posSn) {
        Terminal terminal = terminals.get(posSn);
        if (terminal == null) {
            terminal = new Terminal(posSn);
            terminals.put(posSn, terminal);
        }
        return terminal;
    }

    /** Moves a user to a new usrid (a new phone number). */
    public synchronized void changeUsrid(User user, String usrid) {
        users.remove(user.usrid);
        user.usrid = usrid;
        users.put(usrid, user);
    }

    public synchronized User user(String usrid) {
        return usrid == null ? null : users.get(usrid);
    }

    /** The first user holding the merchant with this code (User.merchant mchntCode), or null. */
    public synchronized User merchantOwner(String mchntCode) {
        for (User user : users.values()) {
            if (mchntCode.equals(user.merchant.get("mchntCode"))) {
                return user;
            }
        }
        return null;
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

    /** A clerk a merchant added (user/IMU005); addUsrid is the clerk's phone. */
    public static final class Clerk {
        public final String merchant;
        public final String addUsrid;
        public volatile String addUsrNm;
        public volatile String addUsrRmk;
        /** when added, yyyy-MM-dd HH:mm:ss, one second apart at least: the list's order and cursor */
        public final String transDtTm;

        Clerk(String merchant, String addUsrid, String addUsrNm, String addUsrRmk, String transDtTm) {
            this.merchant = merchant;
            this.addUsrid = addUsrid;
            this.addUsrNm = addUsrNm;
            this.addUsrRmk = addUsrRmk;
            this.transDtTm = transDtTm;
        }
    }

    private final List<Clerk> clerks = new ArrayList<>();

    /** Adds a clerk to a merchant's list, stamped now (or one second after the last one). */
    public synchronized Clerk addClerk(String merchant, String phone, String name, String remark) {
        java.time.LocalDateTime time = java.time.LocalDateTime.now().withNano(0);
        java.time.format.DateTimeFormatter format =
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        if (!clerks.isEmpty()) {
            java.time.LocalDateTime last = java.time.LocalDateTime.parse(
                    clerks.get(clerks.size() - 1).transDtTm, format);
            if (!time.isAfter(last)) {
                time = last.plusSeconds(1);
            }
        }
        Clerk clerk = new Clerk(merchant, phone, name, remark, time.format(format));
        clerks.add(clerk);
        return clerk;
    }

    /** The merchant's clerks, the latest added first. */
    public synchronized List<Clerk> clerks(String merchant) {
        List<Clerk> list = new ArrayList<>();
        for (Clerk clerk : clerks) {
            if (clerk.merchant.equals(merchant)) {
                list.add(0, clerk);
            }
        }
        return list;
    }

    public synchronized boolean removeClerk(Clerk clerk) {
        return clerks.remove(clerk);
    }

    /** A trade the server recorded (trade/IMTxxx): what later queries, voids and prints find. */
    public static final class Trade {
        public final String transid;
        public final String appId;
        public final String posSn;
        /** the reader's time of the trade, yyyyMMddHHmmss: the OrgTrKey of later requests */
        public final String tradeTime;
        public final String usrid;
        /** the reply the app got, before field encryption (TranAmt, refNo, imRefNo, cardNm, ...) */
        public final org.json.JSONObject reply;
        /** set by a void (trade/IMT003) */
        public volatile boolean voided;
        /** the signature uploaded for it (trade/IMT004), a JBIG image; null before */
        public volatile byte[] signPic;
        /** the card number of a card trade (trade/IMT002-003) */
        public volatile String pan;

        Trade(String transid, String appId, String posSn, String tradeTime, String usrid,
              org.json.JSONObject reply) {
            this.transid = transid;
            this.appId = appId;
            this.posSn = posSn;
            this.tradeTime = tradeTime;
            this.usrid = usrid;
            this.reply = reply;
        }
    }

    private final List<Trade> trades = new ArrayList<>();
    /** cards a user bound, by "usrid/AppId" (007 pay-out cards, 021 transfer-out cards) */
    public final Map<String, List<String>> boundCards = new java.util.concurrent.ConcurrentHashMap<>();
    /** coupons (FFA045 id, FFA049 text, FFA077 discount, TranAmt the purchase IMT030 offered it
     *  on) and e-tickets (FFA045, FFA048, FFA049, FFA076 count) the server holds, by card number */
    public final Map<String, List<org.json.JSONObject>> coupons = new java.util.concurrent.ConcurrentHashMap<>();
    public final Map<String, List<org.json.JSONObject>> eTickets = new java.util.concurrent.ConcurrentHashMap<>();

    public synchronized Trade addTrade(String transid, String appId, String posSn, String tradeTime,
                                       String usrid, org.json.JSONObject reply) {
        Trade trade = new Trade(transid, appId, posSn, tradeTime, usrid, reply);
        trades.add(trade);
        return trade;
    }

    /**
     * Records a card trade made for usrid at a given time, with the reply fields trade/IMT002-003
     * record (to seed a history).
     */
    public synchronized Trade addTrade(String usrid, String transid, String appId, String posSn,
                                       long amount, String cardNm, java.util.Date time) {
        String tradeTime = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(time);
        String seq = String.format("%06d", trades.size() + 1);
        org.json.JSONObject reply = new org.json.JSONObject();
        try {
            reply.put("code", "00").put("transid", transid).put("AppId", appId).put("posSn", posSn)
                    .put("tradeTime", tradeTime).put("cardNm", cardNm)
                    .put("TranAmt", String.format("%012d", amount))
                    .put("refNo", tradeTime.substring(8) + seq).put("imRefNo", tradeTime + seq)
                    .put("date", tradeTime.substring(4, 8)).put("Time", tradeTime.substring(8));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return addTrade(transid, appId, posSn, tradeTime, usrid, reply);
    }

    /** Every recorded trade, the earliest first. */
    public synchronized List<Trade> trades() {
        return new ArrayList<>(trades);
    }

    /** A card as its issuer knows it: PIN and balance in fen (trade/IMT001-003). */
    public static final class Card {
        public final String pan;
        public volatile String pin;
        public volatile long balance;
        /** the holder's name, what an account check (trade/IMT034) answers; null = not known */
        public volatile String holder;

        Card(String pan, String pin, long balance) {
            this.pan = pan;
            this.pin = pin;
            this.balance = balance;
        }
    }

    private final Map<String, Card> cards = new HashMap<>();
    /** the issuer answers after the switch gave up: card trades are approved and recorded, but answered 98 */
    public volatile boolean issuerLate;

    public synchronized Card addCard(String pan, String pin, long balance) {
        Card card = new Card(pan, pin, balance);
        cards.put(pan, card);
        return card;
    }

    public synchronized Card card(String pan) {
        return pan == null ? null : cards.get(pan);
    }

    /**
     * Withdrawals of the merchants' takings (trade/IMT026), in order: each {usrid, transDtTm,
     * TranAmt, fee, drawWay, orderNo, trPriKey, code, qkRst, procInf}.
     */
    public final List<org.json.JSONObject> withdrawals = new java.util.concurrent.CopyOnWriteArrayList<>();
}
