/*
 * Shows today's transaction records in a pull-to-refresh list with load-more paging. Each page
 * request passes a cursor: the time of the last record shown, or the end of today when the list is
 * empty. Pulling to refresh clears the list so the next request starts over. Pages for request id
 * 7 are added to records, which backs ReverseLogAdapter. Both indicators are ended on a page
 * success and in the error, HTTP-failure and timeout callbacks.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.ReverseLogAdapter;
import com.unionpay.client.mpos.adapter.TransactionLogAdapter;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.QkItem;
import com.unionpay.client.mpos.model.QkList;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshBase;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DepositTodayListActivity extends MPOSActivity implements
		TransactionLogAdapter.ItemActionListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private ArrayList<QkItem> records;
	private PullToRefreshListView pullToRefreshList;
	private ListView listView;

	private ReverseLogAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_deposit_today_list);
		
		updateTitle("当日流水");
		pullToRefreshList = (PullToRefreshListView) findViewById(R.id.todaylist);
		pullToRefreshList.setPullLoadEnabled(true);
		pullToRefreshList.initialize();
		pullToRefreshList.setOnRefreshListener(this);
		listView = (ListView) pullToRefreshList.getRefreshableView();
		records = new ArrayList<QkItem>();
		adapter = new ReverseLogAdapter(this, records);
		listView.setAdapter(adapter);

		loadRecords();
	}

	/**
	 * With an empty list, the cursor is the current date plus " 24:00:00", covering all of today.
	 * Otherwise it is the last record's transTime. For example, if the last record shown is at
	 * 10:15:00, the next page is requested from that time.
	 */
	private void loadRecords() {
		String lastReqDt = "";
		if (records == null || records.size() == 0) {
			lastReqDt = StringUtils.getCurrentDate() + " 24:00:00";
		} else {
			lastReqDt = records.get(records.size() - 1).getTransTime();
		}
		NetworkRequest request = MposApi.getInstance()
				.queryTradeRecordPage(lastReqDt)
				.setRequestId(7);
		// The activity itself acts as the context and the callbacks for this request, so results
		// arrive in the overrides below.
		sendHttpRequest(request, new ApiRequest(request.getRequestId(), this,
				this, this, this));
	}

	@Override
	public void onItemAction(int position) {
	}

	@Override
	public void onLoadMore() {
		
		loadRecords();
	}

	@Override
	public void codeErrorRsp(int reqCode, Map<String, Object> resp) {
		
		super.codeErrorRsp(reqCode, resp);
		// Both indicators are completed because a failure can follow either a pull-to-refresh or a
		// load-more.
		pullToRefreshList.onRefreshComplete();
		pullToRefreshList.onLoadComplete();
	}

	@Override
	public void codeSuccessRsp(int reqCode, Map<String, Object> resp) {
		dismissDialog();

		if (resp != null) {
			switch (reqCode) {
			// Only request id 7 is handled; other ids just dismiss the dialog.
			case 7: {
				List<QkItem> result = null;
				QkList recordsPage = null;
				if (resp != null) {
					recordsPage = QkList.parse(resp);
				}
				if (recordsPage != null) {
					result = recordsPage.getItems();
				}
				// The new page goes after the existing records, so the last entry stays the cursor
				// for the next loadRecords call.
				records.addAll(result);
				adapter.notifyDataSetChanged();
				pullToRefreshList.onRefreshComplete();
				pullToRefreshList.onLoadComplete();
			}
			}
		}
	}

	@Override
	public void httpErrorHappened(int reqCode, VolleyError error) {
		super.httpErrorHappened(reqCode, error);
		pullToRefreshList.onRefreshComplete();
		pullToRefreshList.onLoadComplete();
	}

	@Override
	public void timeoutResponse(int reqCode) {
		super.timeoutResponse(reqCode);
		pullToRefreshList.onRefreshComplete();
		pullToRefreshList.onLoadComplete();
	}

	@Override
	public void onRefresh() {

		if (records != null) {
			// Clearing first makes loadRecords fall back to the end-of-today cursor.
			records.clear();
		}
		loadRecords();
	}
	
	@Override
	protected void onPause() {
		// The analytics call runs before the super call and uses the same page name as onResume,
		// so the start and end calls pair up.
		AnalyticsHelper.endPage(context, "UPMPage_Withdraw_Daliy");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_Withdraw_Daliy");
		super.onResume();
	}

}
