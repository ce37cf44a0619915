package com.unionpay.client.mpos.sdk.device;

import java.util.HashMap;

/**
 * Result of DeviceManager.readPosInfo.
 */
public interface InitCallback {

	/**
	 * The reader's info: posSn and its version fields.
	 */
	void onSuccess(HashMap<String, String> result);

	void onError(int errorCode, String errorMessage);
}
