package com.unionpay.client.mpos.network;

import com.unionpay.android.volley.VolleyError;
import com.unionpay.android.volley.s;

public abstract interface HttpErrorCallback
{
  /**
   * Called for failures that are not plain timeouts, and for responses that are not valid JSON.
   */
  public default void httpErrorHappened(int requestId, s error) {
    httpErrorHappened(requestId, (VolleyError) error);
  }

  // Implementors declare the form above or this one (VolleyError, which s extends).
  public default void httpErrorHappened(int requestId, VolleyError error) {}
}
