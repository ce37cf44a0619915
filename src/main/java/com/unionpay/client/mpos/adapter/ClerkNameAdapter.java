/*
 * Lists clerk names for choosing one and marks the chosen clerk with a right-hand icon. The caller
 * sets the choice through setSelectedName, and each getView compares it with the item's id. A
 * marked item shows only the load-more text instead.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.UserItem;

import java.util.ArrayList;

public final class ClerkNameAdapter extends BaseAdapter {

	ArrayList<UserItem> clerks = null;

	private Context context = null;

	private String selectedName;

	public ClerkNameAdapter(Context context, ArrayList<UserItem> clerks) {
		this.context = context;
		this.clerks = clerks;
	}

	/**
	 * Takes a value that is compared against getAddUsrid, not against the name. Rows change only
	 * when getView runs again, such as after notifyDataSetChanged.
	 */
	public void setSelectedName(String name) {
		this.selectedName = name;
	}

	@Override
	public int getCount() {
		return clerks == null ? 0 : clerks.size();
	}

	@Override
	public Object getItem(int position) {
		return clerks == null ? null : clerks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final UserItem clerk = (UserItem) getItem(position);
		view = LayoutInflater.from(this.context).inflate(R.layout.view_clerk_name_item, null);
		if (!clerk.isMarked()) {
			TextView clerktext = (TextView) view.findViewById(R.id.clerk_name);
			clerktext.setVisibility(View.VISIBLE);
			clerktext.setText(clerk.getAddUsrNm());

			TextView listitem_load_more_text = (TextView) view.findViewById(R.id.listitem_load_more_text);
			listitem_load_more_text.setVisibility(View.GONE);

			ImageView listitem_icon_right = (ImageView) view.findViewById(R.id.listitem_icon_right);
			// equals returns false for a null selectedName, so with no selection no row shows the
			// icon.
			if (clerk.getAddUsrid().equals(selectedName)) {
				listitem_icon_right.setVisibility(View.VISIBLE);
			} else {
				listitem_icon_right.setVisibility(View.GONE);
			}

		} else {
			TextView clerktext = (TextView) view.findViewById(R.id.clerk_name);
			// The name is still set below, but it stays hidden because the view is GONE.
			clerktext.setVisibility(View.GONE);

			TextView listitem_load_more_text = (TextView) view.findViewById(R.id.listitem_load_more_text);
			listitem_load_more_text.setVisibility(View.VISIBLE);

			clerktext.setText(clerk.getAddUsrNm());

			ImageView listitem_icon_right = (ImageView) view.findViewById(R.id.listitem_icon_right);
			listitem_icon_right.setVisibility(View.GONE);
		}

		return view;
	}
}
