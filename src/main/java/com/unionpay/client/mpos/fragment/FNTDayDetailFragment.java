/*
 * Shows a day's transaction list with pull-to-refresh and load-more, plus a success-total summary
 * section when not in FNT mode. onCreateView builds a CompositeAdapter over two backing lists and
 * triggers the first loadData. loadData sends requests tagged 7 (trade history) and, outside FNT
 * mode, 17 (totals). The network callbacks route on those ids to fill summaryItems or append to
 * tradeRecords, then refresh the adapter and stop the list's indicators. Tapping a row either
 * starts a trade and reloads on success, or queries the trade or order for printing, depending on
 * the record's flag.
 */
package com.unionpay.client.mpos.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.MonthLogAdapter;
import com.unionpay.client.mpos.adapter.TransactionLogAdapter;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.ReportRecord;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.model.TransLog;
import com.unionpay.client.mpos.model.TransLogList;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.HttpErrorCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.PreProcessCallback;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.sdk.adapter.CompositeAdapter;
import com.unionpay.client.mpos.sdk.common.PluginProcessCallback;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.RefreshStates;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshBase;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 显示消费统计详情和交易列表
 * 
 */
@SuppressLint("ValidFragment")
public class FNTDayDetailFragment extends Fragment implements
		TransactionLogAdapter.ItemActionListener, HttpErrorCallback,
		CodeCallback, TimeoutCallback,
		PullToRefreshBase.OnRefreshListener<ListView> {
	/** consts */
	private final String logTag = "FNTDayDetailFragment";
	/**
	 * Set from the container in onCreateView; used for adapters, toasts and analytics, so it is
	 * null until the view exists.
	 */
	protected Context appContext;
	protected SessionManager accountSession;
	private CompositeAdapter sectionHelper;
	private MonthLogAdapter recordAdapter;
	private TransactionLogAdapter tradeListAdapter;
	/**
	 * Passed as the pre-process callback of every ApiRequest; null when the no-argument
	 * constructor is used.
	 */
	private PreProcessCallback requestOwner;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	/**
	 * Created only outside FNT mode, so it stays null in FNT mode; request 17, which fills it, is
	 * also sent only outside FNT mode.
	 */
	private ArrayList<ReportRecord> summaryItems;
	/**
	 * Paging state: its last element's transDtTm is the cursor for the next history request, so
	 * clearing it restarts paging.
	 */
	private ArrayList<TransLog> tradeRecords;
	private View searchConditionLayout;
	private TextView searchConditionView;
	private View searchDelView;
	/**
	 * Filter values sent with every history request until cleared by the delete button or replaced
	 * by showSearchCondition; null means no filter.
	 */
	private String searchCardNo;
	private String searchAmount;
	ActionDispatcher actionDispatcher;
	/**
	 * Chooses the transaction type, whether totals are requested, which sections are shown, the
	 * empty-list toast and the analytics page name.
	 */
	private boolean isFntMode = false;

	public FNTDayDetailFragment() {
		// The delegated constructor sets the flag to true, so it must be reset afterwards; a
		// no-argument instance therefore runs the non-FNT path with a null requestOwner.
		this(null);
		isFntMode = false;
	}

	public FNTDayDetailFragment(PreProcessCallback requestOwner) {
		accountSession = SessionManager.getInstance();
		this.requestOwner = requestOwner;
		// 另一个构造函数这个值被使用，单独条件的构造函数就是FNT
		isFntMode = true;
	}

	/** 将交易记录转换为请求参数 */
	private static HashMap<String, Object> transLogToMap(TransLog trade) {
		// Returns null for a null record; the row click path only calls this with an element read
		// from the list.
		if (trade == null) {
			return null;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("cardNo", trade.getCardNo());
		map.put("posSn", trade.getPosSn());
		map.put("refNo", trade.getRefNo());
		map.put("tradeTime", trade.getTradeTime());
		// The key spellings "TranAmt" and "transid" differ from the getter names; they are the
		// request keys handed to startTrade.
		map.put("TranAmt", trade.getTransAmt());
		map.put("transDtTm", trade.getTransDtTm());
		map.put("transid", trade.getTransType());
		return map;
	}

	@Override
	public final void onRefresh() {
		// Clearing first makes loadData fall back to the end-of-today cursor, so a pull reloads
		// from the start instead of appending.
		clearData();
		loadData();
	}

	@Override
	public final void onLoadMore() {
		// Keeps the current records, so the cursor is the last loaded record and the new page is
		// appended.
		loadData();
	}

	/**
	 * 筛选条件
	 * 
	 * @param cardNo
	 * @param amount
	 */
	public final void showSearchCondition(CharSequence cardNo,
			CharSequence amount) {
		// Both filters are reset first, so an empty argument removes that filter, e.g. ("1234",
		// "") sets only searchCardNo and shows " 交易卡号后四位:1234".
		searchCardNo = null;
		searchAmount = null;
		String condition = new String();
		if (!TextUtils.isEmpty(cardNo)) {
			searchCardNo = cardNo.toString();
			condition += " 交易卡号后四位:" + cardNo;
		}
		if (!TextUtils.isEmpty(amount)) {
			// The amount is kept in encoded form for the request, while the label shows the amount
			// as typed.
			searchAmount = StringUtils.encodeAmount(amount.toString());
			condition += " 金额:" + amount + "元";
		}
		// Needs onCreateView to have run, since the layout and text views are only assigned there;
		// this method does not reload data itself.
		searchConditionLayout.setVisibility(View.VISIBLE);
		searchConditionView.setText(condition);
	}

	public final void clearData() {
		if (summaryItems != null) {
			summaryItems.clear();
		}
		if (tradeRecords != null) {
			tradeRecords.clear();
		}
	}

	/** 加载数据 */
	public final void loadData() {

		String transType = "";
		// FNT mode only asks for history with type "007"; the other mode also fires request 17 for
		// the success totals and uses type "002".
		if (isFntMode) {
			transType = "007";
		} else {
			// 请求成功交易统计
			NetworkRequest request = MposApi.getInstance()
					.queryTradeByType(accountSession.getUserId(), "1")
					.setRequestId(17);
			accountSession.sendRequest(request, new ApiRequest(request
					.getRequestId(), requestOwner, this, this, this));
			transType = "002";
		}
		// With no records loaded the cursor is today plus " 24:00:00", the end of the day;
		// otherwise it is the last record's transDtTm, so the server is asked for entries after
		// that point.
		String lastTime = (tradeRecords == null || tradeRecords.size() == 0) ? StringUtils
				.today() + " 24:00:00"
				: tradeRecords.get(tradeRecords.size() - 1).getTransDtTm();
		// 交易明细
		NetworkRequest request = MposApi.getInstance()
				.queryTradeHistory(lastTime, searchCardNo, searchAmount,
						transType).setRequestId(7);
		// The fragment is its own error, code and timeout handler, so the response comes back
		// through codeSuccessRsp or one of the error methods with id 7.
		accountSession.sendRequest(request, new ApiRequest(
				request.getRequestId(), requestOwner, this, this, this));
	}

	/** 网络错误 */
	@Override
	public void httpErrorHappened(int requestId, VolleyError exception) {
		// Returns once the fragment is detached, so the refresh view and activity are not touched.
		if (isDetached()) {
			return;
		}
		// Both indicators are stopped because the request may have come from either a pull or a
		// load-more.
		refreshListView.onRefreshComplete();
		refreshListView.onLoadComplete();
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showError("网络错误，请确认网络连接状态", false);
		}
		Logger.log("网络错误");
	}

	/** 网络超时 */
	@Override
	public void timeoutResponse(int requestId) {
		if (isDetached()) {
			return;
		}
		refreshListView.onRefreshComplete();
		refreshListView.onLoadComplete();
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showError("网络超时，请确认网络连接状态", false);
		}
		Logger.log("网络超时");
	}

	/** 服务器返回失败 */
	@Override
	public void codeErrorRsp(int requestId, Map<String, Object> responseMap) {
		// Unlike the other callbacks this one does not check isDetached before stopping the
		// indicators.
		refreshListView.onRefreshComplete();
		refreshListView.onLoadComplete();
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.codeErrorRsp(requestId, responseMap);
		}
	}

	/** 请求成功的处理 */
	@SuppressWarnings("unchecked")
	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> responseMap) {
		if (isDetached()) {
			return;
		}
		switch (requestId) {
		// Builds one record from the four total fields; each value is normalized and then
		// formatted, and the list is cleared so only the newest summary is shown.
		case 17: {
			ReportRecord r = new ReportRecord();
			r.setLabel(StringUtils.formatAmount(StringUtils
					.normalizeAmount((String) responseMap.get("allAddAmnt"))));
			r.setCode(StringUtils.formatAmount(StringUtils
					.normalizeAmountText((String) responseMap.get("allAddAmt"))));
			r.setTime(StringUtils.formatAmount(StringUtils
					.normalizeAmount((String) responseMap.get("allDeAmnt"))));
			r.setTotal(StringUtils.formatAmount(StringUtils
					.normalizeAmountText((String) responseMap.get("allDeAmt"))));
			summaryItems.clear();
			summaryItems.add(r);
			break;
		}
		case 7: {
			// One page of history is appended to the existing records, which is what makes
			// onLoadMore grow the list.
			TransLogList tradeList = TransLogList.parse(responseMap);
			ArrayList<TransLog> items = null;
			if (tradeList != null)
				items = tradeList.getItems();
			tradeRecords.addAll(items);
			if (isFntMode) {
				// The size is checked after appending, so the toast only appears when nothing is
				// loaded at all, not when a later page is empty.
				if (tradeRecords.size() == 0) {

					// 无交易记录时提示用户
					Toast.makeText(appContext, "无交易记录", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		}
		}

		// Runs for both ids, so either response redraws every section and ends any running pull or
		// load indicator.
		sectionHelper.notifyDataSetChanged();
		refreshListView.onRefreshComplete();
		refreshListView.onLoadComplete();
		Logger.log("finish the refresh");
	}

	/** 打印交易 */
	final class PrintCallback implements PluginProcessCallback {

		@Override
		public void notifyProcess(String message) {
			MPOSActivity context = (MPOSActivity) getActivity();
			if (context != null) {
				context.showProgressDialog(message);
			}
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onError(int code, String message) {
			MPOSActivity context = (MPOSActivity) getActivity();
			if (context != null) {
				// 3001 is passed to onSessionInvalidate and 3002 to onFailMaxTimes, each with a
				// fixed tag and the message; any other code becomes a plain error dialog.
				if (code == 3001) {
					context.onSessionInvalidate("X5", message);
				} else if (code == 3002) {
					context.onFailMaxTimes("VH", message);
				} else {
					context.showError(message, false);
				}
			}
		}

		@Override
		public void onSuccess(Map<String, Object> data) {
			MPOSActivity context = (MPOSActivity) getActivity();
			if (context != null) {
				context.showInfoDialog("打印成功");
			}
		}
	}

	/** 处理成功后重新加载列表 */
	final class ReloadCallback implements PluginProcessCallback {

		@Override
		public void notifyProcess(String message) {
			MPOSActivity context = (MPOSActivity) getActivity();
			if (context != null) {
				context.showProgressDialog(message);
			}
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onError(int code, String message) {
			MPOSActivity context = (MPOSActivity) getActivity();
			if (context != null) {
				// Same routing as PrintCallback for 3001, but 3002 is not singled out and falls
				// through to the plain error dialog.
				if (code == 3001) {
					context.onSessionInvalidate("X5", message);
				} else {
					context.showError(message, false);
				}
			}
		}

		@Override
		public void onSuccess(Map<String, Object> data) {
			MPOSActivity context = (MPOSActivity) getActivity();
			if (context != null) {
				context.dismissDialog();
			}
			// After a successful action the list is rebuilt from the first page so the changed
			// record is fetched again.
			clearData();
			loadData();
		}
	}

	@Override
	public void onItemAction(int position) {

	}

	/** 创建listview */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The context comes from the container, so this assumes the fragment is attached to a
		// parent view.
		appContext = container.getContext();
		actionDispatcher = ActionDispatcher.create(appContext, null);
		View view = inflater.inflate(R.layout.day_detail_fragment_fnt, null);
		searchConditionView = (TextView) view
				.findViewById(R.id.tv_search_condition);

		searchConditionLayout = view
				.findViewById(R.id.layout_search_condition);
		searchDelView = view.findViewById(R.id.btn_search_condition_del);
		// Removing the filter clears both search fields and reloads from the first page without
		// them.
		searchDelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchConditionLayout.setVisibility(View.GONE);
				searchCardNo = null;
				searchAmount = null;
				FNTDayDetailFragment.this.clearData();
				FNTDayDetailFragment.this.loadData();
			}
		});
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.refresh_list_view);
		// Enables the footer load-more gesture that calls onLoadMore; this fragment is registered
		// for both callbacks.
		refreshListView.setPullLoadEnabled(true);
		refreshListView.initialize();
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getRefreshableView();
		String tradeTitle = "";
		// setup listview adapter
		sectionHelper = new CompositeAdapter(appContext);
		// Outside FNT mode the summary list and its titled section come first, and the trade
		// section gets the title "当日交易明细"; in FNT mode tradeTitle stays empty.
		if (!isFntMode) {
			summaryItems = new ArrayList<ReportRecord>();
			recordAdapter = new MonthLogAdapter(appContext, summaryItems);
			sectionHelper.addSection("成功交易统计",
					CompositeAdapter.SectionType.dayDetailTitle, null,
					recordAdapter);
			tradeTitle = "当日交易明细";
		}
		tradeRecords = new ArrayList<TransLog>();
		tradeListAdapter = new TransactionLogAdapter(appContext, tradeRecords);
		tradeListAdapter
				.setSignListener(new TransactionLogAdapter.ItemActionListener() {
					@Override
					public void onItemAction(int position) {
						if (tradeRecords != null) {
							TransLog trade = tradeRecords.get(position);
							// An unflagged record is sent to startTrade with ReloadCallback so the
							// list refreshes afterwards; a flagged record is queried for printing,
							// by posSn and tradeTime when appId is "020", otherwise by its
							// imRefNo.
							if (!trade.isFlagged()) {
								HashMap<String, Object> mainReqPkg = transLogToMap(trade);
								Logger.log(logTag, "mainReqPkg:"
										+ mainReqPkg.toString());
								actionDispatcher.startTrade((HashMap) mainReqPkg,
										new ReloadCallback());
							} else {
								String appId = trade.getAppId();
								String posSn = trade.getPosSn();
								String tradeTime = trade.getTradeTime();
								if ("020".equalsIgnoreCase(appId)) {
									actionDispatcher.queryTrade(posSn, tradeTime, new PrintCallback());
								} else {
									actionDispatcher.queryOrder(trade.getImRefNo(), new PrintCallback());
								}
							}
						}
					}
				});
		// An empty title means FNT mode, where the trade section is added without the day-detail
		// title header.
		if (TextUtils.isEmpty(tradeTitle)) {
			sectionHelper.addSection(tradeTitle, tradeListAdapter);
		} else {
			sectionHelper.addSection(tradeTitle,
					CompositeAdapter.SectionType.dayDetailTitle, null,
					tradeListAdapter);
		}
		listView.setAdapter(sectionHelper);
		// The first load happens here, once the lists and adapter exist, because the network
		// callbacks write into them.
		clearData();
		loadData();
		// Puts the header into the refreshing state by hand, since this first load was not started
		// by a pull.
		refreshListView.getHeaderLayout().setState(RefreshStates.RefreshState.REFRESHING);
		return view;
	}

	@Override
	public void onPause() {
		// The analytics page name follows the mode, so start and end in onResume and onPause
		// always report the same page.
		AnalyticsHelper.endPage(appContext,
				isFntMode ? "UPMPage_FNT_AccountBook" : "UPMPage_AccountBook");
		super.onPause();
	}

	@Override
	public void onResume() {
		AnalyticsHelper.startPage(appContext,
				isFntMode ? "UPMPage_FNT_AccountBook" : "UPMPage_AccountBook");
		super.onResume();
	}
}
