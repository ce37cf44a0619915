/*
 * Stand-in for com.centerm.utils.Jbig from the reader maker's utility library (not served by any
 * registry). The app uses it only to read the JBIG file that the native bmp2jbig wrote.
 * Called member: readFile2ByteArray(String), the whole file as a byte array.
 */
package com.centerm.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Jbig {

	private Jbig() {
	}

	public static byte[] readFile2ByteArray(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
