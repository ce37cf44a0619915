/*
 * Lists the merchant's clerks. Tapping a clerk opens its detail screen, and the bottom bar opens
 * the add-clerk flow. UserList clerkList gathers pages returned by the server and, while more rows
 * remain, ends with a marker entry; tapping that entry fetches the next page instead. After each
 * response the gathered items are copied into the clerks list that backs ClerkInfoAdapter, and the
 * empty, loading and list views are shown or hidden to match.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.ClerkInfoAdapter;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.model.UserItem;
import com.unionpay.client.mpos.model.UserList;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * 店员管理的主界面
 */
public class ClerkManageActivity extends MPOSActivity implements View.OnClickListener {

	/**
	 * The list handed to the adapter. It is refilled in place from clerkList, so the adapter keeps
	 * the same reference.
	 */
	ArrayList<UserItem> clerks;
	protected View emptyView;
	protected View loadingView;
	ListView clerkListView;

	/**
	 * Paging state kept across requests: items, marker, update time and total count.
	 */
	UserList clerkList = null;
	protected SessionManager requestManager;
	private LinearLayout bottomLayout;

	private ClerkInfoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_clerk_manage);

		requestManager = SessionManager.getInstance();
		clerkList = UserList.create();
		emptyView = findViewById(R.id.layout_Empty);
		loadingView = findViewById(R.id.layout_Loading);

		clerks = new ArrayList<UserItem>();
		clerkListView = (ListView) findViewById(R.id.clerkList);
		clerkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap on the marker row fetches the next page rather than opening a detail
				// screen.
				if (clerkList.isMarkedAt(position)) {
					loadClerks();
				} else {
					UserItem item = (UserItem) adapter.getItem(position);
					
					Intent intent = new Intent(ClerkManageActivity.this, ClerkInfoDetailActivity.class);
					// These three extras are the keys ClerkInfoDetailActivity reads when it
					// starts.
					intent.putExtra("phone", item.getAddUsrid());
					intent.putExtra("name", item.getAddUsrNm());
					intent.putExtra("desc", item.getAddUsrRmk());
					ClerkManageActivity.this.context.startActivity(intent);
				}
			}
		});

		adapter = new ClerkInfoAdapter(context, clerks);
		clerkListView.setAdapter(adapter);
		
		bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
		bottomLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent intent = new Intent(ClerkManageActivity.this, AddClerk01Activity.class);
					startActivity(intent);
			}
		});
		loadClerks();
	}

	/**
	 * Fetches a page using the stored update time and merges it into clerkList. Nothing is sent
	 * while clerkList has no update time.
	 */
	protected final void loadClerks() {
		if (clerkList.getUpdateTime() != null) {
			Logger.debug("lastT=" + clerkList.getUpdateTime());
			requestManager.getUserId();

			// The update time returned with the previous page is the cursor for this request.
			String lastT = clerkList.getUpdateTime();
			NetworkRequest request = MposApi.getInstance()
					.queryRecentTrades(lastT)
					.setRequestId(16);
			requestManager.sendRequest(request, new ApiRequest(request.getRequestId(), this, new CodeCallback() {

				@Override
				public void codeSuccessRsp(int reqCode, Map<String, Object> resp) {
					UserList retList = UserList.parse(resp);
					ArrayList<UserItem> items = retList.getItems();

					if (items == null || items.size() == 0) {
						// The marker is removed before merging in both branches. A marker
						// therefore exists only at the end, and only when hasMore is true after
						// the merge.
						clerkList.removeMarked();
					} else {

						clerkList.removeMarked();
						int i = 0;
						
						for (i = 0; i < items.size(); i++) {
							clerkList.addItem(items.get(i));
						}

						clerkList.setUpdateTime(retList.getUpdateTime());
						// The total count only grows. For example, a stored 25 with a response of
						// 20 stays 25, while a response of 30 raises it to 30.
						if (retList.getTotalCount() > clerkList.getTotalCount()) {
							clerkList.setTotalCount(retList.getTotalCount());
						}

						boolean hasMore = clerkList.hasMore();
						// When more rows remain, a marker entry is appended; it serves as the
						// load-more row in the list.
						if (hasMore) {
							clerkList.appendMarker();
						}
					}

					ArrayList<UserItem> cList = clerkList.getItems();
					// An empty merged list shows the empty view and leaves the clerks list and
					// adapter as they were.
					if (cList.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						clerkListView.setVisibility(View.GONE);
						loadingView.setVisibility(View.GONE);
					} else {
						// The whole merged list is copied into the adapter's backing list, and the
						// adapter is then told to refresh.
						clerks.clear();
						clerks.addAll(cList);

						loadingView.setVisibility(View.GONE);
						clerkListView.setVisibility(View.VISIBLE);

						((BaseAdapter) clerkListView.getAdapter()).notifyDataSetChanged();
					}
				}

				@Override
				public void codeErrorRsp(int reqCode, Map<String, Object> resp) {
					// Errors show a dialog and leave the view visibility unchanged.
					String msg = TransactionUtils.getMsg(resp);
					showInfoDialog(msg);
				}

			}, this));
		}
	}

	/**
	 * The listener required by the interface does nothing; the bottom bar uses its own listener.
	 */
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onPause() {
		// The page name matches the one in onResume so the analytics start and end calls pair up.
		AnalyticsHelper.endPage(context, "UPMPage_ClerkManage");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_ClerkManage");
		super.onResume();
	}

}
