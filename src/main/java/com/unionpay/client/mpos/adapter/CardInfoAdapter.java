/*
 * Turns a list of card-number strings into list rows, each showing the number and a remove
 * control. Tapping remove passes that row's number to the hosting activity's confirmDeleteCard, so
 * the adapter never changes the list itself. A null list counts as empty.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.CardManageActivity;

import java.util.ArrayList;

public final class CardInfoAdapter extends BaseAdapter {
	
	private Context context = null;

	ArrayList<String> cards = null;

	public CardInfoAdapter(Context context, ArrayList<String> cards) {
		this.context = context;
		this.cards = cards;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the list shows nothing.
		return this.cards == null ? 0 : this.cards.size();
	}

	/**
	 * Returns the card at the given position, or null when there is no card list.
	 */
	private String getCardAt(int position) {
		if (this.cards == null)
			return null;

		return this.cards.get(position);
	}

	@Override
	public Object getItem(int arg0) {
		return getCardAt(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final String cardNumber = getCardAt(position);
		view = LayoutInflater.from(this.context).inflate(R.layout.view_card_info_item, null);

		TextView tvCard = (TextView) view.findViewById(R.id.card_info);
		TextView removeCard = (TextView) view.findViewById(R.id.remove_card);
		tvCard.setText(cardNumber);

		// cardNumber is final, so the listener keeps this row's card. The context must be a
		// CardManageActivity, or the cast fails on click.
		removeCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CardManageActivity) context).confirmDeleteCard(cardNumber);
			}
		});

		return view;
	}

}
