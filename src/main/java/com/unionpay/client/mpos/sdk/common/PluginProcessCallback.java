/*
 * Extends the finish callback with notifyProcess, which receives a progress string.
 */
package com.unionpay.client.mpos.sdk.common;

public abstract interface PluginProcessCallback extends PluginFinishCallback
{
  public abstract void notifyProcess(String process);
}
