/*
 * Routes the app's log messages to Android's system log. Every public method forwards to the
 * private dispatcher with a fixed priority (debug, info, warn or error) and a tag. The tag is the
 * caller's string, a class name, or the default tag. The dispatcher then picks the matching
 * android.util.Log call.
 */
package com.unionpay.client.mpos.util;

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
		// The priority constant selects the Log method. For example, warn("Net", "timeout")
		// arrives as Log.WARN and ends in Log.w("Net", "timeout", null).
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
	 * The one-argument entry points log under the fixed tag "UPWallet".
	 */
	public static final void debug(String msg) {
		Logger.log(Log.DEBUG, "UPWallet", msg);
	}

	public static final void error(String msg) {
		Logger.log(Log.ERROR, "UPWallet", msg);
	}

	public static final void debug(String tag, String msg) {
		Logger.log(Log.DEBUG, tag, msg);
	}

	/**
	 * A class given as tag logs under its name.
	 */
	public static final void debug(Class<?> tag, String msg) {
		// getName gives the fully qualified binary name, so a nested class logs as something like
		// "pkg.Outer$Inner". A null class throws NullPointerException before anything is written.
		Logger.log(Log.DEBUG, tag.getName(), msg);
	}

	/**
	 * Behaves exactly like debug(String, String), as do debugWithTag and log(String, String).
	 */
	public static final void d(String tag, String msg) {
		Logger.log(Log.DEBUG, tag, msg);
	}

	public static final void debugWithTag(String tag, String msg) {
		Logger.log(Log.DEBUG, tag, msg);
	}

	public static final void log(String msg) {
		Logger.log(Log.DEBUG, "UPWallet", msg);
	}

	public static final void log(String tag, String msg) {
		Logger.log(Log.DEBUG, tag, msg);
	}

	public static final void log(Class<?> tag, String msg) {
		Logger.log(Log.DEBUG, tag.getName(), msg);
	}

	public static final void print(String msg) {
		Logger.log(Log.DEBUG, "UPWallet", msg);
	}

	public static final void info(String msg) {
		Logger.log(Log.INFO, "UPWallet", msg);
	}

	public static final void info(String tag, String msg) {
		Logger.log(Log.INFO, tag, msg);
	}

	/**
	 * Identical in effect to info(String, String).
	 */
	public static final void tagInfo(String tag, String msg) {
		Logger.log(Log.INFO, tag, msg);
	}

	public static final void warn(String tag, String msg) {
		Logger.log(Log.WARN, tag, msg);
	}

	public static final void error(String tag, String msg) {
		Logger.log(Log.ERROR, tag, msg);
	}

	/**
	 * Same output as error(String).
	 */
	public static final void logError(String msg) {
		Logger.log(Log.ERROR, "UPWallet", msg);
	}

}
