/*
 * Builds a list of QkItem entries from a response map whose transLog value is a JSON array and
 * whose totalCount is text. parse normalises the map values and parseItems turns each array
 * element into an item. updateTime ends up as the transDtTm of the last item added, or today's
 * date plus " 24:00:00" when no item was added.
 */
package com.unionpay.client.mpos.model;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QkList implements Cloneable {  //列表
    private ArrayList<QkItem> items = new ArrayList();
    private String updateTime = com.unionpay.client.mpos.util.StringUtils.getCurrentDate() + " 24:00:00";
    private int totalCount;

    private QkList() {
    }

    public static QkList parse(Map<String, Object> result) {
        String tcString = (String) result.get("totalCount");
        Object transLog = result.get("transLog");
        // An empty string means no entries. Any other value that is not a JSONArray makes the cast
        // below throw ClassCastException.
        if (transLog != null && transLog.equals(""))
            transLog = null;
        QkList ret = parseItems((JSONArray) transLog);
        // The count is taken only from a four-character string: "0025" gives 25, while "25" is
        // ignored and the count stays 0.
        if (tcString != null && tcString.length() == 4)
            ret.totalCount = Integer.valueOf(tcString);
        return ret;
    }

    private static QkList parseItems(JSONArray json) {
        QkList ret = new QkList();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                QkItem item = null;
                try {
                    JSONObject object = json.getJSONObject(i);
                    item = new QkItem();
                    item.setTransTime(object.optString("transDtTm"));
                    item.setCode(object.optString("code"));
                    // getJSONArray throws when qkRst is missing or not an array. The item already
                    // exists by then, so it is still added with a null qkRst; only an element that
                    // is not a JSON object is skipped.
                    item.setQkRst(object.getJSONArray("qkRst"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (item != null) {
                    ret.items.add(item);
                    ret.updateTime = item.getTransTime();
                }
            }
        }
        return ret;
    }

    public final ArrayList<QkItem> getItems() {
        return items;
    }
}
