package com.unionpay.client.mpos.network.resume;

/**
 * Progress of a DownloadTask, told on the main thread.
 */
public interface DownloadListener {

	void preDownload(DownloadTask task);

	/**
	 * After each block written: getCompletedSize of getTotalSize.
	 */
	void updateProcess(DownloadTask task);

	/**
	 * The whole file is at path + getFileName().
	 */
	void finishDownload(DownloadTask task);

	/**
	 * The part already written stays, and a new task for the same file resumes from it.
	 */
	void errorDownload(DownloadTask task, Throwable error);
}
