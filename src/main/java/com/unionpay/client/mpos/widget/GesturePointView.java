/*
 * Draws one cell of the gesture grid as a circle whose look depends on an int state, kept behind
 * the RefreshHost accessors: the header height is the state and the footer height is the cell's
 * grid index. GestureLayout sets the state to 256, 512 or 1024 and reads both values back.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 手势锁视图(根据状态更换颜色)
 */
public class GesturePointView extends View implements RefreshHost {

    private final Paint paint;
    /**
     * Draw state, starting idle (256); onDraw reads only the bits in 0xf00.
     */
    private int state = 256;
    /**
     * Grid index, -1 until the owner sets it.
     */
    private int index = -1;

    public GesturePointView(Context context) {
        this(context, null);
    }

    public GesturePointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GesturePointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    @Override
    public final int getHeaderHeight() {
        return state;
    }

    @Override
    public final void setHeaderHeight(int height) {
        this.state = height;
        // postInvalidate requests a redraw and may be called off the UI thread.
        postInvalidate();
    }

    @Override
    public final int getFooterHeight() {
        return index;
    }

    @Override
    public final void setFooterHeight(int height) {
        this.index = height;
    }

    @Override
    public final View getContentView() {
        return this;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Masks off the low byte, so 0x20A gives 0x200 (512) and draws the selected look. States
        // 1024 and 2048 share the error look, and unmatched values draw nothing.
        switch (state & 0xf00) {
        case 256:
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            // Idle: a white outline with radius half the width. Radii use the width only, because
            // the layout measures cells square.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2,
                    paint);
            break;
        case 512:
            paint.setColor(Color.argb(60, 63, 174, 241));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
            paint.setColor(Color.argb(100, 63, 174, 241));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Selected: a large translucent disc plus a smaller, less transparent centre with
            // radius an eighth of the width.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 8, paint);
            break;
        case 1024:
        case 2048:
            paint.setColor(Color.argb(60, 0xb7, 0x47, 0x43));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
            paint.setColor(Color.argb(100, 0xb7, 0x47, 0x43));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 8, paint);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
