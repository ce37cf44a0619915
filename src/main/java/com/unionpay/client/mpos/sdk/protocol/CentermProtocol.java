/*
 * Frames a request body as one packet (0x55 0xAA, type, packet ID, two-byte little-endian body
 * length, body, XOR checksum, 0xCC 0x33), writes it to the Bluetooth channel and reads one
 * response in the same layout. receive gathers bytes through a state machine under a 10-second
 * budget, then checks header, ID, tail, checksum and type before returning the body or throwing
 * for a failure response. The static sequence counter is shared by every instance: send uses and
 * advances it, and receive expects the ID just used, so each receive must follow its own send with
 * no other send between.
 */
package com.unionpay.client.mpos.sdk.protocol;

import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.Logger;

import java.util.Date;

public final class CentermProtocol {
	/**
	 * 包序号
	 */
	private static byte sequence = (byte) 0x01;

	/**
	 * 底层通道
	 */
	private BluetoothController channel;

	/**
	 * 构造函数
	 */
	public CentermProtocol() {
		channel = BluetoothController.getInstance();
	}

	/**
	 * XORs the pkgLen bytes starting at index 2, so the header never counts; throws for a
	 * non-positive pkgLen or an array shorter than pkgLen + 2. Example: type 0x41, ID 0x03, length
	 * 0x01 0x00 and body 0x00 give 0x43.
	 */
	private static byte checksum(byte[] pkg, int pkgLen) throws MposException {
		if (null == pkg || pkg.length < (pkgLen + 2) || pkgLen <= 0)
			throw new MposException((byte) 0, "计算校验和失败");

		byte realChkSum = (byte) 0x00;
		for (int index = 2; index < (pkgLen + 2); index++)
			realChkSum ^= pkg[index];

		return realChkSum;
	}

	private static PkgType typeFromByte(byte type) {
		if (REQ_PKG_TYPE == type)
			return PkgType.REQ;
		else if (RSP_SUCCESS_PKG_TYPE == type)
			return PkgType.RSP_SUC;
		else if (RSP_FAILURE_PKG_TYPE == type)
			return PkgType.RSP_FAIL;

		return null;
	}

	/**
	 * 发送
	 * 
	 * @param pkgBody
	 *            报文明文
	 * @throws MposException
	 *             异常
	 */
	public final void send(byte[] pkgBody) throws MposException {
		if (null == pkgBody)
			throw new MposException((byte) 0, "指令为空");

		channel.clearBuffer();

		if (null == pkgBody || pkgBody.length == 0)
			throw new MposException((byte) 0, "报文为空");

		// curSeq keeps this packet's ID while the counter moves on, wrapping from 0xFF to 0x01 so
		// 0x00 is never sent.
		byte curSeq = sequence;
		PkgType pkgType = PkgType.REQ;
		if (sequence == (byte) 0xFF)
			sequence = (byte) 0x01;
		else
			sequence++;

		if (null == pkgBody)
			throw new MposException((byte) 0, "没有需要发送的数据");

		int pkgBodyLen = (null == pkgBody || pkgBody.length == 0) ? 0
				: pkgBody.length;
		// Six leading bytes (header pair, type, ID, two length bytes), then the body, then the
		// checksum and two tail bytes: a 4-byte body makes a 13-byte packet.
		int pkgLen = 6 + pkgBodyLen + 3;
		byte[] pkg = new byte[pkgLen];
		pkg[0] = PKG_HEADER_LEFT;
		pkg[1] = PKG_HEADER_RIGHT;
		pkg[2] = PkgType.REQ.equals(pkgType) ? REQ_PKG_TYPE
				: PkgType.RSP_SUC.equals(pkgType) ? RSP_SUCCESS_PKG_TYPE
						: PkgType.RSP_FAIL.equals(pkgType) ? RSP_FAILURE_PKG_TYPE
								: (byte) 0x00;
		pkg[3] = (byte) curSeq;
		pkg[4] = (byte) (pkgBodyLen & 0xFF);
		pkg[5] = (byte) ((pkgBodyLen >> 8) & 0xFF);

		if (pkgBody != null)
			System.arraycopy(pkgBody, 0, pkg, 6, pkgBodyLen);

		// The span runs from the type byte through the tail-left slot, but the checksum and tail
		// slots are still zero here, so the result equals the XOR of type, ID, length and body
		// that receive recomputes.
		pkg[6 + pkgBodyLen] = checksum(pkg, pkg.length - 3);
		pkg[pkg.length - 2] = PKG_TAIL_LEFT;
		pkg[pkg.length - 1] = PKG_TAIL_RIGHT;
		channel.write(pkg);
	}

