package com.unionpay.client.mpos.sdk.exception;

/**
 * Error of the reader layers (bluetooth, protocol, command, controller). getErrorCode is the byte
 * code the callers test, e.g. 12 receive timeout, 21 no connection, 81 device changed.
 */
public final class MposException extends Exception {
	private final byte errorCode;

	public MposException(byte code, String msg) {
		super(msg);
		this.errorCode = code;
	}

	/**
	 * A coded error without text: category 1 is a link error, 2 an error the reader returned for
	 * the command. The message names both, so the listener gets a text.
	 */
	public MposException(int category, byte code) {
		super((category == 1 ? "设备通讯错误" : category == 2 ? "设备指令执行错误" : "设备错误")
				+ "(" + category + "-" + (code & 0xFF) + ")");
		this.errorCode = code;
	}

	/** The code as an unsigned byte value. */
	public int getErrorCode() {
		return errorCode & 0xFF;
	}
}
