/*
 * Manages one shared Bluetooth RFCOMM link: discovering nearby devices, connecting to one by
 * address, and blocking byte-level write and read over the socket. connect() and startSearch()
 * store their arguments first. If the adapter is off, they turn it on and let StateReceiver repeat
 * the stored operation once the adapter reports STATE_ON. ConnectThread opens the socket away from
 * the caller and hands it to onConnected, which starts ConnectedThread to copy incoming bytes into
 * receiveBuffer. write() empties receiveBuffer before sending, and read() then drains it until it
 * has the requested count or a timer fires, while numeric states (2 connecting, 3 connected, 4 and
 * 5 on failure or end of stream, 0 after stop) flow through setState to the StateListener.
 */
package com.unionpay.client.mpos.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 控制所有的蓝牙操作（搜索、连接、读写）
 */
public final class BluetoothController implements ConnectionController {
	public static int mode = 1;
	private final String logTag = "BluetoothController";
	private static BluetoothController instance = null;
	private BluetoothAdapter adapter = null;
	private Context context = null;
	/**
	 * Holds the last value passed to setState; it is written under stateLock but read by getState
	 * without it.
	 */
	private Integer state = 0;
	private final Object stateLock = new Object();
	private String deviceAddress;
	private StateListener stateListener = null;
	private SearchCallback searchListener = null;
	/**
	 * Chunk length used by ConnectedThread.write; it is static, so one value applies to every
	 * connection, and connect() resets it.
	 */
	private static int packetSize = -1;
	private ConnectThread connectThread = null;
	private ConnectedThread connectedThread = null;
	/**
	 * Set true by setState for states 4 and 5 and false for 3; states 0 and 2 leave it unchanged.
	 */
	public static boolean connectionLost = false;
	/**
	 * Set by stop() and cleared when a ConnectedThread is created. While it is set, setState does
	 * not report state 5, and read() throws code 81 instead of 0.
	 */
	private volatile boolean stopped = false;

	// 当前操作：1 为搜索，2 为连接
	private int operationMode = 0;

	private final int modeSearch = 1;

	private final int modeConnect = 2;

	/**
	 * Seconds, as passed to startSearch; kept so StateReceiver can restart the search with the
	 * same limit.
	 */
	private int searchTimeout = 0;

	/**
	 * Cleared by stopSearch and by ConnectThread.run, so the search timer thread does not stop a
	 * search that has already ended.
	 */
	private boolean searching = false;

	private boolean deviceFound = false;

	private StateReceiver receiver = null;

	private static Timer timeoutTimer = null;

	/**
	 * Bytes read from the socket that are waiting for read(). readStream fills it on the reader
	 * thread; add, remove and clear run under a lock on the list itself.
	 */
	private List<Byte> receiveBuffer = new ArrayList<Byte>();

	/**
	 * Addresses already reported in the current search, compared case-insensitively so each device
	 * is reported once.
	 */
	List<String> foundAddresses = new ArrayList<String>();

	/**
	 * Set by ClearTimeoutTask when the read deadline passes, and polled by read() on every pass.
	 */
	private static boolean timedOut = false;

	public interface SearchCallback {

		void onSearchDevice(BluetoothDeviceInfo info);

		void onStopSearch();

	}

	public interface StateListener {
		void onStateChanged(int state);
	}

	public static synchronized void setPacketSize(int size) {
		packetSize = size;
	}

