package com.unionpay.client.mpos.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.unionpay.client.mpos.widget.FooterLoadingLayout;
import com.unionpay.client.mpos.widget.HeaderLoadingLayout;
import com.unionpay.client.mpos.widget.LoadingLayout;
import com.unionpay.client.mpos.widget.RefreshStates;

/**
 * A vertical layout of header, refreshable view and footer. The header and footer sit outside the
 * visible area (negative padding); pulling down at the top shows the header and refreshes,
 * pulling up at the bottom shows the footer and loads more.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Called when a pull-down is released past the header (onRefresh) or a pull-up past the
	 * footer (onLoadMore).
	 */
	public interface OnRefreshListener<V extends View> {
		void onRefresh();

		void onLoadMore();
	}

	// The view moves by a third of the finger's travel.
	private static final float OFFSET_RATIO = 3.0f;
	private static final int SCROLL_DURATION = 150;

	private final LoadingLayout headerLayout;
	private final LoadingLayout footerLayout;
	private final T refreshableView;
	private OnRefreshListener<T> refreshListener;

	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;

	private int headerHeight;
	private int footerHeight;
	private final int touchSlop;
	private float lastMotionY = -1;
	private boolean isHandledTouch = false;

	private final Scroller scroller;
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(0, scroller.getCurrY());
				// One step a frame.
				postDelayed(this, 16);
			}
		}
	};

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);

		headerLayout = createHeaderLoadingLayout(context);
		footerLayout = createFooterLoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);

		// The refreshable view takes the layout's own height; header and footer lie beyond it.
		addView(headerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(footerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		footerLayout.setLoadingVisible(pullLoadEnabled);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first row at the top. */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view shows its last row at the bottom. */
	protected abstract boolean isReadyForPullUp();

	protected LoadingLayout createHeaderLoadingLayout(Context context) {
		return new HeaderLoadingLayout(context);
	}

	protected LoadingLayout createFooterLoadingLayout(Context context) {
		return new FooterLoadingLayout(context);
	}

	/** Puts header and footer back to their rest state, hidden. */
	public void initialize() {
		headerLayout.setState(RefreshStates.RefreshState.RESET);
		footerLayout.setState(RefreshStates.RefreshState.RESET);
		scroller.forceFinished(true);
		scrollTo(0, 0);
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
		footerLayout.setLoadingVisible(enabled);
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public LoadingLayout getHeaderLayout() {
		return headerLayout;
	}

	public LoadingLayout getFooterLayout() {
		return footerLayout;
	}

	/** Ends a pull-down refresh: the header resets and scrolls away. */
	public void onRefreshComplete() {
		if (headerLayout.getState() == RefreshStates.RefreshState.REFRESHING) {
			headerLayout.setState(RefreshStates.RefreshState.RESET);
		}
		if (getScrollY() < 0) {
			smoothScrollTo(0);
		}
	}

	/** Ends a pull-up load: the footer resets and scrolls away. */
	public void onLoadComplete() {
		if (footerLayout.getState() == RefreshStates.RefreshState.REFRESHING) {
			footerLayout.setState(RefreshStates.RefreshState.RESET);
		}
		if (getScrollY() > 0) {
			smoothScrollTo(0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Heights are known only after the header and footer are laid out; the padding hides them.
		int newHeader = headerLayout.getVisibility() == View.VISIBLE ? headerLayout.getLoadingHeight() : 0;
		int newFooter = footerLayout.getVisibility() == View.VISIBLE ? footerLayout.getLoadingHeight() : 0;
		if (newHeader != headerHeight || newFooter != footerHeight) {
			headerHeight = newHeader;
			footerHeight = newFooter;
			post(new Runnable() {
				@Override
				public void run() {
					setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), -footerHeight);
				}
			});
		}
	}

	private boolean isBusy() {
		return headerLayout.getState() == RefreshStates.RefreshState.REFRESHING
				|| footerLayout.getState() == RefreshStates.RefreshState.REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if ((!pullRefreshEnabled && !pullLoadEnabled) || isBusy()) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			isHandledTouch = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && isHandledTouch) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = event.getY();
			isHandledTouch = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - lastMotionY;
			if (Math.abs(deltaY) > touchSlop) {
				lastMotionY = event.getY();
				isHandledTouch = (isPullingDown(deltaY) && pullRefreshEnabled && isReadyForPullDown())
						|| (isPullingUp(deltaY) && pullLoadEnabled && isReadyForPullUp());
			}
			break;
		default:
			break;
		}
		return isHandledTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = event.getY();
			isHandledTouch = false;
			// Taking the gesture lets a pull start on an area no child handles.
			handled = (pullRefreshEnabled || pullLoadEnabled) && !isBusy();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - lastMotionY;
			lastMotionY = event.getY();
			if (isPullingDown(deltaY) && pullRefreshEnabled && isReadyForPullDown()) {
				pullHeader(deltaY / OFFSET_RATIO);
				isHandledTouch = true;
			} else if (isPullingUp(deltaY) && pullLoadEnabled && isReadyForPullUp()) {
				pullFooter(deltaY / OFFSET_RATIO);
				isHandledTouch = true;
			} else {
				isHandledTouch = false;
			}
			handled = isHandledTouch;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isHandledTouch) {
				isHandledTouch = false;
				if (getScrollY() < 0) {
					if (headerLayout.getState() == RefreshStates.RefreshState.RELEASE_TO_REFRESH) {
						startRefreshing();
						handled = true;
					}
					resetHeader();
				} else if (getScrollY() > 0) {
					if (footerLayout.getState() == RefreshStates.RefreshState.RELEASE_TO_REFRESH) {
						startLoading();
						handled = true;
					}
					resetFooter();
				}
			}
			break;
		default:
			break;
		}
		return handled;
	}

	// The header is being pulled when it already shows or the finger moves down from rest.
	private boolean isPullingDown(float deltaY) {
		return getScrollY() < 0 || (getScrollY() == 0 && deltaY > 0);
	}

	private boolean isPullingUp(float deltaY) {
		return getScrollY() > 0 || (getScrollY() == 0 && deltaY < 0);
	}

	private void pullHeader(float delta) {
		// Pushing back past the rest position stops at 0.
		if (delta < 0 && getScrollY() - delta >= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		int pulled = Math.abs(getScrollY());
		if (headerHeight > 0) {
			headerLayout.onPull(pulled / (float) headerHeight);
		}
		if (headerLayout.getState() != RefreshStates.RefreshState.REFRESHING) {
			headerLayout.setState(pulled > headerHeight ? RefreshStates.RefreshState.RELEASE_TO_REFRESH
					: RefreshStates.RefreshState.PULL_TO_REFRESH);
		}
	}

	private void pullFooter(float delta) {
		if (delta > 0 && getScrollY() - delta <= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		int pulled = Math.abs(getScrollY());
		if (footerHeight > 0) {
			footerLayout.onPull(pulled / (float) footerHeight);
		}
		if (footerLayout.getState() != RefreshStates.RefreshState.REFRESHING) {
			footerLayout.setState(pulled > footerHeight ? RefreshStates.RefreshState.RELEASE_TO_REFRESH
					: RefreshStates.RefreshState.PULL_TO_REFRESH);
		}
	}

	private void resetHeader() {
		// While refreshing the header stays in view; otherwise it scrolls away.
		if (headerLayout.getState() == RefreshStates.RefreshState.REFRESHING) {
			smoothScrollTo(-headerHeight);
		} else {
			headerLayout.setState(RefreshStates.RefreshState.RESET);
			smoothScrollTo(0);
		}
	}

	private void resetFooter() {
		if (footerLayout.getState() == RefreshStates.RefreshState.REFRESHING) {
			smoothScrollTo(footerHeight);
		} else {
			footerLayout.setState(RefreshStates.RefreshState.RESET);
			smoothScrollTo(0);
		}
	}

	private void startRefreshing() {
		headerLayout.setState(RefreshStates.RefreshState.REFRESHING);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void startLoading() {
		footerLayout.setState(RefreshStates.RefreshState.REFRESHING);
		if (refreshListener != null) {
			refreshListener.onLoadMore();
		}
	}

	private void smoothScrollTo(int y) {
		scroller.forceFinished(true);
		removeCallbacks(scrollStep);
		scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
		post(scrollStep);
	}
}
