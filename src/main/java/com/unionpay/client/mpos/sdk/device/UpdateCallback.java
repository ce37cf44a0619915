package com.unionpay.client.mpos.sdk.device;

/**
 * Result of DeviceManager.updateFirmware.
 */
public interface UpdateCallback extends DeviceOperationListener {
}