	/**
	 * 接收
	 * 
	 * @return 明文
	 * @throws MposException
	 *             异常
	 */
	public final byte[] receive() throws MposException {
		// The ID send just used is one below the counter: 0x01 maps back to 0xFF, and the signed
		// byte 0x80 (-128) gives -128 + 255 = 127, that is 0x7F.
		byte expPkgID = (byte) (sequence == (byte) 0x01 ? 0xFF
				: (sequence + 0xFF) % 256 & 0xFF);

		/*
		 * 接收数据包
		 */
		int state = 0;
		// One 10-second budget covers the whole packet; after each step it shrinks by the time
		// spent since the start, and every read gets only what is left.
		long readTimeout = 10000;
		byte pkg[] = new byte[3072];

		int indexCount = 0, pkgLen = 0;
		Date curntTime = new Date(), tempDate;
		do {
			Logger.d(TAG, "state=" + state);
			if (0 == state) {
				byte[] bitBuf = channel.read(1, readTimeout);

				if (bitBuf[0] == PKG_HEADER_LEFT) {
					state = 1;
					pkg[indexCount] = bitBuf[0];
					indexCount++;
				}
			} else if (1 == state) {
				byte[] bitBuf = channel.read(1, readTimeout);
				if (bitBuf[0] == PKG_HEADER_RIGHT) {
					state = 2;
					pkg[indexCount] = bitBuf[0];
					indexCount++;
				} else {
					state = 0;
					indexCount = 0;
				}
			} else if (2 == state) {
				// 包类型获取
				byte[] bitBuf = channel.read(1, readTimeout);
				state = 3;
				pkg[indexCount] = bitBuf[0];
				indexCount++;
			} else if (3 == state) {
				// 包ID获取
				byte[] bitBuf = channel.read(1, readTimeout);
				state = 4;
				pkg[indexCount] = bitBuf[0];
				indexCount++;
			} else if (4 == state) {
				// 包报文内容长度获取，获取2位数据
				byte[] bitBuf = channel.read(2, readTimeout);
				state = 5;
				// Low byte first, with the top bit of the high byte masked: 0x2C 0x81 give 1 * 256
				// + 44 = 300. Bodies over 3063 are refused because with the nine framing bytes
				// they would overflow the 3072-byte buffer.
				pkgLen = (int) (bitBuf[1] & 0x7F) * 256 + (int) (bitBuf[0] & 0xFF);
				System.arraycopy(bitBuf, 0, pkg, indexCount, 2);
				indexCount += 2;

				if (pkgLen < 0 || pkgLen > 3063)
					throw new MposException((byte) 0, "包长度错误");
			} else if (5 == state) {
				// 获取指定长度的数据
				byte[] bitBuf = channel.read(pkgLen, readTimeout);
				System.arraycopy(bitBuf, 0, pkg, indexCount, pkgLen);
				indexCount += pkgLen;
				state = 6;
			} else if (6 == state) {
				// 获取校验和
				byte[] bitBuf = channel.read(1, readTimeout);
				pkg[indexCount] = bitBuf[0];
				indexCount++;
				state = 7;
			} else if (7 == state) {
				// 获取包尾左
				byte[] bitBuf = channel.read(1, readTimeout);
				if (bitBuf[0] == PKG_TAIL_LEFT) {
					state = 8;
					System.arraycopy(bitBuf, 0, pkg, indexCount, 1);
					indexCount += 1;
				} else {
					state = 0;
					indexCount = 0;
				}
			} else if (8 == state) {
				// 获取包尾右
				byte[] bitBuf = channel.read(1, readTimeout);
				if (bitBuf[0] == PKG_TAIL_RIGHT) {
					System.arraycopy(bitBuf, 0, pkg, indexCount, 1);
					indexCount += 1;
					// Leaving here skips the budget update, so readTimeout stays positive and the
					// timeout check below does not fire.
					break;
				} else {
					state = 0;
					indexCount = 0;
				}
			}

			tempDate = new Date();
			readTimeout = 10000 - (tempDate.getTime() - curntTime.getTime());
		} while (readTimeout > 0);

		if (readTimeout <= 0)
			throw new MposException((byte) 0, "接收报文超时");

		byte[] realPkg = new byte[indexCount];
		System.arraycopy(pkg, 0, realPkg, 0, indexCount);

		boolean match = false;
		do {
			if (realPkg.length < 2 ? false
					: (realPkg[0] == PKG_HEADER_LEFT && realPkg[1] == PKG_HEADER_RIGHT))
				match = true;
		} while (false);

		if (!match)
			throw new MposException((byte) 0, "错误的包头");

		if (realPkg[3] != (byte) (expPkgID & 0xFF))
			throw new MposException((byte) 0, "错误的包序号");

		do {
			match = false;
			if (realPkg.length < 2 ? false : (realPkg[realPkg.length - 2] == PKG_TAIL_LEFT && realPkg[realPkg.length - 1] == PKG_TAIL_RIGHT))
				match = true;
		} while (false);

		if (!match)
			throw new MposException((byte) 0, "错误的包尾");

		do {
			match = false;
			// For a packet of length L the checksum sits at L - 3 and covers indices 2 to L - 4.
			if (realPkg.length < 6 ? false
					: realPkg[realPkg.length - 3] != checksum(realPkg,
							realPkg.length - 5) ? false : true)
				match = true;
		} while (false);

		if (!match)
			throw new MposException((byte) 0, "错误的校验和");

		if (typeFromByte(realPkg[2]) == null)
			throw new MposException((byte) 0, "钷误的包类型");

		Logger.d("CentermProtocol", "RECV PKG:" + StringUtils.bytesToHex(realPkg));

		PkgType pkgType = typeFromByte(realPkg[2]);
		byte retBodyBuf[] = new byte[realPkg.length
				- PKG_HEADER_AND_SPEC_SIZE];
		System.arraycopy(realPkg, 6, retBodyBuf, 0, retBodyBuf.length);
		// A failure response reports its detail in body byte 2, with code 1 when the first two
		// body bytes are zero and code 2 otherwise; a request-type packet passes the type check
		// but is rejected here with 0x11.
		if (pkgType == PkgType.RSP_FAIL) {
			if (retBodyBuf[0] == 0 && retBodyBuf[1] == 0)
				throw new MposException(1,
						retBodyBuf[2]);
			else
				throw new MposException(2,
						retBodyBuf[2]);
		} else if (pkgType != PkgType.RSP_SUC)
			throw new MposException(1, (byte) (0x11));
		return retBodyBuf;
	}

