package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "get SMS code" button: startTiming disables it and counts down the seconds until another
 * code may be requested, then restores its text.
 */
public class TimingTextView extends TextView {

	private static final int WAIT_SECONDS = 60;

	private CharSequence originalText;
	private int secondsLeft = 0;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			secondsLeft--;
			if (secondsLeft > 0) {
				setText(secondsLeft + "秒后重新获取");
				postDelayed(this, 1000);
			} else {
				setText(originalText);
				setEnabled(true);
			}
		}
	};

	public TimingTextView(Context context) {
		super(context);
	}

	public TimingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Starts the countdown; a call while counting does nothing. */
	public void startTiming() {
		if (secondsLeft > 0) {
			return;
		}
		originalText = getText();
		secondsLeft = WAIT_SECONDS;
		setEnabled(false);
		setText(secondsLeft + "秒后重新获取");
		postDelayed(tick, 1000);
	}
}
