/*
 * Builds the byte layout of each terminal request, checks argument sizes, and hands the two-byte
 * command code plus body to the subclass's exchange method, which returns the response body. Most
 * public methods share one shape: size a byte array, fill it with a running pos index, call
 * transmit or exchange, then wrap the raw response in a result type or test a status byte. Length
 * fields are single bytes capped at 255, or two-byte big-endian values from longToBytes. Timeouts
 * passed to exchange are in milliseconds, while the int timeouts handed to toTimeout are in
 * seconds. Argument checks raise MposException with code 4 before any exchange takes place.
 */
package com.unionpay.client.mpos.sdk.command;

import com.unionpay.client.mpos.sdk.command.result.BitmapResponse;
import com.unionpay.client.mpos.sdk.command.result.DetailedResult;
import com.unionpay.client.mpos.sdk.command.result.EmptyResult;
import com.unionpay.client.mpos.sdk.command.result.ExtendedResponse;
import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.command.result.KeyInfoResponse;
import com.unionpay.client.mpos.sdk.command.result.LengthPrefixedResult;
import com.unionpay.client.mpos.sdk.command.result.PlaceholderResult;
import com.unionpay.client.mpos.sdk.command.result.SequenceResult;
import com.unionpay.client.mpos.sdk.command.result.SequencedResponse;
import com.unionpay.client.mpos.sdk.command.result.StatusCodeResult;
import com.unionpay.client.mpos.sdk.command.result.StatusKeysResult;
import com.unionpay.client.mpos.sdk.command.result.TlvResult;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.sdk.exception.MposException;

import java.util.Arrays;

/**
 * 描述: 交易指令基类<br>
 */

public abstract class MposCommand {
	/**
	 * Each command code is two bytes. SerialCommand sends it ahead of the body and requires the
	 * response to start with the same two bytes.
	 */
	public static byte[] CMD_INFO = new byte[] { 0x01, 0x01 };

	public static byte[] CMD_DISPLAY = new byte[]{0x01,0x07};
	public static byte[] CMD_GET_STRING = new byte[] { 0x01, 0x08 };
	/** 设置终端时间 */
	public static byte[] CMD_SET_TIME = new byte[] { 0x01, 0x09 };
	/** 查询终端硬件参数标签 */
	public static byte[] CMD_HW_TAG = new byte[] { 0x01, 0x0A };
	
	
	public static byte[] CMD_SIGN_DATA = new byte[] { 0x01, 0x0c };

	public static byte[] CMD_UPLOAD_DATA = new byte[] { 0x02, 0x02 };
	/** 校验MAC */
	public static byte[] CMD_CHECK_MAC = new byte[] { 0x02, 0x04 };
	public static byte[] CMD_SEND_REQUEST = new byte[] { 0x02, 0x07 };

	/** 发起交易 */
	public static byte[] CMD_TRANSACT = new byte[] { 0x03, 0x04 };
	public static byte[] CMD_RANDOM = new byte[] { 0x03, 0x05 };
	
	public static byte[] CMD_QUERY_RESULT = new byte[] { 0x03, 0x06 };

	public static byte[] CMD_AUTH_AMOUNT = new byte[] { 0x04, 0x04 };

	/** 文本打印 */
	public static byte[] CMD_PRINT = new byte[] { 0x05, 0x01 };
	public static byte[] CMD_PRINT_LINE = new byte[] { 0x05, 0x02 };
	public static byte[] CMD_READ_TLV = new byte[] { 0x05, 0x03 };
	public static byte[] CMD_READ_DATA = new byte[] { 0x05, 0x06 };
	public static byte[] CMD_READ_RECORD = new byte[] { 0x05, 0x07 };
	
	public static byte[] CMD_CHECK_RESULT = new byte[] { 0x05, 0x08 };
	public static byte[] CMD_QUERY_STATUS = new byte[] { 0x05, 0x09 };
	public static byte[] CMD_CANCEL = new byte[] { 0x05, 0x10 };
	public static byte[] CMD_SET_PARAM = new byte[] { 0x05, 0x0C };

	public static byte[] CMD_CALC_MAC = new byte[] { 0x07, 0x01 };
	
	public static byte[] CMD_PRINT_STATUS = new byte[] { 0x08, 0x01 };
	public static byte[] CMD_PRINT_CUT = new byte[] { 0x08, 0x02 };