	/**
	 * 报文类型
	 */
	public enum PkgType {
		/**
		 * 请求包,0x51
		 */
		REQ,
		/**
		 * 正常响应包，0x41
		 */
		RSP_SUC,
		/**
		 * 应用异常响应包，0x45
		 */
		RSP_FAIL
	};

	/**
	 * 包头左数据
	 */
	private static final byte PKG_HEADER_LEFT = (byte) 0x55;

	/**
	 * 包头右数据
	 */
	private static final byte PKG_HEADER_RIGHT = (byte) 0xAA;

	/**
	 * 包头和尾部字节
	 */
	private static final int PKG_HEADER_AND_SPEC_SIZE = 9;

	/**
	 * 包尾左数据
	 */
	private static final byte PKG_TAIL_LEFT = (byte) 0xCC;

	/**
	 * 包尾右数据
	 */
	private static final byte PKG_TAIL_RIGHT = (byte) 0x33;

	/**
	 * 请求报文类型
	 */
	private static final byte REQ_PKG_TYPE = (byte) 'Q';

	/**
	 * 响应报文类型（成功）
	 */
	private static final byte RSP_SUCCESS_PKG_TYPE = (byte) 'A';

	/**
	 * 响应报文类型（失败）
	 */
	private static final byte RSP_FAILURE_PKG_TYPE = (byte) 'E';

	/**
	 * 日志标记
	 */
	private static final String TAG = "CentermProtocol";
}
