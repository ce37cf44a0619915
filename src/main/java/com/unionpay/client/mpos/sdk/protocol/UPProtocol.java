/*
 * Sends a request as frames of at most 1268 payload bytes each and reassembles a response that may
 * span several frames, over the Bluetooth channel. A frame is 0x55 0xAA, frame index, two-byte
 * big-endian frame length whose top bit means more frames follow, type, packet ID, two-byte total
 * body length, payload, XOR checksum, 0xCC 0x33. send writes frames from buildFrame and waits
 * through waitAck for an ACK or NAK after each; receiveResponse reads frames through recvFrame and
 * answers with ACK frames. The static sequence counter supplies one packet ID per request, and
 * receiveResponse expects the ID of the latest send.
 */
package com.unionpay.client.mpos.sdk.protocol;

import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.Logger;

import java.util.Arrays;
import java.util.Date;

public final class UPProtocol {
	/**
	 * 取低字节
	 */
	private static byte lowByte(short b) {
		return (byte) (b & 0xFF);
	}

	/**
	 * 计算校验和
	 * 
	 * @param pkg
	 *            包数据
	 * @param pkgLen
	 *            包数据长度
	 * @return 校验和
	 * @throws MposException
	 *             错误
	 */
	private static byte checksum(byte[] pkg, int pkgLen) throws MposException {
		// XORs the pkgLen bytes from index 2, skipping the header; buildFrame and recvFrame both
		// pass L - 5 for a frame of length L, so indices 2 to L - 4 count and the checksum at L -
		// 3 and the tail do not. Throws for a non-positive pkgLen or a short array.
		if (null == pkg || pkg.length < (pkgLen + 2) || pkgLen <= 0)
			throw new MposException((byte) 0, "计算校验和失败");

		byte realChkSum = (byte) 0x00;
		for (int index = 2; index < (pkgLen + 2); index++)
			realChkSum ^= pkg[index];

		return realChkSum;
	}

	/**
	 * 距给定时间已过去的毫秒数，时间为null时返回当前时间
	 */
	private static long elapsedSince(Date d) {
		Date now = new Date();
		return (d == null) ? now.getTime() : now.getTime() - d.getTime();
	}

	private static FrameType typeFromByte(byte type) {
		if (REQ_PKG_TYPE == type)
			return FrameType.REQ;
		else if (RSP_SUCCESS_PKG_TYPE == type)
			return FrameType.RSP_SUC;
		else if (RSP_FAILURE_PKG_TYPE == type)
			return FrameType.RSP_FAIL;
		else if (ACK_TYPE == type)
			return FrameType.ACK;
		else if (NAK_TYPE == type)
			return FrameType.NAK;
		else
			return null;
	}

	/**
	 * 构造函数
	 */
	public UPProtocol() {
		channel = BluetoothController.getInstance();
	}

	/**
	 * 包序号
	 */
	private static byte sequence = (byte) 0x01;

	/**
	 * 底层通道
	 */
	private BluetoothController channel;

	/**
	 * 等待帧应答
	 * 
	 * @param seqNum
	 *            帧序号
	 * @param curPkgID
	 *            包序号
	 * @return 帧类型 ，若返回null表示无应答
	 * @throws MposException
	 *             异常
	 */
	private FrameType waitAck(final int seqNum, final int curPkgID)
			throws MposException {
		// Allows 3000 ms in all for an ACK or NAK frame with the given frame index and packet ID.
		// Exceptions whose error code is 12 are retried, each retry subtracting the time elapsed
		// since the first attempt from the remaining budget; other codes propagate. Returns null
		// once the budget is spent, which send counts as a failed attempt.
		Date tempDate = new Date();
		long redundancy = 3000;
		do {
			FrameType waitType = null;
			try {
				byte[] frame = recvFrame(seqNum, curPkgID, redundancy);
				waitType = typeFromByte(frame[5]);

				if (waitType != FrameType.ACK && waitType != FrameType.NAK)
					throw new MposException((byte) 0, "错误的包类型");
			} catch (MposException e) {
				if (e.getErrorCode() != 12)
					throw e;

				redundancy = redundancy - elapsedSince(tempDate);
				continue;
			}

			return waitType;
		} while (redundancy > 0);
		return null;
	}

