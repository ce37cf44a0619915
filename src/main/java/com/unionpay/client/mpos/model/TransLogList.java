/*
 * Holds one page of TransLog rows parsed from a response map, along with the server's total count
 * and an update time. parseWithFlag reads totalCount and the transLog array from the map, and
 * parseItems builds a TransLog for each array element. updateTime ends up as the last row's
 * transDtTm. For paging, appendMarker adds a single marked placeholder row, hasMore compares the
 * real row count with totalCount, and removeMarked drops the placeholder.
 */
package com.unionpay.client.mpos.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransLogList implements Cloneable {
    private ArrayList<TransLog> items;
    private int totalCount;
    private String updateTime;

    private TransLogList() {
        items = new ArrayList();
        // Default update time, kept when no row is added: today's date followed by " 24:00:00".
        updateTime = com.unionpay.client.mpos.util.StringUtils.getCurrentDate() + " 24:00:00";
    }

    /**
     * 创建一个空的列表
     *
     * @return {@link TransLogList}
     */
    public static final TransLogList create() {
        return new TransLogList();
    }

    public static TransLogList parse(Map<String, Object> result) {
        // Parses with signedIn set to false on every row.
        return parseWithFlag(result, false);
    }

    public static TransLogList parseWithFlag(Map<String, Object> result, boolean flag) {
        String tcString = (String) result.get("totalCount");
        Object transLog = result.get("transLog");
        // An empty-string transLog means no rows. Any other value that is not a JSONArray makes
        // the cast throw ClassCastException.
        if (transLog != null && transLog.equals(""))
            transLog = null;
        TransLogList ret = parseItems((JSONArray) transLog, flag);
        // Runs after parseItems, so a four-character top-level totalCount overrides any count
        // taken from the rows.
        ret.setTotalCountText(tcString);
        return ret;
    }

    private static TransLogList parseItems(JSONArray json, boolean isSignIn) {
        TransLogList ret = new TransLogList();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                TransLog item = null;
                try {
                    JSONObject object = json.getJSONObject(i);
                    item = new TransLog();
                    item.setTransType(object.optString("transType"));
                    item.setTransAmt(com.unionpay.client.mpos.util.StringUtils.formatAmount(object.optString("transAmt")));
                    item.setCardNo(com.unionpay.client.mpos.util.StringUtils.formatCardNo(object.optString("cardNo")));
                    item.setTradeTime(object.optString("tradeTime"));
                    item.setTransDtTm(object.optString("transDtTm"));
                    item.setRefNo(object.optString("refNo"));
                    item.setPosSn(object.optString("posSn"));
                    item.setCode(object.optString("code"));
                    item.setImRefNo(object.optString("imRefNo"));
                    // Every row of one parse gets the same signedIn value, the flag the caller
                    // passed.
                    item.setSignedIn(isSignIn);
                    item.setAuthId(object.optString("authId"));
                    item.setAppId(object.optString("AppId"));
                    item.setDate(object.optString("date"));
                    item.setTime(object.optString("Time"));
                    // flagged is false only for a signIn of "0". A missing key gives "" and so
                    // sets flagged to true.
                    if ("0".equalsIgnoreCase(object.optString("signIn")))
                        item.setFlagged(false);
                    else
                        item.setFlagged(true);
                    // Each row may carry its own totalCount. The last four-character one wins,
                    // unless the top-level value replaces it afterwards.
                    ret.setTotalCountText(object.optString("totalCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // item is non-null once constructed, so a row is still added if a later step
                // throws. Only an element that is not a JSON object is dropped.
                if (item != null) {
                    ret.addItem(item);
                    ret.updateTime = item.getTransDtTm();
                }
            }
        }
        return ret;
    }

    private void setTotalCountText(String tcString) {
        // Only a string of exactly four characters is parsed, e.g. "0120" sets 120. Other lengths
        // leave the current count unchanged.
        if (tcString != null && tcString.length() == 4) {
            totalCount = Integer.valueOf(tcString);
        }
    }

    private boolean hasMarked() {
        Iterator<TransLog> iterator = items.iterator();

        while (iterator.hasNext())
            if (((TransLog) iterator.next()).isMarked())
                return true;

        return false;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final void addItem(TransLog item) {
        items.add(item);
    }

    public final void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    /**
     * A position at or past the end returns false instead of throwing. A negative position still
     * throws IndexOutOfBoundsException from get.
     */
    public final boolean isMarkedAt(int position) {
        if (position < items.size())
            return items.get(position).isMarked();

        return false;
    }

    public final String getUpdateTime() {
        return updateTime;
    }

    public final ArrayList<TransLog> getItems() {
        return items;
    }

    /**
     * Leaves the marker row out of the count. With 10 rows plus a marker and totalCount 20, 10 <
     * 20 gives true; with 20 real rows and totalCount 20 it gives false.
     */
    public final boolean hasMore() {
        int i;
        if (hasMarked())
            i = items.size() - 1;
        else
            i = items.size();
        return i < totalCount;
    }

    public final void appendMarker() {
        // Appends a placeholder only when no row is marked yet, so repeated calls still leave just
        // one.
        if (!hasMarked()) {
            TransLog defaultMarked = new TransLog();
            defaultMarked.mark();
            items.add(defaultMarked);
        }
    }

    /**
     * Removes every marked row through the iterator, which avoids ConcurrentModificationException
     * while the list is being walked.
     */
    public final void removeMarked() {
        Iterator<TransLog> iterator = items.iterator();
        while (iterator.hasNext())
            if (iterator.next().isMarked())
                iterator.remove();
    }
}
