/*
 * Loads an image from an http or https URL through Volley's NetworkImageView, with one request
 * queue and one cached image loader shared by every instance. Placeholders that are
 * RotateDrawables are animated by a handler that keeps raising the image level on a timer, and any
 * incoming bitmap stops that loop. Before a bitmap is shown, it can be cut to rounded corners that
 * match the view's scale type. onDraw can paint a rounded colour fill over the image.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.utils.BitmapCache;
import com.unionpay.client.mpos.util.Logger;

public class UPUrlImageView extends NetworkImageView {

	/**
	 * These are static, so the first view constructed creates them and all later views reuse them.
	 */
	private static RequestQueue requestQueue;
	private static ImageLoader imageLoader;

	private ImageView.ScaleType loadingScaleType;
	private ImageView.ScaleType defaultScaleType;
	
	private int backgroundColor = Color.TRANSPARENT;
	private int cornerRadius = 0;
	private final RectF contentRect = new RectF();
	private final Paint backgroundPaint = new Paint();
	private int loadingImageResId;

	/**
	 * Each message sets the drawable level to arg1 and queues the next message 27 ms later with
	 * the level raised by 270: 0, 270, 540 and so on. The chain continues until the what-0
	 * messages are removed.
	 */
	private Handler.Callback rotateCallback = new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			int level = msg.arg1;
			setImageLevel(level);
			rotateHandler.sendMessageDelayed(Message.obtain(rotateHandler, 0, level + 270, 0), 27);
			return true;
		}
	};
	
	private Handler rotateHandler = new Handler(rotateCallback);

	public UPUrlImageView(Context context) {
		this(context, null, 0);
	}

	public UPUrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UPUrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Loaded bitmaps are stretched to fill the view by default; roundCorners reads the scale
		// type to decide how to crop.
		setScaleType(ScaleType.FIT_XY);
		loadingScaleType = ScaleType.CENTER;
		defaultScaleType = ScaleType.CENTER;
		loadingImageResId = R.drawable.ic_url_image_loading;

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getContext());
			imageLoader = new ImageLoader(requestQueue, BitmapCache.getInstance());
		}
	}
	
	/**
	 * Returns the bitmap unchanged when cornerRadius is 0 or the bitmap is null. Otherwise it
	 * builds a new bitmap whose size and source region depend on the scale type.
	 */
	private Bitmap roundCorners(Bitmap bitmap, int cornerRadius) {
		if (cornerRadius != 0 && bitmap != null) {
			int bitmapWidth;
			int bitmapHeight;
			Rect scaledRect;
			Rect sourceRect;
			int dstWidth;
			int dstHeight;
			int imgWidth = bitmap.getWidth();
			int imgHeight = bitmap.getHeight();
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			// Before layout the view has no size, so the image's own size is used instead, which
			// also keeps the ratio divisions below from dividing by zero.
			if (viewWidth <= 0) viewWidth = imgWidth;
			if (viewHeight <= 0) viewHeight = imgHeight;
			switch (getScaleType()) {
			// Example: a 200x100 view and a 300x300 image. The view ratio 2 is greater than 1, so
			// the crop is 300 wide and (int)(100*300/200)=150 tall, starting at top 75; the result
			// is 300x150.
			case CENTER_CROP:
				int cropRectLeft = 0;
				int cropRectTop = 0;
				if ((float)viewWidth/viewHeight > (float)imgWidth/imgHeight) {
					dstWidth = imgWidth;
					dstHeight = (int)(viewHeight*((float)imgWidth/viewWidth));
					cropRectTop = (imgHeight - dstHeight)/2;
				} else {
					dstHeight = imgHeight;
					dstWidth = (int)((float)imgHeight/viewHeight*viewWidth);
					cropRectLeft = (imgWidth - dstWidth)/2;
				}
				sourceRect = new Rect(cropRectLeft, cropRectTop, cropRectLeft+dstWidth, cropRectTop+dstHeight);
				scaledRect = new Rect(0, 0, dstWidth, dstHeight);
				bitmapWidth = dstWidth;
				bitmapHeight = dstHeight;
				break;
			case CENTER_INSIDE:
				// Example: a 200x100 view and a 50x50 image give a 50x50 image that is not
				// enlarged, placed at left 75 and top 25 on a 200x100 bitmap.
				if ((float)viewWidth/viewHeight > (float)imgWidth/imgHeight) {
					dstHeight = Math.min(viewHeight, imgHeight);
					dstWidth = (int)(imgWidth/((float)imgHeight/dstHeight));
				} else {
					dstWidth = Math.min(viewWidth, imgWidth);
					dstHeight = (int)(imgHeight/((float)imgWidth/dstWidth));
				}
				int insideLeft = (viewWidth - dstWidth)/2;
				int insideTop = (viewHeight - dstHeight)/2;
				sourceRect = new Rect(0, 0, imgWidth, imgHeight);
				scaledRect = new Rect(insideLeft, insideTop, insideLeft+dstWidth, insideTop+dstHeight);
				// the rounded image is centered on a bitmap as large as the view
				bitmapWidth = viewWidth;
				bitmapHeight = viewHeight;
				break;
			case CENTER:
			case MATRIX:
				// The image is not scaled, and its centre part is cut to fit the view. Example: a
				// 300x300 image in a 200x100 view keeps the source rectangle (50,100)-(250,200).
				dstWidth = Math.min(viewWidth, imgWidth);
				dstHeight = Math.min(viewHeight, imgHeight);
				int centerLeft = (imgWidth - dstWidth)/2;
				int centerTop = (imgHeight - dstHeight)/2;
				sourceRect = new Rect(centerLeft, centerTop, centerLeft+dstWidth, centerTop+dstHeight);
				scaledRect = new Rect(0, 0, dstWidth, dstHeight);
				bitmapWidth = dstWidth;
				bitmapHeight = dstHeight;
				break;
			case FIT_XY:
				sourceRect = new Rect(0, 0, imgWidth, imgHeight);
				scaledRect = new Rect(0, 0, viewWidth, viewHeight);
				bitmapWidth = viewWidth;
				bitmapHeight = viewHeight;
				break;
			case FIT_CENTER:
			case FIT_END:
			default:
				// The image is scaled to fit inside the view while keeping its ratio. Example: a
				// 300x300 image in a 200x100 view becomes 100x100.
				if ((float)viewWidth/viewHeight > (float)imgWidth/imgHeight) {
					dstWidth = (int)(imgWidth/((float)imgHeight/viewHeight));
					dstHeight = viewHeight;
				} else {
					dstWidth = viewWidth;
					dstHeight = (int)(imgHeight/((float)imgWidth/viewWidth));
				}
				sourceRect = new Rect(0, 0, imgWidth, imgHeight);
				scaledRect = new Rect(0, 0, dstWidth, dstHeight);
				bitmapWidth = dstWidth;
				bitmapHeight = dstHeight;
				break;
			}
			float radius = (float)cornerRadius;
			try {
				Bitmap scaled = Bitmap.createBitmap(bitmapWidth,
						bitmapHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(scaled);
				Paint paint = new Paint();
				RectF rect = new RectF(scaledRect);
				paint.setAntiAlias(true);
				// The canvas is cleared to transparent and a black anti-aliased rounded rectangle
				// is drawn as a mask. SRC_IN then keeps the image's pixels only where that mask is
				// opaque, which produces the rounded corners.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(Color.BLACK);
				canvas.drawRoundRect(rect, radius, radius, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, sourceRect, rect, paint);
				bitmap = scaled;
			} catch (OutOfMemoryError oomError) {
				Logger.error("Can't create bitmap with rounded corners. Not enough memory.");
			}
		}
		return bitmap;
	}
	
	public final void loadUrl(String url, int backgroundResId) {
		ImageLoader extImgLoader = UPUrlImageView.imageLoader;
		loadingScaleType = ScaleType.CENTER;
		setDefaultImageResId(backgroundResId);
		final boolean isHttpUrl = !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
		if (isHttpUrl) {
			super.setImageUrl(url, extImgLoader);
		}
	}

	@Deprecated
	@Override
	public final void setImageUrl(String url, ImageLoader ext) {
		super.setImageUrl(url, ext);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This is drawn after super.onDraw, so the rounded fill covers the image; with a
		// transparent colour nothing is drawn.
		if (backgroundColor != Color.TRANSPARENT) {
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setColor(backgroundColor);
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, backgroundPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth() - 0;
        int height = getHeight() - 0;
        // Updated on every layout so that onDraw's rounded fill always matches the current view
        // size.
        contentRect.set(0, 0, width, height);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The null checks cover calls made while the superclass constructor runs, before this
		// class's field initializers have set rotateHandler. A real bitmap replaces the spinner,
		// so all pending rotation messages are dropped.
		if (rotateHandler != null) {
			rotateHandler.removeMessages(0);
		}
		super.setImageBitmap(roundCorners(bitmap, cornerRadius));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (rotateHandler != null) {
			// A RotateDrawable starts the rotation loop at level 0; any other drawable stops it.
			if (drawable instanceof RotateDrawable) {
				rotateHandler.sendMessage(Message.obtain(rotateHandler, 0, 0, 0));
			} else {
				rotateHandler.removeMessages(0);
			}
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		if (rotateHandler != null) {
			// The resource is loaded here only to check its type, so a rotating placeholder starts
			// the loop before ImageView shows it.
			Drawable loadingDrawable = getResources().getDrawable(resId);
			if (loadingDrawable instanceof RotateDrawable) {
				rotateHandler.sendMessage(Message.obtain(rotateHandler, 0, 0, 0));
			} else {
				rotateHandler.removeMessages(0);
			}
		}
		super.setImageResource(resId);
	}
}
