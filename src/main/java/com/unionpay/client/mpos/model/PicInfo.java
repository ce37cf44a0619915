/*
 * Holds a picture's download URL, display URL and drawable resource id, taking the URLs from the
 * picDlUrl and picUrl keys of an optional JSON object.
 */
package com.unionpay.client.mpos.model;

import com.unionpay.client.mpos.R;

import org.json.JSONObject;

public final class PicInfo {
    private String	downloadUrl;
    private String	picUrl;
    private int		resId;

    /**
     * A null json leaves both URLs empty, and optString turns missing keys into "", so neither
     * getter returns null. resId always ends up as id.
     */
    public PicInfo(JSONObject json, int id) {
        downloadUrl	= "";
        picUrl		= "";
        resId		= R.drawable.ic_image_loading;
        if (json != null) {
            downloadUrl	= json.optString("picDlUrl");
            picUrl		= json.optString("picUrl");
        } else {
            downloadUrl	= "";
            picUrl		= "";
        }
        resId = id;
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final String getPicUrl() {
        return picUrl;
    }

    public final int getResId() {
        return resId;
    }
}
