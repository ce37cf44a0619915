/*
 * Keeps its own button drawable and paints it horizontally centered over the view, after the
 * normal RadioButton drawing. Both setButtonDrawable overloads store that drawable, register this
 * view as its callback and copy the view's state into it, and drawableStateChanged pushes later
 * state changes to it.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/*
 * 重写RadioButton，将按钮图标水平居中绘制
 */
public class XRadioButton extends RadioButton {
	
	private Drawable buttonDrawable;
	private int buttonResId;
	private Context context;

	public XRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public XRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	        Drawable background = this.buttonDrawable;
	        if (background != null) {
	            // 112 equals Gravity.VERTICAL_GRAVITY_MASK, so only the vertical part of the
	            // gravity is kept; any value other than the three cases leaves the icon at the
	            // top.
	            int verticalGravity = getGravity() & 112;
	            int bgWidth = background.getIntrinsicWidth();
	            int bgHeight = background.getIntrinsicHeight();
	            int height = 0;
	            switch(verticalGravity){
	            case Gravity.CENTER_VERTICAL:
	            	height = (getHeight() - bgHeight) / 2;
	            	break;
	            case Gravity.BOTTOM:
	            	height = getHeight() - bgHeight;
	            	break;
	            case Gravity.TOP:
	            	height = 0;
	            	break;
	            default:
	            }
	            // Example: a 100-wide view with a 40-wide icon gives left 30; a 60-high view with
	            // CENTER_VERTICAL and a 40-high icon gives top 10 and bottom 50.
	            int left = (getWidth() - bgWidth) / 2;
	         
	            int top = height;
	            int right = left + bgWidth;
	            int bottom = height + bgHeight;
	            
	            background.setBounds(left, top, right, bottom);
	            background.draw(canvas);
	        }
	}

	@Override
	public void setButtonDrawable(int resid) {
		// A repeated nonzero id is skipped. Id 0 yields a null drawable, which the Drawable
		// overload ignores, so the current icon stays.
		if(resid == 0 || resid != buttonResId){
			buttonResId = resid;
			Drawable verticalGravity = null;
			if (buttonResId != 0) {
				verticalGravity = getResources().getDrawable(buttonResId); 
			} 
			setButtonDrawable(verticalGravity);
		}
	}

	@Override
	public void setButtonDrawable(Drawable d) {
		// The old drawable is detached so it stops invalidating this view. The new one gets this
		// view as its callback plus the current state and visibility, and its intrinsic height
		// becomes the minimum height.
		if(d != null){
			if (buttonDrawable != null) {
				buttonDrawable.setCallback(null);
				unscheduleDrawable(buttonDrawable);
			}

			d.setCallback(this);
			d.setState(getDrawableState());
			d.setVisible(getVisibility() == VISIBLE, false);

			buttonDrawable = d;
			setMinHeight(buttonDrawable.getIntrinsicHeight());
		} 
		refreshDrawableState();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The icon follows the checked and pressed states, as RadioButton's own button does.
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			invalidate();
		}
	}
}
