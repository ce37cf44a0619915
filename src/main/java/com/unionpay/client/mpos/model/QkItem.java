/*
 * Mutable record of one entry built by QkList: its transaction time, its code and the raw qkRst
 * JSON array.
 */
package com.unionpay.client.mpos.model;

import org.json.JSONArray;

public final class QkItem {
    private String transTime;
    private String code;
    private int validFlag;
    /**
     * This is the JSONArray taken from the response element. It is null when that element had no
     * qkRst array.
     */
    private JSONArray qkRst;

    public final JSONArray getQkRst() {
        return qkRst;
    }

    public final void setQkRst(JSONArray qkRst) {
        this.qkRst = qkRst;
    }

    public final void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public final String getTransTime() {
        return transTime;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public final boolean isValid() {
        return validFlag == 1;
    }
}