	/**
	 * Constant marker byte written into the showDisplay, transactionRequest, authAmount and
	 * queryRandom requests.
	 */
	public static byte getFlag() {
		return 0x37;
	}

	/** 写入偏移量、长度和数据，返回写入的字节数 */
	private static int writeOffsetField(int offset, byte[] data,
			byte[] baos, int pos) throws MposException {
		// Offset must lie in 0..20 (0x14). The field is the offset byte, a length byte, then the
		// data, so it takes 2 + data.length bytes; for example, 5 data bytes make 7.
		if (offset > 0x14 || offset < 0) {
			throw new MposException((byte) 4,
					"非法数据：数据偏移量错误");
		}

		int start = pos;
		baos[pos++] = (byte) (offset & 0xff);

		int dataLen = 0;
		if (data != null) {
			if (data.length > 0xff) {
				throw new MposException((byte) 4,
						"非法数据：显示数据长度过长");
			} else {
				dataLen = data.length;
			}
		}
		// Null data writes a length of 0 and no data bytes, giving a 2-byte field.
		baos[pos++] = (byte) (dataLen & 0xff);
		if (data != null) {
			System.arraycopy(data, 0, baos, pos, dataLen);
		}
		pos += dataLen;
		return pos - start;
	}

	/** 写入密钥及其校验值，返回写入的字节数 */
	private static int writeKeyField(byte[] key, byte[] check,
			byte[] baos, int pos) throws MposException {
		int start = pos;
		baos[pos++] = 0;
		// Only key lengths 0 and 16 pass. A null or empty key writes [0, 0], 2 bytes. A 16-byte
		// key writes 0, 16, the key, then its 4-byte check value, 22 bytes.
		if (key == null || key.length == 0 || key.length == 0x10) {
			if (key == null || key.length == 0) {
				baos[pos++] = 0;
			} else {
				baos[pos++] = (byte) key.length;
				System.arraycopy(key, 0, baos, pos, key.length);
				pos += key.length;
				// The check value is required only when a key is present and must be exactly 4
				// bytes.
				if (check == null || check.length != 4) {
					throw new MposException((byte) 4,
							"非法数据：key校验值长度只能为4");
				}
				System.arraycopy(check, 0, baos, pos, check.length);
				pos += check.length;
			}
		} else {
			throw new MposException((byte) 4,
					"非法数据：key长度只能为0和16");
		}

		return pos - start;
	}

	/**
	 * Writes val big-endian into size bytes, lowest byte last, so 300 with size 2 gives {0x01,
	 * 0x2C}. Higher bytes beyond size are dropped, so 70000 (0x11170) gives {0x11, 0x70}. A
	 * negative val or size returns null.
	 */
	private static byte[] longToBytes(long val, int size) {
		byte[] bytes = null;
		if (val >= 0 && size >= 0) {
			bytes = new byte[size];
			for (int i = 0; i < size; i++) {
				bytes[size - 1 - i] = (byte) (((byte) val) & 0xff);
				val >>= 8;
			}
		}

		return bytes;
	}

	/**
	 * Seconds to milliseconds. Zero or a negative value means 10 minutes (600000 ms), and 60 gives
	 * 60000.
	 */
	private static long toTimeout(int timeout) {
		return timeout <= 0 ? 10 * 60 * 1000 : timeout * 1000;
	}

	/**
	 * 以10秒超时发送指令并返回应答数据
	 */
	
	private byte[] transmit(byte context[], byte[] request) throws MposException
	{
		return this.exchange(context, request, 10*1000);
	}

	public final SequencedResponse showDisplay(byte[] option, byte[] data)
			throws MposException {
		int optionLen = 0;
		if (option != null) {
			optionLen = option.length;
		}

		if (data == null) {
			throw new MposException((byte) 4, "显示内容");
		}
		// Each length is sent in one byte, so option and data are each capped at 255 bytes.
		if (optionLen > 0xff || data.length > 0xff) {
			throw new MposException((byte) 4,
					"非法数据：显示数据长度过长");
		}
		int showDataLen = optionLen + data.length;

		int pos = 0;
		// Layout is 0x00, flag, option length, option, data length, data: 4 fixed bytes plus both
		// payloads. For example, 3 option bytes and 10 data bytes make 17.
		byte[] pkg = new byte[showDataLen + 4];
		pkg[pos++] = 0x00;
		pkg[pos++] = getFlag();

		pkg[pos++] = (byte) optionLen;
		if (optionLen > 0) {
			System.arraycopy(option, 0, pkg, pos, option.length);
			pos += option.length;
		}

		pkg[pos++] = (byte) data.length;
		if (data.length > 0) {
			System.arraycopy(data, 0, pkg, pos, data.length);
			pos += data.length;
		}

		long timeout = toTimeout(60);
		// Sent under CMD_SEND_REQUEST with a 60-second wait.
		byte[] result = this.exchange(CMD_SEND_REQUEST, pkg, timeout);

		return new SequencedResponse(result);
	}

