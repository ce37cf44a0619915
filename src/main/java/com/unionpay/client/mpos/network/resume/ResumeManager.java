package com.unionpay.client.mpos.network.resume;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the directory where downloads and their unfinished parts stay between attempts.
 */
public final class ResumeManager {

	/** Directory of resumable downloads, ending with a separator. */
	public static String tempDir = DownloadPaths.FIRMWARE_PATH;

	private ResumeManager() {
	}

	/**
	 * Creates tempDir when it is missing.
	 */
	public static void init() throws IOException {
		File dir = new File(tempDir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + tempDir);
		}
	}
}
