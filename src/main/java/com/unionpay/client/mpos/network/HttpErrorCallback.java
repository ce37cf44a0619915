/*
 * Called by ApiRequest for Volley failures and for reply bodies that are not valid JSON.
 */
package com.unionpay.client.mpos.network;

import com.android.volley.VolleyError;

public abstract interface HttpErrorCallback
{
  public abstract void httpErrorHappened(int requestId, VolleyError error);
}