	public final TransactionResponse readTlv(byte[] tlv, int timeout)
			throws MposException {
		if (tlv == null) {
			throw new MposException((byte) 4, "非法数据：tlv数据不能为空");
		}

		// The timeout is in seconds, and 0 or less waits 10 minutes.
		long timeoutNew = toTimeout(timeout);
		byte[] rspBytes = this.exchange(CMD_READ_TLV, tlv, timeoutNew);
		return new TransactionResponse(rspBytes);
	}

	public final KeyInfoResponse readDetailRecord(int idx)
			throws MposException {
		// Request is three zero bytes followed by the record index as two big-endian bytes; index
		// 258 gives 00 00 00 01 02.
		byte[] Md = new byte[5];
		Md[0] = 0;
		Md[1] = 0;
		Md[2] = 0;
		// The index must fit in two unsigned bytes, which also keeps longToBytes from returning
		// null.
		if (idx < 0 || idx > 65535) {
			throw new MposException((byte) 4, "非法数据：明细记录索引有错");
		}
		byte[] byteIdx = longToBytes(idx, 2);
		System.arraycopy(byteIdx, 0, Md, 3, 2);
		byte[] rspBytes = this.transmit(CMD_READ_RECORD, Md);
		return new KeyInfoResponse(rspBytes);
	}

	public final StatusCodeResult transactionRequest(byte channel,
			byte option, byte[] transCode, byte[] amt, byte[] customData,
			byte[] outText, byte[] customReserve, byte extract)
			throws MposException {

		if (amt.length != 6) {
			throw new MposException((byte) 4, "非法数据：金额长度必须为6");
		}

		int customDataLen = 0;
		if (customData != null) {
			customDataLen = customData.length;
		}
		int outTextLen = 0;
		if (outText != null) {
			outTextLen = outText.length;
		}
		int customReserveLen = 0;
		if (customReserve != null) {
			customReserveLen = customReserve.length;
		}
		// 27 fixed bytes: channel, option, flag, three zero bytes, the 10-byte transaction code
		// slot, the 6-byte amount, three one-byte lengths, one zero byte and extract. The three
		// optional fields add their own lengths.
		byte[] reqBytes = new byte[customDataLen + outTextLen
				+ customReserveLen + 27];
		int pos = 0;
		reqBytes[pos++] = channel;
		reqBytes[pos++] = option;
		reqBytes[pos++] = getFlag();

		reqBytes[pos++] = 0x00;
		reqBytes[pos++] = 0x00;
		reqBytes[pos++] = 0x00;
		// A transCode shorter than 10 bytes leaves the rest of its slot zero, and pos moves past
		// all 10 bytes regardless of its length.
		Arrays.fill(reqBytes, pos, pos + 10, (byte) 0);

		if (transCode != null) {
			if (transCode.length > 10) {
				throw new MposException((byte) 4,
						"非法数据：交易类型长度超过10");
			}
			System.arraycopy(transCode, 0, reqBytes, pos, transCode.length);
		}
		pos += 10;

		System.arraycopy(amt, 0, reqBytes, pos, amt.length);
		pos += amt.length;
		if (customDataLen > 0xff) {
			throw new MposException((byte) 4,
					"非法数据：自定义数据的长度过长");
		}
		reqBytes[pos++] = (byte) (customDataLen & 0xff);
		if (customDataLen > 0) {
			System.arraycopy(customData, 0, reqBytes, pos, customData.length);
			pos += customData.length;
		}

		reqBytes[pos++] = 0;
		if (outTextLen > 0xff) {
			throw new MposException((byte) 4,
					"非法数据：自定义显示内容的长度过长");
		}
		reqBytes[pos++] = (byte) (outTextLen & 0xff);

		if (outTextLen > 0) {
			System.arraycopy(outText, 0, reqBytes, pos, outText.length);
			pos += outText.length;
		}
		if (customReserveLen > 0xff) {
			throw new MposException((byte) 4,
					"非法数据：自定义加密数据的长度过长");
		}
		reqBytes[pos++] = (byte) (customReserveLen & 0xff);
		if (customReserveLen > 0) {
			System.arraycopy(customReserve, 0, reqBytes, pos,
					customReserve.length);
			pos += customReserve.length;
		}
		// extract is the last byte, so pos now equals reqBytes.length.
		reqBytes[pos++] = extract;

		long timeout = toTimeout(60);
		byte[] result = this.exchange(CMD_TRANSACT, reqBytes, timeout);
		return new StatusCodeResult(result);
	}

