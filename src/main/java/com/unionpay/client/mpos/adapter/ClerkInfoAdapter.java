/*
 * Shows clerk UserItem records as list rows and builds every row from scratch. Each item's marked
 * flag chooses between two states of the same inflated layout. An unmarked clerk shows its id,
 * name and remark with a right icon. A marked item hides those and shows only the
 * listitem_load_more_text. A null list gives zero rows and a null item.
 */
package com.unionpay.client.mpos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.UserItem;

import java.util.ArrayList;

public final class ClerkInfoAdapter extends BaseAdapter {

	ArrayList<UserItem> clerks = null;

	private Context context = null;

	public ClerkInfoAdapter(Context context, ArrayList<UserItem> clerks) {
		this.context = context;
		this.clerks = clerks;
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
		view = LayoutInflater.from(this.context).inflate(R.layout.view_clerk_info_item, null);
		// Unmarked: the details and icon become visible. The load-more container stays visible
		// with its text INVISIBLE, which keeps its space in the layout but draws nothing.
		if (!clerk.isMarked()) {
			LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.listitem_left_info);
			linearlayout.setVisibility(View.VISIBLE);

			ImageView listitem_icon_right = (ImageView) view.findViewById(R.id.listitem_icon_right);
			listitem_icon_right.setVisibility(View.VISIBLE);

			RelativeLayout linearlayout_right = (RelativeLayout) view.findViewById(R.id.listitem_load_more);
			linearlayout_right.setVisibility(View.VISIBLE);

			TextView listitem_load_more_text = (TextView) view.findViewById(R.id.listitem_load_more_text);
			listitem_load_more_text.setVisibility(View.INVISIBLE);

			TextView clerkPhone = (TextView) view.findViewById(R.id.clerk_phone);
			// The id goes into the clerk_phone field, while the name and remark get fixed label
			// prefixes.
			clerkPhone.setText(clerk.getAddUsrid());
			TextView clerkName = (TextView) view.findViewById(R.id.clerk_name);
			clerkName.setText("姓名: " + clerk.getAddUsrNm());
			TextView clerkDesc = (TextView) view.findViewById(R.id.clerk_desc);
			clerkDesc.setText("备注: " + clerk.getAddUsrRmk());
		} else {
			// Marked: the details and icon are GONE and take no space, so the row shrinks to the
			// visible load-more text.
			LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.listitem_left_info);
			linearlayout.setVisibility(View.GONE);
			ImageView listitem_icon_right = (ImageView) view.findViewById(R.id.listitem_icon_right);
			listitem_icon_right.setVisibility(View.GONE);

			RelativeLayout linearlayout_right = (RelativeLayout) view.findViewById(R.id.listitem_load_more);
			linearlayout_right.setVisibility(View.VISIBLE);
			TextView listitem_load_more_text = (TextView) view.findViewById(R.id.listitem_load_more_text);
			listitem_load_more_text.setVisibility(View.VISIBLE);

		}

		return view;
	}

}
