/*
 * Lists past trades for the card's last four digits and lets the user revoke one. onCreate reads
 * the type and "pan", creates an empty TransLogList and sends request 9 through
 * requestRevocations. Each reply in codeSuccessRsp merges the new page into revocationList, adds a
 * load-more marker while hasMore holds, and copies the items into revocations, which the adapter
 * displays. Tapping an item's action either loads the next page for the marker, or after a confirm
 * dialog asks ActionDispatcher to revoke the trade; onSuccess then resets the list and queries
 * again from the start.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.TransactionLogAdapter;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.TransLog;
import com.unionpay.client.mpos.model.TransLogList;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

public class Reverse02Activity extends MPOSActivity implements
		TransactionLogAdapter.ItemActionListener {

	private TransactionType revocationType;
	/**
	 * Holds the paging state: accumulated items, a load-more marker, the total count and the
	 * update time sent as the cursor with each query.
	 */
	private TransLogList revocationList = null;
	/**
	 * The adapter's backing list; its contents are replaced but the object is never reassigned
	 * after onCreate, so notifyDataSetChanged sees the new items.
	 */
	private ArrayList<TransLog> revocations;
	private TransactionLogAdapter adapter;
	private String pan = null; // 卡号后四位
	private ListView listView; // 流水列表
	private View emptyView;// 空视图
	private View loadingView; // loading 动画

	// 发送查询撤销列表的消息
	private void requestRevocations() {
		getModel().getUserId();

		// A fresh list supplies its initial update time, which requests the first page; later
		// calls send the time stored from the previous reply.
		final NetworkRequest req = MposApi.getInstance().queryCardTrades(pan,
				revocationList.getUpdateTime(), revocationType).setRequestId(9);

		ApiRequest params = new ApiRequest(req.getRequestId(), this);
		sendHttpRequest(req, params, false);
	}

	// 点击列表项的撤销标签之后的动作处理
	@Override
	public void onItemAction(final int position) {
		// The marker position is checked first, so the marker row never reaches the revoke branch.
		if (revocationList.isMarkedAt(position)) {
			// 如果点击“点击查询更多”标签
			requestRevocations();
		} else {
			if (position > revocations.size() || position < 0) {
				return;
			}

			// 撤销前加确认提示
			showAlertDialog("确认撤销", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissDialog();
					// 确认按钮
					if (view.getId() == 268435461) {
						// The trade's fields are read from the item at the moment of confirmation.
						final TransLog revocation = revocations.get(position);
						final String transAmt = StringUtils.formatAmount(revocation.getTransAmt()); // 交易金额
						final String tradeTime = revocation.getTradeTime(); // 交易时间
						final String authId = revocation.getAuthId(); // 交易流水号

						final String ImRefNo = revocation.getImRefNo();
						final String appId = revocation.getAppId();
						Logger.log("MPOSActivity appid", appId);
						// 发送撤销请求
						final ActionDispatcher dispatcher = ActionDispatcher
								.getInstance(context, null);
						// Wallet revocations go through upWalletRevoke with the appId; every other
						// type uses revoke, which takes no appId.
						if (TransactionUtils.TransactionType.UPWALLETREVOCATION
								.equals(revocationType)) {
							dispatcher.upWalletRevoke(transAmt, tradeTime,
									authId, ImRefNo, appId,
									Reverse02Activity.this);
							AnalyticsHelper.trackSimpleEvent(context,
									"UPMWalletVoid_Void");
						} else {
							dispatcher.revoke(transAmt, tradeTime, authId,
									ImRefNo, Reverse02Activity.this);
							AnalyticsHelper.trackSimpleEvent(context,
									"UPMVoid_Void");
						}
					}// end btn
				}// end odclick impl
			});// end alertDialog
		}// end not revocationlist.markedat
	}

	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> data) {
		super.codeSuccessRsp(requestId, data);

		// 若查询的交易记录为空，将界面上缓存的数据清除
		final TransLogList newRevocations = TransLogList.parseWithFlag(data,
				true);
		final ArrayList<TransLog> newItems = newRevocations.getItems();
		if (newItems == null || newItems.size() == 0) {
			// The marker is removed in both branches so new items are appended after real items
			// rather than after the marker, and it is re-added at the end while more remain.
			revocationList.removeMarked();
		} else {
			// 更新缓存的数据
			revocationList.removeMarked();
			// 合并两次交易的流水
			for (int i = 0; i < newItems.size(); i++) {
				revocationList.addItem(newItems.get(i));
			}
			revocationList.setUpdateTime(newRevocations.getUpdateTime());

			// The total only grows: a stored total of 30 and a reply of 25 keeps 30.
			if (newRevocations.getTotalCount() > revocationList.getTotalCount()) {
				revocationList.setTotalCount(newRevocations.getTotalCount());
			}

			if (revocationList.hasMore()) {
				revocationList.appendMarker();
			}// end has more
		}// end newItems not empy

		final ArrayList<TransLog> display = revocationList.getItems();
		if (display.size() == 0) {
			// 隐藏列表，显示空数据
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			// 清空缓存中的数据
			revocations.clear();
			// 存放最新的数据
			revocations.addAll(display);
			// 显示列表
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			final ListAdapter adapter = listView.getAdapter();
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reverse);

		// 从Intent中获取撤销交易的类型
		revocationType = (TransactionType) getIntent().getSerializableExtra(
				"REVOCATION_TYPE");
		if (revocationType == null)
			revocationType = TransactionType.REVOCATION;

		// 初始化撤销信息列表
		revocationList = TransLogList.create();

		// 从Intent中获取查询参数PAN
		pan = getIntent().getStringExtra("pan");

		// 查询
		requestRevocations();

		// Loading
		loadingView = findViewById(R.id.loading);
		loadingView.setVisibility(View.VISIBLE);

		// 没有数据的视图
		emptyView = findViewById(R.id.listEmpty);
		emptyView.setVisibility(View.GONE);

		// 初始数据列表视图
		listView = (ListView) findViewById(R.id.reverse_content);
		listView.setVisibility(View.GONE);

		revocations = new ArrayList<TransLog>();
		adapter = new TransactionLogAdapter(context, revocations);
		adapter.setReverseListener(this);
		listView.setAdapter(adapter);

		// On a response error the activity finishes and returns to card-number entry.
		setRspErrorFinishFlag(true);// 出现错误返回上一页面
	}

	@Override
	protected void onPause() {
		AnalyticsHelper
				.endPage(
						context,
						revocationType == TransactionType.REVOCATION ? "UPMPage_Void_ShowDetail"
								: "UPMPage_Wallet_Void_Detail");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper
				.startPage(
						context,
						revocationType == TransactionType.REVOCATION ? "UPMPage_Void_ShowDetail"
								: "UPMPage_Wallet_Void_Detail");
		super.onResume();
	}

	@Override
	public void onSuccess(Map<String, Object> data) {
		super.onSuccess(data);
		// 若交易成功，显示撤销完成，同时重新查询
		toast("撤销成功");
		// 重置流水记录状态
		revocationList = TransLogList.create();
		// A fresh list drops the cursor, total and marker, so the list is rebuilt from the first
		// page.
		requestRevocations();
	}
}
