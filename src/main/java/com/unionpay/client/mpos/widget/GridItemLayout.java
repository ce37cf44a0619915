/*
 * Measures as a square whose side is the width. The width comes from the parent's spec, and the
 * same EXACTLY spec is passed for the height, so a 300 px wide item is measured 300 × 300 whatever
 * height it was offered.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class GridItemLayout extends RelativeLayout {

    public GridItemLayout(Context context) {
        super(context);
    }
    
    public GridItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GridItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 yields 0 for an UNSPECIFIED spec, which gives a zero side.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), //
                getDefaultSize(0, heightMeasureSpec));
        
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize, //
                View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    
}
