/*
 * Footer view for a pull-to-load list: a progress bar and a hint text whose visibility and wording
 * follow the RefreshState values handed down from LoadingLayout. Its content is the
 * pull_to_load_footer layout that createLoadingView returns.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unionpay.client.mpos.R;

public class FooterLoadingLayout extends LoadingLayout {

	private ProgressBar progressBar;
	private TextView hintView;

	public FooterLoadingLayout(Context context) {
		super(context);
		initViews();
	}

	public FooterLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		// These lookups search this view's own hierarchy, so they find the widgets only if the
		// footer layout is already a descendant when the super constructor returns.
		progressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		hintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		setState(RefreshState.RESET);
	}

	@Override
	public int getLoadingHeight() {
		View content = findViewById(R.id.pull_to_load_footer_content);
		if (null != content) {
			// This is 0 before layout. Without the content view, the height falls back to 40 dp,
			// which is 80 px at density 2.0.
			return content.getHeight();
		}
		return (int) (40 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected View createLoadingView(Context context) {
		View container = LayoutInflater.from(context).inflate(
				R.layout.pull_to_load_footer, null);
		return container;
	}

	@Override
	protected void onStateChanged(RefreshState curState, RefreshState oldState) {
		// Both widgets are hidden before the superclass runs. Among the hooks below, only onReset
		// sets text without making the hint visible, and only onRefreshing shows the progress bar.
		progressBar.setVisibility(View.GONE);
		hintView.setVisibility(View.INVISIBLE);

		super.onStateChanged(curState, oldState);
	}

	@Override
	public void setLastUpdateText(CharSequence label) {
	}

	@Override
	protected void onReset() {
		hintView.setText(R.string.pull_to_refresh_header_hint_loading);
	}

	@Override
	protected void onPullToRefresh() {
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(R.string.pull_to_refresh_header_hint_normal2);
	}

	@Override
	protected void onReleaseToRefresh() {
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(R.string.pull_to_refresh_header_hint_ready);
	}

	@Override
	protected void onRefreshing() {
		progressBar.setVisibility(View.VISIBLE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(R.string.pull_to_refresh_header_hint_loading);
	}

	@Override
	protected void onNoMoreData() {
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(R.string.pushmsg_center_no_more_msg);
	}
}
