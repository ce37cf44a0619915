/*
 * Shows a grid of extra functions, each entry an ActivityResultHolder carrying a label string id,
 * an icon drawable id and either an Intent or a callback. A tap looks up the holder at the tapped
 * position and runs its callback if it has one, otherwise starts its Intent. onCreate builds two
 * entries: one opens Reverse01Activity, the other asks the shared ActionDispatcher to query the
 * balance for this activity.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.IconTextAdapter;
import com.unionpay.client.mpos.model.ActivityResultHolder;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

public class OtherActivity extends MPOSActivity {

	IconTextAdapter gridAdapter;
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other);

		// Holders are appended to this list after it is handed to the adapter, all before onCreate
		// returns.
		final ArrayList<ActivityResultHolder> gridList = new ArrayList<ActivityResultHolder>();
		gridAdapter = new IconTextAdapter(context, gridList);
		gridView = (GridView) findViewById(R.id.other_gridview);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityResultHolder.ResultCallback callback = ((ActivityResultHolder) gridAdapter
						.getItem(position)).getCallback();
				// The callback wins over the Intent, so an entry that has both only runs the
				// callback.
				if (callback != null) {
					callback.execute();
				} else {
					Intent intent = ((ActivityResultHolder) gridAdapter.getItem(position)).getIntent();
					context.startActivity(intent);
				}
			}

		});

		// 撤销
		final ActivityResultHolder arch1 = new ActivityResultHolder();
		// The result code carries the label's string resource id and the request code carries the
		// icon's drawable id.
		arch1.setResultCode(R.string.reverse);
		arch1.setRequestCode(R.drawable.icon_other_cx);
		// No "type" extra is set, so Reverse01Activity falls back to TransactionType.REVOCATION.
		arch1.setIntent(new Intent(context, Reverse01Activity.class));
		gridList.add(arch1);

		// 查询余额
		final ActivityResultHolder arch2 = new ActivityResultHolder();
		arch2.setResultCode(R.string.balanceEnquire);
		arch2.setRequestCode(R.drawable.icon_other_inquiry);
		arch2.setCallback(new ActivityResultHolder.ResultCallback() {
			@Override
			public void execute() {
				// The dispatcher is fetched only when the entry is tapped, with null as its second
				// argument.
				ActionDispatcher mActionDispatcher = ActionDispatcher
						.getInstance(context, null);
				mActionDispatcher.queryBalance(OtherActivity.this);
			}
		});
		gridList.add(arch2);
	}

}
