/*
 * Shows a grid of e-cash actions backed by a list of ActivityResultHolder items. A tapped item
 * runs its callback if it has one and otherwise starts its stored intent. Both items added here
 * get a string resource, a drawable and an intent for CheckInActivity with the ELECTRONICCASH
 * type.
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
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

public class ECashActivity extends MPOSActivity {

	private IconTextAdapter eCashAdapter;
	private ArrayList<ActivityResultHolder> eCashItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecash);
		GridView ecashGridView = (GridView) findViewById(R.id.ecashGridView);
		eCashItems = new ArrayList<ActivityResultHolder>();
		// The adapter is given the same list that the items are added to later in this method.
		eCashAdapter = new IconTextAdapter(context, eCashItems);
		ecashGridView.setAdapter(eCashAdapter);
		ecashGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// A callback takes priority; the fallback intent comes from the adapter's item at
				// the same position, taken from the same list.
				ActivityResultHolder.ResultCallback callback = eCashItems.get(pos).getCallback();
				if (callback == null) {
					Intent intent = ((ActivityResultHolder) eCashAdapter.getItem(pos)).getIntent();
					context.startActivity(intent);
				} else {
					callback.execute();
				}
			}
		});
		// The label string goes through setResultCode and the icon drawable through
		// setRequestCode.
		ActivityResultHolder checkIn = new ActivityResultHolder();
		checkIn.setResultCode(R.string.ecash_checkin);
		checkIn.setRequestCode(R.drawable.icon_test);
		Intent intentCheckIn = new Intent(context, CheckInActivity.class);
		intentCheckIn.putExtra("type", TransactionUtils.TransactionType.ELECTRONICCASH);
		checkIn.setIntent(intentCheckIn);
		eCashItems.add(checkIn);
		ActivityResultHolder offline = new ActivityResultHolder();
		offline.setResultCode(R.string.ecash_offline);
		offline.setRequestCode(R.drawable.icon_test);
		Intent intentOffline = new Intent(context, CheckInActivity.class);
		intentOffline.putExtra("type", TransactionUtils.TransactionType.ELECTRONICCASH);
		offline.setIntent(intentOffline);
		eCashItems.add(offline);
	}
}
