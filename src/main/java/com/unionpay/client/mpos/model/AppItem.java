/*
 * Holds one application entry read from a JSON object and gives the UI its name, version, status,
 * icon URL and a fallback drawable. The constructor reads seven string keys and derives the active
 * and inactive flags from appStat. copyFrom and toJson move the same seven keys back out, so an
 * item can be refreshed in place or written back to JSON. compareTo orders items by a numeric
 * sortOrder when both sides have one, and getIconRes maps known appId strings to bundled
 * drawables.
 */
package com.unionpay.client.mpos.model;

import android.text.TextUtils;

import com.unionpay.client.mpos.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppItem implements Comparable {
    private String      appId;
    private String      appVer;
    private String      appName;
    private String      config;
    private String      iconUrl;

    /**
     * 应用状态，"2" 为可用
     */
    private String      appStat;

    /**
     * "-01" 为母应用
     */
    private String      seniorId;
    /**
     * Set in the constructor to whether appStat equals "2". inactive is always its opposite after
     * construction, and copyFrom copies the pair together, so they stay in step.
     */
    private boolean     active;
    private boolean     inactive;

    private String      remark;
    private boolean     hidden;
    /**
     * compareTo reads this only when it is non-empty and made only of digits.
     */
    private String      sortOrder;
    private HashMap<String, Object>  extras = new HashMap<String, Object>();

    /**
     * Each key is read with opt, so a missing key yields null, while a present value that is not a
     * String makes the cast throw ClassCastException. A null appStat gives active false and
     * inactive true.
     */
    public AppItem(JSONObject json) {
        appId       = (String)json.opt("appId");
        appVer      = (String)json.opt("appVer");
        appName     = (String)json.opt("appName");
        config      = (String)json.opt("config");
        iconUrl     = (String)json.opt("iconUrl");
        appStat     = (String)json.opt("appStat");
        seniorId    = (String)json.opt("seniorId");
        active      = "2".equals(appStat);
        inactive    = !"2".equals(appStat);
    }

    /**
     * Overwrites this item's seven JSON fields and both status flags with those of app, and
     * returns this for chaining. Copying onto itself is skipped, and a null app throws
     * NullPointerException at the first field access.
     */
    public final AppItem copyFrom(AppItem app) {
        if (this != app) {
            appId       = app.appId;
            appVer      = app.appVer;
            appName     = app.appName;
            config      = app.config;
            iconUrl     = app.iconUrl;
            appStat     = app.appStat;
            seniorId    = app.seniorId;
            active      = app.active;
            inactive    = app.inactive;
        }
        return this;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getAppVer() {
        return appVer;
    }

    public final String getAppName() {
        return appName;
    }

    @Override
    public final int	compareTo(Object app) {
        // The cast throws ClassCastException if app is not an AppItem.
        AppItem _app = (AppItem)app;
        // A numeric order is returned only when both sortOrder values are non-empty digit strings;
        // otherwise the two items compare equal. Example: "3" against "10" gives 3 - 10 = -7, so
        // this item sorts first.
        if (!TextUtils.isEmpty(sortOrder) && TextUtils.isDigitsOnly(sortOrder) &&
            !TextUtils.isEmpty(_app.sortOrder) && TextUtils.isDigitsOnly(_app.sortOrder)) {
            return Integer.valueOf(sortOrder) - Integer.valueOf(_app.sortOrder);
        }
        return 0;
    }

    public final String getIconUrl() {
        return !TextUtils.isEmpty(iconUrl) ? iconUrl+"@3x.png" : "";
    }

    public final String getRemark() {
        return remark;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * True only when appStat is anything but "0" (null included) and seniorId is exactly "-01".
     */
    public final boolean isSeniorMain() {
        return !"0".equals(appStat) && "-01".equals(seniorId);
    }

    /**
     * This tests only for "0", unlike isActive, which needs "2". So a null or "1" appStat counts
     * as active here, while isActive returns false for it.
     */
    public final boolean isStatusActive() {
        return !"0".equals(appStat);
    }

    public final boolean isInactive() {
        return inactive;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Looks appId up in a fixed chain of string comparisons. An unmatched or null appId keeps the
     * loading placeholder drawable.
     */
    public final int getIconRes() {
        int iconId = R.drawable.ic_image_loading;
        if ("001".equals(appId)) {
            iconId = R.drawable.icon_purchase;
        } else if ("002".equals(appId)) {
            iconId = R.drawable.icon_accbook;
        } else if ("003".equals(appId)) {
            iconId = R.drawable.icon_shelf;
        } else if ("004".equals(appId)) {
            iconId = R.drawable.icon_refund;
        } else if ("005".equals(appId)) {
            iconId = R.drawable.icon_balance;
        } else if ("013".equals(appId)) {
            iconId = R.drawable.icon_cash;
        } else if ("007".equals(appId)) {
            iconId = R.drawable.icon_farmpay;
        } else if ("008".equals(appId)) {
            iconId = R.drawable.icon_pay;
        } else if ("014".equals(appId)) {
            iconId = R.drawable.icon_upwallet;
        } else if ("019".equals(appId)) {
            iconId = R.drawable.icon_withdraw;
        } else if ("020".equals(appId)) {
            iconId = R.drawable.icon_ecash;
        } else if ("021".equals(appId)) {
            iconId = R.drawable.icon_transfer;
        } else if ("022".equals(appId)) {
            iconId = R.drawable.icon_jiaofei;
        } else if ("023".equals(appId)) {
            iconId = R.drawable.icon_shoujichongzhi;
        } else if ("024".equals(appId)) {
            iconId = R.drawable.icon_shuifei;
        } else if ("025".equals(appId)) {
            iconId = R.drawable.icon_dianfei;
        } else if ("026".equals(appId)) {
            iconId = R.drawable.icon_ranqifei;
        }
        return iconId;
    }

    /**
     * Writes the same seven keys the constructor reads, so new AppItem(item.toJson()) restores
     * them and recomputes the flags from appStat. A null field is left out, because JSONObject.put
     * with a null value removes the key.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            json.put("appVer", appVer);
            json.put("appName", appName);
            json.put("config", config);
            json.put("iconUrl", iconUrl);
            json.put("appStat", appStat);
            json.put("seniorId", seniorId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
