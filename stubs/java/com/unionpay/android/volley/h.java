/*
 * Stand-in for the renamed Volley copy's NetworkError (h), made from the served Volley 1.2.1 NetworkError.
 */
package com.unionpay.android.volley;

public class h extends s {

    h(com.android.volley.VolleyError cause) {
        super(cause);
    }
}
