/*
 * Bundles the four callback interfaces so one listener can handle every outcome.
 */
package com.unionpay.client.mpos.network;

public abstract interface ApiCallbacks
  extends HttpErrorCallback, PreProcessCallback, CodeCallback, TimeoutCallback
{
}
