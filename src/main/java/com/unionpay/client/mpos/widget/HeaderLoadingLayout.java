/*
 * Pull-to-refresh header: inflates its layout through createLoadingView and reacts to each state
 * change from LoadingLayout by swapping the hint text, rotating the arrow or showing the progress
 * bar. The base constructor adds the inflated view; each constructor here then runs initViews to
 * find its children, so those fields are set only after super returns.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;

public class HeaderLoadingLayout extends LoadingLayout {

    private RelativeLayout headerContent;
    private ImageView arrowImage;
    private ProgressBar progressBar;
    private TextView hintText;
    private TextView timeText;
    private TextView lastUpdateText;

    /**
     * flipAnimation turns the arrow back from -180 to 0 and pullAnimation turns it to -180; both
     * take 150 ms and keep their end rotation.
     */
    private Animation flipAnimation;
    private Animation pullAnimation;

    public HeaderLoadingLayout(Context context) {
        super(context);
        initViews();
    }

    public HeaderLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        headerContent = (RelativeLayout) findViewById(R.id.pull_to_refresh_header_content);
        arrowImage = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
        hintText = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
        timeText = (TextView) findViewById(R.id.pull_to_refresh_header_time);
        lastUpdateText = (TextView) findViewById(R.id.pull_to_refresh_last_update_time_text);

        pullAnimation = new RotateAnimation(0, -180, //
                Animation.RELATIVE_TO_SELF, 0.5f, //
                Animation.RELATIVE_TO_SELF, 0.5f);
        pullAnimation.setDuration(150);
        pullAnimation.setFillAfter(true);
        flipAnimation = new RotateAnimation(-180, 0, //
                Animation.RELATIVE_TO_SELF, 0.5f, //
                Animation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setDuration(150);
        flipAnimation.setFillAfter(true);
    }

    @Override
    public final int getLoadingHeight() {
        return headerContent != null ? headerContent.getHeight() : //
                (int) (60 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected final View createLoadingView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
    }

    @Override
    protected final void onStateChanged(RefreshStates.RefreshState newState, RefreshStates.RefreshState previousState) {
        // Resets arrow and progress visibility before dispatch, so only onRefreshing ends with the
        // progress bar shown.
        arrowImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        super.onStateChanged(newState, previousState);
    }

    @Override
    public final void setLastUpdateText(CharSequence label) {
        // Hides the label view for null or empty text, while the time view still receives the
        // text.
        lastUpdateText.setVisibility(TextUtils.isEmpty(label) ? View.INVISIBLE : //
                View.VISIBLE);
        timeText.setText(label);
    }

    @Override
    protected final void onReset() {
        arrowImage.clearAnimation();
        hintText.setText(R.string.pull_to_refresh_header_hint_normal);
    }

    @Override
    protected final void onPullToRefresh() {
        // The arrow flips back only when returning from release-to-refresh, where pullAnimation
        // left it turned.
        if (RefreshStates.RefreshState.RELEASE_TO_REFRESH == getPreviousState()) {
            arrowImage.clearAnimation();
            arrowImage.startAnimation(flipAnimation);
        }
        hintText.setText(R.string.pull_to_refresh_header_hint_normal);
    }

    @Override
    protected final void onReleaseToRefresh() {
        arrowImage.clearAnimation();
        arrowImage.startAnimation(pullAnimation);
        hintText.setText(R.string.pull_to_refresh_header_hint_ready);
    }

    @Override
    protected final void onRefreshing() {
        // Clearing the animation drops the held rotation before the arrow is hidden.
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        hintText.setText(R.string.pull_to_refresh_header_hint_loading);
    }
}
