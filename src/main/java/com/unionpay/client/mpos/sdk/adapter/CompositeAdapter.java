/*
 * Joins a sequence of sections into one list adapter, each section being an optional header row
 * followed by the rows of its own child adapter. Every position lookup walks the sections in
 * order, subtracting each section's row count until the position falls inside one. It then hands a
 * section-local position to the Section helper, which maps it past the header onto the child
 * adapter. View types are offset the same way, by the sum of earlier sections' type counts, so
 * types from different child adapters never collide. Counts are recomputed on each call from the
 * current sections and children.
 */
package com.unionpay.client.mpos.sdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.ArrayList;

public final class CompositeAdapter extends BaseAdapter {

	/**
	 * Chooses how a titled section's header row is built in Section.getView2; searchDeviceTitle is
	 * the default used by the two-argument addSection.
	 */
	public enum SectionType {
		searchDeviceTitle, dayDetailTitle, howToConnect, resId,
	}

	/**
	 * Fixed view IDs that getView2 assigns to the header views it builds; titleId marks the
	 * TextView whose text is replaced by the section title.
	 */
	public static final class ViewIds {
		public static int titleId = 0x80001;
		public static int layoutId = 0x80002;
	}

	private ArrayList<Section> sections = new ArrayList<Section>();

	private LayoutInflater inflater;

	public CompositeAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Adds a section whose header uses the searchDeviceTitle layout and has no click listener, so
	 * its header row is reported disabled. A null or empty title means the section has no header
	 * row at all.
	 */
	public void addSection(String title, BaseAdapter adapter) {
		sections.add(new Section(title, adapter));
	}

	public void addSection(String title, SectionType type,
			View.OnClickListener listener, BaseAdapter adapter) {
		sections.add(new Section(title, type, listener, adapter));
	}

