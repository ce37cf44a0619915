/*
 * Pairs an application id with a version and writes the pair as a JSON object with appId and
 * appVer keys.
 */
package com.unionpay.client.mpos.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppVersionInfo {
    private String appId;
    private String appVer;

    public AppVersionInfo(String id, String version) {
        appId = id;
        appVer = version;
    }

    /**
     * A null id or version is left out of the object, because JSONObject.put with a null value
     * removes the key.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            json.put("appVer", appVer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
