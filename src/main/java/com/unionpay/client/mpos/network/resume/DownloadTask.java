package com.unionpay.client.mpos.network.resume;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one file with GET into path + name. The bytes go to a ".part" file first; when one
 * is left from an earlier attempt, the request asks only for the rest (Range: bytes=n-) and a 206
 * reply is appended to it. A 200 reply starts the file over. The finished file replaces the part
 * file. Runs on its own thread; the listener is told on the main thread.
 */
public class DownloadTask {

	private static final String TAG = "DownloadTask";
	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT = 60000;

	private final URL url;
	private final String path;
	private final String name;
	private final DownloadListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile long totalSize = -1;
	private volatile long completedSize = 0;

	public DownloadTask(Context context, String url, String path, String name, DownloadListener listener)
			throws MalformedURLException {
		this.url = new URL(url);
		this.path = path;
		this.name = name;
		this.listener = listener;
	}

	public final void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(0, null);
				try {
					download();
					post(2, null);
				} catch (Exception e) {
					Logger.error(TAG, "download " + url + ": " + e);
					post(3, e);
				}
			}
		}).start();
	}

	private void download() throws IOException {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + path);
		}
		File part = new File(dir, name + ".part");
		long offset = part.exists() ? part.length() : 0;

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			String session = SessionManager.getInstance().getSessionId();
			if (!TextUtils.isEmpty(session)) {
				conn.setRequestProperty("Cookie", session);
			}
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = conn.getResponseCode();
			if (code == 416 && offset > 0) {
				// the part file already holds the whole file
				totalSize = offset;
				completedSize = offset;
			} else {
				if (code == HttpURLConnection.HTTP_OK) {
					offset = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + code);
				}
				long length = conn.getContentLengthLong();
				totalSize = length < 0 ? -1 : offset + length;
				completedSize = offset;
				InputStream in = conn.getInputStream();
				RandomAccessFile out = new RandomAccessFile(part, "rw");
				try {
					out.setLength(offset);
					out.seek(offset);
					byte[] buffer = new byte[BUFFER_SIZE];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						completedSize += n;
						post(1, null);
					}
				} finally {
					out.close();
					in.close();
				}
				if (totalSize >= 0 && completedSize < totalSize) {
					throw new IOException("connection closed at " + completedSize + "/" + totalSize);
				}
				totalSize = completedSize;
			}
		} finally {
			conn.disconnect();
		}
		File target = new File(dir, name);
		if (target.exists() && !target.delete()) {
			throw new IOException("cannot replace " + target);
		}
		if (!part.renameTo(target)) {
			throw new IOException("cannot rename " + part);
		}
	}

	private void post(final int what, final Throwable error) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (what) {
				case 0:
					listener.preDownload(DownloadTask.this);
					break;
				case 1:
					listener.updateProcess(DownloadTask.this);
					break;
				case 2:
					listener.finishDownload(DownloadTask.this);
					break;
				default:
					listener.errorDownload(DownloadTask.this, error);
					break;
				}
			}
		});
	}

	/** Bytes of the whole file, -1 while unknown. */
	public final long getTotalSize() {
		return totalSize;
	}

	/** Bytes on disk so far, resumed part included. */
	public final long getCompletedSize() {
		return completedSize;
	}

	public final String getName() {
		return name;
	}

	/** Name of the file under path. */
	public final String getFileName() {
		return name;
	}

	/** The downloaded file: path + file name. */
	public final String getContent() {
		return new File(path, name).getPath();
	}
}
