/*
 * Static device helpers: init stores the Context used for screen metrics, and a static initializer
 * decides at class load whether an executable su binary is present.
 */
package com.unionpay.client.mpos.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 设备工具类， 包含屏幕尺寸， 设备信息等
 */
public final class DeviceUtils {

	private static Context context;

	private static boolean isRooted;

	private static String defaultPassword;

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth() {
		// Requires init to have run first, because context is null until then.
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static void init(Context context) {
		DeviceUtils.context = context;
		defaultPassword = "0000";
	}

	static {
		isRooted = new File("/system/bin/su").exists()
				&& isSuBinary("/system/bin/su")
				|| new File("/system/xbin/su").exists()
				&& isSuBinary("/system/xbin/su");
	}

	private static boolean isSuBinary(String path) {
		boolean hasSuBinary = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("ls -l " + path);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = reader.readLine();
			if (line != null && line.length() >= 4) {
				// Index 3 is the owner execute slot in the ls -l permission string, so
				// "-rwsr-xr-x" gives 's' (setuid) and counts as executable.
				char c = line.charAt(3);
				hasSuBinary = (c == 's') || (c == 'x');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(process!=null){
				process.destroy();
			}
		}
		return hasSuBinary;
	}
}
