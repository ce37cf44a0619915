/*
 * Wraps a draggable grid from the dynamicgrid library in the handmark pull-to-refresh container,
 * which pulls only vertically. createRefreshableView builds the grid, choosing a subclass that
 * reports overscroll on Gingerbread and later. Both ready checks ask that same grid first, so a
 * pull can be refused while the grid keeps the touch. The inner grid classes send empty-view calls
 * back to the container and pass overscroll deltas on to OverscrollHelper.
 */
package com.unionpay.client.mpos.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.unionpay.client.mpos.R;

import org.askerov.dynamicgrid.DynamicGridView;

public class UPPullToRefreshLifeMainView extends
		PullToRefreshAdapterViewBase {

	public UPPullToRefreshLifeMainView(Context context) {
		super(context);
	}

	public UPPullToRefreshLifeMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UPPullToRefreshLifeMainView(Context context, Mode mode) {
		super(context, mode);
	}

	public UPPullToRefreshLifeMainView(Context context, Mode mode,
			AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode,
			TypedArray attrs) {
		// The loading layout is created hidden, so none of it shows until other code makes it
		// visible.
		LoadingLayout layout = new NoLabelFlipLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
		layout.setVisibility(View.INVISIBLE);
		return layout;
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		EmptyAwareGridView gridView;
		// View.overScrollBy first appeared in API 9 (GINGERBREAD), and OverscrollGridView
		// overrides it; older devices get the plain grid, which does not report overscroll.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			gridView = new OverscrollGridView(context, attrs);
		} else {
			gridView = new EmptyAwareGridView(context, attrs);
		}
		// A fixed id lets the framework save and restore the grid's view state and lets other code
		// find the grid by id.
		gridView.setId(R.id.gridview);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// The cast holds because createRefreshableView only returns EmptyAwareGridView subclasses.
		// When c() is true, the touch stays with the grid and no pull starts (the library's
		// onInterceptTouchEvent is final, so both ready checks say no instead).
		DynamicGridView refreshable = (DynamicGridView) getRefreshableView();
		if (refreshable != null && refreshable.c()) {
			return false;
		}
		return super.isReadyForPullStart();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		DynamicGridView refreshable = (DynamicGridView) getRefreshableView();
		// This is the same refusal as in isReadyForPullStart, applied to pulls from the bottom
		// edge; the library's own check runs only when c() is false.
		return !(refreshable != null && refreshable.c()) && super.isReadyForPullEnd();
	}

	class EmptyAwareGridView extends DynamicGridView
			implements EmptyViewMethodAccessor {

		public EmptyAwareGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Calls to the grid's setEmptyView go to the container instead, so the wrapper decides
			// how the empty view is attached.
			UPPullToRefreshLifeMainView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Gives the container a way to reach the grid's own AdapterView.setEmptyView that
			// skips the redirect above.
			super.setEmptyView(emptyView);
		}

	}

	@TargetApi(9)
	final class OverscrollGridView extends EmptyAwareGridView {

		public OverscrollGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected final boolean overScrollBy(int deltaX, int deltaY, int scrollX,
				int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			// The grid's normal overscroll result is worked out first and returned unchanged;
			// OverscrollHelper only receives the same deltas, scroll positions and touch flag, so
			// the container can react when the grid scrolls past an edge.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY,
					scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(UPPullToRefreshLifeMainView.this, deltaX, scrollX, deltaY, scrollY,
					isTouchEvent);

			return returnValue;
		}
	}

}