	/**
	 * 接收帧
	 * 
	 * @param seqNum
	 *            帧序号
	 * @param curPkgID
	 *            包序号
	 * @param timeout
	 *            超时时限
	 * @return 接收到的帧
	 * @throws MposException
	 *             异常
	 */
	private byte[] recvFrame(int seqNum, int curPkgID, long timeout)
			throws MposException {
		// 当前内部时间
		Date curntTime = new Date(), tempDate;
		/*
		 * 接收数据包
		 */
		int state = 0;
		int indexCount = 0, frameLen = 0;
		// 1280 bytes fit the longest frame: five leading bytes, the largest allowed length field
		// of 1268 + 4, and three trailing bytes.
		byte frame[] = new byte[1280];
		long readTimeout = timeout;
		do {
			Logger.d(TAG, "state=" + state);
			// States 0 to 7 read the header pair, frame index, length, the length-counted block,
			// checksum and tail; bytes before 0x55 are skipped, and a wrong header-right or tail
			// byte restarts at state 0 with the gathered bytes dropped.
			if (0 == state) {
				byte[] bitBuf = channel.read(1, readTimeout);

				if (bitBuf[0] == PKG_HEADER_LEFT) {
					state = 1;
					frame[indexCount] = bitBuf[0];
					indexCount++;
				}
			} else if (1 == state) {
				byte[] bitBuf = channel.read(1, readTimeout);
				if (bitBuf[0] == PKG_HEADER_RIGHT) {
					state = 2;
					frame[indexCount] = bitBuf[0];
					indexCount++;
				} else {
					state = 0;
					indexCount = 0;
				}
			} else if (2 == state) {
				// 帧序号
				byte[] bitBuf = channel.read(1, readTimeout);
				state = 3;
				frame[indexCount] = bitBuf[0];
				indexCount++;
			} else if (3 == state) {
				// 获取帧长度
				byte[] bitBuf = channel.read(2, readTimeout);
				state = 4;
				// Big-endian with the more-frames bit masked: 0x84 0xF8 give 4 * 256 + 248 = 1272.
				// The length also counts type, packet ID and the two total-length bytes, hence the
				// bound of 1268 + 4.
				frameLen = (int) (bitBuf[0] & 0x7F) * 256
						+ (int) (bitBuf[1] & 0xFF);
				System.arraycopy(bitBuf, 0, frame, indexCount, 2);
				indexCount += 2;

				if (frameLen < 0 || frameLen > MAX_FRAME_DATA_SIZE + 4)
					throw new MposException((byte) 0, "帧长度错误");
			} else if (4 == state) {
				// 获取指定长度的数据
				byte[] bitBuf = channel.read(frameLen, readTimeout);
				System.arraycopy(bitBuf, 0, frame, indexCount, frameLen);
				indexCount += frameLen;
				state = 5;
			} else if (5 == state) {
				// 获取校验和
				byte[] bitBuf = channel.read(1, readTimeout);
				frame[indexCount] = bitBuf[0];
				indexCount++;
				state = 6;
			} else if (6 == state) {
				// 获取包尾左
				byte[] bitBuf = channel.read(1, readTimeout);
				if (bitBuf[0] == PKG_TAIL_LEFT) {
					state = 7;
					System.arraycopy(bitBuf, 0, frame, indexCount, 1);
					indexCount += 1;
				} else {
					state = 0;
					indexCount = 0;
				}
			} else if (7 == state) {
				// 获取包尾右
				byte[] bitBuf = channel.read(1, readTimeout);
				if (bitBuf[0] == PKG_TAIL_RIGHT) {
					System.arraycopy(bitBuf, 0, frame, indexCount, 1);
					indexCount += 1;
					break;
				} else {
					state = 0;
					indexCount = 0;
				}
			}

			tempDate = new Date();
			// The budget runs from the start of this call, so it covers the whole frame rather
			// than each read.
			readTimeout = timeout - (tempDate.getTime() - curntTime.getTime());
		} while (readTimeout > 0);

		if (readTimeout <= 0)
			throw new MposException((byte) 0, "接收报文超时");

		byte[] realFrame = new byte[indexCount];
		System.arraycopy(frame, 0, realFrame, 0, indexCount);
		// 校验
		Logger.d(TAG, "chkFrame(realFrame, frameIndex, pkgId)");
		Logger.d(TAG, "chkFrame: frame :" + realFrame);
		do {
			boolean match = false;
			if (realFrame.length < 2 ? false
					: (realFrame[0] == PKG_HEADER_LEFT && realFrame[1] == PKG_HEADER_RIGHT))
				match = true;
			if (match == false)
				throw new MposException((byte) 0, "错误的帧头");

			// Byte 2 must match the expected frame index and byte 6 the expected packet ID, each
			// compared on its low eight bits.
			match = false;
			// 检查帧序号是否匹配
			if (realFrame[2] != (byte) (seqNum & 0xFF))
				throw new MposException((byte) 0, "错误的帧序号");

			// 检查包ID
			if (realFrame[6] != (byte) (curPkgID & 0xFF))
				throw new MposException((byte) 0, "错误的包序号");

			match = false;
			if (realFrame.length < 2 ? false
					: (realFrame[realFrame.length - 2] == PKG_TAIL_LEFT && realFrame[realFrame.length - 1] == PKG_TAIL_RIGHT))
				match = true;
			if (match == false)
				throw new MposException((byte) 0, "错误的帧尾");

			match = false;
			if (realFrame.length < 6 ? false
					: realFrame[realFrame.length - 3] != checksum(realFrame,
							realFrame.length - 5) ? false : true)
				match = true;
			if (match == false)
				throw new MposException((byte) 0, "错误的校验和");

			if (typeFromByte(realFrame[5]) == null)
				throw new MposException((byte) 0, "钷误的包类型");

			FrameType type = typeFromByte(realFrame[5]);
			// ACK and NAK frames carry no payload, so they must be exactly the 12 framing bytes.
			if (type == FrameType.ACK || type == FrameType.NAK) {
				if (realFrame.length != ACK_FRAME_LEN)
					throw new MposException((byte) 0,
							"钷误的帧长度");
			}

			Logger.d(TAG, "RECV FRAME:" + StringUtils.bytesToHex(realFrame));
		} while (false);

		return realFrame;
	}

