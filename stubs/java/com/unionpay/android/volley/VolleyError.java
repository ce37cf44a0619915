/*
 * Stand-in for the renamed Volley copy's error class under its plain name (the name another
 * version of the app's files use; this version's name for it is s). Hands on to the served
 * com.android.volley:volley:1.2.1.
 */
package com.unionpay.android.volley;

public class VolleyError extends com.android.volley.VolleyError {

    protected VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
