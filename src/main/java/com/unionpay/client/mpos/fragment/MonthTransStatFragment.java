/*
 * Shows monthly trade statistics for the merchant id given through setTargetMerchantId rather than
 * always for the session user. loadData shows the loading view, picks the user type from the
 * session's usrLvl and whether the target is the session user, then sends queryTradeType. On
 * success, old rows are cleared and replaced with the parsed statList, and the view switches
 * between the list and the empty view. Parsing keeps the entries read before any failure.
 */
package com.unionpay.client.mpos.fragment;

import android.view.View;

import com.unionpay.client.mpos.adapter.MonthLogAdapter2;
import com.unionpay.client.mpos.model.BatchData;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monthly trade stats for the id given through setTargetMerchantId, queried with request id 18.
 */
public class MonthTransStatFragment extends HistoryFragment {
	ArrayList<BatchData> stats;
	MonthLogAdapter2 adapter;
	/**
	 * loadData reads this field, and HistoryFragment calls loadData from onCreateView, so it must
	 * be set before the view is created.
	 */
	private String targetMerchantId;
	
	@Override
	protected final void initList() {
		super.initList();

		stats = new ArrayList<BatchData>();
		adapter = new MonthLogAdapter2(context, stats);
		listView.setAdapter(adapter);
	}

	public final void setTargetMerchantId(String targetMerchantId) {
		this.targetMerchantId = targetMerchantId;
	}
	
	@Override
	public final void loadData() {
		String month = StringUtils.getCurrentMonth();
		Logger.debug("month=" + month);
		// The loading view is shown before the request goes out; both callbacks hide it again.
		this.loadingView.setVisibility(View.VISIBLE);
		// "2" is used only when the session user level is not "2" and the target id equals the
		// session user. For example, level "1" looking at its own id sends "2", while looking at
		// another merchant's id sends "1".
		String usrtype = "2";
		String usrLevel = SessionManager.getInstance().getString("usrLvl"); 
		if (usrLevel.equals("2")||!this.userSession.getUserId().equals(this.targetMerchantId)) {
			usrtype = "1";		
		}
		String userId = userSession.getUserId();
		String tradeTime = StringUtils.getCurrentMonth();
		// The query targets targetMerchantId, not the session user whose id was read just above.
		userId = this.targetMerchantId;
		// Request id 18 tells this query apart from MonthFragment's request 8.
		NetworkRequest request = MposApi.getInstance().queryTradeType(userId,usrtype).setRequestId(18);
		userSession.sendRequest(request,	new ApiRequest(request.getRequestId(), sender, new CodeCallback() {
			/**
			 * 查询月账单 对账成功
			 */
			 @Override
			 public final void codeSuccessRsp(int requestId, Map<String, Object> resMapData) {
				 //导入数据
				 ArrayList<BatchData> statlist = parseStats(resMapData);
				 // Clearing first means a repeated load replaces the rows instead of adding
				 // duplicates.
				 stats.clear();
				 if (statlist != null) {
					  stats.addAll(statlist);
				 }
				if (stats.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				} else {
					// The empty view is hidden in case an earlier load showed it. INVISIBLE keeps
					// its space in the layout, whereas GONE would remove it.
					emptyView.setVisibility(View.INVISIBLE);
					loadingView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter.setItems(stats);
					listView.setAdapter(adapter);
				}
			}

			@Override
			public final void codeErrorRsp(int requestId,	Map<String, Object> resMapData) {
				// Same error path as MonthFragment: hide loading, then pass the response to the
				// host activity if the fragment is still attached.
				loadingView.setVisibility(View.GONE);
				MPOSActivity activity = (MPOSActivity) getActivity();
				if (activity != null) {
					activity.codeErrorRsp(requestId, resMapData);
				}
			}

		},sender));
	}

    /**
     * Returns null when statList is missing or is not a JSONArray, for example an empty string,
     * since the failed cast is caught. For example, three entries where the second is not an
     * object give a list holding only the first entry.
     */
    static ArrayList<BatchData> parseStats(Map<String, Object> resMapData) {

    	JSONArray jsonstatlist;
    	ArrayList<BatchData> statlist;
		try {
			jsonstatlist = (JSONArray) resMapData.get("statList");
			if (jsonstatlist == null) {
		    	return null;
		    }
			
			statlist = new ArrayList<BatchData>(jsonstatlist.length());
		} catch (Exception e) {
			return null;
		}

		// 解析出错时返回已解析的部分
		try {
	        for (int i = 0; i < jsonstatlist.length(); i++) {
				statlist.add(parseStat(jsonstatlist.getJSONObject(i)));
			}
		} catch (Exception e) {
			return statlist;
		}

        return statlist;
	}

    /**
     * Works like MonthFragment.parseStat: a missing month gives an empty batch number, and the
     * first missing array leaves the later ones unset.
     */
    private static BatchData parseStat(JSONObject jsonObject) {
		BatchData	  stat;	    
    	stat = new BatchData();

    	//月份
		stat.setBatchNo(jsonObject.optString("month"));

		try {
			stat.setSummaryList(jsonObject.getJSONArray("AppId"));
			stat.setDebitList((JSONArray)jsonObject.getJSONArray("transType"));
			stat.setCreditList(jsonObject.getJSONArray("monAmt"));
			stat.setRefundList(jsonObject.getJSONArray("monAmnt"));				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stat;		    	   
	}
}
