/*
 * Receives the result code and message of plugin operations.
 */
package com.unionpay.client.mpos.sdk.common;

public abstract interface ResultCallback
{
  public abstract void onResult(String code, String message);
}
