package com.unionpay.client.mpos.network;

import com.unionpay.android.volley.n;
import com.unionpay.android.volley.s;

/**
 * Empty default handlers, so subclasses override only the outcomes they care about.
 */
public abstract class ResponseListener<T>
  implements n.a, n.b<T>
{
  public void onErrorResponse(s error) {}
  
  public void onResponse(T response) {}
}
