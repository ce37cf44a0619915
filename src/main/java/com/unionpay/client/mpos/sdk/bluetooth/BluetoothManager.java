/*
 * Offers the ConnectionController operations over a bound Android service reached through
 * IMposDevice rather than over a socket. startSearch reports one fixed entry and ends at once,
 * connect binds the service, and onServiceConnected keeps the binder and moves to state 3.
 * transceive then forwards each command to the service and unpacks its status-prefixed reply.
 */
package com.unionpay.client.mpos.sdk.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.unionpay.aidl.IMposDevice;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.Logger;

/**
 * 通过绑定智能终端服务进行连接并转发收发数据
 */
public final class BluetoothManager implements ServiceConnection, ConnectionController {
	private final String logTag = "UPSmartDeviceController";
	/**
	 * Changed only through setState; transceive requires it to be 3 and a service to be held.
	 */
	private Integer state = 0;

	private BluetoothController.StateListener listener = null;

	private final Object stateLock = new Object();

	private IMposDevice service = null;

	private static BluetoothManager instance = null;

	private BluetoothManager() {
	}

	private void setState(int stateNew) {
		synchronized (stateLock) {
			Logger.debug(logTag, "setState() " + state + " -> " + stateNew);
			state = stateNew;
			if ((stateNew == 3 || stateNew == 4 || stateNew == 2) && listener != null) {
				listener.onStateChanged(stateNew);
			}
		}
	}

	public static BluetoothManager getInstance() {
		if (instance == null) {
			instance = new BluetoothManager();
		}
		return instance;
	}

	/**
	 * Does nothing, so the binding and the state stay as they are.
	 */
	@Override
	public final void stop() {
	}

	/**
	 * Reports a single entry whose name and address are the same fixed label, then ends the search
	 * at once; a null callback gets nothing.
	 */
	@Override
	public final void startSearch(Context context, int timeout, BluetoothController.SearchCallback callback) {
		if (callback != null) {
			BluetoothDeviceInfo device = new BluetoothDeviceInfo();
			device.setAddress("UP-智能终端");
			device.setName("UP-智能终端");
			callback.onSearchDevice(device);
			callback.onStopSearch();

		}
	}

	/**
	 * Binds only when not connected and no service is held; otherwise it reports state 3 again. A
	 * service intent that does not resolve, or a failed bind, is reported to the listener as 5
	 * without changing state.
	 */
	@Override
	public final void connect(Context context, String address, BluetoothController.StateListener listener) {
		this.listener = listener;
		if (state != 3 && service == null) {
			Intent bindIntent = new Intent();
			bindIntent.setAction("com.unionpay.aidl.IMposDevice");
			Intent eintent = MposController.resolveService(context, bindIntent);
			if (eintent == null) {
				this.listener.onStateChanged(5);
				return;
			}
			Intent cintent = new Intent(eintent);
			if (!context.bindService(cintent, this, Context.BIND_AUTO_CREATE)) {
				this.listener.onStateChanged(5);
			}
		} else {
			setState(3);
		}
	}

	/**
	 * The first reply byte is a status. 0x41 returns the rest of the reply, so {0x41, 0x90, 0x00}
	 * gives {0x90, 0x00}; 0x45 throws with the second byte as the error; anything else throws code
	 * 0. A RemoteException is rethrown as code 0 with its message.
	 */
	public final byte[] transceive(byte[] cla,byte[] cmd, long timeout) throws MposException {
		if (state != 3 || service == null) {
			throw new MposException((byte) 0, "设备不可用");
		}

		try {
			byte[] rspData = service.transmit(cla,cmd, timeout);

			if (rspData[0] == 0x41) { // 正确响应
				byte[] recvData = new byte[rspData.length - 1];
				System.arraycopy(rspData, 1, recvData, 0, rspData.length - 1);
				return recvData;
			} else if (rspData[0] == 0x45) { // 错误响应
				throw new MposException(2, rspData[1]);
			} else {
				throw new MposException((byte) 0, "错误的返回");
			}

		} catch (RemoteException e) {
			throw new MposException((byte) 0, e.getMessage());
		}

	}

	@Override
	public final int getState() {
		return state;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMposDevice.Stub.asInterface(binder);
		setState(3);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Losing the service clears it, so the next connect binds again, and reports state 4.
		service = null;
		setState(4);
	}

}
