/*
 * Builds the "服务" tab: a grid of three icon-and-label entries, plus a Cordova web view that loads
 * the service page. The click handler maps grid positions 0 to 2 to trade stats, clerk management
 * and the merchant information web page. The entries are added in that same order, so the item
 * order and the switch cases must change together.
 */
package com.unionpay.client.mpos.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.activity.ClerkManageActivity;
import com.unionpay.client.mpos.activity.TransStatActivity;
import com.unionpay.client.mpos.adapter.IconTextAdapter;
import com.unionpay.client.mpos.model.ActivityResultHolder;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.cordova.MPOSCordovaView;

import java.util.ArrayList;

public class ShopFragment extends BaseFragment {
	private GridView gridView = null;
	/**
	 * Each entry's result code holds the label string resource and its request code holds the icon
	 * drawable resource.
	 */
	private ArrayList<ActivityResultHolder> items;
	private IconTextAdapter adapter;
	private MPOSCordovaView webView;

	@Override
	public final String getTitle() {
		return "服务";
	}

	@Override
	protected final void setupContent(RelativeLayout parent) {
		View view = layoutInflater.inflate(R.layout.tab_shop_content, parent);

		gridView = (GridView) view.findViewById(R.id.gridView);
		items = new ArrayList<ActivityResultHolder>();
		adapter = new IconTextAdapter(context, items);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// Positions follow the order in which the items are added below; any other
				// position is ignored.
				switch (position) {
				case 0:
					intent = new Intent(context,
							TransStatActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(context,ClerkManageActivity.class);
					startActivity(intent);					
					break;
				case 2:
					intent = new Intent(context,MPOSCordovaActivity.class);
					intent.putExtra("initUrl", MposApi.getInstance().getPageUrl("Service/information.html"));
					intent.putExtra("initCordovaTitle", "商户信息");
					startActivity(intent);	
					break;
				default:
					break;
				}
			}
		});

		// The adding order here sets each entry's grid position, which must match the cases in the
		// click switch.
		ActivityResultHolder holder = new ActivityResultHolder();
		holder.setResultCode(R.string.trans_stat_main);
		holder.setRequestCode(R.drawable.icon_trans_all);
		items.add(holder);

		holder = new ActivityResultHolder();
		holder.setResultCode(R.string.clerk_manage_main);
		holder.setRequestCode(R.drawable.icon_clerk_manage);
		items.add(holder);

		holder = new ActivityResultHolder();
		holder.setResultCode(R.string.shop_main);
		holder.setRequestCode(R.drawable.icon_mcnt_info);
		items.add(holder);

		// The cast assumes the kLineView element is an MPOSCordovaView. It then loads the service
		// page URL resolved by MposApi.
		this.webView = (MPOSCordovaView)view.findViewById(R.id.kLineView);
		webView.loadUrl(MposApi.getInstance().getPageUrl("Service/service.html"));
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.endPage(context, "UPMPage_Service");
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.startPage(context, "UPMPage_Service");
	}
}
