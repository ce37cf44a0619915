/*
 * Contract shared by BluetoothController and BluetoothManager: search for devices, connect by
 * address, stop, and report a numeric state.
 */
package com.unionpay.client.mpos.sdk.bluetooth;

import android.content.Context;

/**
 * 连接控制器接口
 */
public interface ConnectionController {

	void stop();

	void startSearch(Context context, int timeout, BluetoothController.SearchCallback listener);

	void connect(Context context, String address, BluetoothController.StateListener listener);

	int getState();

}