	public final SequenceResult buildAmountRequest(
			byte result_byte, long received, long realCashBack, byte[] stackInfo)
			throws MposException {
		// Negative values are rejected here, since longToBytes returns null for them and the copy
		// below needs an array.
		if (received < 0 || realCashBack < 0) {
			throw new MposException((byte) 4, "非法参数");
		}
		int more = 0;
		if (stackInfo != null) {
			more = stackInfo.length;
		}

		// Layout is the result byte, received and cash-back as 4-byte big-endian values, the
		// 2-byte stackInfo length, then stackInfo: 11 fixed bytes. For example, received 1000 is
		// written as 00 00 03 E8.
		byte[] data = new byte[more + 11];

		int pos = 0;
		data[pos++] = result_byte;

		byte[] receivedBytes = longToBytes(received, 4);
		System.arraycopy(receivedBytes, 0, data, pos, receivedBytes.length);
		pos += 4;
		byte[] realCashBackBytes = longToBytes(realCashBack, 4);
		System.arraycopy(realCashBackBytes, 0, data, pos,
				realCashBackBytes.length);
		pos += 4;

		byte[] stackLenBytes = longToBytes(more, 2);
		System.arraycopy(stackLenBytes, 0, data, pos, stackLenBytes.length);
		pos += 2;

		if (stackInfo != null) {
			System.arraycopy(stackInfo, 0, data, pos, stackInfo.length);
			pos += stackInfo.length;
		}

		byte[] result = this.transmit(CMD_SIGN_DATA, data);
		return new SequenceResult(result, true);
	}

	/**
	 * Sends only the one-byte source and ignores the response.
	 */
	public final void cancel(byte source) throws MposException {
		byte[] option = new byte[1];
		option[0] = source;
		this.transmit(CMD_CANCEL, option);
	}

	public final void checkResult(byte refund, int line, byte[] termId,
			byte[] termTxnTime) throws MposException {

		int pos = 0;
		// 34 bytes: refund byte, 2-byte line index, 24-byte terminal id and 7-byte time, filled in
		// that order.
		byte[] ByteIdx = new byte[34];
		ByteIdx[pos++] = refund;
		if (line < 0 || line > 65535) {
			throw new MposException((byte) 4, "非法数据：明细记录索引有错");
		}
		byte[] byteLine = longToBytes(line, 2);
		System.arraycopy(byteLine, 0, ByteIdx, pos, 2);
		pos += 2;
		// Both termId and termTxnTime must match their slot sizes exactly, or the fixed 34-byte
		// layout would not line up.
		if (termId.length != 24) {
			throw new MposException((byte) 4, "非法数据：终端序列号长度出错");
		}
		System.arraycopy(termId, 0, ByteIdx, pos, termId.length);
		pos += termId.length;
		if (termTxnTime.length != 7) {
			throw new MposException((byte) 4, "非法数据：终端交易时间长度错误");
		}
		System.arraycopy(termTxnTime, 0, ByteIdx, pos, termTxnTime.length);

		byte[] rsp = this.exchange(CMD_CHECK_RESULT, ByteIdx,
				1000 * 10);
		// The first response byte must be 0x00; anything else raises code 7.
		if (rsp[0] != 0x00) {
			throw new MposException((byte) 7, "执行结果出错");
		}
	}

