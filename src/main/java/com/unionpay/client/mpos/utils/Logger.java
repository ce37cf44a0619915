package com.unionpay.client.mpos.utils;

import android.util.Log;

import java.io.File;

public final class Logger {

	private static File logFile = null;

	private static File logDir = null;

	/**
	 * Priorities other than these five are dropped without output.
	 */
	private static final void log(int priority, String tag, String message) {
		String logMessage = message;
		switch (priority) {
		case Log.VERBOSE:
			Log.v(tag, logMessage, null);
			break;
		case Log.DEBUG:
			Log.d(tag, logMessage, null);
			break;
		case Log.INFO:
			Log.i(tag, logMessage, null);
			break;
		case Log.WARN:
			Log.w(tag, logMessage, null);
			break;
		case Log.ERROR:
			Log.e(tag, logMessage, null);
			break;
		}

	}

	/**
	 * Both public entry points log under the fixed tag "UPWallet".
	 */
	public static final void debug(String msg) {
		Logger.log(Log.DEBUG, "UPWallet", msg);
	}

	public static final void error(String msg) {
		Logger.log(Log.ERROR, "UPWallet", msg);
	}

}