	/**
	 * Returning false makes the list ask isEnabled for each row, which is how headers without a
	 * listener stay unselectable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public int getCount() {
		int total = 0;
		for (Section section : sections) {
			total += section.getItemCount();
		}
		Logger.debug("total count=" + total);
		return total;
	}

	/**
	 * Example: section A has a title and 3 child rows (4 rows), section B has no title and 2 rows.
	 * Position 5 skips A, becomes 1, and returns B's child item 1. A position past the end returns
	 * null.
	 */
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position < section.getItemCount())
				return section.getItem2(position);

			position -= section.getItemCount();
		}

		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Continuing the example, if A's child adapter reports 2 view types, A uses types 0 to 2
	 * (header 0, children 1 and 2), so B's types start at 3. Positions past the end get -1, the
	 * value ListView treats as a type to ignore when recycling.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 0;

		for (Section section : sections) {
			if (position < section.getItemCount()) {
				Logger.debug("sectionNm=" + section.title + ",viewType=" + type
						+ section.getItemViewType2(position));
				return type + section.getItemViewType2(position);
			}

			position -= section.getItemCount();
			type += section.getViewTypeCount2();
		}
		return -1;
	}

	/**
	 * Because view types are unique per section and child type, any convertView the list passes in
	 * was built for the same section and child type that receives it here.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.debug("position=" + position);
		for (Section section : sections) {
			if (position < section.getItemCount()) {
				View result = section.getView2(inflater, position, convertView,
						parent);
				if (result == null) {
					Logger.error("return null will cause fc");
				}
				return result;
			}

			position -= section.getItemCount();
		}

		Logger.error("return null will cause fc");
		return null;

	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Section section : sections) {
			count += section.getViewTypeCount2();
		}
		Logger.debug("viewTypeCount=" + count);
		return count;
	}

	/**
	 * Out-of-range positions report disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		for (Section section : sections) {
			if (position < section.getItemCount()) {
				return section.isEnabled2(position);
			}

			position -= section.getItemCount();
		}

		return false;
	}

	/**
	 * One header-plus-children block. Every position it receives is local to the section, where 0
	 * means the header when the title is non-empty.
	 */
	final class Section {
		private String title;
		private SectionType type;
		private int layoutRes;
		private View.OnClickListener clickListener;
		BaseAdapter adapter;

		public Section(String title, BaseAdapter adapter) {
			this(title, SectionType.searchDeviceTitle, null, adapter);
		}

		public Section(String title, SectionType type,
				View.OnClickListener listener, BaseAdapter adapter) {
			this.title = title;
			this.type = type;
			this.layoutRes = -1;
			this.clickListener = listener;

			this.adapter = adapter;
		}

		/**
		 * The header counts as one row only when the title is non-empty. A null child adapter adds
		 * no rows, so a titled section without an adapter is a single header row.
		 */
		public final int getItemCount() {
			int count = TextUtils.isEmpty(title) ? 0 : 1;
			return adapter != null ? count + adapter.getCount() : count;
		}

		/**
		 * The header is type 0 and child types shift up by one, matching getViewTypeCount2;
		 * without a title the child types pass through unchanged.
		 */
		public final int getItemViewType2(int position) {
			int type = 0;
			if (TextUtils.isEmpty(title)) {
				type = adapter.getItemViewType(position);
				return type;
			} else if (position == 0)
				return type;
			return adapter != null ? (adapter.getItemViewType(position - 1) + 1)
					: type;
		}

		public final View getView2(LayoutInflater inflater, int position,
				View convertView, ViewGroup parent) {
			Logger.debug("sectionNm=" + title + " position=" + position);
			if (TextUtils.isEmpty(title)) {
				return (null == this.adapter) ? null : adapter.getView(
						position, convertView, parent);
			}

			// Header rows are built fresh on each call and never reuse convertView.
			if (position == 0) {
				final View result;

				Context context = inflater.getContext();
				if (CompositeAdapter.SectionType.searchDeviceTitle == this.type) {
					LinearLayout searchDeviceLay = new LinearLayout(context);
					DialogLayoutFactory.applyBackgroundAndPadding(searchDeviceLay,
							new AbsListView.LayoutParams(-1, -2),
							0, null);
					
					searchDeviceLay.setOrientation(LinearLayout.VERTICAL);
					
					TextView tv = new TextView(context);
					DialogLayoutFactory.createMarginLayoutParams(tv, -1,
							-2, 0, new int[] {Dimens.DEEPING_MEDIUM,
									Dimens.TITLE_PADDING_TOP, Dimens.DEEPING_MEDIUM,
									Dimens.TEXT_SIZE_SMALL}, null);
					
					DialogLayoutFactory.applyTextStyle(tv, "搜索到的设备", ThemeColors.black, Dimens.TEXT_SIZE_CAPTION, false);
					
					tv.setId(ViewIds.titleId);
					searchDeviceLay.addView(tv);

					result = searchDeviceLay;

				} else if (CompositeAdapter.SectionType.howToConnect == this.type) {
					LinearLayout howToConnectLay = new LinearLayout(context);
					
					DialogLayoutFactory.applyBackgroundAndPadding(howToConnectLay,
							new AbsListView.LayoutParams(-1, -1),
							0, new int[] {Dimens.DEEPING_MEDIUM,
									0, Dimens.DEEPING_MEDIUM, 0});
					
					howToConnectLay.setGravity(Gravity.CENTER_VERTICAL);
					howToConnectLay.setOrientation(LinearLayout.HORIZONTAL);
					howToConnectLay.setId(ViewIds.layoutId);
					
					ImageView howToImageView = new ImageView(context);
					DialogLayoutFactory.createMarginLayoutParams(howToImageView, Dimens.ICON_SIZE_SMALL,
											Dimens.ICON_SIZE_SMALL, 0, null, null);
					Drawable drawable = ResourceLoader.getInstance(context).getDrawable(1028);
					
					howToImageView.setBackgroundDrawable(drawable);
					howToConnectLay.addView(howToImageView);

					Button button = new Button(context);
					DialogLayoutFactory.createMarginLayoutParams(button, -2, -2,
							ThemeColors.TRANSPARENT, null, new int[] {Dimens.BUTTON_PADDING_LEFT,
									0, 0, 0});
		
					DialogLayoutFactory.applyTextStyle(button, "如何连接设备", ThemeColors.blueTitleBackground, Dimens.TEXT_SIZE_MIN, false);
					
					// Made non-clickable so a tap on the button is not consumed by it and reaches
					// the header layout, where clickListener is attached.
					button.setClickable(false);
					howToConnectLay.addView(button);

					result = howToConnectLay;
				} else if (CompositeAdapter.SectionType.dayDetailTitle == this.type) {
					LinearLayout searchDeviceLay = new LinearLayout(context);
					DialogLayoutFactory.applyBackgroundAndPadding(searchDeviceLay,
							new AbsListView.LayoutParams(-1, -2),
							0, null);
					
					searchDeviceLay.setOrientation(LinearLayout.VERTICAL);

					TextView tv = new TextView(context);
					
					DialogLayoutFactory.createMarginLayoutParams(tv, -1, -2, ThemeColors.black9,
							 new int[] {Dimens.DEEPING_MEDIUM,
									Dimens.TEXT_SIZE_TINY, Dimens.DEEPING_MEDIUM,
									Dimens.TEXT_SIZE_TINY}, null);
			
					DialogLayoutFactory.applyTextStyle(tv, "搜索到的设备", ThemeColors.black, Dimens.TEXT_SIZE_CAPTION, false);
		
					tv.setId(ViewIds.titleId);
					searchDeviceLay.addView(tv);

					result = searchDeviceLay;
					
				} else {
					result = inflater.inflate(this.layoutRes, null);
				}

				// Both title layouts give their TextView titleId, so the fixed label set above is
				// replaced here by the section title. The howToConnect header has no such view and
				// keeps its button text.
				final TextView title = (TextView) result
						.findViewById(ViewIds.titleId);
				if (null != title) {
					title.setText(this.title);
				}

				// Setting the listener on the row view makes that view handle its own taps, and
				// isEnabled2 also reports the header enabled in this case.
				if (null != clickListener)
					result.setOnClickListener(clickListener);

				return result;
			}

			// Child positions shift down by one to skip the header row.
			return adapter == null ? null : adapter.getView(position - 1,
					convertView, parent);
		}

		/**
		 * Must agree with getItemViewType2: one slot for the header when titled, plus the child
		 * adapter's own type count.
		 */
		public final int getViewTypeCount2() {
			return (TextUtils.isEmpty(title) ? 0 : 1)
					+ (adapter != null ? adapter.getViewTypeCount() : 0);
		}

		public final Object getItem2(int position) {
			if (TextUtils.isEmpty(title)) {
				return adapter == null ? null : adapter.getItem(position);
			}

			if (position == 0)
				return title;

			return adapter == null ? null : adapter.getItem(position - 1);
		}

		/**
		 * Disabled only for a titled section's header row without a listener. Child rows are
		 * always reported enabled, without consulting the child adapter's isEnabled.
		 */
		public final boolean isEnabled2(int position) {
			boolean result = TextUtils.isEmpty(title) || position != 0
					|| clickListener != null;
			return result;
		}
	}
}
