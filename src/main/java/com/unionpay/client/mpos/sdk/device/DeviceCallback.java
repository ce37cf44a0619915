package com.unionpay.client.mpos.sdk.device;

/**
 * Result of a DeviceManager call that gives back a text: the device token of requestDeviceToken,
 * or the reader's time asked for by setCallback. Callers override the ones their call triggers.
 */
public abstract class DeviceCallback {

	public abstract void onError(int errorCode, String errorMessage);

	public void onSuccess(String result) {
	}

	/**
	 * The reader's time, yyyyMMddHHmmss.
	 */
	public void onTradeTime(String tradeTime) {
	}
}
