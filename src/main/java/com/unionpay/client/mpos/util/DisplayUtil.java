package com.unionpay.client.mpos.util;

import android.content.Context;

public final class DisplayUtil {

	private DisplayUtil() {
	}

	/**
	 * Rounds to the nearest pixel: 11dp at density 1.5 gives 17px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** Width in pixels in the current orientation. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Height in pixels in the current orientation. */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
