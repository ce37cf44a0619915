/*
 * Lists the user's saved card numbers and lets one be deleted after confirmation. The list is
 * loaded with request 23 on creation, a delete sends request 25, and the delete reply reloads the
 * list, so codeSuccessRsp is where both flows meet.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.adapter.CardInfoAdapter;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class CardManageActivity extends MPOSActivity {

	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and then
	 * notifyDataSetChanged refreshes the view.
	 */
	ArrayList<String> cardNumbers;
	CardInfoAdapter cardAdapter;

	ListView cardListView;
	int selectedIndex = 0;

	private void loadCardList() {
		NetworkRequest req = this.messageFactory.queryTradeFlow();
		req = req.setRequestId(23);
		this.getModel().sendRequest(req, new ApiRequest(req.getRequestId(), this));
	}

	public final void confirmDeleteCard(final String cardId) {
		// Only the dialog button with the confirm id sends the delete request; any click then
		// closes the dialog.
		showAlertDialog("确定要删除卡号为 " + cardId + " 的卡么?", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 确认按钮
				if (v.getId() == 268435461) {
					NetworkRequest req = messageFactory.bindCard("0", cardId);
					req = req.setRequestId(25);
					getModel().sendRequest(req, new ApiRequest(req.getRequestId(), CardManageActivity.this));
				}
				dismissDialog();
			}
		});

	}

	@Override
	public void codeSuccessRsp(int responseCode, Map<String, Object> resultMap) {
		switch (responseCode) {
		case 23:
			try {
				Object array = resultMap.get("cardList");
				JSONArray payBacks = new JSONArray();
				// When cardList is missing or not a JSONArray the empty array is kept, so the list
				// is cleared and the empty-list toast appears.
				if (array != null && array.getClass().equals(payBacks.getClass())) {
					payBacks = (JSONArray) array;
				}

				cardNumbers.clear();
				for (int i = 0; i < payBacks.length(); i++) {
					String c = payBacks.getString(i);
					cardNumbers.add(c);
				}
			} catch (Exception e) {

			}
			cardAdapter.notifyDataSetChanged();
			if (cardNumbers.isEmpty()) {
				toast(UiMessages.MESSAGE_72);
			}
			break;
		case 24:
			break;
		case 25:
			// Shows the server message and then reloads, so the list reflects the deletion.
			toast(resultMap.get("msg").toString());
			loadCardList();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_manage);

		cardListView = (ListView) findViewById(R.id.listView);
		cardNumbers = new ArrayList<String>();
		cardAdapter = new CardInfoAdapter(CardManageActivity.this, cardNumbers);
		cardListView.setAdapter(cardAdapter);

		loadCardList();
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.endPage(context, "UPMPage_FNT_RechargeMgr");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_FNT_RechargeMgr");
		super.onResume();
	}

}
