/*
 * Joins Volley's success and error listeners in one object with empty defaults for subclasses to
 * override.
 */
package com.unionpay.client.mpos.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ResponseListener<T>
  implements Response.ErrorListener, Response.Listener<T>
{
  public void onErrorResponse(VolleyError error) {}
  
  public void onResponse(T response) {}
}
