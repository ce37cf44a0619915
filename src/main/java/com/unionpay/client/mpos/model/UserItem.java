/*
 * Mutable record of one added-user entry parsed by UserList, keeping the id, name, remark and
 * transaction time strings as received. A marked value of 1 flags a placeholder row that UserList
 * appends for paging and later removes.
 */
package com.unionpay.client.mpos.model;

public final class UserItem {
    private String addUsrid;
    private String addUsrNm;
    private String addUsrRmk;
    private String transDtTm;
    /**
     * 0 for a real entry. mark() sets it to 1, and nothing resets it.
     */
    private int marked;

    public final String getAddUsrid() {
        return addUsrid;
    }

    public final void setAddUsrid(String addUsrid) {
        this.addUsrid = addUsrid;
    }

    public final String getAddUsrNm() {
        return addUsrNm;
    }

    public final void setAddUsrNm(String addUsrNm) {
        this.addUsrNm = addUsrNm;
    }

    public final String getAddUsrRmk() {
        return addUsrRmk;
    }

    public final void setAddUsrRmk(String addUsrRmk) {
        this.addUsrRmk = addUsrRmk;
    }

    public final String getTransDtTm() {
        return transDtTm;
    }

    public final void setTransDtTm(String transDtTm) {
        this.transDtTm = transDtTm;
    }

    public final boolean isMarked() {
        return marked == 1;
    }

    public final void mark() {
        marked = 1;
    }
}
