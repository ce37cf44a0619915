/*
 * Shows one statistics record of success-trade totals for a target merchant, reusing the list,
 * loading and empty views set up by HistoryFragment. initList puts a MonthLogAdapter over dayStats
 * on the list, and loadData picks a query type, sends request 17 and toggles the loading, empty
 * and list views from the answer. setTargetMerchantId supplies the merchant id that both the type
 * choice and the query use.
 */
package com.unionpay.client.mpos.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.unionpay.client.mpos.adapter.MonthLogAdapter;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.ReportRecord;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class DayTransStatFragment extends HistoryFragment {
	/**
	 * Holds at most one record, because each successful response clears it before adding.
	 */
	ArrayList<ReportRecord> dayStats;
	private MonthLogAdapter statAdapter;
	
	private String targetMerchantId;

	/**
	 * Runs the superclass setup first, then replaces the list's adapter with one over dayStats.
	 */
	@Override
	protected final void initList() {
		super.initList();
		dayStats = new ArrayList<ReportRecord>();
		statAdapter = new MonthLogAdapter(context, dayStats);
		listView.setAdapter(statAdapter);
	}

	public final void setTargetMerchantId(String aTargetMerchantId) {
		this.targetMerchantId = aTargetMerchantId;
	}

	@Override
	public final void loadData() {
		loadingView.setVisibility(View.VISIBLE);
		
		// Examples: usrLvl "2" gives type "1"; another level with a target equal to the user id
		// gives "2"; a different target gives "1". With no target set, TextUtils.equals with null
		// is false unless the user id is also null, so the type is "1".
		String type = null;
		if (SessionManager.getInstance().getString("usrLvl").equals("2")
				|| !TextUtils.equals(userSession.getUserId(), targetMerchantId)) {
			type = "1";
		} else {
			type = "2";
		}

		userSession.getUserId();
		NetworkRequest request = MposApi.getInstance().queryTradeByType(targetMerchantId, type).setRequestId(17);

		userSession.sendRequest(request, new ApiRequest(request.getRequestId(),
				sender, new CodeCallback() {

					@Override
					public void codeErrorRsp(int code, Map<String, Object> data) {
						// An error only hides the loading view; the empty and list views keep
						// their previous visibility.
						loadingView.setVisibility(View.GONE);
						MPOSActivity activity = (MPOSActivity) getActivity();
						if (activity != null) {
							activity.codeErrorRsp(code, data);
						}
					}

					@Override
					public void codeSuccessRsp(int code, Map<String, Object> data) {
						try {
							ReportRecord aRecord = new ReportRecord();
							aRecord.setLabel(StringUtils
									.toDisplay(StringUtils
											.formatAmnt((String) data
													.get("allAddAmnt"))));

							aRecord.setCode(StringUtils
									.toDisplay(StringUtils
											.formatAmt((String) data
													.get("allAddAmt"))));

							aRecord.setTime(StringUtils
									.toDisplay(StringUtils
											.formatAmnt((String) data
													.get("allDeAmnt"))));

							aRecord.setTotal(StringUtils
									.toDisplay(StringUtils
											.formatAmt((String) data
													.get("allDeAmt"))));

							// The list is cleared after the four totals are formatted, and the
							// record is added only when statList is a JSONArray, so a response
							// with totals but no such list ends up on the empty view.
							dayStats.clear();

							Object obj = data
									.get("statList");
							if (obj != null && !obj.equals("")) {
								if (obj instanceof JSONArray) {
									aRecord.setItems((JSONArray) obj);
									dayStats.add(aRecord);
								}
							}
						} catch (Exception e) {
							// Any failure while building the record leaves the list empty, so the
							// empty view is shown.
							dayStats.clear();
						}
						
						if (dayStats.size() == 0) {
							emptyView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
							loadingView.setVisibility(View.GONE);
						} else {
							// The empty view is made INVISIBLE here but GONE views are used
							// elsewhere; the adapter notified is the statAdapter installed by
							// initList.
							emptyView.setVisibility(View.INVISIBLE);
							loadingView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
						}
					}
				}, sender));

	}
}
