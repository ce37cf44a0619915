/*
 * Stand-in for the renamed Volley copy's ParseError (k), made from the served Volley 1.2.1 ParseError.
 */
package com.unionpay.android.volley;

public class k extends s {

    k(com.android.volley.VolleyError cause) {
        super(cause);
    }
}
