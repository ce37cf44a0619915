/*
 * Binds ActivityResultHolder items to icon-and-text cells. The holder's request code is used as
 * the drawable resource id, and its result code is used for the label. Rows are recycled through a
 * ViewHolder stored in each view's tag.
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
import com.unionpay.client.mpos.model.ActivityResultHolder;

import java.util.ArrayList;

public final class IconTextAdapter extends BaseAdapter {

	private ArrayList<ActivityResultHolder> items;
	private Context context;

	public IconTextAdapter(Context context, ArrayList<ActivityResultHolder> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Unlike the other adapters, there is no null check here, so items must be non-null before
		// the list asks for a count.
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityResultHolder item = items.get(position);

		ViewHolder holder = null;
		// findViewById runs only when a new cell is inflated; reused cells get their views back
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.cell, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
			holder.text = (TextView) convertView.findViewById(R.id.ItemText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.icon.setImageResource(item.getRequestCode());
		holder.text.setText(item.getResultCode());

		return convertView;
	}

	private final class ViewHolder {
		public ImageView icon;
		public TextView text;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
