/*
 * Stand-in for the renamed Volley copy's Volley (n): hands on to the served Volley 1.2.1
 * Volley.newRequestQueue.
 */
package com.unionpay.android.volley.toolbox;

import android.content.Context;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.unionpay.android.volley.m;

public class n {

    /** newRequestQueue; a null stack gives Volley's default stack */
    public static m a(Context context, f stack) {
        return new m(Volley.newRequestQueue(context, (HttpStack) stack));
    }
}
