/*
 * A pull-to-refresh header that turns an arrow in proportion to the pull, sets its hint text for
 * the reset, pull, release and refreshing states, and spins the arrow without end while
 * refreshing. initViews runs after the superclass constructor and finds every view by id, so those
 * views must exist once that constructor returns. The rotator used during a pull is created on the
 * first onPull and reused after that. The layout this class inflates is returned from
 * createLoadingView.
 */
package com.unionpay.client.mpos.widget.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.widget.LoadingLayout;
import com.unionpay.client.mpos.widget.RefreshStates;

public class RotateLoadingLayout extends LoadingLayout {

	/**
	 * This is static, so every instance shares it; a linear interpolator keeps the spin at a
	 * constant speed through each repeat.
	 */
	static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

	private RelativeLayout headerContent;

	private ImageView arrowImage;
	private TextView hintText;
	private TextView timeText;
	private TextView lastUpdateText;

	private Animation rotateAnimation;

	private ImageRotator rotator;

	public RotateLoadingLayout(final Context context) {
		super(context);
		initViews();
	}

	public RotateLoadingLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		headerContent = (RelativeLayout) findViewById(R.id.pull_to_refresh_header_content);
		arrowImage = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		hintText = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		timeText = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		lastUpdateText = (TextView) findViewById(R.id.pull_to_refresh_last_update_time_text);

		arrowImage.setScaleType(ImageView.ScaleType.CENTER);
		arrowImage.setImageResource(R.drawable.default_ptr_rotate);

		// Two full turns about the image centre every 1200 ms, restarting with no end until the
		// animation is cleared.
		rotateAnimation = new RotateAnimation(0, 720,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(LINEAR_INTERPOLATOR);
		rotateAnimation.setDuration(1200);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
	}

	private void resetArrow() {
		arrowImage.clearAnimation();
		// Undoes the angle left by onPull, so the next pull or spin starts from upright.
		arrowImage.setRotation(0);
	}

	@Override
	public final int getLoadingHeight() {
		// The header's measured height, which is 0 before layout.
		if (headerContent != null) {
			return headerContent.getHeight();
		} else {
			// Without the header, falls back to 60 dp, for example 120 px at density 2.0.
			return (int) (60 * getResources().getDisplayMetrics().density);
		}

	}

	@Override
	protected final View createLoadingView(final Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header2, null);
	}

	@Override
	public final void onPull(float scale) {

		if (rotator == null) {
			rotator = new ImageRotator(arrowImage);
		}

		// The angle grows linearly with the pull: 0.5 gives 90 degrees and 1.0 gives 180, turning
		// the arrow around.
		float angle = scale * 180f;
		rotator.rotateTo(angle);
	}

	@Override
	protected final void onStateChanged(RefreshStates.RefreshState curState, RefreshStates.RefreshState oldState) {
		super.onStateChanged(curState, oldState);
	}

	@Override
	public final void setLastUpdateText(CharSequence label) {
		// An empty or null label hides the caption but keeps its space, because it uses INVISIBLE
		// rather than GONE; the label itself is shown in the time view.
		lastUpdateText.setVisibility(TextUtils.isEmpty(label) ? View.INVISIBLE
				: View.VISIBLE);
		timeText.setText(label);
	}

	@Override
	protected final void onReset() {
		resetArrow();
		hintText.setText(R.string.pull_to_refresh_header_hint_normal);
	}

	@Override
	protected final void onPullToRefresh() {
		hintText.setText(R.string.pull_to_refresh_header_hint_normal);
	}

	@Override
	protected final void onReleaseToRefresh() {
		hintText.setText(R.string.pull_to_refresh_header_hint_ready);
	}

	@Override
	protected final void onRefreshing() {
		// Clears the rotation left by the pull so the spin starts from upright.
		resetArrow();
		arrowImage.startAnimation(rotateAnimation);
		hintText.setText(R.string.pull_to_refresh_header_hint_loading);
	}
}
