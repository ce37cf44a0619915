/*
 * Turns an ImageView's picture to a given angle, using the view's own rotation on API 11 and above
 * and a rotation matrix applied to the image on older releases.
 */
package com.unionpay.client.mpos.widget.pulltorefresh;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

final class ImageRotator {

	private final ImageView imageView;
	private Matrix matrix;
	private float pivotX;
	private float pivotY;

	public ImageRotator(final ImageView imageView) {
		this.imageView = imageView;
	}

	public final void rotateTo(final float angle) {
		if (Build.VERSION.SDK_INT >= 11) {
			imageView.setRotation(angle);
		} else {
			// The pivot is worked out once, from the drawable present at the first call; if there
			// is no drawable then, it stays at 0,0.
			if (matrix == null) {

				matrix = new Matrix();

				Drawable d = imageView.getDrawable();
				if (d != null) {
					pivotX = Math.round(d.getIntrinsicWidth() / 2f);
					pivotY = Math.round(d.getIntrinsicHeight() / 2f);
				}
			}

			matrix.setRotate(angle, pivotX, pivotY);
			imageView.setImageMatrix(matrix);
		}

	}
}
