/*
 * Shows a list of VerifyItem as rows of h9_verify_item, setting each row's icon, title and detail
 * from the item's resource ids. A null list counts as zero rows, and each row's position is also
 * its id.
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
import com.unionpay.client.mpos.model.VerifyItem;

import java.util.ArrayList;

/**
 * Rows of the verification list (h9_verify_item).
 */
public final class VerifyItemAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<VerifyItem> items;

	public VerifyItemAdapter(Context context, ArrayList<VerifyItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Returning 0 for a null list makes the list show no rows; getItem and getView index the
		// list directly and depend on positions staying below this count.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A row is inflated only when no recycled view is given; icon, title and detail are set on
		// every call, so a reused row never keeps an earlier item's content.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.h9_verify_item, parent, false);
		}
		VerifyItem item = items.get(position);
		((ImageView) view.findViewById(R.id.h9_verify_icon)).setImageResource(item.getIconResId());
		((TextView) view.findViewById(R.id.h9_verify_title)).setText(item.getTitleResId());
		((TextView) view.findViewById(R.id.h9_verify_detail)).setText(item.getDetailResId());
		return view;
	}
}
