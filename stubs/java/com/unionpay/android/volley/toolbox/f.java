/*
 * Stand-in for the renamed Volley copy's HttpStack (f): the served Volley 1.2.1 HttpStack.
 */
package com.unionpay.android.volley.toolbox;

import com.android.volley.toolbox.HttpStack;

public interface f extends HttpStack {
}
