/*
 * Shows transaction records as rows of label/value lines, with an action block on the right of
 * each ordinary record. Each row comes from createItemView, a RelativeLayout holding the
 * right-hand action block and a vertical content column to its left. getView finds both again by
 * their fixed IDs and fills the column with createDetailRow lines. A record flagged as placeholder
 * gets a single prompt line and reports taps on its content column, while other records report
 * taps on the action block, both to the listener set at tap time.
 */
package com.unionpay.client.mpos.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.model.TransInfo;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.List;

public final class TransactionRecordAdapter extends BaseAdapter {

	/**
	 * parent is the whole item view and view is the tapped child: the content column of a
	 * placeholder row, or the action block of an ordinary row.
	 */
	public interface OnItemChildClickListener {
		void onItemChildClicked(View parent, View view, int position);
	}

	private Context context;
	private List<TransInfo> records;
	private OnItemChildClickListener listener;

	/**
	 * The list is kept by reference and must be non-null, since getCount, getItem and getView read
	 * it directly.
	 */
	public TransactionRecordAdapter(Context context, List<TransInfo> records) {
		this.context = context;
		this.records = records;
	}

	public int getCount() {
		return records.size();
	}

	public Object getItem(int position) {
		return records.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new item view is built on every call and convertView is ignored, so placeholder and
	 * ordinary rows never share a layout and need no reset of visibility or listeners.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView;
		final TransInfo transInfo = records.get(position);
		// The placeholder record hides the right-hand button and makes the whole content area the
		// click target instead.
		if (transInfo.isPlaceholder()) {
			itemView = createItemView();
			LinearLayout contentLayout = (LinearLayout) itemView
					.findViewById(0x1000002);
			contentLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (null != listener) {
						listener.onItemChildClicked(itemView, v, position);
					}
				}
			});
			// hide more button
			View moreButton = itemView.findViewById(0x1000001);
			if (null != moreButton) {
				moreButton.setVisibility(View.GONE);
			}

			// add detail text "点击获取更多记录"
			LinearLayout detailRow = createDetailRow(context, "点击获取更多记录", "");
			contentLayout.addView(detailRow);
		} else {
			itemView = createItemView();
			LinearLayout contentLayout = (LinearLayout) itemView
					.findViewById(0x1000002);

			View moreButton = itemView.findViewById(0x1000001);
			moreButton.setVisibility(View.VISIBLE);
			moreButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (null != listener) {
						listener.onItemChildClicked(itemView, v, position);
					}
				}
			});
			// 交易时间
			LinearLayout detailRow = createDetailRow(context, "交易时间:",
					transInfo.getTransDtTm());
			contentLayout.addView(detailRow);

			// 卡号
			detailRow = createDetailRow(context, "银行卡号:",
					transInfo.getCardNo());
			contentLayout.addView(detailRow);

			// 交易类型
			detailRow = createDetailRow(context, "交易类型:", TransactionUtils
					.getDescription(TransactionUtils.fromImtCode(transInfo
							.getTransType())));
			contentLayout.addView(detailRow);

			// 交易结果
			detailRow = createDetailRow(context, "交易结果:", TransactionUtils
					.getResultText(transInfo.getCode())
					+ " 应答码" + transInfo.getCode());
			contentLayout.addView(detailRow);

			// 交易金额
			detailRow = createDetailRow(context, "交易金额:",
					transInfo.getTransAmount() + "元");
			contentLayout.addView(detailRow);

		}

		return itemView;
	}
	

	/**
	 * The action block gets ID 0x1000001 and the content column gets ID 0x1000002. getView relies
	 * on both IDs to find the views, and the column's LEFT_OF rule relies on the first.
	 */
	private View createItemView() {
		RelativeLayout itemLayout = new RelativeLayout(context);
		DialogLayoutFactory.applyBackgroundAndPadding(itemLayout, new AbsListView.LayoutParams(-1, -2), Color.WHITE, new int[] {
				Dimens.DEEPING_MEDIUM, Dimens.DEEPING_MEDIUM, 0, Dimens.DEEPING_MEDIUM });
		
		itemLayout.setGravity(Gravity.CENTER_VERTICAL);

		// define more layout
		LinearLayout moreLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams moreLayoutLp = new RelativeLayout.LayoutParams(
				-2, -2);
		
		moreLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		moreLayoutLp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		DialogLayoutFactory.applyBackgroundAndPadding(moreLayout, moreLayoutLp, Color.WHITE, new int[] { 0, 0,
				Dimens.DEEPING_LARGE, 0 });
		
		moreLayout.setGravity(Gravity.CENTER);
		moreLayout.setId(0x1000001);
		moreLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.addView(moreLayout);

		// define more icon
		ImageView moreImageView = new ImageView(context);
		DialogLayoutFactory.createMarginLayoutParams(moreImageView, -2, -2, 0, null, null);
		
		moreImageView.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1009));
		moreLayout.addView(moreImageView);
		
		// define more text
		TextView moreTextView = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(moreTextView, -2, -2, 0, null, null);
		
		DialogLayoutFactory.applyTextStyle(moreTextView, "撤销", ThemeColors.blue, Dimens.TEXT_SIZE_CAPTION, false);
		

		moreLayout.addView(moreTextView);

		// define content layout
		LinearLayout contentLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams contentLayoutLp = new RelativeLayout.LayoutParams(
				-1, -2);
		DialogLayoutFactory.applyBackgroundAndPadding(contentLayout, contentLayoutLp, 0, null);
		
		// toLeftOfmoreLayout
		contentLayoutLp.addRule(RelativeLayout.LEFT_OF, 0x1000001);
		contentLayout.setId(0x1000002);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.addView(contentLayout);

		return itemLayout;
	}

	/**
	 * Builds one horizontal line with a label and a value TextView, both allowed to wrap, with the
	 * value set off from the label by a left margin of TEXT_SIZE_TINY. IDs 0x1000003 and 0x1000004
	 * repeat in every line, so a lookup by them from the item view finds only the first line's
	 * views.
	 */
	private static LinearLayout createDetailRow(Context context, String text,
			String value) {
		LinearLayout detailRow = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(detailRow, -1, -2, 0, null, null);
		
		detailRow.setOrientation(LinearLayout.HORIZONTAL);

		// key
		TextView keyTextView = new TextView(context);
		
		DialogLayoutFactory.createMarginLayoutParams(keyTextView, -2, -2, 0, null, null);
		DialogLayoutFactory.applyTextStyle(keyTextView, text, Color.BLACK, Dimens.TEXT_SIZE_CAPTION, false);
		
		keyTextView.setSingleLine(false);
		keyTextView.setLineSpacing(5, 1);
		keyTextView.setId(0x1000003);
		detailRow.addView(keyTextView);

		// value
		TextView valueTextView = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(valueTextView, -2, -2, 0, new int[] {Dimens.TEXT_SIZE_TINY,
				 0,  0, 0}, null);
		DialogLayoutFactory.applyTextStyle(valueTextView, value, Color.BLACK, Dimens.TEXT_SIZE_CAPTION, false);
	
		valueTextView.setSingleLine(false);
		valueTextView.setLineSpacing(5, 1);
		valueTextView.setId(0x1000004);
		detailRow.addView(valueTextView);

		return detailRow;
	}

	/**
	 * The listener is read at tap time, so it can be set or replaced after rows are shown.
	 */
	public void setListener(OnItemChildClickListener listener) {
		this.listener = listener;
	}

}
