package com.unionpay.client.mpos.sdk.device;

/**
 * Result of a DeviceManager operation that returns nothing.
 */
public interface DeviceOperationListener {

	void onSuccess();

	void onError(int errorCode, String errorMessage);
}