	/**
	 * 创建帧
	 * 
	 * @param plainCmdBuf
	 *            包内容
	 * @param seqNum
	 *            帧序号
	 * @param curType
	 *            包类型
	 * @param pkgID
	 *            包ID
	 * @return 帧
	 * @throws MposException
	 *             异常
	 */
	private static byte[] buildFrame(byte plainCmdBuf[], int seqNum,
			FrameType curType, int pkgID) throws MposException {
		// 为true时后续还有数据帧
		boolean isTailFrame = false;

		// Rejects a frame index whose start offset, index * 1268, lies past the end of the buffer;
		// a null buffer gives an empty-payload frame and is accepted only with index 0.
		if (plainCmdBuf != null
				&& plainCmdBuf.length < seqNum * MAX_FRAME_DATA_SIZE)
			throw new MposException((byte) 0, "没有需要发送的数据");

		if (plainCmdBuf == null && seqNum > 0)
			throw new MposException((byte) 0, "帧序号错误");

		// 当前帧数据长度
		int curFrameDataLen = 0;

		// More than 1268 remaining bytes fill this frame and set isTailFrame, which here means
		// more frames follow; otherwise the frame takes the rest. For 3000 bytes, indexes 0 and 1
		// carry 1268 each with the flag and index 2 carries 464 without it; a remainder of exactly
		// 1268 is one final frame.
		if (plainCmdBuf != null && plainCmdBuf.length != 0)
			if (plainCmdBuf.length - seqNum * MAX_FRAME_DATA_SIZE > MAX_FRAME_DATA_SIZE) {
				curFrameDataLen = MAX_FRAME_DATA_SIZE;
				isTailFrame = true;
			} else {
				curFrameDataLen = plainCmdBuf.length - seqNum
						* MAX_FRAME_DATA_SIZE;
			}

		byte[] frameBuf = new byte[FRAME_HEADER_AND_SPEC_SIZE
				+ curFrameDataLen + 3];

		// 包头
		frameBuf[0] = PKG_HEADER_LEFT;
		frameBuf[1] = PKG_HEADER_RIGHT;
		// 帧序号
		frameBuf[2] = (byte) seqNum;
		// 数据帧帧长度,最高位为1时,后续还有数据帧
		int len = curFrameDataLen + 4;
		byte highByte = (byte) (len >> 8 & 0xFF);
		if (isTailFrame)
			highByte |= 0x80;
		frameBuf[3] = (byte) (highByte);
		frameBuf[4] = (byte) lowByte((short) len);

		// 包类型
		frameBuf[5] = FrameType.REQ.equals(curType) ? REQ_PKG_TYPE
				: FrameType.RSP_SUC.equals(curType) ? RSP_SUCCESS_PKG_TYPE
						: FrameType.RSP_FAIL.equals(curType) ? RSP_FAILURE_PKG_TYPE
								: FrameType.ACK.equals(curType) ? ACK_TYPE
										: FrameType.NAK.equals(curType) ? NAK_TYPE
												: (byte) 0x00;

		// 包ID
		frameBuf[6] = (byte) pkgID;
		// 包长度
		len = (plainCmdBuf == null ? 0 : plainCmdBuf.length);
		// Every frame repeats the whole body length, big-endian: 3000 becomes 0x0B 0xB8.
		frameBuf[7] = (byte) ((len >> 8) & 0xFF);
		frameBuf[8] = (byte) (len & 0xFF);

		// 前置头部长度
		int headerSizeBeforFrameContent = 9;
		// 写入帧数据
		if (plainCmdBuf != null)
			System.arraycopy(plainCmdBuf, seqNum * MAX_FRAME_DATA_SIZE,
					frameBuf, headerSizeBeforFrameContent, curFrameDataLen);

		// Computed after the payload copy, since the XOR runs from the frame index through the
		// last payload byte.
		frameBuf[frameBuf.length - 3] = checksum(frameBuf, frameBuf.length - 5);
		frameBuf[frameBuf.length - 2] = PKG_TAIL_LEFT;
		frameBuf[frameBuf.length - 1] = PKG_TAIL_RIGHT;
		return frameBuf;
	}

