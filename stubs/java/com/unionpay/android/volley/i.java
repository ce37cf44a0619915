/*
 * Stand-in for the renamed Volley copy's NetworkResponse (i): wraps the served Volley 1.2.1
 * NetworkResponse; c is its header map.
 */
package com.unionpay.android.volley;

import com.android.volley.NetworkResponse;

import java.util.Map;

public class i {
    /** headers */
    public final Map<String, String> c;
    /** the served response this one wraps */
    public final NetworkResponse response;

    public i(NetworkResponse response) {
        this.response = response;
        this.c = response.headers;
    }
}
