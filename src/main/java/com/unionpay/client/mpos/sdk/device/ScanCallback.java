package com.unionpay.client.mpos.sdk.device;

import com.unionpay.client.mpos.sdk.bluetooth.BluetoothDeviceInfo;

/**
 * Results of DeviceManager.startScan.
 */
public interface ScanCallback {

	/**
	 * Told once the search has run, so a new scan can be asked for.
	 */
	void onScanStarted();

	/**
	 * Each device seen during one search, once.
	 */
	void onDeviceFound(BluetoothDeviceInfo device);
}
