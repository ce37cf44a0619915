/*
 * Wraps cipher routines from the native upxdes library behind a single lazily created instance and
 * a native handle. Each method passes that handle to native code, turning hex into Base64 on the
 * way out and Base64 into hex on the way in.
 */
package com.unionpay.client.mpos.common;

import android.util.Base64;

import com.unionpay.client.mpos.util.CodecUtils;

public class XDesUtils {
	private static XDesUtils instance = null;

	/**
	 * Stays 0 if initJNIEnv returns -1, and is passed to every native call either way.
	 */
	private long jniHandle = 0;

	/**
	 * Synchronized so that concurrent callers create only one instance. The instance is stored
	 * before native initialization runs.
	 */
	public static synchronized final XDesUtils getInstance() {
		if (null == instance) {
			XDesUtils utils = new XDesUtils();
			instance = utils;
			long handle = utils.initJNIEnv();
			if (handle != -1) {
				utils.jniHandle = handle;
			}
		}
		return instance;
	}

	public final void applySessionKey(String keyHexString) {
		setSessionKey(jniHandle, keyHexString);
	}

	/**
	 * The native call returns hex, which is converted to bytes and returned as Base64 without line
	 * breaks. decrypt reverses these steps.
	 */
	public final String encrypt(String plainText) {
		String cipherText = encryptMessage(jniHandle, plainText);
		return Base64.encodeToString(CodecUtils.hexToBytes(cipherText),
				Base64.NO_WRAP);
	}

	public final String decrypt(String cipherHexText) {
		String cipherText = CodecUtils.bytesToHex(Base64.decode(cipherHexText,
				Base64.NO_WRAP));
		return decryptMessage(jniHandle, cipherText);
	}

	public final String getInitializeKey() {
		String hexString = retrieveInitializeKey(jniHandle);
		return Base64.encodeToString(CodecUtils.hexToBytes(hexString),
				Base64.NO_WRAP);
	}

	private native void setSessionKey(long handle, String sessionkey);

	private native String retrieveInitializeKey(long handle);

	private native String encryptMessage(long handle, String plainText);

	private native String decryptMessage(long handle, String encryptText);

	private native long initJNIEnv();

	static {
		// Runs when the class is initialized, so the library is loaded before any native method
		// can be called.
		System.loadLibrary("upxdes");
	}
}
