/*
 * Shared bitmap store for Volley's ImageLoader: one eager instance, bounded by an LRU budget of
 * one eighth of the maximum heap, so a 256 MB heap allows 32 MB of bitmaps.
 */
package com.unionpay.client.mpos.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public final class BitmapCache implements ImageLoader.ImageCache {
	private static BitmapCache instance = new BitmapCache();
	private LruCache<String, Bitmap> cache;

	private BitmapCache() {
		int maxSize = (int) Runtime.getRuntime().maxMemory() / 8; // bytes
		cache = new LruCache<String, Bitmap>(maxSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts each entry in bytes, row stride times height, so entries are measured in
				// the same unit as maxSize.
				int bytes = value.getRowBytes() * value.getHeight();
				return bytes;
			}
		};
	}

	public static BitmapCache getInstance() {
		return instance;
	}

	@Override
	public synchronized Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public synchronized void putBitmap(String url, Bitmap bitmap) {
		// An existing entry for the URL is kept and the new bitmap is dropped; the lookup also
		// marks that entry as most recently used.
		Bitmap old = getBitmap(url);
		if (null == old) {
			cache.put(url, bitmap);
		}
	}

}
