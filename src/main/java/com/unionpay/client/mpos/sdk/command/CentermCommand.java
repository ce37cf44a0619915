/*
 * Builds command frames for a device and exchanges them over a CentermProtocol channel. Each
 * public call sends a two-byte command code and its data through the synchronized transceive.
 * transceive checks that the reply echoes that code and returns the rest as a payload, which is
 * handed to a result parser. sendData puts a packet type, a four-byte sequence number and a
 * two-byte length ahead of its data.
 */
package com.unionpay.client.mpos.sdk.command;

import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.command.result.SequenceResult;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.sdk.protocol.CentermProtocol;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;

import java.util.Arrays;

public final class CentermCommand {

	/**
	 * Command codes; the reply to each must start with the same two bytes.
	 */
	public static byte[] CMD_HEARTBEAT = new byte[] { (byte) 0x01, (byte) 0x01 };

	public static byte[] CMD_SEND_DATA = new byte[] { (byte) 0x01,
			(byte) 0x0C };

	/**
	 * Each instance creates and owns its own channel, so all commands of one instance go through
	 * it.
	 */
	private CentermProtocol channel;

	public CentermCommand() {
		this.channel = new CentermProtocol();
	}

	/**
	 * Sends the two-byte command followed by its data and returns the reply
	 * payload without the echoed command bytes, or null if the reply carries
	 * no payload.
	 */
	private synchronized byte[] transceive(byte[] command, byte[] data)
			throws MposException {
		if (command == null || command.length != 2) {
			throw new MposException((byte) 0, "错误的指令");
		}
		boolean isCorrectResponse = false;
		int cmdLen = command.length;
		byte[] sendData = new byte[data != null ? cmdLen + data.length
				: cmdLen];
		System.arraycopy(command, 0, sendData, 0, command.length);
		if (data != null) {
			System.arraycopy(data, 0, sendData, command.length, data.length);
		}
		Logger.debug("CentermCommand", "SEND_PKG=[" + StringUtils.bytesToHex(sendData) + "]");
		this.channel.send(sendData);
		byte[] recv = this.channel.receive();
		Logger.debug("CentermCommand", "RECV_PKG=[" + StringUtils.bytesToHex(recv) + "]");
		// A null reply, or one shorter than two bytes, is reported as a wrong response.
		if (recv != null && command != null && recv.length >= command.length) {
			byte[] commands = new byte[command.length];
			System.arraycopy(recv, 0, commands, 0, command.length);
			isCorrectResponse = Arrays.equals(commands, command);
		}
		if (!isCorrectResponse) {
			throw new MposException((byte) 0, "错误的应答指令");
		}
		byte[] ret = null;
		// A reply of exactly two bytes yields null, which the result parsers receive as is.
		if (recv.length > 2) {
			ret = new byte[recv.length - 2];
			System.arraycopy(recv, 2, ret, 0, recv.length - 2);
		}
		return ret;
	}

	public final DeviceVersionResponse heartbeate() throws MposException {
		byte[] responseData = transceive(CMD_HEARTBEAT, null);
		DeviceVersionResponse response = new DeviceVersionResponse(
				responseData, false);
		return response;
	}

	public final SequenceResult sendData(byte packageType, long sequenceNumber,
			byte[] data) throws MposException {
		// Negative sequence numbers are rejected with code 4 before any frame is built.
		if (sequenceNumber < 0L) {
			throw new MposException((byte) 4, "非法参数");
		}
		int dataLen = data != null ? data.length : 0;
		// Seven header bytes: type at 0, sequence at 1 to 4, length at 5 and 6, then the data from
		// 7.
		byte[] commandData = new byte[7 + dataLen];
		commandData[0] = packageType;
		byte[] sequenceBytes = null;
		if (sequenceNumber < 0L) {
			sequenceBytes = null;
		} else {
			// sequence number as four little-endian bytes
			sequenceBytes = new byte[4];
			for (int i = 0; i < 4; i++) {
				// Takes the low byte each round, so 0x01020304 becomes 04 03 02 01.
				sequenceBytes[i] = (byte) ((byte) (int) sequenceNumber & 0xFF);
				sequenceNumber >>= 8;
			}
		}
		System.arraycopy(sequenceBytes, 0, commandData, 1, 4);
		// data length encoded as two BCD bytes
		byte[] dataLenBytes = StringUtils.hexToBytes("0000" + dataLen);
		// Only the last two bytes are kept; for length 12 the string is "000012", so bytes 5 and 6
		// become 0x00 and 0x12.
		commandData[5] = dataLenBytes[(dataLenBytes.length - 2)];
		commandData[6] = dataLenBytes[(dataLenBytes.length - 1)];
		if (data != null) {
			System.arraycopy(data, 0, commandData, 7, data.length);
		}
		byte[] responseData = transceive(CMD_SEND_DATA, commandData);
		SequenceResult result = new SequenceResult(responseData, false);
		return result;
	}
}
