/*
 * A grid menu screen for the FNT features, built as an MPOSActivity despite its package. onCreate
 * sets the layout, attaches an IconTextAdapter over menuItems and registers the click handler,
 * then adds five entries. Each entry holds a label string, an icon drawable and a target Intent. A
 * click runs the item's callback if it has one; otherwise it first requires a logged-in session
 * and a set check flag, redirecting to login or merchant attach, before starting the item's
 * Intent.
 */
package com.unionpay.client.mpos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.AttachMchntActivity;
import com.unionpay.client.mpos.activity.CardManageActivity;
import com.unionpay.client.mpos.activity.FNTAccountActivity;
import com.unionpay.client.mpos.activity.FNTInputAmtActivity;
import com.unionpay.client.mpos.activity.FNTPayActivity;
import com.unionpay.client.mpos.activity.LoginActivity;
import com.unionpay.client.mpos.adapter.IconTextAdapter;
import com.unionpay.client.mpos.model.ActivityResultHolder;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;

public class FNTMainFragment extends MPOSActivity {
	private IconTextAdapter gridAdapter;
	private ArrayList<ActivityResultHolder> menuItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main_content);
		GridView gridview = (GridView) findViewById(R.id.gridView);
		menuItems = new ArrayList<ActivityResultHolder>();
		// context is inherited from MPOSActivity; the adapter gets the same list that the entries
		// are added to below.
		gridAdapter = new IconTextAdapter(context, menuItems);
		gridview.setAdapter(gridAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				ActivityResultHolder item = menuItems.get(position);
				ActivityResultHolder.ResultCallback callback = item.getCallback();
				// None of the entries built here sets a callback, so every click shown here goes
				// through the session checks and the Intent.
				if(callback == null) {
					// Login is checked before the flag, so a logged-out user always goes to
					// LoginActivity first, even when the flag is missing.
					if (!SessionManager.getInstance().isLoggedIn()) {
						Intent intent = new Intent(context,LoginActivity.class);
						context.startActivity(intent);
						return;
					}else if(!SessionManager.getInstance().isCheckFlagSet()){
						Intent intent = new Intent(context,AttachMchntActivity.class);
						context.startActivity(intent);
						return;
					}
					// Re-reads the item through the adapter at the same position before taking its
					// Intent.
					item = (ActivityResultHolder) gridAdapter.getItem(position);
					Intent intent = item.getIntent();
					context.startActivity(intent);
					
				} else {
					callback.execute();
				}
			}
		});
		
		ActivityResultHolder itemFNT = new ActivityResultHolder();
		// The label string resource is stored through setResultCode and the icon drawable through
		// setRequestCode.
		itemFNT.setResultCode(R.string.fnt_pay);
		itemFNT.setRequestCode(R.drawable.icon_main_pay);
		itemFNT.setIntent(new Intent(context,FNTPayActivity.class));
		menuItems.add(itemFNT);
		
		ActivityResultHolder itemRecharge = new ActivityResultHolder();
		itemRecharge.setResultCode(R.string.fnt_recharge);
		itemRecharge.setRequestCode(R.drawable.icon_main_recharge);
		Intent intent = new Intent(context,FNTInputAmtActivity.class);
		// The recharge entry reuses FNTInputAmtActivity and selects recharge through the "type"
		// extra.
		intent.putExtra("type", TransactionUtils.TransactionType.RECHARGE);
		itemRecharge.setIntent(intent);
		menuItems.add(itemRecharge);
		
		ActivityResultHolder itemFNTAccount = new ActivityResultHolder();
		itemFNTAccount.setResultCode(R.string.fnt_account);
		itemFNTAccount.setRequestCode(R.drawable.icon_main_account_fnt);
		itemFNTAccount.setIntent(new Intent(context,FNTAccountActivity.class));
		menuItems.add(itemFNTAccount);
		
		ActivityResultHolder itemFNTCard = new ActivityResultHolder();
		itemFNTCard.setResultCode(R.string.fnt_card_manage);
		itemFNTCard.setRequestCode(R.drawable.icon_main_card_manage);
		itemFNTCard.setIntent(new Intent(context, CardManageActivity.class));
		menuItems.add(itemFNTCard);
		
		ActivityResultHolder itemFNTmerchant = new ActivityResultHolder();
		itemFNTmerchant.setResultCode(R.string.label_mcntinfo);
		itemFNTmerchant.setRequestCode(R.drawable.icon_main_mcnt_info);
		itemFNTmerchant.setIntent(new Intent(context, FNTMchntInfoFragment.class));
		menuItems.add(itemFNTmerchant);
	}
	
	@Override
	protected void onPause() {
		// Matches the start call in onResume so the analytics page "UPMPage_FNT" is closed before
		// the activity pauses.
		AnalyticsHelper.endPage(context, "UPMPage_FNT");
		super.onPause();
	}

	@Override
	public void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_FNT");
		super.onResume();
	}
}
