package com.unionpay.client.mpos.sdk.device;

import java.util.Map;

/**
 * Result of DeviceManager.connect: the connected device's address and name, or null when the
 * connection failed.
 */
public interface MapCallback {

	void onResult(Map<String, String> result);
}
