/*
 * Shows the current user's monthly trade statistics as a list of BatchData rows. loadData sends
 * queryTradeType for the session user with type "1" and request id 8. On success, parseStats turns
 * the response's statList array into BatchData objects, which are appended to stats and shown
 * either in the list or through the empty view. On error, the loading view is hidden and the
 * response is passed to the host MPOSActivity.
 */
package com.unionpay.client.mpos.fragment;

import android.view.View;

import com.unionpay.client.mpos.adapter.MonthLogAdapter2;
import com.unionpay.client.mpos.model.BatchData;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthFragment extends HistoryFragment {
	/**
	 * This list is shared with the adapter that initList creates.
	 */
	ArrayList<BatchData> stats;
	MonthLogAdapter2 adapter;

	@Override
	protected final void initList() {
		super.initList();

		stats = new ArrayList<BatchData>();
		adapter = new MonthLogAdapter2(context, stats);
		listView.setAdapter(adapter);
	}

	@Override
	protected final void loadData() {
		String month = StringUtils.getCurrentMonth();
		Logger.debug("month=" + month);
		String userId = userSession.getUserId();
		// The type is fixed at "1" here, whereas MonthTransStatFragment works it out from the user
		// level and the target id.
		String usrtype = "1";
		String tradeTime = StringUtils.getCurrentMonth(); 
		NetworkRequest request = MposApi.getInstance().queryTradeType(userId,usrtype).setRequestId(8);
		userSession.sendRequest(request,	new ApiRequest(request.getRequestId(), sender, new CodeCallback() {
			/**
			 * 查询月账单 对账成功
			 */
			 @Override
			 public final void codeSuccessRsp(int requestId, Map<String, Object> resMapData) {
				 //导入数据
				 ArrayList<BatchData> statlist = parseStats(resMapData);
				 // A null result from parsing leaves stats as it was. Parsed rows are appended
				 // rather than replacing existing ones; MonthTransStatFragment clears the list
				 // first.
				 if (statlist != null) {
					 stats.addAll(statlist);
				 }
				// This branch only runs when no row was loaded at all. The else branch does not
				// touch emptyView.
				if (stats.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				} else {
					loadingView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// The adapter gets the list again and is re-attached, which makes the list
					// view redraw from the first row.
					adapter.setItems(stats);
					listView.setAdapter(adapter);
				}
			}

			@Override
			public final void codeErrorRsp(int requestId, Map<String, Object> resMapData) {
				loadingView.setVisibility(View.GONE);
				// getActivity returns null when the fragment is no longer attached by the time the
				// response arrives. The cast assumes the host is an MPOSActivity.
				MPOSActivity activity = (MPOSActivity) getActivity();
				if (activity != null) {
					activity.codeErrorRsp(requestId, resMapData);
				}
			}
		},sender));
	}

	/**
	 * Returns null when statList is an empty string, is missing, or is not a JSONArray: a missing
	 * key makes the equals call throw, and the catch turns that into null. If an entry fails
	 * partway through, the rows parsed so far are returned, because statlist is already assigned
	 * when the loop runs.
	 */
	static ArrayList<BatchData> parseStats(Map<String, Object> resMapData) {
		int iSize = 0;
		ArrayList<BatchData> statlist = null;
	    try {
	    	if (!resMapData.get("statList").equals("")) {
		    	JSONArray jsonstatlist = (JSONArray) resMapData.get("statList");
			    if (jsonstatlist != null) {
					// This empty loop only leaves iSize equal to the array length. For example,
					// three entries give iSize 3, so the capacity and the loop bound below are
					// both 3.
					for (iSize = 0; iSize < jsonstatlist.length(); iSize++) {}
		       		statlist = new ArrayList<BatchData>(iSize);
		       		for (int k = 0; k < iSize; k++) {
		       			statlist.add(parseStat(jsonstatlist.getJSONObject(k)));
		       		}
		    	}  		
	    	}
	    } catch (Exception e) {
		}		
		return statlist;
	}	
	
    /**
     * The month is read with optString, so a missing month becomes an empty batch number. The four
     * arrays are set in order, and the first missing one stops the rest. For example, if transType
     * is absent, only the summary list is set, but the BatchData object is still returned.
     */
    private static BatchData parseStat(JSONObject jsonObj) {
		BatchData	  stat;	    
    	stat = new BatchData();
    	//月份
		stat.setBatchNo(jsonObj.optString("month"));

		try {
			stat.setSummaryList(jsonObj.getJSONArray("AppId"));
			stat.setDebitList((JSONArray)jsonObj.getJSONArray("transType"));
			stat.setCreditList(jsonObj.getJSONArray("monAmt"));
			stat.setRefundList(jsonObj.getJSONArray("monAmnt"));				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stat;		    	   
	}

	@Override
	public void onPause() {
    	// endPage and startPage use the same page name, so each visit counts as one page view.
    	AnalyticsHelper.endPage(context, "UPMPage_AccountBook_History");
		super.onPause();
	}

	@Override
	public void onResume() {
    	AnalyticsHelper.startPage(context, "UPMPage_AccountBook_History");
		super.onResume();
	}
}
