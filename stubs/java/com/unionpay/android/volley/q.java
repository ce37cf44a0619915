/*
 * Stand-in for the renamed Volley copy's ServerError (q), made from the served Volley 1.2.1 ServerError.
 */
package com.unionpay.android.volley;

public class q extends s {

    q(com.android.volley.VolleyError cause) {
        super(cause);
    }
}
