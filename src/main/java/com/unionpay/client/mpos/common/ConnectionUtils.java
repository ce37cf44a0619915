package com.unionpay.client.mpos.common;

import android.bluetooth.BluetoothAdapter;

/**
 * State of the phone's connections.
 */
public final class ConnectionUtils {

	private ConnectionUtils() {
	}

	/**
	 * False also when the phone has no Bluetooth.
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
