package com.unionpay.client.mpos.widget.takepicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Album thumbnails: decoded off the UI thread, kept in memory by the original image's path and
 * handed to the callback on the UI thread.
 */
public final class BitmapCache {

	public interface ImageCallback {
		/** params[0] is the key (the original image's path) the bitmap was loaded for. */
		void imageLoaded(ImageView imageView, Bitmap bmp, Object... params);
	}

	// Longest side of a thumbnail decoded from the original image.
	private static final int THUMB_SIZE = 256;

	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shows the bitmap for key: from memory at once, else after decoding thumbPath (or, without a
	 * thumbnail file, key itself scaled down).
	 */
	public void display(final ImageView imageView, final String thumbPath, final String key,
			final ImageCallback callback) {
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(key)) {
			return;
		}
		final String cacheKey = TextUtils.isEmpty(key) ? thumbPath : key;
		Bitmap cached = get(cacheKey);
		if (cached != null) {
			if (callback != null) {
				callback.imageLoaded(imageView, cached, key);
			}
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
					bmp = BitmapFactory.decodeFile(thumbPath);
				}
				if (bmp == null && !TextUtils.isEmpty(key)) {
					bmp = decodeScaled(key);
				}
				final Bitmap result = bmp;
				if (result != null) {
					put(cacheKey, result);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.imageLoaded(imageView, result, key);
						}
					}
				});
			}
		}).start();
	}

	private synchronized Bitmap get(String key) {
		SoftReference<Bitmap> ref = cache.get(key);
		return ref == null ? null : ref.get();
	}

	private synchronized void put(String key, Bitmap bmp) {
		cache.put(key, new SoftReference<Bitmap>(bmp));
	}

	/** Decodes with a power-of-two sample size that brings the longer side near THUMB_SIZE. */
	private static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
