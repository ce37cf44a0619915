package com.unionpay.client.mpos.sdk.device;

/**
 * Result of DeviceManager.requestKeys.
 */
public interface KeyCallback {

	void onError(int errorCode, String errorMessage);

	/**
	 * The reader's bind confirmation: the sequence (sent as MACrandCd) and the MAC'ed payload
	 * (sent as usridPosSn) of the bind request.
	 */
	void onKeysReceived(String sequence, String payload);
}
