/*
 * Stand-in for the renamed Volley copy's RequestQueue (m): wraps a served Volley 1.2.1
 * RequestQueue.
 */
package com.unionpay.android.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class m {
    /** the served queue this one wraps */
    public final RequestQueue queue;

    public m(RequestQueue queue) {
        this.queue = queue;
    }

    /** add */
    public <T> Request<T> a(Request<T> request) {
        return this.queue.add(request);
    }
}
