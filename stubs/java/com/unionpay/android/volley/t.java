/*
 * Stand-in for the renamed Volley copy's VolleyLog (t): hands on to the served Volley 1.2.1
 * VolleyLog.
 */
package com.unionpay.android.volley;

import com.android.volley.VolleyLog;

public class t {

    /** setTag */
    public static void a(String tag) {
        VolleyLog.setTag(tag);
    }
}
