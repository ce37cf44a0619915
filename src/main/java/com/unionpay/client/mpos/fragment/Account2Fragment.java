/*
 * Shows a merchant's transaction records for the current day in a pull-to-refresh list, optionally
 * topped by a section of success-trade totals. onCreateView builds a CompositeAdapter with an
 * optional statistics section and a records section, then triggers the first load. loadData sends
 * request 17 for the totals (only when not detailOnly) and request 7 for a page of records;
 * codeSuccessRsp tells the two apart by that id, while the error, code-error and timeout callbacks
 * clear the lists and end the refresh indicators. Tapping a record hands it to ActionDispatcher,
 * either to start the trade again (RefreshCallback reloads the list on success) or to reprint it
 * (PrintCallback).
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
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.RefreshStates;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshBase;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The lint suppression covers the argument constructor; an instance built through the no-argument
 * constructor runs detail-only with null merchant, terminal and operator ids.
 */
@SuppressLint("ValidFragment")
public class Account2Fragment extends Fragment implements TransactionLogAdapter.ItemActionListener,
		HttpErrorCallback, CodeCallback, TimeoutCallback,
		PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Set from the container in onCreateView and used for the adapters, the dispatcher and the
	 * empty-list toast; it is null before the view is created.
	 */
	protected Context context;

	private TextView searchConditionText;
	private View searchConditionLayout;
	private View searchConditionDelButton;

	/**
	 * Obtained in onCreateView; every record tap goes through it.
	 */
	ActionDispatcher sdkHelper;
	private String searchDate, searchOrderNo;

	private PullToRefreshListView refreshListView;
	private ListView listView;
	/**
	 * statAdapter and dayStats are only created when detailOnly is false and stay null otherwise,
	 * which is why clearData null-checks dayStats.
	 */
	private MonthLogAdapter statAdapter;

	/**
	 * Appended to by each request-7 response, so pages accumulate; the last element's transDtTm is
	 * the anchor for the next page.
	 */
	private ArrayList<TransLog> records;

	private ArrayList<ReportRecord> dayStats;

	private CompositeAdapter headerAdapter;
	private TransactionLogAdapter recordAdapter;
	private final String logTag = "Account2Fragment";

	/**
	 * Also decides whether loadData sends the request-17 totals query and whether the header gets
	 * a statistics section.
	 */
	private boolean detailOnly = false;// 是否只有当日明细，不加标题等
	private String merchantId = null;
	private String terminalId = null;
	private String operatorId = null;

	protected SessionManager userSession = SessionManager.getInstance();

	/* 发请求时传给 ApiRequest 的回调 */
	private PreProcessCallback requestContext = null;

	public Account2Fragment() {
		detailOnly = true;
	}

	/*
	 * 初始化时传商户号、终端号、操作员号及请求回调
	 */
	public Account2Fragment(String merchantId, String terminalId,
			String operatorId, PreProcessCallback requestContext) {
		// this() first sets detailOnly to true; the next line overrides it, so only the
		// no-argument path stays detail-only.
		this();
		detailOnly = false;
		this.merchantId = merchantId;
		this.terminalId = terminalId;
		this.operatorId = operatorId;
		this.requestContext = requestContext;

	}

	private void dismissProgress() {
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.dismissDialog();
		}
	}

	// 清空后重新加载
	@Override
	public final void onRefresh() {
		// Clearing first leaves records empty, so loadData anchors the list query at today's
		// 24:00:00 rather than at the last loaded record.
		clearData();
		loadData();
	}

	/**
	 * Intentionally empty: taps are handled by the listener passed to
	 * recordAdapter.setSignListener in onCreateView.
	 */
	@Override
	public final void onItemAction(int position) {
	}

	/*
	 * 流水重新刷新回调
	 */
	final class RefreshCallback implements PluginProcessCallback {

		/**
		 * Passed to startTrade: a progress dialog is shown while the trade runs, and success
		 * dismisses it and reloads the list from the first page.
		 */
		@Override
		public void notifyProcess(String info) {
			MPOSActivity activity = (MPOSActivity) getActivity();
			if (activity != null) {
				activity.showProgressDialog(info);
			}
		}

		@Override
		public void onSuccess(Map<String, Object> data) {
			MPOSActivity activity = (MPOSActivity) getActivity();
			if (activity != null) {
				activity.dismissDialog();
			}
			clearData();
			loadData();
		}

		@Override
		public void onError(int statusCode, String info) {
			MPOSActivity activity = (MPOSActivity) getActivity();
			if (activity != null) {
				// Status 3001 is routed to the activity's session-invalidation handling; any other
				// status shows the message as an error.
				if (statusCode == 3001) {
					activity.onSessionInvalidate("X5", info);
				} else {
					activity.showError(info, false);
				}
			}
		}

		@Override
		public void onCancel() {
		};
	}

	/*
	 * 补打印回调
	 */
	final class PrintCallback implements PluginProcessCallback {

		/**
		 * Used for reprints: success only shows an info dialog and leaves the list as it is.
		 */
		@Override
		public void notifyProcess(String info) {
			MPOSActivity activity = (MPOSActivity) getActivity();
			if (activity != null) {
				activity.showProgressDialog(info);
			}
		}

		@Override
		public void onSuccess(Map<String, Object> data) {
			MPOSActivity activity = (MPOSActivity) getActivity();
			if (activity != null) {
				activity.showInfoDialog("打印成功");
			}
		}

		@Override
		public void onError(int statusCode, String info) {
			MPOSActivity activity = (MPOSActivity) getActivity();
			if (activity != null) {
				// 3001 goes to session invalidation, 3002 to the activity's max-failures handling,
				// and every other status to a plain error.
				if (statusCode == 3001) {
					activity.onSessionInvalidate("X5", info);
				} else if(statusCode == 3002){
					activity.onFailMaxTimes("VH", info);
				} else {
					activity.showError(info, false);
				}
			}
		}

		@Override
		public void onCancel() {
		}
	}

	// 继续加载
	@Override
	public final void onLoadMore() {
		// No clearData here, so the query is anchored at the last loaded record's transDtTm and
		// the new page is appended; the totals are re-requested too, but code 17 replaces them
		// rather than adding a row.
		loadData();
	}

	/**
	 * Needs headerAdapter, so it may only run after onCreateView; records and dayStats are
	 * null-checked because they are created there.
	 */
	public final void clearData() {
		if (dayStats != null) {
			dayStats.clear();
			statAdapter.notifyDataSetChanged();
		}
		if (records != null) {
			records.clear();
			recordAdapter.notifyDataSetChanged();
		}
		headerAdapter.notifyDataSetChanged();
	}

	@Override
	public void codeErrorRsp(int code, Map<String, Object> data) {
		clearData();// 数据请求失败后将列表数据清空
		// Dismissing the progress and ending both indicators here keeps the list from staying in
		// its refreshing state after a failed request.
		dismissProgress();
		refreshListView.onRefreshComplete();// 结束刷新状态
		refreshListView.onLoadComplete();
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.codeErrorRsp(code, data);
		}
	}

	@Override
	public void codeSuccessRsp(int code, Map<String, Object> data) {
		// A response that arrives after the fragment is detached is dropped before it touches the
		// lists or views.
		if (isDetached())
			return;

		// Request 17: the four totals are formatted and stored through the label, code, time and
		// total setters. statList is attached only when it is a JSONArray, so an empty string or
		// any other type leaves the items unset. If a conversion throws, the record is still added
		// with whatever fields were set before the exception.
		if (code == 17) {
			ReportRecord aRecord = new ReportRecord();
			try {
				aRecord.setLabel(StringUtils.toDisplay(StringUtils
						.formatAmnt((String) data.get("allAddAmnt"))));

				aRecord.setCode(StringUtils.toDisplay(StringUtils
						.formatAmt((String) data.get("allAddAmt"))));

				aRecord.setTime(StringUtils.toDisplay(StringUtils
						.formatAmnt((String) data.get("allDeAmnt"))));

				aRecord.setTotal(StringUtils.toDisplay(StringUtils
						.formatAmt((String) data.get("allDeAmt"))));

				Object obj = data.get("statList");
				if (obj != null && !obj.equals("")) {
					if (obj instanceof JSONArray) {
						aRecord.setItems((JSONArray) obj);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing before adding keeps exactly one statistics row, however many times the
			// totals are reloaded.
			dayStats.clear();
			dayStats.add(aRecord);
			statAdapter.notifyDataSetChanged();
		} else if (code == 7) {
			TransLogList list = TransLogList.parse(data);
			ArrayList<TransLog> items = null;
			if (list != null) {
				items = list.getItems();
			}
			records.addAll(items);
			recordAdapter.notifyDataSetChanged();
			// The toast appears only when the list is still empty after the append; an empty later
			// page with earlier records shown stays silent.
			if (records.size() == 0) {
				Toast.makeText(context, "无交易记录", Toast.LENGTH_SHORT).show();
			}
			// Only the list response dismisses the progress dialog; the totals response leaves it
			// open.
			dismissProgress();
		}

		headerAdapter.notifyDataSetChanged();

		// Both indicators end on whichever response arrives, so with two requests in flight the
		// first response already ends the refreshing state.
		refreshListView.onRefreshComplete();// 结束刷新状态
		refreshListView.onLoadComplete();
		Logger.debug("finish the refresh");
	}

	/**
	 * Shows a progress dialog, then sends the totals request (when not detailOnly) and the paged
	 * list request; both answers come back to this fragment's callbacks.
	 */
	public final void loadData() {
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showProgressDialog("正在请求数据");
		}
		if (!detailOnly) {
			// 非仅明细时先请求日统计
			NetworkRequest request = MposApi.getInstance().queryTradeRecord(
					userSession.getUserId(), "1", merchantId, terminalId,
					operatorId).setRequestId(17);
			userSession.sendRequest(request, new ApiRequest(
					request.getRequestId(), requestContext, this, this, this));
		}

		// Example: right after clearData the anchor is StringUtils.getToday() + " 24:00:00"; with
		// 10 records loaded it is records.get(9).getTransDtTm().
		NetworkRequest request = MposApi.getInstance().queryTradeList(
				records == null || records.size() == 0 ? // 无记录时以当天 24:00:00 为起点，否则以最后一条记录的交易时间为起点
						StringUtils.getToday() + " 24:00:00"
						: records.get(records.size() - 1).getTransDtTm(),
				merchantId, terminalId, operatorId).setRequestId(7);
		// Both requests use the same requestContext and this fragment as all three callbacks, so
		// codeSuccessRsp must distinguish them by request id (17 or 7).
		userSession.sendRequest(request, new ApiRequest(
				request.getRequestId(), requestContext, this, this, this));
	}

	@Override
	public void httpErrorHappened(int code, VolleyError error) {
		// The lists are cleared and the progress dismissed before the detach check, so this
		// happens even when the view updates below are skipped.
		clearData();
		dismissProgress();
		if (isDetached())
			return;

		refreshListView.onRefreshComplete();// 结束刷新状态
		refreshListView.onLoadComplete();
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showError("网络错误，请确认网络连接状态",
					false);
		}

		Logger.debug("网络错误");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assumes a non-null container, since the context is taken from it.
		context = container.getContext();
		sdkHelper = ActionDispatcher.getInstance(context, null);
		View view = null;
		view = inflater.inflate(R.layout.day_detail_fragment_fnt, null);
		searchConditionText = (TextView) view
				.findViewById(R.id.tv_search_condition);
		searchConditionLayout = (View) view
				.findViewById(R.id.layout_search_condition);
		searchConditionDelButton = view
				.findViewById(R.id.btn_search_condition_del);
		// Removing the search condition hides its bar, drops the stored date and order number, and
		// reloads from the first page.
		searchConditionDelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchConditionLayout.setVisibility(View.GONE);
				searchDate = null;
				searchOrderNo = null;
				clearData();
				loadData();
			}
		});

		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.refresh_list_view);
		// Pull and load-more listeners are set before the first load so that both gestures reach
		// onRefresh() and onLoadMore().
		refreshListView.setPullLoadEnabled(true);
		refreshListView.initialize();
		refreshListView.setPullRefreshEnabled(true);
		refreshListView.setOnRefreshListener(this);

		// The inner ListView receives the composite adapter; the pull-to-refresh wrapper only
		// handles the gestures.
		listView = refreshListView.getRefreshableView();

		// Stays empty in detail-only mode, which selects the plain addSection overload below
		// instead of a titled section.
		String firstLabel = "";

		headerAdapter = new CompositeAdapter(context);

		// The statistics section is added before the records section, so it is listed above the
		// records.
		if (!detailOnly) {
			dayStats = new ArrayList<ReportRecord>();
			statAdapter = new MonthLogAdapter(context, dayStats);

			headerAdapter.addSection("成功交易统计",
					CompositeAdapter.SectionType.dayDetailTitle, null,
					statAdapter);
			firstLabel = "当日交易明细";
		}

		records = new ArrayList<TransLog>();
		recordAdapter = new TransactionLogAdapter(context, records);

		recordAdapter.setSignListener(new TransactionLogAdapter.ItemActionListener() {

			@Override
			public void onItemAction(int position) {
				
				// Unflagged entries are sent to startTrade, which queries the trade again. Flagged entries
				// are reprinted.
				if (records != null) {
					// position indexes records directly, so it must be the position within the
					// records adapter.
					TransLog aLog = records.get(position);
					if(aLog.isFlagged() == false) {
						// refresh
						Logger.debugWithTag(logTag, "aLog:" + aLog.getTransType());
						Logger.debugWithTag(logTag, "aLog.getAppId():" + aLog.getAppId());
						Map<String, Object> mainReqPkg = null;
						mainReqPkg = toPackage(aLog);
						Logger.debugWithTag(logTag, "mainReqPkg:" + mainReqPkg.toString());
						sdkHelper.startTrade((Map) mainReqPkg, new RefreshCallback());
					} else {
						final String appId = aLog.getAppId();
						final String posSn = aLog.getPosSn();
						final String tradeTime = aLog.getTradeTime();
						// Flagged records with app id "020" are looked up by POS serial and trade
						// time; all others by getImRefNo. Both report through PrintCallback.
						if ("020".equalsIgnoreCase(appId)) {
							sdkHelper.queryTrade(posSn, tradeTime, new PrintCallback());
						} else {
							sdkHelper.queryOrder(aLog.getImRefNo(), new PrintCallback());
						}
					}
				}
			}
		});

		if (TextUtils.isEmpty(firstLabel)) {
			headerAdapter.addSection(firstLabel, recordAdapter);
		} else {
			headerAdapter.addSection(firstLabel,
					CompositeAdapter.SectionType.dayDetailTitle, null,
					recordAdapter);
		}
		listView.setAdapter(headerAdapter);

		// Empties the adapters before the first request, so the list query is anchored at today's
		// 24:00:00.
		clearData();

		loadData();

		// Both the header and footer indicators show refreshing until a response calls onRefreshComplete() and
		// onLoadComplete().
		refreshListView.getHeaderLayout().setState(RefreshStates.RefreshState.REFRESHING);
		refreshListView.getFooterLayout().setState(RefreshStates.RefreshState.REFRESHING);

		return view;
	}

	@Override
	public void timeoutResponse(int requestId) {
		clearData();
		dismissProgress();
		if (isDetached())
			return;

		refreshListView.onRefreshComplete();// 结束刷新状态
		refreshListView.onLoadComplete();
		MPOSActivity activity = (MPOSActivity) getActivity();
		if (activity != null) {
			activity.showError("网络超时，请确认网络连接状态",
					false);
		}

		Logger.debug("网络超时");
	}

	/**
	 * The key spellings ("TranAmt", "AppId", "transid", which holds the trans type) are what
	 * startTrade receives. A null log gives null.
	 */
	private Map<String, Object> toPackage(TransLog log) {
		if (log == null) {
			return null;
		}
		// A new map is built on each call, so the package handed to startTrade is not shared with
		// other taps.
		Map<String, Object> pkg = new HashMap<String, Object>();
		pkg.put("cardNo", log.getCardNo());
		pkg.put("posSn", log.getPosSn());
		pkg.put("refNo", log.getRefNo());
		pkg.put("tradeTime", log.getTradeTime());
		pkg.put("TranAmt", log.getTransAmt());
		pkg.put("transDtTm", log.getTransDtTm());
		pkg.put("transid", log.getTransType());
		pkg.put("AppId", log.getAppId());
		
		return pkg;
	}

}
