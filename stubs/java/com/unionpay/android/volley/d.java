/*
 * Stand-in for the renamed Volley copy's DefaultRetryPolicy (d): the served Volley 1.2.1 one.
 */
package com.unionpay.android.volley;

import com.android.volley.DefaultRetryPolicy;

public class d extends DefaultRetryPolicy implements p {

    public d(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
