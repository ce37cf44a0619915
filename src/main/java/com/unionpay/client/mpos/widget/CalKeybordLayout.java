/*
 * An amount keypad. Fifteen inflated buttons send their clicks to this view, which maps each
 * button to a key code and feeds it to InputBuffer. It then reports the buffer's text to the
 * listener: onConfirm for the confirm key and onInput for every other key. InputBuffer holds the
 * only state, a text of at most eight characters that starts as "0" and allows at most two
 * decimals.
 */
package com.unionpay.client.mpos.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unionpay.client.mpos.R;

public class CalKeybordLayout extends LinearLayout implements View.OnClickListener {
	public interface OnKeyboardListener {
		void onInput(String value);

		void onConfirm(String value);
	}

	private OnKeyboardListener keyListener;

	private InputBuffer inputBuffer;

	public CalKeybordLayout(Context context) {
		this(context, null);
	}

	public CalKeybordLayout(Context context, AttributeSet set) {
		this(context, set, 0);
	}

	@SuppressLint("NewApi")
	public CalKeybordLayout(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.view_keyboard, null);
		bindKeys(view);
		inputBuffer = new InputBuffer();
		super.addView(view, new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void bindKeys(View view) {
		final int[] keys = new int[] { R.id.btnKB0, R.id.btnKB1, R.id.btnKB2,
				R.id.btnKB3, R.id.btnKB4, R.id.btnKB5, R.id.btnKB6,
				R.id.btnKB7, R.id.btnKB8, R.id.btnKB9, R.id.btnKB00,
				R.id.btnKBClear, R.id.btnKBDel, R.id.btnKBConfirm,
				R.id.btnKBDot };

		for (int i = 0; i < keys.length; i++) {
			// Every id in keys must exist in view_keyboard, otherwise findViewById returns null
			// here.
			view.findViewById(keys[i]).setOnClickListener(this);
		}
	}

	public final void setKeyListener(OnKeyboardListener keyListener) {
		// A null argument is ignored, so once a listener is set it cannot be cleared through this
		// method.
		if (null != keyListener) {
			this.keyListener = keyListener;
		}
	}

	public final void setConfirmText(String text) {
		Button btn = (Button) findViewById(R.id.btnKBConfirm);
		btn.setText(text);
	}

	@Override
	public void onClick(View view) {
		keyboardOnClick(view);
	}

	public void keyboardOnClick(View view) {
		// unknown keys act like clear
		int key = 13;
		switch (view.getId()) {
		case R.id.btnKB0:
			key = 0;
			break;
		case R.id.btnKB1:
			key = 1;
			break;
		case R.id.btnKB2:
			key = 2;
			break;
		case R.id.btnKB3:
			key = 3;
			break;
		case R.id.btnKB4:
			key = 4;
			break;
		case R.id.btnKB5:
			key = 5;
			break;
		case R.id.btnKB6:
			key = 6;
			break;
		case R.id.btnKB7:
			key = 7;
			break;
		case R.id.btnKB8:
			key = 8;
			break;
		case R.id.btnKB9:
			key = 9;
			break;
		case R.id.btnKBDot:
			key = 11;
			break;
		case R.id.btnKB00:
			key = 10;
			break;
		case R.id.btnKBClear:
			key = 13;
			break;
		case R.id.btnKBDel:
			key = 12;
			break;
		case R.id.btnKBConfirm:
			key = 14;
			break;
		}

		// input next key into the result buffer
		inputBuffer.pressKey(key);

		String value = inputBuffer.getText();
		// The confirm key leaves the buffer unchanged, so onConfirm receives the amount as last
		// shown.
		if (key == 14) {
			if (keyListener != null) {
				keyListener.onConfirm(value);
			}
		} else {
			if (keyListener != null) {
				keyListener.onInput(value);
			}
		}
	}

	/*
	 * Amount input with at most two decimal places.
	 * Keys: 0-9 digits, 10 "00", 11 dot, 12 delete, 13 clear, 14 confirm.
	 */
	public final class InputBuffer {
		private int maxLength;
		private StringBuffer buffer;

		public InputBuffer() {
			buffer = new StringBuffer();
			buffer.append("0"); //default is zero.
			this.maxLength = 8; //max length is 8.
		}

		public final String getText() {
			String value = buffer.toString();
			if(value.endsWith(".")) {
			}
			return value;
		}

		public final void pressKey(int key) {
			int length = buffer.toString().length();
			boolean isDotExisting = false;
			String value = buffer.toString();
			switch (key) {
			case 14:
				break;
			case 13:
				// Clear empties the buffer instead of restoring "0", so the next digit is appended
				// directly and a dot becomes "0.".
				buffer.replace(0, length, "");
				break;
			case 12:
				// Deleting the last remaining character, or pressing delete on an empty buffer,
				// leaves "0".
				if(length<=1) {
					buffer.replace(0, 1, "0");
				} else {
					buffer.delete(length-1,length);
				}
				break;
			default:
				// A digit or dot needs one free slot and "00" needs two; a key that would pass
				// maxLength is ignored.
				int checkLength = 1;
				if(key==10) {
					checkLength=2;
				}
				if (length + checkLength <= maxLength) { // keep within max length
					// check whether "." exists in original buffer.
					isDotExisting = value.contains(".");
					// With a dot this counts the digits after it, so "12.3" gives 4-2-1 = 1; with
					// no dot indexOf is -1 and the result equals the length.
					int decimalLength = length-value.indexOf(".")-1;
					if (key == 11) { //dot
						if (!isDotExisting) {
							// an empty buffer gets a leading "0" before the dot.
							if (buffer.length() == 0) {
								buffer.append("0");
							}
							buffer.append(".");
						}
					}
					// 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 00
					else {
						if (key >= 0 && key <= 9) {
							// A lone "0" is replaced rather than extended, so pressing 5 on "0"
							// gives "5", not "05".
							if(("0").equalsIgnoreCase(value)) {
								buffer.delete(0, length);
							}
							if (!isDotExisting || decimalLength < 2) {
								buffer.append("" + key);
							}
						}
						if(key == 10 ) {//double zero
							// "00" does nothing on any text starting with 0, such as "0" or "0.5";
							// on an empty buffer it adds a single "0".
							if(!value.startsWith("0")) {
								if(length==0) {
									buffer.append("0");
								} else {
									if(!isDotExisting) {
										buffer.append("00");
									}
									// True only with a dot, since without one decimalLength equals
									// the nonzero length: "12." gives 0 and becomes "12.00", while
									// "12.3" is left alone.
									if(decimalLength==0) {								
										buffer.append("00");
									}
								}
							}
						}
					}
				}
				break;
			}
		}
	}

}
