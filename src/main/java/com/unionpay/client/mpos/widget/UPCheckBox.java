package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;

/**
 * A horizontal row with a checkbox icon and a single-line label. Clicking anywhere on the row
 * toggles the state, and outside click listeners are ignored.
 */
public class UPCheckBox extends LinearLayout {

	/** The on checked change listener. */
	private OnCheckedChangeListener changeListener;
	private boolean checked;
	private ImageView iconView;
	private TextView labelView;
	private Drawable iconDrawable;

	/**
	 * A negative attribute id means "this state must be absent", so this set selects the unchecked
	 * look.
	 */
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private static final int[] UNCHECKED_STATE = { -android.R.attr.state_checked };

	
	public UPCheckBox(Context context) {
		this(context, null);
	}

	public UPCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		// This goes through super because the override below discards every listener, including
		// this class's own toggle listener.
		super.setOnClickListener(clickListener);
		checked = false;

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		iconView = new ImageView(context);
		iconDrawable = getResources().getDrawable(R.drawable.btn_checkbox);
		addView(iconView);

		labelView = new TextView(context);
		labelView.setSingleLine(true);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setVisibility(GONE);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_14);
		addView(labelView, lp);

		refreshIcon();
	}

	private void refreshIcon() {
		if (iconDrawable != null && iconDrawable.isStateful()) {
			if (checked) {
				iconDrawable.setState(CHECKED_STATE);
			} else {
				iconDrawable.setState(UNCHECKED_STATE);
			}
			// getCurrent() returns the item the state selected. The ImageView then holds a fixed
			// image instead of a stateful drawable that would follow the view's own drawable
			// state.
			iconView.setImageDrawable(iconDrawable.getCurrent());
		} else {
			iconView.setImageDrawable(iconDrawable);
		}
	}

	/**
	 * <p>
	 * Register a callback to be invoked when the checked state of this button
	 * changes.
	 * </p>
	 * 
	 * @param listener
	 *            the callback to call on checked state change
	 */
	public final void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * <p>
	 * Changes the checked state of this button.
	 * </p>
	 * 
	 * @param checked
	 *            true to check the button, false to uncheck it
	 */
	public final void setChecked(boolean checked) {
		setCheckedNotifying(checked, true);
	}
	
	// The listener is only notified when hide is false.
    public final void setCheckedNotifying(boolean checked, boolean hide) {  
        if (this.checked != checked) {
            this.checked = checked;
            refreshIcon();
            if (changeListener != null && !hide) {
                changeListener.onCheckedChanged(this, this.checked);
            }
        }
    }

	/**
	 * Interface definition for a callback to be invoked when the checked state
	 * of a compound button changed.
	 */
	public static interface OnCheckedChangeListener {
		/**
		 * Called when the checked state of a compound button has changed.
		 * 
		 * @param checkBox
		 *            The compound button view whose state has changed.
		 * @param isChecked
		 *            The new checked state of checkBox.
		 */
		void onCheckedChanged(UPCheckBox checkBox, boolean isChecked);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The listener is dropped on detach, so a view that is attached again must be given the
		// listener again.
		changeListener = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Ignored, so that callers cannot replace the internal toggle listener.
	 */
	@Deprecated
	@Override
	public void setOnClickListener(OnClickListener l) {}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public final void onClick(View v) {
			setCheckedNotifying(!checked, false);
		}
	};
}