	public final void calcMac(int offset_1, byte[] data_1, int offset_2,
			byte[] data_2, int offset_3, byte[] data_3, int mode)
			throws MposException {

			int dataBufLen1 = 0;
			if (null != data_1) {
				dataBufLen1 = data_1.length;
			}
			int dataBufLen2 = 0;
			if (null != data_2) {
				dataBufLen2 = data_2.length;
			}
			int dataBufLen3 = 0;
			if (null != data_3) {
				dataBufLen3 = data_3.length;
			}

			// Three offset fields of 2 + length bytes each plus one mode byte give 6 + 1 = 7 fixed
			// bytes.
			int size = (dataBufLen1 + dataBufLen2 + dataBufLen3 + 7);

			int pos = 0;
			byte[] baos = new byte[size];

			pos += writeOffsetField(offset_1, data_1, baos, pos);
			pos += writeOffsetField(offset_2, data_2, baos, pos);
			pos += writeOffsetField(offset_3, data_3, baos, pos);

			baos[pos++] = (byte) mode;
			// mode also serves as the timeout in seconds, so mode 0 waits 10 minutes and mode 5
			// waits 5 seconds.
			long timeout = toTimeout(mode);
			this.exchange(CMD_CALC_MAC, baos, timeout);
	}

	public final void setTime(byte[] time) throws MposException {
		// time must be exactly 14 bytes; no other check is made on its content.
		if (time.length != 14) {
			throw new MposException((byte) 4,
					"非法数据：时间长度必须为14");
		}
		this.transmit(CMD_SET_TIME, time);
	}

	public final void uploadData(byte[] key1, byte[] check1, byte[] key2,
			byte[] check2, byte[] key3, byte[] check3) throws MposException {
		int pos = 0;
		// 67 is one leading zero byte plus three key fields of at most 22 bytes. Only what was
		// written is sent, so one 16-byte key and two empty ones give 1 + 22 + 2 + 2 = 27 bytes.
		byte[] out = new byte[67];
		out[pos++] = 0;
		pos += writeKeyField(key1, check1, out, pos);
		pos += writeKeyField(key2, check2, out, pos);
		pos += writeKeyField(key3, check3, out, pos);

		byte[] content = new byte[pos];
		System.arraycopy(out, 0, content, 0, content.length);

		this.transmit(CMD_UPLOAD_DATA, content);
	}

	public final boolean verifyMac(byte[] stan, byte[] mac, byte[] data)
			throws MposException {
		if (data == null) {
			throw new MposException((byte) 4,
					"非法参数：待校验的数据");
		}

		if (mac == null || mac.length != 8) {
			throw new MposException((byte) 4,
					"非法参数：待校验MAC");
		}

		if (stan == null || stan.length != 8) {
			throw new MposException((byte) 4, "非法参数：随机数");
		}

		int pos = 0;
		// Header bytes 0x05 0x00, 8-byte stan, 8-byte mac, 2-byte big-endian data length, then
		// data. The 4 counts the header and the length field.
		int size = stan.length + mac.length + 4 + data.length;
		byte[] reqBytes = new byte[size];
		reqBytes[pos++] = (byte) 0x05;
		reqBytes[pos++] = (byte) 0x00;
		System.arraycopy(stan, 0, reqBytes, pos, stan.length);
		pos += stan.length;
		System.arraycopy(mac, 0, reqBytes, pos, mac.length);
		pos += mac.length;

		byte[] dataLen = longToBytes(data.length, 2);
		System.arraycopy(dataLen, 0, reqBytes, pos, dataLen.length);
		pos += 2;
		System.arraycopy(data, 0, reqBytes, pos, data.length);
		pos += data.length;
		byte[] rsp = this.transmit(CMD_CHECK_MAC, reqBytes);

		// The body is decoded with the platform default charset. Only text equal to "00" returns
		// true; any other reply returns false instead of throwing.
		if (!"00".equalsIgnoreCase(new String(rsp))) {
			return false;
		}

		return true;
	}

	protected abstract byte[] exchange(byte[] cmd, byte[] req, long timeout)
			throws MposException;

	public final DeviceVersionResponse getTerminalInfo() throws MposException {
		// No request body. The raw response is passed to DeviceVersionResponse together with the
		// flag true.
		return new DeviceVersionResponse(this.transmit(CMD_INFO, null), true);
	}

	public final TlvResult queryHardwareTag(byte[] stan) throws MposException {
		// At least one tag byte is required before querying.
		if (stan == null || stan.length <= 0) {
			throw new MposException((byte) 4,"非法数据,没有硬件参数标签");
		}
		
		byte[] rsp = this.transmit(CMD_HW_TAG, stan);
		return new TlvResult(rsp);
	}
	
