/*
 * Implements the exchange step by passing the command code, request body and timeout unchanged to
 * the shared BluetoothManager instance's transceive call and returning its reply.
 */
package com.unionpay.client.mpos.sdk.command;

import com.unionpay.client.mpos.sdk.bluetooth.BluetoothManager;
import com.unionpay.client.mpos.sdk.exception.MposException;

/**
 * 描述: 经蓝牙设备收发指令<br>
 */

public final class BluetoothCommand extends MposCommand {

	private BluetoothManager bluetoothManager;

	public BluetoothCommand() {
		bluetoothManager = BluetoothManager.getInstance();
	}

	@Override
	protected final byte[] exchange(byte[] cmd, byte[] req,
			long timeout) throws MposException {
		return bluetoothManager.transceive(cmd, req, timeout);
	}
}
