/*
 * Marker interface adding nothing to BaseViewManager's view-finish callback contract.
 */
package com.unionpay.client.mpos.sdk.common;

import com.unionpay.client.mpos.sdk.widget.BaseViewManager;

public abstract interface PluginFinishCallback extends BaseViewManager.IViewFinishCallback
{
}