	public final StatusKeysResult authAmount(byte[] office, byte[] custom)
			throws MposException
	{
		int pos = 0;
		// 17 bytes: flag, two 0x06 bytes, the 8-byte random value, then the 6-byte amount.
		byte[] buff = new byte[17];
		buff[pos++] = getFlag();
		buff[pos++] = 0x06;
		buff[pos++] = 0x06;
		if (null == office || office.length != 8) {
			throw new MposException((byte) 4,"非法数据：随机数");
		}
		System.arraycopy(office, 0, buff, pos, office.length);
		pos += office.length;
		if (null == custom || custom.length != 6) {
			throw new MposException((byte) 4,"非法数据：金额");
		}
		System.arraycopy(custom, 0, buff, pos, custom.length);

		long timeout = toTimeout(60);

		return new StatusKeysResult(this.exchange(CMD_AUTH_AMOUNT, buff, timeout));
	}

	public final PlaceholderResult printText(byte[] data) throws MposException {
		int length = data != null ? data.length : 0;

		// Body is the marker 0x02 followed by the text, so null or empty text sends just the
		// marker. The response is ignored and null is returned.
		byte[] fido = new byte[1 + length];
		fido[0] = 0x02;

		if (length > 0) {
			System.arraycopy(data, 0, fido, 1, length);
		}

		this.transmit(CMD_PRINT, fido);

		return null;
	}

	/**
	 * The response body is decoded with the platform default charset.
	 */
	public final String getString() throws MposException {
		byte[] rsp = this.transmit(CMD_GET_STRING, null);
		return new String(rsp);
	}

	public final LengthPrefixedResult queryRandom() throws MposException {
		long timeout = toTimeout(60);
		// Body is the single flag byte, with a 60-second wait.
		byte[] rsp = this.exchange(CMD_RANDOM, new byte[] { getFlag() }, timeout);
		return new LengthPrefixedResult(rsp);
	}

	public final EmptyResult printLine(byte[] data) throws MposException {
		int length = data != null ? data.length : 0;

		// Same layout as printText, sent under CMD_PRINT_LINE; the response is ignored and null is
		// returned.
		byte[] fido = new byte[1 + length];
		fido[0] = 0x02;

		if (length > 0) {
			System.arraycopy(data, 0, fido, 1, length);
		}

		this.transmit(CMD_PRINT_LINE, fido);
		return null;
	}

	
	public final DetailedResult queryResult() throws MposException
	{
		// No request body; the raw response goes straight to DetailedResult.
		byte[] le = transmit(CMD_QUERY_RESULT, null);
		return new DetailedResult(le);
	}
	
	public final void setParam(byte[] fido) throws MposException
	{
		// fido is passed through unchanged, with no length or content check.
		transmit(CMD_SET_PARAM, fido);
	}

	public final BitmapResponse queryStatus() throws MposException {
		byte[] le = transmit(CMD_QUERY_STATUS, null);
		return new BitmapResponse(le);
	}
	
	public final ExtendedResponse readData(byte[] data) throws MposException
	{
		byte[] le = transmit(CMD_READ_DATA, data);
		return new ExtendedResponse(le);
	}
	
	public final void printData(byte[] data) throws MposException
	{
		// Content must be 1..65535 bytes so its length fits the 2-byte big-endian prefix; 300
		// bytes give the prefix 01 2C.
		if(data == null || data.length <= 0 || data.length > 65535)
			throw new MposException((byte) 4, "非法数据：打印内容错误");
		
		byte[] buff = new byte[data.length + 2];
		byte[] len = longToBytes(data.length, 2);
		
		System.arraycopy(len, 0, buff, 0, 2);
		System.arraycopy(data, 0, buff, 2, data.length);
		
		// Waits a fixed 60 seconds instead of going through toTimeout.
		byte[] rsp = this.exchange(CMD_PRINT_STATUS, buff, 60*1000);
		
		// The first response byte is a printer status: 0 means success, 1 means out of paper, 2
		// means printer fault, and any other value is an unexpected code. Every failure raises
		// code 4.
		if (rsp[0] == 0x00) {
			// 打印成功
		} else if (rsp[0] == 0x01) {
			throw new MposException((byte) 4, "打印机缺纸");
		} else if (rsp[0] == 0x02) {
			throw new MposException((byte) 4, "打印机异常");
		} else {
			throw new MposException((byte) 4, "错误的返回码");
		}
	}
}
