/*
 * Notified by ApiRequest when a request fails with a Volley TimeoutError.
 */
package com.unionpay.client.mpos.network;

public abstract interface TimeoutCallback
{
  public abstract void timeoutResponse(int requestId);
}
