package com.unionpay.client.mpos.sdk.device;

/**
 * Result of loading the IC card parameters (AID) into the reader.
 */
public interface AidCallback extends DeviceOperationListener {
}
