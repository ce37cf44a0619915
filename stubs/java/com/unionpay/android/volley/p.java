/*
 * Stand-in for the renamed Volley copy's RetryPolicy (p): the served Volley 1.2.1 RetryPolicy.
 */
package com.unionpay.android.volley;

public interface p extends com.android.volley.RetryPolicy {
}
