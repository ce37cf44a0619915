/*
 * Gives PullToRefreshBase a plain ListView and a RotateLoadingLayout header, and tells it when the
 * list sits at either end so that a pull may start. Both checks treat a list with no adapter or an
 * empty adapter as being at both ends, so a pull works on an empty screen.
 */
package com.unionpay.client.mpos.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.unionpay.client.mpos.widget.LoadingLayout;

/**
 * Pull-to-refresh around a ListView, with the rotating arrow header.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The attributes (id included) stay with this layout, not the inner list.
		return new ListView(context);
	}

	@Override
	protected LoadingLayout createHeaderLoadingLayout(Context context) {
		return new RotateLoadingLayout(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// A first visible position above 0 means rows are hidden above, so a downward move should
		// scroll the list instead of pulling the header.
		if (listView.getFirstVisiblePosition() > 0) {
			return false;
		}
		// With row 0 showing, the list is at its top only when that row's top has not moved above
		// the top padding. For example, a top of -5 with padding 0 means the row is partly
		// scrolled off.
		View first = listView.getChildAt(0);
		return first == null || first.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// The last adapter position must be visible, and the last child's bottom must lie within
		// the height minus the bottom padding.
		int lastPosition = adapter.getCount() - 1;
		if (listView.getLastVisiblePosition() < lastPosition) {
			return false;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return last == null || last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
