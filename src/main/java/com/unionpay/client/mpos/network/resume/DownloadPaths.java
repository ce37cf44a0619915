package com.unionpay.client.mpos.network.resume;

import android.os.Environment;

/**
 * Directories downloads are written to. Each ends with a separator, so a file name can be
 * appended directly.
 */
public final class DownloadPaths {

	/** Reader firmware fetched from the server's downloadTms. */
	public static final String FIRMWARE_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/upmpos/firmware/";

	private DownloadPaths() {
	}
}