	private BluetoothController() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		state = 0;
	}

	/**
	 * Reports states 2, 3 and 4 to the listener while holding stateLock. State 5 is reported only
	 * after the lock is released, and only when stop() has not been called since the last
	 * ConnectedThread was created; state 0 is recorded but never reported.
	 */
	private void setState(int stateNew) {

		if (stateNew == 3) {
			connectionLost = false;
		}
		if (stateNew == 4 || stateNew == 5) {
			connectionLost = true;
		}
		synchronized (stateLock) {
			Logger.debug(logTag, "setState() " + state + " -> " + stateNew);
			state = stateNew;
			if ((stateNew == 3 || stateNew == 4 || stateNew == 2) && stateListener != null) {
				stateListener.onStateChanged(stateNew);
			}
		}
		if (stateNew == 5 && !stopped) {
			if (stateListener != null) {
				stateListener.onStateChanged(stateNew);
			}
		}
	}

	/**
	 * Creates the shared instance on first call, so every caller shares one adapter, listener and
	 * receive buffer.
	 */
	public static BluetoothController getInstance() {
		if (instance == null) {
			instance = new BluetoothController();
		}
		return instance;
	}

	public static synchronized int getPacketSize() {
		return packetSize;
	}

	/**
	 * Returns true only when the adapter was already on. Otherwise it asks the adapter to turn on
	 * and returns false; the caller stops there, and StateReceiver repeats the operation when
	 * STATE_ON arrives.
	 */
	private boolean enableAdapter() {
		boolean isEnabled = true;
		if (!adapter.isEnabled()) {
			adapter.enable();
			isEnabled = false;
		} else {
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Handles adapter and device broadcasts while registered. It repeats the pending search or
	 * connect once the adapter turns on, and turns each newly found device into a
	 * BluetoothDeviceInfo for the search callback.
	 */
	final class StateReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (adapter.getState() == BluetoothAdapter.STATE_ON) {
					try {
						// Short pause after STATE_ON before repeating the stored operation; an
						// interrupt only ends the pause early.
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					// 蓝牙打开后继续执行之前被中断的操作
					if (operationMode == modeSearch) {
						startSearch(context, searchTimeout, searchListener);
					}
					if (operationMode == modeConnect) {
						connect(context, deviceAddress, stateListener);
					}
				}
			}

			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (btDevice != null) {
				if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
					// Recomputed for each broadcast: it becomes true when this address was already
					// reported in the current search.
					deviceFound = false;
					for (String addr : foundAddresses) {
						if (addr.equalsIgnoreCase(btDevice.getAddress())) {
							Logger.debug(getClass(), "list_address:" + addr + ":" + btDevice.getAddress());
							deviceFound = true;
						}
					}
					if (!deviceFound) {
						foundAddresses.add(btDevice.getAddress());
						BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
						deviceInfo.setName(btDevice.getName());
						deviceInfo.setAddress(btDevice.getAddress());
						searchListener.onSearchDevice(deviceInfo);
					}
				} else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					// Discovery has ended, so the receiver stops listening; a later startSearch or
					// connect registers a new one.
					unregisterReceiver();
				}
			}
		}
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		{
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registers at most once until unregisterReceiver clears the field, and does nothing
		// before a context has been stored.
		if (receiver == null && context != null) {
			receiver = new StateReceiver();
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Any exception from unregistering is swallowed, and the field is cleared only when
	 * unregistering succeeds.
	 */
	private void unregisterReceiver() {
		try {
			if (receiver != null && context != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Marks the controller stopped before closing the sockets, so the read failure this causes
	 * (state 5) is not reported. It then closes both threads' sockets and records state 0.
	 */
	@Override
	public final void stop() {
		stopped = true;
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		Logger.debug(logTag, "stop");

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		setState(0);
	}

	/**
	 * Called by ConnectThread after socket.connect() succeeds. It closes any earlier threads,
	 * starts a ConnectedThread reading the new socket, then reports state 3.
	 */
	public final synchronized void onConnected(BluetoothSocket paramBluetoothSocket) {
		Logger.debug(logTag, "connected");

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		connectedThread = new ConnectedThread(paramBluetoothSocket);
		connectedThread.start();
		setState(3);
	}

	/**
	 * Stores its arguments first so StateReceiver can call it again once the adapter turns on.
	 * With the adapter on, it clears earlier results, restarts discovery and starts a thread that
	 * calls stopSearch after timeout seconds if the search is still running; for example, a
	 * timeout of 12 sleeps 12000 ms.
	 */
	@Override
	public final synchronized void startSearch(final Context ctx, final int timeout, final SearchCallback callback) {
		this.searchListener = callback;
		operationMode = modeSearch;
		this.context = ctx;
		this.searchTimeout = timeout;
		this.searching = true;
		registerReceiver();
		if (enableAdapter()) {
			foundAddresses.clear();
			// A running discovery is cancelled first so that startDiscovery begins a fresh scan.
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			adapter.startDiscovery();
			new Thread(new Runnable() {
				@Override
				public final void run() {
					try {
						Thread.sleep(timeout * 1000);
						if (searching) {
							stopSearch();
						}
					} catch (InterruptedException e) {
					}
				}

			}).start();
		}
	}

	/**
	 * Stores the target so a connect can resume after the adapter turns on. With the adapter on,
	 * it drops the receiver at once, closes a pending ConnectThread only while the state is 2,
	 * closes any open connection, and starts a new ConnectThread with state 2. The ConnectThread
	 * constructor runs here, so this call blocks for the constructor's pause while holding the
	 * controller lock.
	 */
	@Override
	public final synchronized void connect(Context ctx, String address, StateListener listener) {
		this.stateListener = listener;
		operationMode = modeConnect;
		// -1 makes ConnectedThread.write send each packet in one piece until setPacketSize sets
		// a chunk length.
		packetSize = -1;
		this.deviceAddress = address;
		this.context = ctx;
		registerReceiver();
		if (enableAdapter()) {
			unregisterReceiver();
			final BluetoothDevice btDevice = adapter.getRemoteDevice(address);
			if (btDevice == null) {
				setState(4);
				return;
			}
			if (state == 2) {
				if (connectThread != null) {
					connectThread.cancel();
					connectThread = null;
				}
			}

			if (connectedThread != null) {
				connectedThread.cancel();
				connectedThread = null;
			}

			connectThread = new ConnectThread(btDevice);
			connectThread.start();
			setState(2);
		}
	}

	/**
	 * Runs on the reader thread until the stream ends or fails. End of stream gives state 4, an
	 * IOException state 5. Bytes are queued one at a time for read.
	 */
	public final void readStream(InputStream paramInputStream) {
		Logger.info(logTag, "BEGIN mConnectedThread");

		try {
			while (true) {
				// read() blocks until a byte arrives, and -1 means the remote end closed the
				// stream.
				int data = paramInputStream.read();
				if (data < 0) {
					setState(4);
					break;
				}
				synchronized (receiveBuffer) {
					receiveBuffer.add((byte) (data & 0xff));
				}
			}
		} catch (IOException e) {
			Logger.error(logTag, "Exception during read\n" + e);
			setState(5);
		}
	}

	/**
	 * Opens the RFCOMM socket on its own thread, so the blocking socket.connect() does not run on
	 * the caller. The socket is created in the constructor; a null socket means creation failed,
	 * and run() returns at once.
	 */
	@SuppressLint("NewApi")
	private final class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private final BluetoothSocket socket;

		public ConnectThread(BluetoothDevice paramBluetoothDevice) {
			device = paramBluetoothDevice;
			BluetoothSocket localBluetoothSocket = null;
			try {
				// 通过反射重置可能残留的旧 RFCOMM 连接
				BluetoothSocket tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				Field mFdHandler = tmp.getClass().getDeclaredField("mFdHandle");
				mFdHandler.setAccessible(true);
				mFdHandler.set(tmp, 32768);
				tmp.close();
				// Pauses after closing the first socket, before the socket used for the connection
				// is created. Any failure in this block is only logged, and connecting goes on.
				Thread.sleep(2000);
			} catch (Exception e) {
				Logger.error(logTag, "Reset Failed" + e.getMessage());
			}
			try {
				localBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			} catch (Exception localIOException) {
				Logger.error(logTag, "Socket Type: create() failed");
				// A creation failure is reported as state 4 and leaves the socket null.
				setState(4);
			}
			socket = localBluetoothSocket;
		}

		/**
		 * Closing the socket makes a blocking connect() in run() fail, which ends the thread.
		 */
		public final void cancel() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Logger.error(logTag, "close() of connect  socket failed");
			}
		}

		@Override
		public final void run() {
			Logger.info(logTag, "BEGIN mConnectThread ");
			setName("ConnectThread");
			// Clearing searching keeps the pending search timer from calling stopSearch later.
			// Discovery is cancelled because it slows a connection attempt.
			searching = false;
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			if (socket == null) {
				return;
			}
			try {
				socket.connect();
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e2) {
					Logger.error(logTag, "unable to close() socket during connection failure e2");
				}
				setState(4);
				return;
			}

			// The field is cleared under the controller lock before onConnected runs. onConnected
			// closes the socket of a non-null connectThread, which here would be the socket that
			// just connected.
			synchronized (BluetoothController.this) {
				connectThread = null;
			}

			onConnected(socket);
		}
	}

	/**
	 * Owns the open socket's streams: run() feeds incoming bytes to readStream, and write() sends
	 * outgoing data on the caller's thread.
	 */
	private final class ConnectedThread extends Thread {
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private final BluetoothSocket socket;

		public ConnectedThread(BluetoothSocket paramBluetoothSocket) {
			Logger.debug(logTag, "create ConnectedThread: ");
			socket = paramBluetoothSocket;
			InputStream localInputStream = null;
			OutputStream localOutputStream = null;

			try {
				localInputStream = paramBluetoothSocket.getInputStream();
				localOutputStream = paramBluetoothSocket.getOutputStream();
			} catch (IOException e) {
				Logger.debug(logTag, "temp sockets not created");
				// A stream failure reports state 5 and leaves the streams null.
				setState(5);
			}
			inputStream = localInputStream;
			outputStream = localOutputStream;
			// Clears the stopped flag so that failures on this new connection are reported again.
			stopped = false;
		}

		public final void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.error(logTag, "close() of connect socket failed");
			}
		}

		/**
		 * Sends the data in pieces of at most getPacketSize() bytes, flushing after each; for
		 * example, 300 bytes with a size of 128 go out as 128, 128 and 44. A negative size sends
		 * everything in one write, and an empty array still makes one zero-length write. An I/O
		 * failure is logged and reported as state 5 rather than thrown.
		 */
		public final void write(byte[] paramArrayOfByte) {
			try {
				// 数据按分包长度分段发送，小于 0 时整包发送
				int mtu = getPacketSize();
				int offset = 0;
				do {
					int min;
					if (mtu < 0) {
						min = paramArrayOfByte.length;
					} else {
						min = (paramArrayOfByte.length - offset > mtu) ? mtu : (paramArrayOfByte.length - offset);
					}
					outputStream.write(paramArrayOfByte, offset, min);
					outputStream.flush();
					offset += min;
				} while (offset < paramArrayOfByte.length);

			} catch (IOException localIOException) {
				Logger.error(logTag, "Exception during write\n" + localIOException);
				setState(5);
			}
		}

		@Override
		public final void run() {
			readStream(inputStream);
		}
	}

	/**
	 * Stale received bytes are dropped before sending, so the next read sees only the reply.
	 * Throws code 21 when no connection is open.
	 */
	public final void write(byte[] paramArrayOfByte) throws MposException {
		// The controller lock also serialises write with read(), which is synchronized too, so a
		// send never overlaps a pending read.
		synchronized (this) {
			ConnectedThread r;
			synchronized (this) {
				r = connectedThread;
			}
			Logger.debug(logTag, "write:" + StringUtils.bytesToString(paramArrayOfByte));
			synchronized (receiveBuffer) {
				receiveBuffer.clear();
			}
			if (r == null) {
				throw new MposException((byte) 21, "通讯异常");
			}
			r.write(paramArrayOfByte);
		}
	}

	/**
	 * Shared through static fields, so only one read timeout can be active at a time.
	 */
	static final class ClearTimeoutTask extends TimerTask {
		/**
		 * Runs once when the read deadline passes: it stops the timer and raises the flag that
		 * ends read()'s loop.
		 */
		@Override
		public final void run() {
			BluetoothController.timeoutTimer.cancel();
			BluetoothController.timedOut = true;
		}
	}

	/**
	 * Polls receiveBuffer, taking at most one byte per pass and sleeping 50 ms whenever the buffer
	 * is empty, until count bytes are collected or the timer set for timeout milliseconds raises
	 * timedOut. For example, count 4 with timeout 3000 returns as soon as four bytes have arrived,
	 * and throws code 12 if fewer have arrived after 3 seconds. With a connection open, a count of
	 * 0 returns an empty array at once.
	 */
	public final synchronized byte[] read(int count, long timeout) throws MposException {
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new ClearTimeoutTask(), timeout);
		timedOut = false;

		byte[] arrayOfByte = new byte[count];
		int n = 0;
		while (!timedOut) {
			// Checked on every pass, so a dropped link ends the read at once: code 81 after
			// stop(), code 0 otherwise.
			if (getState() != 3) {
				if (!stopped) {
					Logger.debug(logTag, "throw new MPOSException((byte)0");
					throw new MposException((byte) 0, "蓝牙没有连接上");
				} else {
					Logger.debug(logTag, "ServerException.DEV_EXCEPTION_CHANGE:1");
					throw new MposException((byte) 81, "更换设备");
				}

			}
			if (receiveBuffer.size() > 0 && n < count) {
				synchronized (receiveBuffer) {
					arrayOfByte[n++] = receiveBuffer.get(0);
					receiveBuffer.remove(0);
				}
			}
			if (n == count) {
				break;
			}
			if (n < count && receiveBuffer.size() == 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
				}
			}
		}

		timeoutTimer.cancel();
		if (timedOut) {
			throw new MposException((byte) 12, "接收超时");
		}

		Logger.debug(logTag, "read:" + StringUtils.bytesToString(arrayOfByte));
		return arrayOfByte;
	}

	@Override
	public final int getState() {
		return state;
	}

	/**
	 * Ends a search, whether called from the timer thread or by a caller: it clears searching,
	 * cancels discovery, tells the search callback, then stops listening for broadcasts.
	 */
	public final synchronized void stopSearch() {
		searching = false;
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		if (searchListener != null) {
			searchListener.onStopSearch();
		}
		unregisterReceiver();
	}

	/**
	 * Logs any bytes still queued, then discards them. It takes the controller lock and then the
	 * buffer lock, the same order write() uses.
	 */
	public final synchronized void clearBuffer() {
		if (receiveBuffer == null) {
			return;
		}
		synchronized (receiveBuffer) {
			if (receiveBuffer != null && receiveBuffer.size() > 0) {
				byte[] buf = new byte[receiveBuffer.size()];
				int index = 0;
				Iterator<Byte> localIterator = receiveBuffer.iterator();
				while (localIterator.hasNext()) {
					buf[index++] = ((Byte) localIterator.next()).byteValue();
				}
				Logger.debug(logTag, "clear buf=[" + StringUtils.bytesToString(buf) + "]");
			}
			Logger.debug(logTag, "enter clearBuffer");
			receiveBuffer.clear();
		}

	}

}
