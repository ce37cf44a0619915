/*
 * Shows a list of card number strings as rows, each with the number beside an icon on the left and
 * a tappable unbind label on the right. The list passed to the constructor is kept by reference
 * and may be null, which reads as an empty list. getView builds a fresh row on every call and
 * ignores convertView. The only interaction is a tap on the right-hand label, which is forwarded
 * with the row position to whatever OnUnbindClickListener is set at the moment of the tap.
 */
package com.unionpay.client.mpos.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.ArrayList;

public final class CardInfoAdapter extends BaseAdapter {

	/**
	 * Callback for the right-hand label in a row; view is the label itself and position is the
	 * adapter position of the row that was tapped.
	 */
	public interface OnUnbindClickListener {
		public void onItemChildClicked(View view, int position);
	}

	private Context context;
	ArrayList<String> cardNumbers;
	private OnUnbindClickListener listener;

	public CardInfoAdapter(Context context, ArrayList<String> cardNumbers) {
		this.context = context;
		this.cardNumbers = cardNumbers;
	}

	/**
	 * A null list yields null for any position; otherwise an out-of-range position throws from
	 * ArrayList.get.
	 */
	private String getCardNumber(int position) {
		return cardNumbers == null ? null : cardNumbers.get(position);
	}

	/**
	 * The listener is read when a tap happens, not when a row is built, so setting or replacing it
	 * later also affects rows already on screen.
	 */
	public void setListener(OnUnbindClickListener listener) {
		this.listener = listener;
	}

	public int getCount() {
		return cardNumbers == null ? 0 : cardNumbers.size();
	}

	public Object getItem(int position) {
		return getCardNumber(position);
	}

	/**
	 * The position doubles as the ID, so IDs follow list order and change if entries are inserted
	 * or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		String cardItem = getCardNumber(position);
		Logger.debug("TransferCardInfoAdapter", "cardItem:" + cardItem);
		View itemView;
		RelativeLayout layout = new RelativeLayout(context);
		itemView = layout;
		DialogLayoutFactory.applyBackgroundAndPadding(layout, new AbsListView.LayoutParams(-1, -2), Color.WHITE, new int[] {
				Dimens.DEEPING_MEDIUM, Dimens.TEXT_SIZE_SMALL, Dimens.DEEPING_MEDIUM, Dimens.TEXT_SIZE_SMALL });

		layout.setGravity(Gravity.CENTER_VERTICAL);

		TextView detail = new TextView(context);
		RelativeLayout.LayoutParams detailLp = new RelativeLayout.LayoutParams(
				-2, -2);
		detailLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		detailLp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		DialogLayoutFactory.applyBackgroundAndPadding(detail, detailLp, 0, new int[] { Dimens.TEXT_SIZE_XS,
				Dimens.TEXT_SIZE_XS, Dimens.TEXT_SIZE_XS, Dimens.TEXT_SIZE_XS });
			
		DialogLayoutFactory.applyTextStyle(detail, "解绑", ThemeColors.unbindTextColor, Dimens.TEXT_SIZE_SUBTITLE, false);
		
		detail.setTextSize(Dimens.TEXT_SIZE_MIN);
		detail.setGravity(Gravity.CENTER);
		// The two IDs set in this method are what the findViewById calls further down use to find
		// the label and the number view again inside this row.
		detail.setId(0x1000001);
		layout.addView(detail, detailLp);

		final TextView diagram = new TextView(context);
		RelativeLayout.LayoutParams diagramLp = new RelativeLayout.LayoutParams(
				-2, -2);
		diagramLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		diagramLp.addRule(RelativeLayout.CENTER_VERTICAL);
		Drawable drawable = ResourceLoader.getInstance(context).getDrawable(1026);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		diagram.setCompoundDrawables(drawable, null, null, null);
		diagram.setCompoundDrawablePadding(Dimens.DEEPING_MEDIUM);
		DialogLayoutFactory.applyBackgroundAndPadding(diagram, diagramLp, 0, null);
		
		// The text starts empty; the card number is filled in below, after the view is looked up
		// again by its ID.
		DialogLayoutFactory.applyTextStyle(diagram, "", ThemeColors.DarkerTextColor, Dimens.TEXT_SIZE_SUBTITLE, false);
		
		diagram.setTextSize(Dimens.TEXT_SIZE_MIN);
		diagram.setGravity(Gravity.CENTER);
		diagram.setId(0x1000002);
		layout.addView(diagram);

		TextView cardDetail = (TextView) layout.findViewById(0x1000002);
		TextView unbindView = (TextView) layout.findViewById(0x1000001);
		cardDetail.setText(cardItem);

		// position comes from the final parameter, so each row's label reports its own index
		// rather than that of the last row built.
		unbindView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (null != listener) {
					listener.onItemChildClicked(v, position);
				}
			}
		});

		return itemView;

	}
}