	/**
	 * 发送
	 * 
	 * @param plainCmd
	 *            报文明文
	 * @throws MposException
	 *             异常
	 */
	public final void send(byte[] plainCmd) throws MposException {
		if (null == plainCmd)
			throw new MposException((byte) 0, "指令为空");

		channel.clearBuffer();

		if (null == plainCmd || plainCmd.length == 0)
			throw new MposException((byte) 0, "报文为空");

		int totalDataLen = (null == plainCmd || plainCmd.length == 0) ? 0
				: plainCmd.length;
		int seqNum = 0, failCount = 0;
		byte[] frameBuf;
		// All frames of this request share curSeq as packet ID; the counter advances once per
		// request, wrapping from 0xFF to 0x01 so 0x00 is never used.
		byte curSeq = sequence;
		if (sequence == (byte) 0xFF)
			sequence = (byte) 0x01;
		else
			sequence++;

		final int MAX_ACK_ATTEMPTS = 3;
		// Each pass sends the frame at seqNum and waits for its reply: an ACK moves on and resets
		// failCount, a NAK aborts, and no reply resends the same frame, with three misses in a row
		// aborting the send.
		do {
			frameBuf = buildFrame(plainCmd, seqNum, FrameType.REQ, curSeq);

			channel.write(frameBuf);

			FrameType waitType = waitAck(seqNum, curSeq);
			if (null != waitType) {
				if (waitType == FrameType.ACK) {
					seqNum++;
					// The loop ends once this drops to zero or below: 3000 goes to 1732, 464, then
					// -804 after three ACKs.
					totalDataLen -= MAX_FRAME_DATA_SIZE;
					failCount = 0;
				} else if (waitType == FrameType.NAK)
					throw new MposException((byte) 0,
							"发送请求失败");
				else
					failCount++;
			} else {
				failCount++;
			}

			if (failCount >= MAX_ACK_ATTEMPTS)
				throw new MposException((byte) 0, "发送请求失败");

		} while (totalDataLen > 0);
	}

