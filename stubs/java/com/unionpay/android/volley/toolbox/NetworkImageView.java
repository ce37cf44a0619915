/*
 * Stand-in for the renamed Volley copy's NetworkImageView: the served Volley 1.2.1
 * NetworkImageView, with the renamed members a(url, loader) (setImageUrl) and a(resId)
 * (setDefaultImageResId).
 */
package com.unionpay.android.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void a(String url, h imageLoader) {
        setImageUrl(url, imageLoader);
    }

    public void a(int defaultImageResId) {
        setDefaultImageResId(defaultImageResId);
    }
}
