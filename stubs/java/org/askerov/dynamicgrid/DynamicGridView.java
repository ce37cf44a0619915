package org.askerov.dynamicgrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Stand-in for the dynamicgrid library's DynamicGridView (org.askerov.dynamicgrid, a
 * drag-to-reorder GridView, not served on any registry), under the short names the app calls,
 * with the header rows of the app's copy. In edit mode a long-pressed item follows the finger;
 * over another item the adapter's items are reordered. Only the called members.
 */
public class DynamicGridView extends GridView {

	/** OnDragListener: a = drag started at a position, b = the dragged item moved to a position. */
	public interface d {
		void a(int position);

		void b(int position);
	}

	/** OnDropListener: a = the dragged item was dropped. */
	public interface e {
		void a();
	}

	/** OnEditModeChangeListener: a = edit mode started or stopped. */
	public interface f {
		void a();
	}

	/** OnSelectedItemBitmapCreationListener: a before, b after the dragged item's image is taken. */
	public interface g {
		void a(View view);

		void b(View view);
	}

	private final ArrayList<View> headers = new ArrayList<View>();
	private int columns = 1;
	private b itemsAdapter;

	private d dragListener;
	private e dropListener;
	private f editModeListener;
	private g bitmapListener;

	private boolean editMode = false;
	private final Paint linePaint = new Paint();
	private boolean drawLines = false;

	// Drag state: grid position and id of the dragged item, its image and the finger.
	private int dragPosition = INVALID_POSITION;
	private long dragId = INVALID_ROW_ID;
	private Bitmap hoverBitmap;
	private int hoverLeft, hoverTop;
	private float touchX, touchY, downX, downY;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** getHeaderViewCount */
	public int a() {
		return headers.size();
	}

	/** addHeaderView: the view spans a whole row above the items. */
	public void a(View header) {
		headers.add(header);
	}

	/** startEditMode at a grid position: the item there starts to drag if it may be reordered. */
	public void a(int position) {
		if (!editMode) {
			editMode = true;
			if (editModeListener != null) {
				editModeListener.a();
			}
		}
		startDrag(position);
	}

	/** stopEditMode */
	public void b() {
		endDrag(false);
		if (editMode) {
			editMode = false;
			if (editModeListener != null) {
				editModeListener.a();
			}
		}
	}

	/** isEditMode */
	public boolean c() {
		return editMode;
	}

	/** Ends a drag in progress as a drop where the item stands now. */
	public void d() {
		endDrag(true);
	}

	/** Colour of the lines drawn between the item cells. */
	public void b(int color) {
		linePaint.setColor(color);
		drawLines = true;
		invalidate();
	}

	public void a(d listener) {
		dragListener = listener;
	}

	public void a(e listener) {
		dropListener = listener;
	}

	public void a(f listener) {
		editModeListener = listener;
	}

	public void a(g listener) {
		bitmapListener = listener;
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		columns = numColumns > 0 ? numColumns : 1;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		itemsAdapter = adapter instanceof b ? (b) adapter : null;
		super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	private int headerCells() {
		return headers.size() * columns;
	}

	private boolean canReorder(int position) {
		return itemsAdapter != null && position >= headerCells() && position != INVALID_POSITION
				&& itemsAdapter.a(position);
	}

	private View viewAt(int position) {
		return getChildAt(position - getFirstVisiblePosition());
	}

	private void startDrag(int position) {
		View view = viewAt(position);
		if (view == null || !canReorder(position)) {
			return;
		}
		if (bitmapListener != null) {
			bitmapListener.a(view);
		}
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			hoverBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(hoverBitmap));
		}
		if (bitmapListener != null) {
			bitmapListener.b(view);
		}
		dragPosition = position;
		dragId = getAdapter().getItemId(position);
		hoverLeft = view.getLeft();
		hoverTop = view.getTop();
		downX = touchX;
		downY = touchY;
		view.setVisibility(View.INVISIBLE);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (dragListener != null) {
			dragListener.a(position);
		}
		invalidate();
	}

	private void moveDrag() {
		int target = pointToPosition((int) touchX, (int) touchY);
		if (target != dragPosition && canReorder(target)) {
			int from = dragPosition;
			dragPosition = target;
			itemsAdapter.a(from - headerCells(), target - headerCells());
			if (dragListener != null) {
				dragListener.b(target);
			}
		}
		invalidate();
	}

	private View cellOf(long id) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getAdapter().getItemId(getFirstVisiblePosition() + i) == id) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private void endDrag(boolean notify) {
		if (dragPosition == INVALID_POSITION) {
			return;
		}
		View dragged = cellOf(dragId);
		if (dragged != null) {
			dragged.setVisibility(View.VISIBLE);
		}
		dragPosition = INVALID_POSITION;
		dragId = INVALID_ROW_ID;
		hoverBitmap = null;
		invalidate();
		if (notify && dropListener != null) {
			dropListener.a();
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Cells are rebuilt after a reorder: the dragged item's cell stays hidden under its image.
		if (dragPosition != INVALID_POSITION) {
			for (int i = 0; i < getChildCount(); i++) {
				int position = getFirstVisiblePosition() + i;
				if (position >= headerCells()) {
					getChildAt(i).setVisibility(getAdapter().getItemId(position) == dragId ? View.INVISIBLE
							: View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveDrag();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag(true);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (drawLines) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getFirstVisiblePosition() + i < headerCells()) {
					continue;
				}
				View child = getChildAt(i);
				canvas.drawLine(child.getRight() - 1, child.getTop(), child.getRight() - 1, child.getBottom(),
						linePaint);
				canvas.drawLine(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom() - 1,
						linePaint);
			}
		}
		if (hoverBitmap != null) {
			canvas.drawBitmap(hoverBitmap, hoverLeft + touchX - downX, hoverTop + touchY - downY, null);
		}
	}

	/** Puts the header rows before the items: a header's first cell holds it, the rest are blank. */
	private final class HeaderAdapter implements ListAdapter {

		private final ListAdapter inner;

		HeaderAdapter(ListAdapter inner) {
			this.inner = inner;
		}

		@Override
		public int getCount() {
			return headerCells() + inner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : inner.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 - position : inner.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return inner.getView(position - headerCells(), convertView, parent);
			}
			View header = headers.get(position / columns);
			if (position % columns == 0) {
				if (header.getParent() instanceof RowHolder) {
					return (View) header.getParent();
				}
				RowHolder holder = new RowHolder(getContext());
				holder.addView(header);
				return holder;
			}
			return new BlankCell(getContext(), header);
		}

		@Override
		public int getItemViewType(int position) {
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
					: inner.getItemViewType(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && inner.isEnabled(position - headerCells());
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			inner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			inner.unregisterDataSetObserver(observer);
		}
	}

	/** An empty cell as high as its row's header, so the next row starts below the header. */
	private static final class BlankCell extends View {

		private final View header;

		BlankCell(Context context, View header) {
			super(context);
			this.header = header;
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View row = (View) header.getParent();
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), row == null ? 0 : row.getMeasuredHeight());
		}
	}

	/** Holds a header and measures it to the grid's full inner width. */
	private final class RowHolder extends FrameLayout {

		RowHolder(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = DynamicGridView.this.getMeasuredWidth() - DynamicGridView.this.getPaddingLeft()
					- DynamicGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