	/**
	 * 接收响应
	 * 
	 * @param timeToWait
	 *            超时时限
	 * @return 接收的明文
	 * @throws MposException
	 *             异常
	 */
	public final byte[] receiveResponse(long timeToWait) throws MposException {
		Logger.d(TAG, "recvResponse");
		long elapsedTime = 0;
		Date startTime = new Date();
		// waitFrameAttempts counts consecutive code-12 failures, frameIndex is the next expected
		// frame index, lastFrameLen the payload bytes gathered so far, and lastPkgLen the body
		// length announced by the first frame.
		int waitFrameAttempts = 0, frameIndex = 0, lastFrameLen = 0, lastPkgLen = 0;
		byte pkgType = 0, realPkg[] = new byte[3072];
		boolean tailFrame = true;
		// The packet ID of the latest send, one below the current counter, with 0x01 mapping back
		// to 0xFF.
		byte repair_expPkgID = (byte) (sequence == (byte) 0x01 ? 0xFF
				: (sequence + 0xFF) % 256 & 0xFF);
		while (tailFrame == true) {
			long timeLeft = timeToWait - elapsedTime;
			if (timeLeft < 0)
				throw new MposException(2, (byte) 12);

			if (waitFrameAttempts >= MAX_FRAME_WAIT_ATTEMPTS) {
				Logger.d(TAG, "throw new MPOSException(MPOSException.CMD_EXCEPTION,");
				throw new MposException(2, (byte) 12);
			}

			byte[] frame;
			try {
				frame = recvFrame(frameIndex, repair_expPkgID, timeLeft);
			} catch (MposException e) {
				Logger.d(TAG, e.toString());
				// Only code-12 failures are retried, at most three in a row for the same frame;
				// any other failure ends the receive.
				if (e.getErrorCode() != 12)
					throw e;

				waitFrameAttempts++;
				elapsedTime = elapsedSince(startTime);
				continue;
			}

			// Payload size is the frame length minus the 12 framing bytes; the bound keeps the
			// copy below within the 3072-byte assembly buffer.
			int frameDataLen = frame.length - FRAME_HEADER_AND_SPEC_SIZE - 3;
			if (frameDataLen < 0
					|| frameDataLen > realPkg.length - lastFrameLen)
				throw new MposException(1, (byte) 18);

			/* 解析帧长度，设置为即将收到的数据字节数 (真实有效数据) */
			if (frameIndex == 0) {
				// 第一帧
				pkgType = frame[5];
				// The first frame's type and announced body length become the reference that each
				// later frame must repeat.
				Logger.d(TAG,
						" pkgType" + "frame:" + Arrays.toString(frame));
				Logger.d(TAG, " frame[5]: " + frame[5]);
				// 只有第一帧时才设置
				lastPkgLen = (int) (frame[7] & 0xFF) * 256
						+ (int) (frame[8] & 0xFF);
			} else {
				// 校验数据包类型
				if (pkgType != frame[5]) {
					Logger.d(TAG, "" +
									" pkgType!=frame[5]) MPOSException(MPOSException.COMM_EXCEPTION, ");
					throw new MposException(1, (byte) 17);
				}

				// 校验数据包长度
				int curFramePkgLen = (int) (frame[7] & 0xFF) * 256
						+ (int) (frame[8] & 0xFF);
				if (lastPkgLen != curFramePkgLen) {
					Logger.d(TAG,
							" framePkgLen!=curFramePkgLen) MPOSException(MPOSException.COMM_EXCEPTION, ");
					throw new MposException(1, (byte) 18);
				}
			}
			// 每收到一帧就发一次ack
			Logger.d(TAG, "sendFrameAck(frameIndex, lastPkgId);");
			// The ACK frame is written before the payload copy and carries frameIndex and the
			// expected packet ID.
			byte[] ackFrame = buildFrame(null, frameIndex, FrameType.ACK,
					repair_expPkgID);
			channel.write(ackFrame);
			if (frame == null || frame.length < 4)
				tailFrame = false;
			else
				tailFrame = ((frame[3] & 0x80) == 0x80);

			System.arraycopy(frame, FRAME_HEADER_AND_SPEC_SIZE, realPkg,
					lastFrameLen, frameDataLen);
			lastFrameLen += frameDataLen;
			frameIndex++;
			elapsedTime = elapsedSince(startTime);
			waitFrameAttempts = 0;
			Logger.d(TAG, "end recvResponse");
		}

		// The gathered payload must equal the announced body length: for a 3000-byte response,
		// 1268 + 1268 + 464 = 3000.
		if (lastPkgLen != lastFrameLen)
			throw new MposException(1, (byte) 18);

		byte realPkgBuf[] = new byte[lastPkgLen];
		System.arraycopy(realPkg, 0, realPkgBuf, 0, lastPkgLen);
		Logger.d(TAG, "realPKg:"
				+ Arrays.toString(realPkgBuf));
		Logger.d(TAG, "pkgType:" + pkgType);
		// A failure response reports its detail in body byte 2, with code 1 when the first two
		// body bytes are zero and code 2 otherwise; any type other than A is rejected with 0x11.
		if (pkgType == RSP_FAILURE_PKG_TYPE) {
			if (realPkgBuf[0] == 0 && realPkgBuf[1] == 0) {
				Logger.d(TAG,
						"new MPOSException(MPOSException.COMM_EXCEPTION, realPkg[2])");
				throw new MposException(1,
						realPkgBuf[2]);
			} else {
				Logger.d(TAG,
						"throw new MPOSException(MPOSException.CMD_EXCEPTION, realPkg[2])");
				throw new MposException(2,
						realPkgBuf[2]);
			}

		} else if (pkgType != RSP_SUCCESS_PKG_TYPE)
			throw new MposException(1,
					(byte) 0x11);

		Logger.d(TAG, "End recvResponse");
		return realPkgBuf;
	}

