/*
 * Stand-in for the renamed Volley copy's HurlStack (g): the served Volley 1.2.1 HurlStack.
 */
package com.unionpay.android.volley.toolbox;

import com.android.volley.toolbox.HurlStack;

public class g extends HurlStack implements f {
}
