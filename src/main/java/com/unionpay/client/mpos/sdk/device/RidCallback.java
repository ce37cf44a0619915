package com.unionpay.client.mpos.sdk.device;

/**
 * Result of loading the IC card public keys (RID, CA keys) into the reader.
 */
public interface RidCallback extends DeviceOperationListener {
}
