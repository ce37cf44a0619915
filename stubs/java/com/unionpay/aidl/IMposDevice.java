package com.unionpay.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL interface of the smart-terminal device service (intent action
 * "com.unionpay.aidl.IMposDevice") that MposController and sdk.bluetooth.BluetoothManager bind
 * when the device runs one. No such service exists here, so nothing binds and the app uses its
 * Bluetooth path. Only the members the app calls.
 */
public interface IMposDevice extends IInterface {

	String DESCRIPTOR = "com.unionpay.aidl.IMposDevice";

	/** Sends a command to the device; the reply starts with 0x41 (ok) or 0x45 (error). */
	byte[] transmit(byte[] cla, byte[] cmd, long timeout) throws RemoteException;

	abstract class Stub {
		/** The binder's local IMposDevice, or null (no remote proxy here). */
		public static IMposDevice asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IMposDevice) ? (IMposDevice) iin : null;
		}
	}
}
