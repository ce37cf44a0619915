/*
 * Shows the electronic tickets carried in a card-swipe result and lets the user redeem one through
 * the transaction server. onCreate reads the swipe result and server from the input map, parses
 * the ticket array into TerminalConfig rows, and wires the list and confirm button that
 * getContView built. Confirming opens a dialog; accepting it sends an ETICKETSCONSUME trade with
 * this view as the callback. The success and error callbacks close the progress dialog, record
 * analytics, and either open TradeResultView or show the error.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.sdk.adapter.QuantityAdapter;
import com.unionpay.client.mpos.sdk.model.TerminalConfig;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ETicketView extends BaseView implements TransCallback {
	/**
	 * Keys into the input map that onCreate reads: the swipe result map and the TransServer used
	 * for the trade.
	 */
	public static final String swipCardResult = "swipCardResult";
	public static final String transServer = "transServer";
	/**
	 * Fixed view ids. getContView assigns them and onCreate finds views by them, and btnLayout
	 * also anchors the content layout's ABOVE rule.
	 */
	public static final class id {
		public static final int lvTickets = 0x01000001;
		public static final int btnConfirm = 0x01000002;
		public static final int btnLayout = 0x01000003;
	}

	private QuantityAdapter ticketAdapter;
	private List<TerminalConfig> listTickets;
	private String strValAddInfo;
	private TransServer server;
	/**
	 * Parsed ValAddInf of the swipe result; stays null when there is no input map or the string
	 * fails to parse.
	 */
	private JSONObject jsonValAddInf;
	
	public ETicketView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ETicketView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ETicketView(Context context, int theme, Map<String, Object> obj) {
		super(context, theme, obj);
	}

	@Override
	protected Map<String, Object> constructTData(String result, String err_msg) {
		return super.constructTData(result, err_msg);
	}

	/**
	 * Redeems the selected ticket only when one is selected and its count is above zero; otherwise
	 * the tap does nothing.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final TerminalConfig tc = ticketAdapter.getSelectedItem();
			if (tc != null && tc.getRetryCount() > 0) {
				String msg = "是否要承兑" + tc.getDeviceAddress() 
						+ "电子票" + tc.getRetryCount() + "张";
				// The request parameters are built before the dialog opens, so the confirm handler
				// sends exactly the ticket that was selected at tap time.
				final Map<String, String> mapPara = new HashMap<String, String>();
				try {
					mapPara.put("ValAddInf", genReqValAddInfo(jsonValAddInf, tc).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showAlertDialog(msg, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int btnId = v.getId();
						dismissDialog();
						// 268435461 is the id of the dialog's confirm button
						if (btnId == 268435461){
							if (server != null) {
								AnalyticsHelper.trackSimpleEvent(getContext(), "UPMWalletElectonicTicket_ConsumeConfirm");
								server.trade(TransactionUtils.TransactionType.ETICKETSCONSUME, mapPara, ETicketView.this);
							}
						}
					}
				}, new DialogInterface.OnKeyListener() {
					// The back key, on either press or release, closes the dialog and consumes the
					// event; other keys return false so default handling continues.
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						boolean res = true;
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN)) {
							dismissDialog();
						} else {
							res = false;
						}
						return res;
					}
				});
			}
		}
	};
    
	/**
	 * Builds the value-added info of the consume request from the card data and the selected ticket.
	 */
	@SuppressWarnings("serial")
	private JSONObject genReqValAddInfo(JSONObject valAddInfo, TerminalConfig tc) throws JSONException {
		// Every request gets these four tags. Three are fixed codes, and FFA057 is a one-element
		// array describing the chosen ticket. The result is null when the card data is null.
		List<String> listTag = new ArrayList<String>() {
			{
				add("FFA044");
				add("FF9141");
				add("FFA056");
				add("FFA057");
			}
		};
		
		JSONObject obj = null;
		if (valAddInfo != null) {
			obj = new JSONObject();
			for (String key : listTag) {
				if (key.equalsIgnoreCase("FFA044")) {
					obj.put(key, "CD");
				} else if (key.equalsIgnoreCase("FF9141")) {
					obj.put(key, "4A");
				} else if (key.equalsIgnoreCase("FFA056")) {
					obj.put(key, "1");
				} else if (key.equalsIgnoreCase("FFA057")) {
					JSONObject jsonTerminal = new JSONObject();
					jsonTerminal.put("FFA045", tc.getSerialNumber());
					jsonTerminal.put("FFA048", tc.getFirmwareVersion());
					jsonTerminal.put("FFA049", tc.getDeviceAddress());
							
					// count as 9 digits, left-padded with zeros
					String retryCount = String.valueOf(tc.getRetryCount());
					// Pads the count on the left with zeros to nine characters; a count of 3
					// becomes "000000003". Longer strings keep only their first nine characters.
					StringBuffer sb = new StringBuffer();
					if (retryCount != null) {
						int len = retryCount.length();
						if (len > 9) {
							sb.append(retryCount.subSequence(0, 9));
						} else {
							sb.append("000000000".subSequence(0, 9 - len));
							sb.append(retryCount);
						}
					} else {
						sb.append("000000000");
					}
					jsonTerminal.put("FFA076", sb.toString());
					
					JSONArray array = new JSONArray();
					array.put(jsonTerminal);
					obj.put(key, array);
				} else {
					Object value = valAddInfo.opt(key);
					if (value != null) {
						obj.put(key, value);
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Reads the input first, so that showTickets has the parsed card data when it fills the list.
	 * Then it binds the views created by getContView.
	 */
	@Override
	public void onCreate() {
		Map<String, Object> map = getInputParam();
		AnalyticsHelper.startPage(getContext(), "UPMPage_Wallet_ElectonicTicket_Pay");
		if (map != null) {
			// Expects the swipe result under swipCardResult to be a String map holding the
			// ValAddInf JSON text.
			strValAddInfo = (String) ((Map<String, String>) map.get(swipCardResult)).get("ValAddInf");
			try {
				jsonValAddInf = new JSONObject(strValAddInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			server = (TransServer) map.get(transServer);
		}

		listTickets = new ArrayList<TerminalConfig>();
		ticketAdapter = new QuantityAdapter(getContext(), listTickets);
		// The list was created in getContView under id.lvTickets; onCreate only attaches the
		// adapter and listeners to it.
		ListView lvTicket = (ListView) this.findViewById(id.lvTickets);
		lvTicket.setAdapter(ticketAdapter);
		lvTicket.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
				// the list has a header view at position 0
				ticketAdapter.setSelectedPosition(postion - 1);
			}
		});

		// Fills the list from the FFA057 array. If parsing failed, jsonValAddInf is null and the
		// list stays empty.
		showTickets(jsonValAddInf);

		Button btnConfirm = (Button) this.findViewById(id.btnConfirm);
		btnConfirm.setOnClickListener(btnClickListener);

		setTitle("电子票消费");
	}

	private void generateData() {
		for (int i = 0; i < 5; i++) {
			TerminalConfig tc = new TerminalConfig("复仇者联盟");
			listTickets.add(tc);
		}
		ticketAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Turns each FFA057 entry into a TerminalConfig row: FFA049 is the display name, FFA048 and
	 * FFA045 are copied into the request later, and FFA076 is the ticket count.
	 */
	private void showTickets(JSONObject valAddInfo) {
		if (valAddInfo == null) {
			return;
		}
		try {
			// getJSONArray throws when FFA057 is absent. The catch below then leaves the list
			// empty.
			JSONArray array = valAddInfo.getJSONArray("FFA057");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					TerminalConfig tc = new TerminalConfig();
					tc.setDeviceAddress(obj.getString("FFA049"));
					// FFA076 is read as an int, so a padded value such as "000000003" yields 3. It
					// is stored both as the timeout and as the count that the confirm button
					// checks.
					tc.setTimeoutSeconds(obj.getInt("FFA076"));
					tc.setRetryCount(obj.getInt("FFA076"));
					tc.setFirmwareVersion(obj.getString("FFA048"));
					tc.setSerialNumber(obj.getString("FFA045"));
					listTickets.add(tc);
				}
				ticketAdapter.notifyDataSetChanged();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the layout in code. A button bar is pinned to the bottom, and the content area above
	 * it holds the ticket list.
	 */
	@Override
	public View getContView() {
		Context context = this.getContext();

		RelativeLayout rootLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				ThemeColors.GRAY_LIGHT, null, null);

		LinearLayout btnLayout = new LinearLayout(context);
		{
			RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			DialogLayoutFactory.applyBackgroundAndPadding(btnLayout, rlLayoutParams, ThemeColors.GRAY_LIGHT,
					new int[] { Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM, Dimens.TEXT_SIZE_MEDIUM,
							Dimens.TEXT_SIZE_MEDIUM });
			btnLayout.setGravity(Gravity.CENTER);
			btnLayout.setOrientation(LinearLayout.VERTICAL);
			btnLayout.setId(id.btnLayout);
		}
		rootLayout.addView(btnLayout);

		Button confirmBtn = new Button(context);
		{
			DialogLayoutFactory.createMarginLayoutParams(confirmBtn, ViewGroup.LayoutParams.MATCH_PARENT, Dimens.ITEM_HEIGHT_SMALL,
					ThemeColors.BLUE_PRIMARY, null, null);
			confirmBtn.setId(id.btnConfirm);
			confirmBtn.setText("立即兑换");
			confirmBtn.setTextColor(Color.WHITE);
		}
		btnLayout.addView(confirmBtn);

		LinearLayout contentLayout = new LinearLayout(context);
		{
			RelativeLayout.LayoutParams rlLayoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Keeps the content between the top edge and the button bar, so a long list scrolls
			// instead of covering the button.
			rlLayoutparams.addRule(RelativeLayout.ABOVE, id.btnLayout);
			rlLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			DialogLayoutFactory.applyBackgroundAndPadding(contentLayout, rlLayoutparams, ThemeColors.GRAY_LIGHT, null);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
		}
		rootLayout.addView(contentLayout);

		ListView lvTickets = new ListView(context);
		{
			AbsListView.LayoutParams llLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lvTickets.setLayoutParams(llLayoutParams);
			DialogLayoutFactory.applyBackgroundAndPadding(lvTickets, llLayoutParams, Color.WHITE, null);
			lvTickets.setId(id.lvTickets);
		}
		contentLayout.addView(lvTickets);

		LinearLayout placeholder = new LinearLayout(context);
		{
			AbsListView.LayoutParams llChildparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Dimens.TEXT_SIZE_MEDIUM);
			DialogLayoutFactory.applyBackgroundAndPadding(placeholder, llChildparams, Color.WHITE, null);
		}
		// The header view occupies list position 0, so the item-click handler subtracts one to get
		// the adapter index. A tap on the header gives -1.
		lvTickets.addHeaderView(placeholder);
		return rootLayout;
	}

	/**
	 * Closes the page-timing analytics opened in onCreate before the base view finishes.
	 */
	@Override
	public void finish() {
		AnalyticsHelper.endPage(getContext(), "UPMPage_Wallet_ElectonicTicket_Pay");
		super.finish();
	}

	/**
	 * Progress messages from the trade are shown in the progress dialog that onSuccess and onError
	 * later dismiss.
	 */
	@Override
	public void notifyProcess(String message) {
		showProgressDialog(message);
	}

	/**
	 * Passes the server's result data to TradeResultView as PARAM_SHOWINFO, marks this view's
	 * result as success, logs the outcome, and closes this view.
	 */
	@Override
	public void onSuccess(Map<String, String> dataMap) {
		dismissDialog();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("type", TransactionUtils.TransactionType.ETICKETSCONSUME);
		result.put("PARAM_SHOWINFO", dataMap);
		startView(TradeResultView.class, result);
		setViewResultSuccess();
		AnalyticsHelper.trackEventWithParams(getContext(),
				AnalyticsHelper.getPaymentResultPage(TransactionUtils.TransactionType.ETICKETSCONSUME),
				AnalyticsHelper.getPaymentResultPage(TransactionUtils.TransactionType.ETICKETSCONSUME),
				constructTData("Success", null));
		finish();
	}

	/**
	 * Records the error code as the view result, shows the message, and logs a failed outcome.
	 * This view stays open, so the user can choose a ticket and confirm again.
	 */
	@Override
	public void onError(int err_code, String err_msg, Map<String, Object> errMap) {
		dismissDialog();
		setViewResultError(err_code, err_msg);
		showError(err_msg, true);
		AnalyticsHelper.trackEventWithParams(getContext(),
				AnalyticsHelper.getPaymentResultPage(TransactionUtils.TransactionType.ETICKETSCONSUME),
				AnalyticsHelper.getPaymentResultPage(TransactionUtils.TransactionType.ETICKETSCONSUME),
				constructTData("Fail", err_msg));
	}
}
