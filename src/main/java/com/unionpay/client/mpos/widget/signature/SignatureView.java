/*
 * Captures a handwritten signature. Touch moves draw lines into an off-screen bitmap that starts
 * white with grey background text, and a thread started when the surface appears copies that
 * bitmap to the screen about every 30 ms until the surface is destroyed. clear and drawToSurface
 * synchronize on the view while they swap or read the bitmap, and surfaceDestroyed recycles it
 * under the same lock. isSigned reports whether a stroke has both moved far enough from its start
 * and crossed the text box. toPngBytes encodes the current bitmap.
 */
package com.unionpay.client.mpos.widget.signature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.unionpay.client.mpos.util.Logger;

import java.io.ByteArrayOutputStream;

public final class SignatureView extends SurfaceView implements
		SurfaceHolder.Callback {
	private Canvas canvas;
	private Bitmap bitmap;
	private Paint drawPaint;
	private Paint textPaint;
	private int canvasWidth;
	private int canvasHeight;
	private int lastX;
	private int lastY;
	/**
	 * Set in the constructor to the canvas height in whole hundreds of pixels: h 1140 gives 11,
	 * which makes strokes 33 px wide and text 231 px; a height below 100 px gives 0.
	 */
	private int scale = 1;
	private int offsetX = 0;
	
	SurfaceHolder holder;
	private String text;
	private int textWidth = 0;
	private int textHeight = 0;
	/**
	 * volatile so the draw thread sees the false written by surfaceDestroyed on another thread.
	 */
	volatile boolean running = false;
	private Rect textBounds;

	private Context context;

	public SignatureView(Context context, String sigPolicy, int screenWidth,
			int w, int h) {
		super(context);
		this.context = context;
		this.holder = this.getHolder();
		this.holder.addCallback(this);
		// Background text: the input split into space-separated pairs of characters
		String tmpText = "";
		// Reads two characters per step: "AB12" becomes " AB 12", leading space included.
		for (int i = 0; i < sigPolicy.length(); i += 2) {
			tmpText = tmpText + " " + sigPolicy.substring(i, i + 2);
		}
		this.text = tmpText;
		canvasWidth = w;
		canvasHeight = h;
		Logger.info("", "" + screenWidth);
		Logger.info("", "" + w);
		if (w > screenWidth) {
			// Half the overflow: w 3420 on a 1280 px wide screen gives 1070. It is only
			// logged below.
			offsetX = (w - screenWidth) / 2;
		}
		Logger.info("", "" + offsetX);
		scale = canvasHeight / 100;
		drawPaint = new Paint();
		drawPaint.setColor(Color.BLACK);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeWidth(3 * scale);
		drawPaint.setLinearText(true);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setDither(true);
		drawPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
		textPaint.setTextSize(21 * scale);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.LTGRAY);
		textPaint.setStyle(Paint.Style.FILL);

		// 30 px wider than canvasWidth, yet the text is centred on canvasWidth alone; clear uses
		// the same size.
		bitmap = Bitmap.createBitmap(canvasWidth + 30, canvasHeight,
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		
		textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		textWidth = textBounds.width();
		textHeight = textBounds.height();
		
		// Hit area for isSigned: the measured text box centred in the canvas, where the text is
		// drawn.
		textBounds = new Rect((canvasWidth - textWidth) / 2,
				(canvasHeight - textHeight) / 2, (canvasWidth - textWidth) / 2
						+ textWidth,
				(canvasHeight - textHeight) / 2 + textHeight);
		// The baseline is the bottom edge of that centred box.
		canvas.drawText(text, ((canvasWidth - textWidth) / 2), (int) ((canvasHeight - textHeight) / 2 + textHeight),
				textPaint);
		canvas.setBitmap(bitmap);

		
	}

	/**
	 * Also resets both signature flags, so after a clear a new stroke must again move far and
	 * cross the text.
	 */
	public synchronized void clear() {
		movedFar = false;
		touchedTextArea = false;
		Bitmap oldBitmap = bitmap;
		bitmap = Bitmap.createBitmap(canvasWidth + 30, canvasHeight,
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		canvas.setBitmap(bitmap);
		canvas.drawText(text, (int) ((canvasWidth - textWidth) / 2), (int) ((canvasHeight - textHeight) / 2 + textHeight),
				textPaint);
		canvas.setBitmap(bitmap);
		// The old bitmap is recycled only after the canvas points at the new one, and under the
		// lock, so the draw thread is never copying it at that moment.
		if (oldBitmap != null)
			oldBitmap.recycle();
	}

	public byte[] toPngBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value of 25.
		bitmap.compress(Bitmap.CompressFormat.PNG, 25, baos);
		return baos.toByteArray();
	}

	protected void drawToSurface() {
		Canvas tmpCanvas = holder.lockCanvas();
		// lockCanvas gives null while the surface is not available, and that frame is then
		// skipped.
		if (tmpCanvas == null) {
			return;
		}
		synchronized (this) {
			if (bitmap != null) {
				tmpCanvas.drawBitmap(bitmap, 0f, 0f, drawPaint);
			}
		}
		holder.unlockCanvasAndPost(tmpCanvas);
	}

	final class DrawThread extends Thread {
		public void run() {
			while (running) {
				long lastTime = System.currentTimeMillis();
				drawToSurface();
				long nowTime = System.currentTimeMillis();
				// Pads each frame to at least 30 ms, about 33 frames per second; a frame that
				// already took 30 ms or more gets no sleep.
				if (nowTime - lastTime < 30) {
					try {
						Thread.sleep(30 - (nowTime - lastTime));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// After surfaceDestroyed has recycled the bitmap, this builds a fresh blank one, so
		// earlier strokes are lost.
		if (bitmap == null) {
			clear();
		}
		DrawThread drawThread = new DrawThread();
		// Set before the thread starts so its loop does not exit at once.
		running = true;
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		running = false;
		synchronized (this) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	private boolean movedFar = false;
	private boolean touchedTextArea = false;
	private int downX = 0;
	private int downY = 0;

	// Signed once the stroke has moved far enough and passed over the background text
	public boolean isSigned() {
		return movedFar && touchedTextArea;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Once movedFar is set, the down point is no longer updated.
			if (!movedFar) {
				downX = (int) event.getX();
				downY = (int) event.getY();
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Draws from the previous event's point; lastX and lastY are updated at the end of
			// every event, including the down, so each stroke begins at its touch-down point.
			canvas.drawLine(lastX, lastY, event.getX(), event.getY(),
					drawPaint);
			// Tested against the previous point, not this one: more than 100 px sideways or 50 px
			// up or down from the down point. For example, a down at (10,40) and a previous point
			// at (120,45) sets the flag.
			if (!movedFar
					&& (Math.abs(downX - lastX) > 100 || Math.abs(downY - lastY) > 50)) {
				movedFar = true;
			}
			// This also uses the previous point, so the last move of a stroke is not tested
			// against the text box.
			if (!touchedTextArea && textBounds.contains(lastX, lastY)) {
				touchedTextArea = true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			lastX = (int) event.getX();
			lastY = (int) event.getY();
		}
		lastX = (int) event.getX();
		lastY = (int) event.getY();
		return true;
	}
}
