/*
 * Pull-to-refresh header or footer that keeps its library parent's flip-arrow loading layout but
 * blanks all four text labels, so only the image shows, centred.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.FlipLoadingLayout;
import com.unionpay.client.mpos.R;

public final class NoLabelFlipLoadingLayout extends FlipLoadingLayout
{
	public NoLabelFlipLoadingLayout(Context context, final PullToRefreshBase.Mode mode,
			final PullToRefreshBase.Orientation scrollDirection, TypedArray attrs)
	{
		super(context, mode, scrollDirection, attrs);
		super.setLastUpdatedLabel("");
		super.setPullLabel("");
		super.setRefreshingLabel("");
		super.setReleaseLabel("");
		// Casts to FrameLayout params, so the img_container view must sit inside a FrameLayout.
		FrameLayout.LayoutParams imgLayoutParams = (FrameLayout.LayoutParams) findViewById(R.id.img_container)
				.getLayoutParams();
		imgLayoutParams.gravity = Gravity.CENTER;
	}
}
