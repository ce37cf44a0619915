/*
 * Shows a merchant account summary for the current user. onCreateView looks up the views, sends
 * one account-info request with id 12 and shows the loading layout. A successful reply hides the
 * loading and empty layouts, shows the data layout and fills seven text views from response keys
 * through bindText, which formats only the amount fields. Network errors and timeouts only show a
 * message, and a server error hides the loading layout and hands the response to the activity.
 */
package com.unionpay.client.mpos.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.HttpErrorCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.PreProcessCallback;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

/**
 * 显示商户账户统计数据
 * 
 */
@SuppressLint("ValidFragment")
public class FNTDaySummaryFragment extends Fragment implements
		HttpErrorCallback, CodeCallback, TimeoutCallback {
	protected Context appContext;
	protected SessionManager accountSession;
	private View loadingView;
	private View emptyView;
	private View dataView;
	private TextView mchntNameView;
	private TextView mchntIdView;
	private TextView rechargeTimesView;
	private TextView rechargeAmountView;
	private TextView payTimesView;
	private TextView payAmountView;
	private TextView remainAmountView;
	protected PreProcessCallback requestOwner;

	/**
	 * Without a requestOwner the request is sent with a null pre-process callback.
	 */
	public FNTDaySummaryFragment() {
		accountSession = SessionManager.getInstance();
		this.requestOwner = null;
	}

	public FNTDaySummaryFragment(PreProcessCallback requestOwner) {
		accountSession = SessionManager.getInstance();
		this.requestOwner = requestOwner;
	}

	/** 网络错误 */
	@Override
	public void httpErrorHappened(int requestId, VolleyError exception) {
		if (isDetached()) {
			return;
		}
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showError("网络错误，请确认网络连接状态", false);
		}
	}

	/** 网络超时 */
	@Override
	public void timeoutResponse(int requestId) {
		if (isDetached()) {
			return;
		}
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showError("网络超时，请确认网络连接状态", false);
		}
	}

	/** 服务器返回失败 */
	@Override
	public void codeErrorRsp(int requestId, Map<String, Object> responseMap) {
		// Hides the spinner even if the fragment is detached, since this method has no isDetached
		// check, then lets the activity handle the error response.
		loadingView.setVisibility(View.GONE);
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.codeErrorRsp(requestId, responseMap);
		}
	}

	/** 请求成功的处理 */
	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> responseMap) {
		if (isDetached()) {
			return;
		}
		loadingView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		dataView.setVisibility(View.GONE);
		dataView.setVisibility(View.VISIBLE);
		bindText(mchntNameView, responseMap, "mchntNm");
		bindText(mchntIdView, responseMap, "mchntCode");
		bindText(rechargeTimesView, responseMap, "chargeNum");
		bindText(rechargeAmountView, responseMap, "chargeAt");
		bindText(payTimesView, responseMap, "payNum");
		bindText(payAmountView, responseMap, "payAt");
		bindText(remainAmountView, responseMap, "payLimitAt");
	}

	/**
	 * Does nothing for a null map or key, and a missing value leaves the view's previous text
	 * unchanged.
	 */
	private static void bindText(TextView textView,
			Map<String, Object> responseMap, String key) {
		if (responseMap == null || key == null) {
			return;
		}
		String str = (String) responseMap.get(key);
		if (str != null) {
			// Only these three amount keys are passed through parseAmount; all others are shown as
			// received.
			if ("chargeAt".equals(key) || "payAt".equals(key)
					|| "payLimitAt".equals(key)) {
				textView.setText(StringUtils.parseAmount(str));
			} else {
				textView.setText(str);
			}
		}
	}

	/** 创建统计视图 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appContext = container.getContext();
		View view = inflater.inflate(R.layout.day_summary_fragment_fnt, null);
		// 显示统计数据
		loadingView = view.findViewById(R.id.layout_Loading);
		emptyView = view.findViewById(R.id.layout_empty);
		dataView = view.findViewById(R.id.layout_data);
		mchntNameView = (TextView) view.findViewById(R.id.mchnt_name);
		mchntIdView = (TextView) view.findViewById(R.id.mchnt_id);
		rechargeTimesView = (TextView) view.findViewById(R.id.recharge_times);
		rechargeAmountView = (TextView) view.findViewById(R.id.recharge_amount);
		payTimesView = (TextView) view.findViewById(R.id.pay_times);
		payAmountView = (TextView) view.findViewById(R.id.pay_amount);
		remainAmountView = (TextView) view.findViewById(R.id.remain_amount);
		// 当日交易统计
		NetworkRequest request = MposApi.getInstance().queryAccountInfo()
				.setRequestId(12).setTimeout();
		// This fragment handles all three outcomes; the request is sent on every view creation, so
		// recreating the view fetches the summary again.
		accountSession.sendRequest(request, new ApiRequest(12, requestOwner,
				this, this, this));
		// The loading view stays visible on network error or timeout, because only a reply hides
		// it.
		loadingView.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onPause() {
		AnalyticsHelper.endPage(appContext, "UPMPage_FNT_AccountBook_DaySummary");
		super.onPause();
	}

	@Override
	public void onResume() {
		AnalyticsHelper.startPage(appContext, "UPMPage_FNT_AccountBook_DaySummary");
		super.onResume();
	}
}
