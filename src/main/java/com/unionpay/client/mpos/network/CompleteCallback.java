/*
 * Declares a single no-argument callback method, onComplete.
 */
package com.unionpay.client.mpos.network;

public abstract interface CompleteCallback
{
  public abstract void onComplete();
}
