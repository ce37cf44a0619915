/*
 * Stand-in for the renamed Volley copy's ImageLoader (h), with its ImageCache (h.b): the served
 * Volley 1.2.1 ImageLoader over the queue an m wraps.
 */
package com.unionpay.android.volley.toolbox;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.unionpay.android.volley.m;

public class h extends ImageLoader {

    public h(m queue, final b cache) {
        super(queue.queue, new ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.a(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.a(url, bitmap);
            }
        });
    }

    /** ImageCache: a(url) = getBitmap, a(url, bitmap) = putBitmap */
    public interface b {
        Bitmap a(String url);

        void a(String url, Bitmap bitmap);
    }
}
