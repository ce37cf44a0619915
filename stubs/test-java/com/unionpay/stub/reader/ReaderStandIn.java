package com.unionpay.stub.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.unionpay.stub.common.ReaderCrypto;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth card reader (a device, not app code). It plays the reader over
 * Robolectric's Bluetooth shadows: the reader is a device the adapter knows; when the app starts a
 * discovery it is announced with ACTION_FOUND; the RFCOMM socket the app opens
 * (ShadowBluetoothDevice's shared socket) is served by a thread that reads what the app writes
 * (getOutputStreamSink) and writes the reader's frames back (getInputStreamFeeder).
 *
 * Frames (notes/device.md): UPProtocol 55 AA | frameNo | len | type | pkgId | totalLen | data |
 * XOR | CC 33 (each Q frame acked with X, each reply frame sent as A or E and acked by the app),
 * and the older CentermProtocol 55 AA | type | seq | len LE | body | XOR | CC 33 (0101, 010C).
 * Every command of notes/device.md is answered from the reader's own state: what the app loaded
 * (working keys, clock, CA/AID/contactless parameters, firmware), the offline records it holds and
 * the card the test presents. Keys, MACs and card fields follow com.unionpay.stub.common.ReaderCrypto,
 * which the server stand-in uses too.
 *
 * Use from a test (Robolectric, main thread): new ReaderStandIn(context, "UP-mPOS", "00:11:22:33:44:55")
 * .start(); the app finds it by scanning (idle the main looper to deliver ACTION_FOUND) and connects
 * to its address. present a card with presentMagneticCard / presentIcCard / presentContactlessCard
 * (setPin, setCardBalance for the presented card); setSilent(true) makes it read and never answer,
 * not even the ack; failWith("0801", 0x21) answers that command (null: every command) with an error
 * frame; the getters show what the app loaded; stop() ends it. The terminal serial (setPosSn) is
 * 24 characters, as the offline-record commands need.
 */
public final class ReaderStandIn {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final Charset GBK = Charset.forName("GBK");
	private static final int MAX_FRAME_DATA = 1268;
	private static final int MAX_RECORDS = 1000;
	/** How long 0304 waits for a card: below the app's 60 s command timeout. */
	private static final long CARD_WAIT_MS = 55000;

	/** A card the test presents. mode: 0x00 magnetic stripe, 0x05 IC (contact), 0x07 contactless. */
	private static final class Card {
		final byte mode;
		final String pan;
		final String cardSeq;
		String expiry = "3012";
		String pin = "";
		long balance = -1;
		int atc = 0;

		Card(byte mode, String pan, String cardSeq) {
			this.mode = mode;
			this.pan = pan;
			this.cardSeq = cardSeq;
		}

		String track2() {
			return pan + "=" + expiry + "101";
		}
	}

	/** An offline (e-cash) trade the reader approved and keeps until the app deletes it. */
	private static final class OfflineRecord {
		byte mode;
		String pan;
		byte[] time;
		byte[] random;
		byte[] cardInfo;
		byte[] keyTag;
		byte[] mac;
		byte[] tlv;
		long amount;
	}

	private final Context context;
	private final String name;
	private final String address;
	private String posSn = "UPSN00000000000000000001";
	private volatile String appVersion = "010500";

	private final SecureRandom rnd = new SecureRandom();
	private final Object lock = new Object();

	// What the app loads into the reader.
	private byte[] trackKey;
	private byte[] macKey;
	private byte[] pinKey;
	private long clockOffset = 0;
	private final List<String> caParams = new ArrayList<String>();
	private final List<String> aidParams = new ArrayList<String>();
	private final List<String> contactlessParams = new ArrayList<String>();
	private final List<String> printed = new ArrayList<String>();
	private final List<String> displayed = new ArrayList<String>();
	private final List<String> commands = new ArrayList<String>();
	private final TreeMap<Integer, OfflineRecord> offline = new TreeMap<Integer, OfflineRecord>();
	private ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	private int tradeCounter = 0;

	// The trade in progress.
	private volatile Card card;
	private String tradeAmount = "000000000000";
	/** the text 0304 asked to show (payee, account to credit), GBK; empty when none */
	private byte[] shownText = new byte[0];
	/** an e-cash load (0503 DF7C 21) the issuer has still to approve (0506), in fen */
	private long pendingLoad = 0;

	// Behaviour set by the test.
	private volatile boolean silent = false;
	private volatile String failCommand = null;
	private volatile int failCode = -1;
	private volatile boolean printer = true;
	private volatile boolean paperOut = false;

	private volatile boolean running = false;
	private Thread supervisor;
	private Session session;
	private BluetoothAdapter adapter;
	private BluetoothDevice device;

	public ReaderStandIn(Context context, String name, String address) {
		this.context = context.getApplicationContext();
		this.name = name;
		this.address = address;
	}

	/** The 24-character terminal serial the reader reports (0101, 0507). */
	public ReaderStandIn setPosSn(String posSn) {
		this.posSn = posSn;
		return this;
	}

	/** The reader program's version (0101 appVer, 6 characters): "010400" is version 4. */
	public ReaderStandIn setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	/**
	 * Switches the phone's Bluetooth on, makes the reader a known (bonded) device with its name, and
	 * starts serving. Call on the test's main thread.
	 */
	public ReaderStandIn start() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter sAdapter = Shadow.extract(adapter);
		sAdapter.setEnabled(true);
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice sDevice = Shadow.extract(device);
		sDevice.setName(name);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		sAdapter.setBondedDevices(bonded);
		running = true;
		supervisor = new Thread(new Runnable() {
			@Override
			public void run() {
				supervise();
			}
		}, "reader-stand-in");
		supervisor.setDaemon(true);
		supervisor.start();
		return this;
	}

	public void stop() {
		running = false;
		if (supervisor != null) {
			supervisor.interrupt();
			try {
				supervisor.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	// ---- the card ----

	public void presentMagneticCard(String pan) {
		card = new Card((byte) 0x00, pan, null);
	}

	public void presentIcCard(String pan, String cardSeq) {
		card = new Card((byte) 0x05, pan, cardSeq);
	}

	public void presentContactlessCard(String pan, String cardSeq) {
		card = new Card((byte) 0x07, pan, cardSeq);
	}

	/** The PIN the card holder enters on the reader for the presented card. */
	public void setPin(String pin) {
		Card c = card;
		if (c != null) {
			c.pin = pin;
		}
	}

	/** Electronic-cash balance (in fen) of the presented IC card; e-cash trades are approved offline from it. */
	public void setCardBalance(long fen) {
		Card c = card;
		if (c != null) {
			c.balance = fen;
		}
	}

	public void removeCard() {
		card = null;
	}

	// ---- behaviour ----

	/** A silent reader reads the app's frames and answers nothing, not even the ack. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Answers command cmd (hex, e.g. "0801"; null for every command) with an error frame carrying code. */
	public void failWith(String cmd, int code) {
		this.failCommand = cmd == null ? null : cmd.toUpperCase(Locale.US);
		this.failCode = code;
	}

	public void clearFailure() {
		this.failCode = -1;
		this.failCommand = null;
	}

	/** Without a printer DF70 reads "00". */
	public void setPrinter(boolean present) {
		this.printer = present;
	}

	public void setPaperOut(boolean paperOut) {
		this.paperOut = paperOut;
	}

	/** Puts an approved offline trade into the reader's store, as an e-cash trade would; returns its index. */
	public int addOfflineRecord(String pan, String cardSeq, long amountFen) {
		synchronized (lock) {
			Card c = new Card((byte) 0x05, pan, cardSeq);
			String amountHex = String.format("%012d", amountFen);
			byte[] tlv = encodeTlv(icData(c, amountHex, new LinkedHashMap<String, String>(), random(4), "40"));
			try {
				return putRecord(newRecord(c, amountFen, clockBcd(), random(8), tlv));
			} catch (CommandError e) {
				return -1;
			}
		}
	}

	// ---- what the app loaded (for the test to check) ----

	public String getTrackKey() {
		synchronized (lock) {
			return trackKey == null ? null : ReaderCrypto.toHex(trackKey);
		}
	}

	public String getMacKey() {
		synchronized (lock) {
			return macKey == null ? null : ReaderCrypto.toHex(macKey);
		}
	}

	public String getPinKey() {
		synchronized (lock) {
			return pinKey == null ? null : ReaderCrypto.toHex(pinKey);
		}
	}

	/** The reader's clock, yyyyMMddHHmmss. */
	public String getClock() {
		synchronized (lock) {
			return clock();
		}
	}

	public List<String> getCaParams() {
		return copy(caParams);
	}

	public List<String> getAidParams() {
		return copy(aidParams);
	}

	public List<String> getContactlessParams() {
		return copy(contactlessParams);
	}

	public List<String> getPrinted() {
		return copy(printed);
	}

	public List<String> getDisplayed() {
		return copy(displayed);
	}

	/** The text the last 0304 showed the holder; empty when none. */
	public String getTradeText() {
		synchronized (lock) {
			return new String(shownText, GBK);
		}
	}

	/** Commands received, in order, as hex ("0101", "0509", ...). */
	public List<String> getCommands() {
		return copy(commands);
	}

	private List<String> copy(List<String> list) {
		synchronized (lock) {
			return new ArrayList<String>(list);
		}
	}

	public int getOfflineRecordCount() {
		synchronized (lock) {
			return offline.size();
		}
	}

	public byte[] getFirmware() {
		synchronized (lock) {
			return firmware.toByteArray();
		}
	}

	// ---- Bluetooth side ----

	private void supervise() {
		boolean announced = false;
		while (running) {
			try {
				boolean discovering = adapter.isDiscovering();
				if (discovering && !announced) {
					announce();
				}
				announced = discovering;
				if (session == null || session.finished) {
					if (session != null) {
						session.failPendingRead();
					}
					if (session != null || isClosed(device.createRfcommSocketToServiceRecord(SPP_UUID))) {
						// The app closed the shared socket: the next createRfcommSocketToServiceRecord
						// makes a fresh one, as reconnecting to a real reader would.
						ShadowBluetoothDevice.reset();
					}
					session = new Session(device.createRfcommSocketToServiceRecord(SPP_UUID));
					session.start();
				}
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			} catch (IOException e) {
				break;
			}
		}
		if (session != null) {
			session.interrupt();
		}
	}

	/** The discovery result a real adapter would broadcast, delivered on the main looper. */
	private void announce() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				found.putExtra(BluetoothDevice.EXTRA_NAME, name);
				context.sendBroadcast(found);
			}
		});
	}

	private static boolean isClosed(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		Object state = ReflectionHelpers.getField(shadow, "state");
		return state != null && "CLOSED".equals(state.toString());
	}

	/** Serves one socket until the app closes it. */
	private final class Session extends Thread {
		private final BluetoothSocket socket;
		private final InputStream fromApp;
		private final OutputStream toApp;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private final ByteArrayOutputStream request = new ByteArrayOutputStream();
		private long lastByte = 0;
		volatile boolean finished = false;

		Session(BluetoothSocket socket) {
			super("reader-stand-in-session");
			setDaemon(true);
			this.socket = socket;
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			this.fromApp = shadow.getOutputStreamSink();
			this.toApp = shadow.getInputStreamFeeder();
		}

		@Override
		public void run() {
			try {
				while (running && !isClosed(socket)) {
					if (!pull()) {
						// A partial frame that stops growing is dropped byte by byte.
						if (buf.size() > 0 && System.currentTimeMillis() - lastByte > 1500) {
							drop(1);
							parse();
						}
						Thread.sleep(5);
						continue;
					}
					parse();
				}
			} catch (InterruptedException e) {
				// stopped
			} catch (IOException e) {
				// the app's side is gone
			} finally {
				// The reader ends the link: a read the app still has waiting sees its end, as on a
				// device. When the app closed its socket, its own read fails instead (pipe broken).
				try {
					if (!isClosed(socket)) {
						toApp.close();
					}
				} catch (IOException e) {
					// already closed
				}
				finished = true;
			}
		}

		/**
		 * After the app closed its socket, a read it still has waiting fails at once, as on a
		 * device: a piped read fails when the thread that wrote has ended and the read is woken.
		 */
		void failPendingRead() throws InterruptedException {
			if (!isClosed(socket)) {
				return;
			}
			join(1000);
			for (int i = 0; i < 10; i++) {
				try {
					toApp.flush();
				} catch (IOException e) {
					return;
				}
				Thread.sleep(5);
			}
		}

		/** Moves what the app wrote into buf; false when nothing was there. */
		private boolean pull() throws IOException {
			int n = fromApp.available();
			if (n <= 0) {
				return false;
			}
			byte[] b = new byte[n];
			int r = fromApp.read(b, 0, n);
			if (r > 0) {
				buf.write(b, 0, r);
				lastByte = System.currentTimeMillis();
			}
			return r > 0;
		}

		private void drop(int n) {
			byte[] all = buf.toByteArray();
			buf.reset();
			if (n < all.length) {
				buf.write(all, n, all.length - n);
			}
		}

		/** Handles every whole frame in buf. */
		private void parse() throws IOException, InterruptedException {
			while (true) {
				byte[] b = buf.toByteArray();
				int start = -1;
				for (int i = 0; i + 1 < b.length; i++) {
					if (b[i] == 0x55 && b[i + 1] == (byte) 0xAA) {
						start = i;
						break;
					}
				}
				if (start < 0) {
					if (b.length > 0 && b[b.length - 1] != 0x55) {
						buf.reset();
					}
					return;
				}
				if (start > 0) {
					drop(start);
					continue;
				}
				if (b.length < 6) {
					return;
				}
				if (b[2] == 'Q') {
					// CentermProtocol request
					int len = (b[4] & 0xFF) | ((b[5] & 0x7F) << 8);
					int total = 6 + len + 3;
					if (b.length < total) {
						return;
					}
					if (xor(b, 2, 6 + len) != b[6 + len] || b[total - 2] != (byte) 0xCC || b[total - 1] != 0x33) {
						drop(1);
						continue;
					}
					byte[] body = new byte[len];
					System.arraycopy(b, 6, body, 0, len);
					drop(total);
					onCentermRequest(b[3], body);
					continue;
				}
				int len = ((b[3] & 0x7F) << 8) | (b[4] & 0xFF);
				if (len < 4 || len > MAX_FRAME_DATA + 4) {
					drop(1);
					continue;
				}
				int total = 5 + len + 3;
				if (b.length < total) {
					return;
				}
				if (xor(b, 2, 5 + len) != b[5 + len] || b[total - 2] != (byte) 0xCC || b[total - 1] != 0x33) {
					drop(1);
					continue;
				}
				byte[] frame = new byte[total];
				System.arraycopy(b, 0, frame, 0, total);
				drop(total);
				onFrame(frame);
			}
		}

		private void onFrame(byte[] f) throws IOException, InterruptedException {
			if (f[5] != 'Q') {
				// acks of the app for the last reply frame
				return;
			}
			int frameNo = f[2] & 0xFF;
			byte pkgId = f[6];
			boolean more = (f[3] & 0x80) != 0;
			int totalLen = ((f[7] & 0xFF) << 8) | (f[8] & 0xFF);
			if (!silent) {
				send(frame(frameNo, 'X', pkgId, 0, null, 0, 0));
			}
			if (frameNo == 0) {
				request.reset();
			}
			request.write(f, 9, f.length - 12);
			if (more || request.size() < totalLen) {
				return;
			}
			byte[] payload = request.toByteArray();
			request.reset();
			if (payload.length < 2) {
				return;
			}
			if (silent) {
				log(payload);
				return;
			}
			reply(pkgId, handle(payload, false));
		}

		/** Sends payload in A (or E) frames, waiting for the app's ack between frames. */
		private void reply(byte pkgId, Reply r) throws IOException, InterruptedException {
			byte[] p = r.payload;
			int frames = Math.max(1, (p.length + MAX_FRAME_DATA - 1) / MAX_FRAME_DATA);
			for (int i = 0; i < frames; i++) {
				int off = i * MAX_FRAME_DATA;
				int n = Math.min(MAX_FRAME_DATA, p.length - off);
				byte[] fr = frame(i, r.error ? 'E' : 'A', pkgId, p.length, p, off, n);
				if (i < frames - 1) {
					fr[3] |= (byte) 0x80;
					fr[fr.length - 3] = xor(fr, 2, fr.length - 3);
				}
				send(fr);
				if (i < frames - 1 && !awaitAck(i, pkgId)) {
					return;
				}
			}
		}

		private boolean awaitAck(int frameNo, byte pkgId) throws IOException, InterruptedException {
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end && !isClosed(socket)) {
				pull();
				byte[] b = buf.toByteArray();
				for (int i = 0; i + 12 <= b.length; i++) {
					if (b[i] == 0x55 && b[i + 1] == (byte) 0xAA && b[i + 5] == 'X' && (b[i + 2] & 0xFF) == frameNo
							&& b[i + 6] == pkgId) {
						drop(i + 12);
						return true;
					}
				}
				Thread.sleep(5);
			}
			return false;
		}

		private void onCentermRequest(byte seq, byte[] body) throws IOException, InterruptedException {
			if (body.length < 2) {
				return;
			}
			if (silent) {
				log(body);
				return;
			}
			Reply r = handle(body, true);
			byte[] p = r.payload;
			byte[] pkg = new byte[6 + p.length + 3];
			pkg[0] = 0x55;
			pkg[1] = (byte) 0xAA;
			pkg[2] = (byte) (r.error ? 'E' : 'A');
			pkg[3] = seq;
			pkg[4] = (byte) (p.length & 0xFF);
			pkg[5] = (byte) ((p.length >> 8) & 0xFF);
			System.arraycopy(p, 0, pkg, 6, p.length);
			pkg[6 + p.length] = xor(pkg, 2, 6 + p.length);
			pkg[pkg.length - 2] = (byte) 0xCC;
			pkg[pkg.length - 1] = 0x33;
			send(pkg);
		}

		private void send(byte[] data) throws IOException {
			toApp.write(data);
			toApp.flush();
		}
	}

	/** UPProtocol frame: 55 AA frameNo len type pkgId totalLen data XOR CC 33. */
	private static byte[] frame(int frameNo, char type, byte pkgId, int totalLen, byte[] data, int off, int n) {
		byte[] f = new byte[9 + n + 3];
		f[0] = 0x55;
		f[1] = (byte) 0xAA;
		f[2] = (byte) frameNo;
		int len = n + 4;
		f[3] = (byte) ((len >> 8) & 0x7F);
		f[4] = (byte) (len & 0xFF);
		f[5] = (byte) type;
		f[6] = pkgId;
		f[7] = (byte) ((totalLen >> 8) & 0xFF);
		f[8] = (byte) (totalLen & 0xFF);
		if (n > 0) {
			System.arraycopy(data, off, f, 9, n);
		}
		f[f.length - 3] = xor(f, 2, f.length - 3);
		f[f.length - 2] = (byte) 0xCC;
		f[f.length - 1] = 0x33;
		return f;
	}

	private static byte xor(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) {
			x ^= b[i];
		}
		return x;
	}

	// ---- commands ----

	private static final class Reply {
		final byte[] payload;
		final boolean error;

		Reply(byte[] payload, boolean error) {
			this.payload = payload;
			this.error = error;
		}
	}

	/** Exception carrying the error code a command answers with. */
	private static final class CommandError extends Exception {
		final int code;

		CommandError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** Notes a received command (silent or not); returns it as hex. */
	private String log(byte[] payload) {
		String cmdHex = ReaderCrypto.toHex(new byte[] { payload[0], payload[1] });
		synchronized (lock) {
			commands.add(cmdHex);
		}
		return cmdHex;
	}

	private Reply handle(byte[] payload, boolean centerm) throws InterruptedException {
		byte[] cmd = new byte[] { payload[0], payload[1] };
		String cmdHex = log(payload);
		byte[] data = new byte[payload.length - 2];
		System.arraycopy(payload, 2, data, 0, data.length);
		int code = failCode;
		String failing = failCommand;
		if (code >= 0 && (failing == null || failing.equals(cmdHex))) {
			return new Reply(new byte[] { cmd[0], cmd[1], (byte) code }, true);
		}
		byte[] out;
		try {
			out = centerm ? centerm(cmdHex, data) : command(cmdHex, data);
		} catch (CommandError e) {
			return new Reply(new byte[] { cmd[0], cmd[1], (byte) e.code }, true);
		} catch (RuntimeException e) {
			// a request the reader cannot read
			return new Reply(new byte[] { cmd[0], cmd[1], (byte) 0x02 }, true);
		}
		byte[] p = new byte[2 + out.length];
		p[0] = cmd[0];
		p[1] = cmd[1];
		System.arraycopy(out, 0, p, 2, out.length);
		return new Reply(p, false);
	}

	private byte[] centerm(String cmd, byte[] data) throws CommandError {
		synchronized (lock) {
			if ("0101".equals(cmd)) {
				return deviceInfo(false);
			}
			if ("010C".equals(cmd)) {
				// type 1, sequence 4 LE, length 2, data
				long offset = (data[1] & 0xFFL) | (data[2] & 0xFFL) << 8 | (data[3] & 0xFFL) << 16 | (data[4] & 0xFFL) << 24;
				byte[] block = new byte[data.length - 7];
				System.arraycopy(data, 7, block, 0, block.length);
				long next = firmwareStep(data[0], offset, block);
				byte[] r = firmwareReply(data[0]);
				for (int i = 0; i < 4; i++) {
					r[23 + i] = (byte) (next >> (8 * i));
				}
				return r;
			}
		}
		throw new CommandError(0x01, "unknown command " + cmd);
	}

	private byte[] command(String cmd, byte[] d) throws CommandError, InterruptedException {
		if ("0304".equals(cmd)) {
			return startTrade(d);
		}
		synchronized (lock) {
			if ("0101".equals(cmd)) {
				return deviceInfo(true);
			} else if ("0509".equals(cmd)) {
				return offlineSummary();
			} else if ("010A".equals(cmd)) {
				return hardwareTags(d);
			} else if ("0108".equals(cmd)) {
				return clock().getBytes(StandardCharsets.US_ASCII);
			} else if ("0109".equals(cmd)) {
				return setClock(d);
			} else if ("0202".equals(cmd)) {
				return loadKeys(d);
			} else if ("0204".equals(cmd)) {
				return verifyMac(d);
			} else if ("0207".equals(cmd)) {
				return confirmOnScreen(d);
			} else if ("0305".equals(cmd)) {
				return readCardNumber();
			} else if ("0306".equals(cmd)) {
				return readTrack();
			} else if ("0404".equals(cmd)) {
				return pin(d);
			} else if ("0503".equals(cmd)) {
				return emvStart(d);
			} else if ("0506".equals(cmd)) {
				return secondPboc(d);
			} else if ("0507".equals(cmd)) {
				return readOfflineRecord(d);
			} else if ("0508".equals(cmd)) {
				return deleteOfflineRecord(d);
			} else if ("0501".equals(cmd)) {
				caParams.add(ReaderCrypto.toHex(skipFirst(d)));
				return new byte[0];
			} else if ("0502".equals(cmd)) {
				aidParams.add(ReaderCrypto.toHex(skipFirst(d)));
				return new byte[0];
			} else if ("050C".equals(cmd)) {
				contactlessParams.add(ReaderCrypto.toHex(d));
				return new byte[0];
			} else if ("0510".equals(cmd)) {
				card = null;
				return new byte[0];
			} else if ("0701".equals(cmd)) {
				return showLines(d);
			} else if ("0801".equals(cmd)) {
				return print(d);
			} else if ("010C".equals(cmd)) {
				return firmwareBlock(d);
			}
		}
		throw new CommandError(0x01, "unknown command " + cmd);
	}

	private static byte[] skipFirst(byte[] d) {
		// CA and AID loads carry a leading 0x02 before the parameter data
		byte[] r = new byte[Math.max(0, d.length - 1)];
		System.arraycopy(d, Math.min(1, d.length), r, 0, r.length);
		return r;
	}

	/** 0101: safetyCert 6, netCert 5, model 8, hw 20, fw 20, verSource 2, appVer 6, posSn 24, flag 1, module 8, 4 x (len + ext); short (Centerm) form without flag and ext, with 10-byte versions. */
	private byte[] deviceInfo(boolean longFormat) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int ver = longFormat ? 20 : 10;
		field(o, "SC0001", 6);
		field(o, "N1234", 5);
		field(o, "UPMPOS01", 8);
		field(o, "HW1.0", ver);
		field(o, "FW1.0", ver);
		field(o, "01", 2);
		field(o, appVersion, 6);
		field(o, posSn, 24);
		if (longFormat) {
			int count = offline.size();
			o.write(count == 0 ? 0 : count >= MAX_RECORDS ? 2 : 1);
		}
		o.write(new byte[8], 0, 8);
		if (longFormat) {
			for (String ext : new String[] { "BOOT1.0", "CORE1.0", "DRV1.0", "OTHER1.0" }) {
				o.write(ext.length());
				field(o, ext, ext.length());
			}
		}
		return o.toByteArray();
	}

	private static void field(ByteArrayOutputStream o, String s, int n) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		byte[] f = new byte[n];
		System.arraycopy(b, 0, f, 0, Math.min(n, b.length));
		o.write(f, 0, n);
	}

	/** 0509: record count 2 + bitmap of record numbers 1..1000. */
	private byte[] offlineSummary() {
		byte[] r = new byte[127];
		r[0] = (byte) (offline.size() >> 8);
		r[1] = (byte) offline.size();
		for (int idx : offline.keySet()) {
			int bit = idx - 1;
			r[2 + bit / 8] |= (byte) (0x80 >> (bit % 8));
		}
		return r;
	}

	/** 010A: TLV of the tags asked for: DF70 printer (01/00), DF79 packet size; other tags 00 (not set). */
	private byte[] hardwareTags(byte[] d) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < d.length; i += 2) {
			o.write(d[i]);
			o.write(d[i + 1]);
			String tag = ReaderCrypto.toHex(new byte[] { d[i], d[i + 1] });
			if ("DF79".equals(tag)) {
				o.write(2);
				o.write(0x02);
				o.write(0x00);
			} else {
				o.write(1);
				o.write("DF70".equals(tag) && printer ? 0x01 : 0x00);
			}
		}
		return o.toByteArray();
	}

	private String clock() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() + clockOffset));
	}

	private byte[] clockBcd() {
		return ReaderCrypto.hexToBytes(clock());
	}

	private byte[] setClock(byte[] d) throws CommandError {
		try {
			Date t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(new String(d, StandardCharsets.US_ASCII));
			clockOffset = t.getTime() - System.currentTimeMillis();
			return new byte[0];
		} catch (ParseException e) {
			throw new CommandError(0x04, "bad time");
		}
	}

	/** 0202: 0, then three (0, len, key 16, check 4) fields: track, MAC and PIN key; len 0 keeps a key. */
	private byte[] loadKeys(byte[] d) throws CommandError {
		byte[][] keys = new byte[3][];
		int pos = 1;
		for (int k = 0; k < 3 && pos + 2 <= d.length; k++) {
			int len = d[pos + 1] & 0xFF;
			pos += 2;
			if (len == 0) {
				continue;
			}
			byte[] key = new byte[len];
			System.arraycopy(d, pos, key, 0, len);
			pos += len;
			byte[] check = new byte[4];
			System.arraycopy(d, pos, check, 0, 4);
			pos += 4;
			if (!java.util.Arrays.equals(check, new byte[4])
					&& !java.util.Arrays.equals(check, ReaderCrypto.checkValue(key))) {
				throw new CommandError(0x05, "key check value");
			}
			keys[k] = key;
		}
		if (keys[0] != null) {
			trackKey = keys[0];
		}
		if (keys[1] != null) {
			macKey = keys[1];
		}
		if (keys[2] != null) {
			pinKey = keys[2];
		}
		return new byte[0];
	}

	private byte[] requireMacKey() throws CommandError {
		if (macKey == null) {
			throw new CommandError(0x06, "no working keys");
		}
		return macKey;
	}

	/** 0204: 05 00, random 8, MAC 8, length 2, data; answers "00" when the MAC checks, "01" if not. */
	private byte[] verifyMac(byte[] d) throws CommandError {
		byte[] key = requireMacKey();
		byte[] random = java.util.Arrays.copyOfRange(d, 2, 10);
		byte[] mac = java.util.Arrays.copyOfRange(d, 10, 18);
		int len = ((d[18] & 0xFF) << 8) | (d[19] & 0xFF);
		byte[] data = java.util.Arrays.copyOfRange(d, 20, 20 + len);
		boolean ok = java.util.Arrays.equals(mac, ReaderCrypto.mac(key, random, data));
		return (ok ? "00" : "01").getBytes(StandardCharsets.US_ASCII);
	}

	/** 0207: shows two texts and returns the holder's confirmation: sequence 8, len, MAC of the second text. */
	private byte[] confirmOnScreen(byte[] d) throws CommandError {
		byte[] key = requireMacKey();
		int pos = 2;
		int optLen = d[pos++] & 0xFF;
		String option = new String(d, pos, optLen, GBK);
		pos += optLen;
		int dataLen = d[pos++] & 0xFF;
		byte[] text = java.util.Arrays.copyOfRange(d, pos, pos + dataLen);
		displayed.add(option);
		displayed.add(new String(text, GBK));
		byte[] seq = random(8);
		byte[] mac = ReaderCrypto.mac(key, seq, text);
		byte[] r = new byte[8 + 1 + mac.length];
		System.arraycopy(seq, 0, r, 0, 8);
		r[8] = (byte) mac.length;
		System.arraycopy(mac, 0, r, 9, mac.length);
		return r;
	}

	/** 0304: waits for the card, then answers its mode (00 swipe, 05 IC, 07 contactless) and "000"; status 3 when none came. */
	private byte[] startTrade(byte[] d) throws InterruptedException {
		synchronized (lock) {
			// channel, option, flag, 3 zero bytes, transaction code 10, amount 6
			if (d.length >= 22) {
				tradeAmount = ReaderCrypto.toHex(java.util.Arrays.copyOfRange(d, 16, 22));
			}
			// custom len + data, 00, text len + text
			int pos = 23 + (d.length > 22 ? d[22] & 0xFF : 0) + 1;
			shownText = pos < d.length ? java.util.Arrays.copyOfRange(d, pos + 1, Math.min(d.length, pos + 1 + (d[pos] & 0xFF))) : new byte[0];
		}
		long end = System.currentTimeMillis() + CARD_WAIT_MS;
		while (card == null && running && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Card c = card;
		byte status = c == null ? (byte) 3 : c.mode;
		return new byte[] { status, '0', '0', '0' };
	}

	private Card requireCard() throws CommandError {
		Card c = card;
		if (c == null) {
			throw new CommandError(0x03, "no card");
		}
		if (trackKey == null || macKey == null) {
			throw new CommandError(0x06, "no working keys");
		}
		return c;
	}

	/** The third card field: the card info, or what the holder confirmed when 0304 showed a text. */
	private byte[] confirmation(byte[] info) {
		return shownText.length == 0 ? info : ReaderCrypto.confirmation(trackKey, tradeAmount, shownText);
	}

	/** Reader MAC: over the reader time, random as IV. */
	private byte[] readerMac(byte[] random, byte[] time) {
		return ReaderCrypto.mac(macKey, random, time);
	}

	private static void lv(ByteArrayOutputStream o, byte[] v) {
		o.write(v.length);
		o.write(v, 0, v.length);
	}

	/** (len + value) x 3: empty, card info, card info or confirmation; then the reader MAC 8. */
	private void cardFields(ByteArrayOutputStream o, byte[] info, byte[] random, byte[] time) {
		lv(o, new byte[0]);
		lv(o, info);
		lv(o, confirmation(info));
		o.write(readerMac(random, time), 0, 8);
	}

	/** 0305: time 7, random 8, (len + value) x 3: empty, card info, card info or confirmation; MAC 8. */
	private byte[] readCardNumber() throws CommandError {
		Card c = requireCard();
		byte[] time = clockBcd();
		byte[] random = random(8);
		byte[] info = ReaderCrypto.cardInfo(trackKey, tradeAmount, c.pan);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(time, 0, 7);
		o.write(random, 0, 8);
		cardFields(o, info, random, time);
		return o.toByteArray();
	}

	/** 0306: card number 19, time 7, random 8, reserved 26, (len + value) x 3, MAC 8, flag. */
	private byte[] readTrack() throws CommandError {
		Card c = requireCard();
		byte[] time = clockBcd();
		byte[] random = random(8);
		byte[] info = ReaderCrypto.cardInfo(trackKey, tradeAmount, c.pan);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		field(o, c.pan, 19);
		o.write(time, 0, 7);
		o.write(random, 0, 8);
		o.write(new byte[26], 0, 26);
		cardFields(o, info, random, time);
		o.write(0);
		return o.toByteArray();
	}

	/**
	 * 0404 (flag, 06, 06, random 8, amount 6): type 0 with the track block (amount and track),
	 * KeyMAC and PIN data for a swiped card, type 1 with KeyMAC and PIN data otherwise.
	 */
	private byte[] pin(byte[] d) throws CommandError {
		Card c = requireCard();
		if (pinKey == null) {
			throw new CommandError(0x06, "no working keys");
		}
		byte[] random = java.util.Arrays.copyOfRange(d, 3, 11);
		byte[] amount = java.util.Arrays.copyOfRange(d, 11, 17);
		byte[] keyMac = ReaderCrypto.mac(macKey, random, amount);
		byte[] pinData = ReaderCrypto.encrypt(pinKey, ReaderCrypto.pinBlock(c.pin, c.pan));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (c.mode == 0x00) {
			byte[] track = ReaderCrypto.amountTrack(trackKey, ReaderCrypto.toHex(amount), c.track2());
			o.write(0);
			o.write(track, 0, 8);
		} else {
			o.write(1);
		}
		o.write(keyMac, 0, 8);
		o.write(pinData, 0, 8);
		return o.toByteArray();
	}

	/**
	 * 0503 (TLV in: 9F02 amount, 9F03, 9C, DF7C trade kind, ...): status, serial 2, time 7, random
	 * 8, 00, track block 8, (len + value) x 3: key tag, card info, card info (or confirmation); MAC 8; TLV len 2 +
	 * the card's IC data; no-signature and no-PIN flags. An electronic-cash trade (DF7C 25) the
	 * card balance covers is approved offline (status 1) and kept as an offline record; other
	 * trades ask to go online (status 0). An e-cash load (DF7C 21) is added to the balance when the
	 * issuer approves it in 0506.
	 */
	private byte[] emvStart(byte[] d) throws CommandError {
		Card c = requireCard();
		Map<String, String> in = parseTlv(d);
		String amountHex = in.containsKey("9F02") ? in.get("9F02") : tradeAmount;
		long amount = Long.parseLong(amountHex);
		boolean ecash = "25".equals(in.get("DF7C"));
		pendingLoad = "21".equals(in.get("DF7C")) ? amount : 0;
		boolean offlineOk = ecash && c.balance >= amount;
		byte[] time = clockBcd();
		byte[] random = random(8);
		byte[] info = ReaderCrypto.cardInfo(trackKey, amountHex, c.pan);
		byte[] un = random(4);
		Map<String, String> tlv = icData(c, amountHex, in, un, offlineOk ? "40" : "80");
		if (offlineOk) {
			c.balance -= amount;
			tlv.put("9F79", String.format("%012d", c.balance));
		} else if (c.balance >= 0) {
			tlv.put("9F79", String.format("%012d", c.balance));
		}
		byte[] tlvBytes = encodeTlv(tlv);
		OfflineRecord rec = newRecord(c, amount, time, random, tlvBytes);
		byte[] keyTag = rec.keyTag;
		byte[] mac = rec.mac;
		int serial = offlineOk ? putRecord(rec) : 0;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(offlineOk ? 1 : 0);
		o.write(serial >> 8);
		o.write(serial);
		o.write(time, 0, 7);
		o.write(random, 0, 8);
		o.write(0);
		byte[] panBlock = ReaderCrypto.encrypt(trackKey, ReaderCrypto.hexToBytes((c.pan + "0000000000000000").substring(0, 16)));
		o.write(panBlock, 0, 8);
		lv(o, keyTag);
		lv(o, info);
		lv(o, confirmation(info));
		o.write(mac, 0, 8);
		o.write(tlvBytes.length >> 8);
		o.write(tlvBytes.length);
		o.write(tlvBytes, 0, tlvBytes.length);
		o.write(0);
		o.write(0);
		return o.toByteArray();
	}

	/** The card's first-generation IC data for a trade. */
	private Map<String, String> icData(Card c, String amountHex, Map<String, String> in, byte[] un, String cid) {
		c.atc++;
		tradeCounter++;
		String date = clock().substring(2, 8);
		Map<String, String> t = new LinkedHashMap<String, String>();
		t.put("9F26", ReaderCrypto.toHex(appCryptogram(c, amountHex, un)));
		t.put("9F27", cid);
		t.put("9F10", "07010103A00000");
		t.put("9F37", ReaderCrypto.toHex(un));
		t.put("9F36", String.format("%04X", c.atc));
		t.put("95", "0000000000");
		t.put("9A", date);
		t.put("9C", in.containsKey("9C") ? in.get("9C") : "00");
		t.put("9F02", amountHex);
		t.put("5F2A", "0156");
		t.put("82", "7C00");
		t.put("9F1A", "0156");
		t.put("5A", c.pan.length() % 2 == 0 ? c.pan : c.pan + "F");
		t.put("9F03", in.containsKey("9F03") ? in.get("9F03") : "000000000000");
		t.put("9F33", "E0E1C8");
		String sn = posSn.length() >= 8 ? posSn.substring(posSn.length() - 8) : posSn;
		t.put("9F1E", ReaderCrypto.toHex(sn.getBytes(StandardCharsets.US_ASCII)));
		t.put("84", "A000000333010101");
		t.put("9F09", "0030");
		t.put("9F41", String.format("%08d", tradeCounter));
		t.put("9F34", c.pin.length() > 0 ? "420300" : "1F0300");
		t.put("9F35", "22");
		if (c.cardSeq != null) {
			t.put("5F34", String.format("%02d", Integer.parseInt(c.cardSeq) % 100));
		}
		return t;
	}

	/** Application cryptogram: MAC with a card key made from the card number over amount, UN and ATC. */
	private static byte[] appCryptogram(Card c, String amountHex, byte[] un) {
		byte[] cardKey = ReaderCrypto.hexToBytes((c.pan + "00000000000000000000000000000000").substring(0, 32));
		byte[] data = ReaderCrypto.hexToBytes(amountHex + ReaderCrypto.toHex(un) + String.format("%04X", c.atc));
		return ReaderCrypto.mac(cardKey, new byte[8], data);
	}

	/**
	 * 0506 (issuer TLV: 8A answer code, 91, 71/72 scripts): status, time 7, random 8, TLV len 2 + the
	 * card's second-generation data (9F27 40 approved when 8A is "00", else 00; DF31 script results),
	 * MAC 8 over that TLV.
	 */
	private byte[] secondPboc(byte[] d) throws CommandError {
		Card c = requireCard();
		Map<String, String> in = parseTlv(d);
		boolean approved = "3030".equals(in.get("8A"));
		byte[] time = clockBcd();
		byte[] random = random(8);
		byte[] un = random(4);
		Map<String, String> t = new LinkedHashMap<String, String>();
		t.put("9F26", ReaderCrypto.toHex(appCryptogram(c, tradeAmount, un)));
		t.put("9F27", approved ? "40" : "00");
		t.put("9F10", "07010103A00000");
		t.put("9F37", ReaderCrypto.toHex(un));
		t.put("9F36", String.format("%04X", c.atc));
		t.put("95", "0000000000");
		t.put("9B", "E800");
		t.put("82", "7C00");
		t.put("9F06", "A000000333010101");
		if (approved && pendingLoad > 0 && c.balance >= 0) {
			c.balance += pendingLoad;
		}
		pendingLoad = 0;
		if (c.balance >= 0) {
			t.put("9F79", String.format("%012d", c.balance));
		}
		if (in.containsKey("71") || in.containsKey("72")) {
			t.put("DF31", "2000000000");
		}
		byte[] tlv = encodeTlv(t);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(approved ? 0 : 1);
		o.write(time, 0, 7);
		o.write(random, 0, 8);
		o.write(tlv.length >> 8);
		o.write(tlv.length);
		o.write(tlv, 0, tlv.length);
		byte[] mac = ReaderCrypto.mac(macKey, random, tlv);
		o.write(mac, 0, 8);
		return o.toByteArray();
	}

	private int putRecord(OfflineRecord r) throws CommandError {
		if (offline.size() >= MAX_RECORDS) {
			throw new CommandError(0x07, "offline store full");
		}
		int idx = 1;
		while (offline.containsKey(idx)) {
			idx++;
		}
		offline.put(idx, r);
		return idx;
	}

	/** A trade as the reader keeps it; before keys are loaded zero keys stand in. */
	private OfflineRecord newRecord(Card c, long amount, byte[] time, byte[] random, byte[] tlv) {
		byte[] mk = macKey != null ? macKey : new byte[16];
		byte[] tk = trackKey != null ? trackKey : new byte[16];
		OfflineRecord r = new OfflineRecord();
		r.mode = c.mode;
		r.pan = c.pan;
		r.time = time;
		r.random = random;
		r.amount = amount;
		r.tlv = tlv;
		r.cardInfo = ReaderCrypto.cardInfo(tk, String.format("%012d", amount), c.pan);
		r.keyTag = ReaderCrypto.mac(mk, random, tlv);
		r.mac = ReaderCrypto.mac(mk, random, time);
		return r;
	}

	/**
	 * 0507 (00 00 00 index 2): posSn 24, time 7, amount 7, random 8, (len + value) x 3: key tag, card
	 * info, card info; MAC 8; TLV len 2 + TLV; reader mode.
	 */
	private byte[] readOfflineRecord(byte[] d) throws CommandError {
		int idx = ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);
		OfflineRecord r = offline.get(idx);
		if (r == null) {
			throw new CommandError(0x08, "no record " + idx);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		field(o, posSn, 24);
		o.write(r.time, 0, 7);
		byte[] amt = ReaderCrypto.hexToBytes(String.format("%014d", r.amount));
		o.write(amt, 0, 7);
		o.write(r.random, 0, 8);
		lv(o, r.keyTag);
		lv(o, r.cardInfo);
		lv(o, r.cardInfo);
		o.write(r.mac, 0, 8);
		o.write(r.tlv.length >> 8);
		o.write(r.tlv.length);
		o.write(r.tlv, 0, r.tlv.length);
		o.write(r.mode);
		return o.toByteArray();
	}

	/** 0508 (refund 1, index 2, posSn 24, time 7): 00 when the record was there and is gone, 01 if not. */
	private byte[] deleteOfflineRecord(byte[] d) {
		int idx = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
		return new byte[] { (byte) (offline.remove(idx) != null ? 0x00 : 0x01) };
	}

	/** 0701: three (offset, len, GBK text) lines and a mode; the lines are kept as shown. */
	private byte[] showLines(byte[] d) {
		int pos = 0;
		for (int i = 0; i < 3 && pos + 1 < d.length; i++) {
			pos++;
			int len = d[pos++] & 0xFF;
			displayed.add(new String(d, pos, Math.min(len, d.length - pos), GBK));
			pos += len;
		}
		return new byte[0];
	}

	/** 0801 (len 2 + GBK text): 00 printed, 01 out of paper, 02 no printer. */
	private byte[] print(byte[] d) {
		if (!printer) {
			return new byte[] { 0x02 };
		}
		if (paperOut) {
			return new byte[] { 0x01 };
		}
		int len = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
		printed.add(new String(d, 2, Math.min(len, d.length - 2), GBK));
		return new byte[] { 0x00 };
	}

	/** 010C (type 1 start / 2 data / 3 finish, total 4, offset 4, len 2, data): status, "00", SHA-1 20, next offset 4. */
	private byte[] firmwareBlock(byte[] d) {
		long offset = (d[5] & 0xFFL) << 24 | (d[6] & 0xFFL) << 16 | (d[7] & 0xFFL) << 8 | (d[8] & 0xFFL);
		byte[] block = java.util.Arrays.copyOfRange(d, 11, d.length);
		long next = firmwareStep(d[0], offset, block);
		byte[] r = firmwareReply(d[0]);
		for (int i = 0; i < 4; i++) {
			r[26 - i] = (byte) (next >> (8 * i));
		}
		return r;
	}

	private long firmwareStep(byte type, long offset, byte[] block) {
		if (type == 1) {
			firmware = new ByteArrayOutputStream();
			return 0;
		}
		if (type == 2) {
			if (offset == firmware.size()) {
				firmware.write(block, 0, block.length);
			}
			return firmware.size();
		}
		return firmware.size();
	}

	private byte[] firmwareReply(byte type) {
		byte[] r = new byte[27];
		r[0] = type;
		r[1] = '0';
		r[2] = '0';
		try {
			byte[] sha = MessageDigest.getInstance("SHA-1").digest(firmware.toByteArray());
			System.arraycopy(sha, 0, r, 3, 20);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return r;
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		rnd.nextBytes(b);
		return b;
	}

	// ---- BER-TLV (tags of 1 or 2 bytes, short and 81/82 lengths) ----

	private static Map<String, String> parseTlv(byte[] d) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		int pos = 0;
		while (pos < d.length) {
			int tagStart = pos;
			if ((d[pos++] & 0x1F) == 0x1F) {
				while (pos < d.length && (d[pos++] & 0x80) != 0) {
					// more tag bytes
				}
			}
			String tag = ReaderCrypto.toHex(java.util.Arrays.copyOfRange(d, tagStart, pos));
			if (pos >= d.length) {
				break;
			}
			int len = d[pos++] & 0xFF;
			if ((len & 0x80) != 0) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (d[pos++] & 0xFF);
				}
			}
			int end = Math.min(d.length, pos + len);
			m.put(tag, ReaderCrypto.toHex(java.util.Arrays.copyOfRange(d, pos, end)));
			pos = end;
		}
		return m;
	}

	private static byte[] encodeTlv(Map<String, String> m) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : m.entrySet()) {
			byte[] tag = ReaderCrypto.hexToBytes(e.getKey());
			byte[] v = ReaderCrypto.hexToBytes(e.getValue());
			o.write(tag, 0, tag.length);
			if (v.length < 0x80) {
				o.write(v.length);
			} else if (v.length < 0x100) {
				o.write(0x81);
				o.write(v.length);
			} else {
				o.write(0x82);
				o.write(v.length >> 8);
				o.write(v.length);
			}
			o.write(v, 0, v.length);
		}
		return o.toByteArray();
	}

	/** Unmodifiable view for tests that only read. */
	public Map<Integer, String> getOfflineRecords() {
		synchronized (lock) {
			Map<Integer, String> m = new TreeMap<Integer, String>();
			for (Map.Entry<Integer, OfflineRecord> e : offline.entrySet()) {
				m.put(e.getKey(), e.getValue().pan + ":" + e.getValue().amount);
			}
			return Collections.unmodifiableMap(m);
		}
	}
}
