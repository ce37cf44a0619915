/*
 * Mutable record of one transaction log row, filled field by field through setters by
 * TransLogList.parseItems and read back through getters. The list parser formats the amount and
 * card number before storing them, and keeps date, time and the reference numbers as the raw
 * response strings. A row whose marked value is 1 is a placeholder rather than a real transaction:
 * TransLogList appends one with appendMarker, leaves it out of the count in hasMore and strips it
 * with removeMarked.
 */
package com.unionpay.client.mpos.model;

public final class TransLog {
    /**
     * 交易类型
     */
    private String transType;
    /**
     * 交易金额
     */
    private String transAmt;
    /**
     * 卡号
     */
    private String cardNo;
    /**
     * 交易时间
     */
    private String tradeTime;
    /**
     * 交易时间
     */
    private String transDtTm;
    private String refNo;
    private String posSn;
    private String code;
    private String imRefNo;
    private String authId;
    private String appId;
    private String date;
    private String time;
    /**
     * 0 for a real row. mark() sets it to 1, and nothing sets it back.
     */
    private int marked;
    /**
     * 来自 signIn 字段，"0" 时为 false
     */
    private boolean flagged;
    /**
     * Set from the flag passed to TransLogList.parseWithFlag, the same for every row of one parse,
     * not from the JSON row.
     */
    private boolean signedIn;

    public final String getDate() {
        return date;
    }

    public final void setDate(String s) {
        date = s;
    }

    public final void setSignedIn(boolean flag) {
        signedIn = flag;
    }

    public final String getTime() {
        return time;
    }

    public final void setTime(String s) {
        time = s;
    }

    public final void setFlagged(boolean flag) {
        flagged = flag;
    }

    public final String getAuthId() {
        return authId;
    }

    public final void setAuthId(String s) {
        authId = s;
    }

    public final void setTransType(String s) {
        transType = s;
    }

    public final boolean isSignedIn() {
        return signedIn;
    }

    public final String getTransType() {
        return transType;
    }

    public final void setTransAmt(String s) {
        transAmt = s;
    }

    public final String getTransAmt() {
        return transAmt;
    }

    public final void setCardNo(String s) {
        cardNo = s;
    }

    public final String getCardNo() {
        return cardNo;
    }

    public final void setTradeTime(String s) {
        tradeTime = s;
    }

    public final String getTradeTime() {
        return tradeTime;
    }

    public final void setTransDtTm(String s) {
        transDtTm = s;
    }

    public final String getTransDtTm() {
        return transDtTm;
    }

    public final void setRefNo(String s) {
        refNo = s;
    }

    public final String getRefNo() {
        return refNo;
    }

    public final void setPosSn(String s) {
        posSn = s;
    }

    public final String getPosSn() {
        return posSn;
    }

    public final void setCode(String s) {
        code = s;
    }

    public final String getCode() {
        return code;
    }

    public final void setImRefNo(String s) {
        imRefNo = s;
    }

    /**
     * True only for placeholder rows created with mark(); a newly constructed TransLog is not
     * marked.
     */
    public final boolean isMarked() {
        return marked == 1;
    }

    public final void setAppId(String s) {
        appId = s;
    }

    public final void mark() {
        marked = 1;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final String getImRefNo() {
        return imRefNo;
    }

    public final String getAppId() {
        return appId;
    }
}
