package com.unionpay.client.mpos.sdk.device;

/**
 * Result of DeviceManager.cancel: 0 and null when the reader ended the trade, else the error.
 */
public interface DeviceResultCallback {

	void onResult(int resultCode, String message);
}
