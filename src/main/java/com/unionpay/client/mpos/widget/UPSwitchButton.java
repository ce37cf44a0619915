/*
 * Implements an image-based on/off switch that shows one of two drawables and flips its state on
 * each tap. The view registers itself as its own click listener. Up to two optional listeners are
 * told after each toggle.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.unionpay.client.mpos.R;

public class UPSwitchButton extends ImageView implements View.OnClickListener {
	
	private boolean checked = false;
	private OnSwitchListener listener = null;
	private OnCheckListener checkListener = null;

	public UPSwitchButton(Context context) {
		// Every constructor in the chain calls init, so init runs up to three times for one view
		// and must stay safe to repeat.
		this(context, null);
		init();
	}

	public UPSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	public UPSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setChecked(checked);
		setOnClickListener(this);
	}
	
	public final void setOnSwitchListener(OnSwitchListener listener) {
		// init redraws the image for the current state and registers this view as its click
		// listener again, undoing any setOnClickListener call made earlier.
		init();
		this.listener = listener;
	}
	
	public final void setOnCheckListener(OnCheckListener listener) {
		this.checkListener = listener;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setImageResource(R.drawable.bt_switch_on);
		} else {
			setImageResource(R.drawable.bt_switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		// The state flips before the callbacks run, so isChecked and the isChecked argument both
		// give the new value; the switch listener is called before the check listener.
		setChecked(!checked);
		if (listener != null) {
			listener.onSwitched();
		}
		if (checkListener != null) {
			checkListener.onCheck(this, checked);
		}
    }
    
    public interface OnSwitchListener {
        void onSwitched();
    }

    /** Told the new state after a tap. */
    public interface OnCheckListener {
        void onCheck(UPSwitchButton view, boolean isChecked);
    }
}
