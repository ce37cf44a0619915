/*
 * Holds one page of UserItem entries parsed from a response map, along with the server's total
 * count and an update time. parseWithOffset reads totalCount and the usrList array, parseItems
 * builds an item for each element, and the offset is added to the count last. The paging helpers
 * work as in TransLogList: appendMarker adds one marked placeholder, hasMore compares the real
 * entries with totalCount, and removeMarked drops marked entries.
 */
package com.unionpay.client.mpos.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserList implements Cloneable {  //列表
    private ArrayList<UserItem> items;
    private int totalCount;
    private String updateTime;

    private UserList() {
        items = new ArrayList();
        updateTime = com.unionpay.client.mpos.util.StringUtils.getCurrentDate() + " 24:00:00";
    }

    /**
     * 创建一个空的列表
     *
     * @return {@link UserList}
     */
    public static final UserList create() {
        return new UserList();
    }

    public static UserList parse(Map<String, Object> map) {
        return parseWithOffset(map, 0);
    }

    private static UserList parseWithOffset(Map<String, Object> result, int offset) {
        String tcString = (String) result.get("totalCount");
        Object transLog = result.get("usrList");
        // An empty-string usrList means no entries. Any other value that is not a JSONArray makes
        // the cast throw ClassCastException.
        if (transLog != null && transLog.equals(""))
            transLog = null;
        UserList ret = parseItems((JSONArray) transLog);
        // Runs after parseItems, so a four-character top-level totalCount replaces any count read
        // from the entries.
        ret.setTotalCountText(tcString);
        // The offset is added even when no count was parsed, so parseNext on a map without
        // totalCount gives 1.
        ret.totalCount = ret.totalCount + offset;
        return ret;
    }

    private static UserList parseItems(JSONArray json) {
        UserList ret = new UserList();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                UserItem item = null;
                try {
                    JSONObject object = json.getJSONObject(i);
                    item = new UserItem();
                    item.setTransDtTm(object.optString("transDtTm"));
                    item.setAddUsrid(object.optString("addUsrid"));
                    item.setAddUsrNm(object.optString("addUsrNm"));
                    item.setAddUsrRmk(object.optString("addUsrRmk"));
                    // A four-character totalCount on an entry also sets the count. The last such
                    // entry wins, unless the top-level value overrides it afterwards.
                    ret.setTotalCountText(object.optString("totalCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Once item is constructed the entry is kept; only an element that is not a JSON
                // object is skipped. updateTime becomes the last kept entry's transDtTm.
                if (item != null) {
                    ret.addItem(item);
                    ret.updateTime = item.getTransDtTm();
                }
            }
        }
        return ret;
    }

    /**
     * 解析列表，总数额外加一
     */
    public static UserList parseNext(Map<String, Object> result) {
        // Example: a totalCount of "0015" gives 16.
        return parseWithOffset(result, 1);
    }

    private void setTotalCountText(String tcString) {
        // Exactly four characters are needed, e.g. "0007" sets 7. Other lengths leave the count
        // unchanged.
        if (tcString != null && tcString.length() == 4) {
            totalCount = Integer.valueOf(tcString);
        }
    }

    private boolean hasMarked() {
        Iterator<UserItem> iterator = items.iterator();

        while (iterator.hasNext())
            if (((UserItem) iterator.next()).isMarked())
                return true;

        return false;
    }

    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public final void addItem(UserItem item) {
        items.add(item);
    }

    public final void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public final int getTotalCount() {
        return totalCount;
    }

    /**
     * A position at or past the end returns false, while a negative one throws from get.
     */
    public final boolean isMarkedAt(int position) {
        if (position < items.size())
            return items.get(position).isMarked();

        return false;
    }

    public final String getUpdateTime() {
        return updateTime;
    }

    public final ArrayList<UserItem> getItems() {
        return items;
    }

    /**
     * The marker entry is excluded: 5 entries plus a marker with totalCount 8 gives 5 < 8, so
     * true.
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
        // Appends a placeholder only when none is present, so repeated calls still leave one.
        if (!hasMarked()) {
            UserItem defaultMarked = new UserItem();
            defaultMarked.mark();
            items.add(defaultMarked);
        }
    }

    public final void removeMarked() {
        Iterator<UserItem> iterator = items.iterator();
        while (iterator.hasNext())
            if (iterator.next().isMarked())
                iterator.remove();
    }
}
