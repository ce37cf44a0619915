/*
 * Loads the merchant's details from the server once, when the screen is created, and shows them as
 * title/content rows in a list. onCreate builds an empty item list, binds it to a
 * MerchantInfoAdapter, opens a progress dialog and sends request 1007 with this activity as the
 * callback target. On success, codeSuccessRsp adds five plain fields and one combined
 * limits-and-fees row to that shared list, refreshes the adapter and closes the dialog. Errors are
 * left to MPOSActivity's handling.
 */
package com.unionpay.client.mpos.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.MerchantInfoAdapter;
import com.unionpay.client.mpos.adapter.MerchantInfoAdapter.InfoItem;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

public class FNTMchntInfoFragment extends MPOSActivity {
	private ListView listView;
	private ArrayList<InfoItem> items;
	private MerchantInfoAdapter adapter;	
	
	/**
	 * Null content becomes an empty string, so every row built here carries non-null content.
	 */
	private static InfoItem makeInfoItem(String title, String content) {
		InfoItem info = new InfoItem();
		info.title = title;
		if (content == null) {
			content = "";
		}
		info.content = content;
		return info;
	}
	
	/** 
	 * 	response
	 * 	[商户号] mchntCode [商户名称] mchntNm 
	 * 	[法人] corpName [证件号] corpIDCard [地址 商户详细地址] mchntAddr
	 * **/ 
	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> response) {
		// Rows are collected locally and added to items in one step, so the adapter is notified
		// once for all six.
		ArrayList<InfoItem> itemList = new ArrayList<InfoItem>();

		itemList.add(makeInfoItem("商户编号", (String)response.get("mchntCode")));
		itemList.add(makeInfoItem("商户名称", (String)response.get("mchntNm")));
		itemList.add(makeInfoItem("法人姓名", (String)response.get("corpName")));
		itemList.add(makeInfoItem("身份证号", (String)response.get("corpIDCard")));
		itemList.add(makeInfoItem("营业地址", (String)response.get("mchntAddr")));
		// The daily count is shown as received; the three money values go through
		// formatAmountValue first.
		String PreDayLmt = (String) response.get("PreDayLmt");
		String PrepaidLmt = StringUtils.formatAmountValue((String) response.get("PrepaidLmt"));
		String RealPayFee = StringUtils.formatAmountValue((String) response.get("RealPayFee"));
		String PrepaidFee = StringUtils.formatAmountValue((String) response.get("PrepaidFee"));
		// Each line ends with a <br> tag, the last one included, so the content holds markup line
		// breaks rather than newlines.
		StringBuffer sb = new StringBuffer();
		sb.append("每日充值笔数上限: "+PreDayLmt+"笔").append("<br>");
		sb.append("单笔充值金额下限: "+PrepaidLmt).append("<br>");
		sb.append("实时代付交易手续费:"+RealPayFee+"/笔").append("<br>");
		sb.append("额度充值交易手续费:"+PrepaidFee+"/笔").append("<br>");
		
		itemList.add(makeInfoItem("充值额度", sb.toString()));
		// items is the same list handed to the adapter in onCreate, so adding here and then
		// calling notifyDataSetChanged is enough to update the list view.
		items.addAll(itemList);
		adapter.notifyDataSetChanged();		
		// Closes the progress dialog opened in onCreate.
		dismissDialog();
	}
	
	@Override
	public void codeErrorRsp(int requestId, Map<String, Object> response) {
		super.codeErrorRsp(requestId, response);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mcntinfo);
		
        // The list and adapter must exist before the request is sent, because codeSuccessRsp
        // writes into both.
        listView = (ListView) findViewById(R.id.mcntLayout);
		items = new ArrayList<InfoItem>();
		adapter = new MerchantInfoAdapter(context, items);		
		listView.setAdapter(adapter);
		
		//底部的说明栏不需要显示
		View descLayout = findViewById(R.id.layout_bottom);
		descLayout.setVisibility(View.GONE);
		showProgressDialog("获取商户信息");
		
		// The request is tagged 1007, and the ApiRequest carries that id together with this
		// activity as the receiver of the response.
		NetworkRequest request = MposApi.getInstance().queryBusinessType("01").setRequestId(1007).setTimeout();
		ApiRequest req = new ApiRequest(request.getRequestId(), this);
		sendHttpRequest(request, req);
	}
	
	@Override
	protected void onPause() {
    	// endPage here and startPage in onResume use the same page name, so each visit is tracked
    	// as one page view.
    	AnalyticsHelper.endPage(context, "UPMPage_FNT_MchntInfo");
		super.onPause();
	}

	@Override
	protected void onResume() {
    	AnalyticsHelper.startPage(context, "UPMPage_FNT_MchntInfo");
		super.onResume();
	}
}
