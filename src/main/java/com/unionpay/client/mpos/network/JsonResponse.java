/*
 * Copies every top-level field of a decoded response into a map and reads code, operCode and msg
 * from it. When code is "XX", the msg entry and message field are replaced with a fixed text.
 */
package com.unionpay.client.mpos.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class JsonResponse implements Serializable {
    protected String code;
    protected HashMap<String, Object> data = new HashMap();
    protected String message;
    protected String operationCode;

    public JsonResponse(JSONObject json) {
        Iterator keys = json.keys();
        // Values are stored as json.opt returns them, so nested objects stay JSONObject or
        // JSONArray and JSON null stays JSONObject.NULL. The three fields are read only after the
        // loop ends.
        while (true) {
            if (!keys.hasNext()) {
                this.code = ((String) this.data.get("code"));
                this.operationCode = ((String) this.data.get("operCode"));
                this.message = ((String) this.data.get("msg"));
                if ("XX".equals(this.code)) {
                    this.data.put("msg", "后台WCG系统出错");
                    this.message = "后台WCG系统出错";
                }
                return;
            }
            String key = (String) keys.next();
            this.data.put(key, json.opt(key));
        }
    }

    public final Map<String, Object> getData() {
        return this.data;
    }
}
