/*
 * Stand-in for the renamed Volley copy's TimeoutError (r), made from the served Volley 1.2.1 TimeoutError.
 */
package com.unionpay.android.volley;

public class r extends s {

    r(com.android.volley.VolleyError cause) {
        super(cause);
    }
}
