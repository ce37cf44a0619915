/*
 * Stand-in for the renamed Volley copy's AuthFailureError (a), made from the served Volley 1.2.1 AuthFailureError.
 */
package com.unionpay.android.volley;

public class a extends s {

    public a(com.android.volley.VolleyError cause) {
        super(cause);
    }
}
