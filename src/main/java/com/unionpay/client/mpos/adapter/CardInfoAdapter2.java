/*
 * Shows a list of card strings, one freshly inflated row per string holding its text and a remove
 * control. Tapping remove passes that row's string to the hosting activity's deleteCard, so the
 * adapter itself never edits the list it was given.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.TransferCardManageActivity;

import java.util.ArrayList;

public final class CardInfoAdapter2 extends BaseAdapter {

	private Context context;
	ArrayList<String> cards;
	
	public CardInfoAdapter2(Context context, ArrayList<String> cards) {
		super();
		this.context = context;
		this.cards = cards;
	}

	/** 根据索引获取卡信息 **/
	private String getCard(int pos) {
		// A null list yields null here, but getCount then reports 0, so no row ever asks for a
		// card.
		return cards == null ? null : cards.get(pos);
	}

	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
	}

	@Override
	public Object getItem(int pos) {
		return getCard(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup viewgroup) {
		final String card = getCard(pos);
		LayoutInflater layoutinflater = LayoutInflater.from(context);
		view = layoutinflater.inflate(R.layout.view_card_info_item, null);
		TextView cardInfo = ((TextView) view.findViewById(R.id.card_info));
		TextView removeCard = ((TextView) view.findViewById(R.id.remove_card));
		cardInfo.setText(card);

		removeCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The adapter's context must be a TransferCardManageActivity; any other context
				// makes this cast throw when remove is tapped.
				TransferCardManageActivity transferCardManageActivity = ((TransferCardManageActivity) context);
				transferCardManageActivity.deleteCard(card);
			}
		});
		return view;
	}
}
