/*
 * Stand-in for the renamed Volley copy's Response (n), with its ErrorListener (n.a) and
 * Listener (n.b). Wraps the served Volley 1.2.1 Response.
 */
package com.unionpay.android.volley;

import com.android.volley.Response;

public class n<T> {
    /** the served response this one wraps */
    public final Response<T> response;

    public n(Response<T> response) {
        this.response = response;
    }

    /** ErrorListener */
    public interface a {
        void onErrorResponse(s error);
    }

    /** Listener */
    public interface b<T> {
        void onResponse(T response);
    }
}