	/**
	 * 帧类型
	 * 
	 */
	public enum FrameType {
		/**
		 * 应答
		 */
		ACK,
		/**
		 * 否定
		 */
		NAK,
		/**
		 * 请求包
		 */
		REQ,
		/**
		 * 响应包 (成功)
		 */
		RSP_SUC,
		/**
		 * 响应包 (端异常)
		 */
		RSP_FAIL
	}

	// 帧头和帧尾长度
	private static final int FRAME_HEADER_AND_SPEC_SIZE = 9;
	// 最大帧负载长度
	private static final int MAX_FRAME_DATA_SIZE = 1268;

	// ACK帧长度
	private static final int ACK_FRAME_LEN = 12;
	// 帧头左
	private static final byte PKG_HEADER_LEFT = (byte) 0x55;
	// 帧头右
	private static final byte PKG_HEADER_RIGHT = (byte) 0xAA;
	// 帧尾左
	private static final byte PKG_TAIL_LEFT = (byte) 0xCC;
	// 帧尾右
	private static final byte PKG_TAIL_RIGHT = (byte) 0x33;
	// 请求报文类型
	private static final byte REQ_PKG_TYPE = (byte) 'Q';
	// 响应报文类型（成功）
	private static final byte RSP_SUCCESS_PKG_TYPE = (byte) 'A';
	// 响应报文类型（失败）
	private static final byte RSP_FAILURE_PKG_TYPE = (byte) 'E';
	// 确认
	private static final byte ACK_TYPE = (byte) 'X';
	// 否认
	private static final byte NAK_TYPE = (byte) 'Y';

	// 接收帧超时的最大次数
	private static final int MAX_FRAME_WAIT_ATTEMPTS = 3;

	private static final String TAG = "UPProtocol";
}
