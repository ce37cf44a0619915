/*
 * A screen that hosts a SignatureView and returns the signature as PNG bytes under "resultBMP"
 * with RESULT_OK, or RESULT_CANCELED after two minutes with no touch on the signature area.
 * onCreate reads "refNo" and starts the timeout. The view itself is built in onAttachedToWindow
 * from the display size, and each touch on it pushes the timeout back. The timeout handler and its
 * runnable are shared by the touch listener, the timeout itself and onDestroy, which drops any
 * pending timeout.
 */
package com.unionpay.client.mpos.widget.signature;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.MPOSActivity;

public class SignatureActivity extends MPOSActivity {

	Handler timeoutHandler;
	Runnable timeoutRunnable;
	/**
	 * 2 × 60 × 1000 = 120000 ms.
	 */
	int timeoutMillis = 2 * 60 * 1000;
	
	private String refNo;
	SignatureView signatureView;
		
	@Override
	protected int getCustomTitleResId() {
		return -1;
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		Logger.info("", "sw" + screenWidth + " sh" + display.getHeight());
		int screenHeight = display.getHeight();
		float density = getResources().getDisplayMetrics().density;
		int dpi = (int) (70 * density + 0.5f);
		Logger.debug("dip2px", ""+dpi);
		// The height leaves 70 dp of the screen free and the width is three times the height: a
		// 1280 px screen at density 2.0 gives h = 1280 − 140 = 1140 and w = 3420.
		int h = screenHeight
				- (int) (70 * density + 0.5f);
		int w = 3 * h;
		Logger.info("", "w " + w + " h " + h);
		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.layout);
		// refNo becomes the grey text drawn behind the signature, and screenWidth lets the view
		// measure how far w overflows the screen.
		signatureView = new SignatureView(this, refNo, screenWidth, w, h);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w,
				h);
		signatureView.setLayoutParams(layoutParams);
		layout.addView(signatureView);
		
		Logger.info("", "lw" + layout.getWidth() + " lh" + layout.getHeight());
		
		// Any touch on the signature area restarts the timeout
		signatureView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				timeoutHandler.removeCallbacks(timeoutRunnable);
				timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
				// Returning false lets the view's own onTouchEvent still run, so the stroke is
				// still drawn.
				return false;
			}
		});
		
		Button confirm = (Button) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Confirm does nothing until the view counts the input as a signature.
				if (signatureView.isSigned()) {
					Intent data = new Intent();
					byte[] resultBMP = signatureView.toPngBytes();
					data.putExtra("resultBMP", resultBMP);
					SignatureActivity.this.setResult(RESULT_OK, data);
					SignatureActivity.this.finish();
				}
			}
		});

		Button reset = (Button) this.findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// Removes the pending timeout so it cannot finish the activity after it is destroyed.
		timeoutHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);
		refNo = getIntent().getStringExtra("refNo");

		// The handler is created in onCreate on the main thread and bound to its looper; its one
		// message is the timeout, which cancels with no result data.
		timeoutHandler = new Handler() {
			public void handleMessage(Message msg) {
				SignatureActivity.this.setResult(RESULT_CANCELED, null);
				SignatureActivity.this.finish();
				super.handleMessage(msg);
			}
		};

		timeoutRunnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				// Forwards to handleMessage, which does the cancel and finish.
				timeoutHandler.sendMessage(msg);
			}
		};
		timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
		
	}
}
