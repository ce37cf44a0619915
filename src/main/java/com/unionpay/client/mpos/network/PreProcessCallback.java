/*
 * Lets a caller inspect a decoded response first; returning false stops further dispatch.
 */
package com.unionpay.client.mpos.network;

import java.util.Map;

public abstract interface PreProcessCallback
{
  public abstract boolean preProcessResponse(int requestId, Map<String, Object> response);
}
