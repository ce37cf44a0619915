package com.unionpay.client.mpos.common;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a card trade, or the query of the last trade's result, through TransServer and tells the
 * screen by handler codes:
 * 100 failed (obj: reason), 101 the reader could not be reached (retry?), 102 progress (obj:
 * text), 103 no reader chosen yet, 104 progress over, 105 the reader needs new firmware (obj: the
 * file name, posSn), 109 the reader rejected the server's MAC, 110 the issuer script failed, 111
 * done (obj: HashMap of the result), 115 card authentication failed. While querying a result,
 * 112 is progress over and 113 failed (obj: reason). Server replies with an error code, network
 * errors and timeouts go to the screen's codeErrorRsp, httpErrorHappened and timeoutResponse.
 */
public class TradeQuery {

	// the server of the last trade; a result query asks it again
	private static TransServer lastServer;

	private final MPOSActivity activity;
	private final Handler handler;
	private TransactionUtils.TransactionType tradeType;
	private HashMap<String, String> mainReqPkg;

	public TradeQuery(MPOSActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * Starts a trade of the given type; params are the trade's input (amount and the like).
	 */
	public final void query(TransactionUtils.TransactionType type, Map<String, String> params) {
		tradeType = type;
		mainReqPkg = new HashMap<String, String>(params);
		mainReqPkg.put("transid", TransactionUtils.getImtCode(type));
		mainReqPkg.put("AppId", TransactionUtils.getCategoryCode(type));
		lastServer = new TransServer(activity.getApplicationContext());
		// TransServer changes the map it is given, so a retry starts from the caller's
		lastServer.trade(type, new HashMap<String, String>(params), new Callback(false));
	}

	/**
	 * Confirms the last payment (IMT013).
	 */
	public final void confirm() {
		tradeType = TransactionUtils.TransactionType.PAYCONFIRM;
		lastServer.payConfirm(new Callback(false));
	}

	/**
	 * Asks the server again for the result of the last trade; requestData is its getMainReqPkg.
	 */
	public final void query(Map<String, String> requestData) {
		if (lastServer == null) {
			send(113, "没有可查询的交易");
			return;
		}
		tradeType = TransactionUtils.fromImtCode(requestData.get("transid"));
		lastServer.queryTradeResult(new Callback(true));
	}

	/**
	 * The trade's input with its transid and AppId.
	 */
	public final HashMap<String, String> getMainReqPkg() {
		return mainReqPkg;
	}

	private void send(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private final class Callback implements TransCallback {

		private final boolean resultQuery;

		Callback(boolean resultQuery) {
			this.resultQuery = resultQuery;
		}

		@Override
		public void notifyProcess(String text) {
			if (text == null) {
				send(resultQuery ? 112 : 104, null);
			} else if (!resultQuery) {
				send(102, text);
			}
		}

		@Override
		public void onSuccess(Map<String, String> resultData) {
			send(111, new HashMap<String, String>(resultData));
		}

		@Override
		public void onError(int code, String message, Map<String, Object> response) {
			int requestId = TransactionUtils.getTypeId(tradeType);
			if (code == 3001) {
				activity.onSessionInvalidate("X5", message);
			} else if (code == 3002) {
				activity.onFailMaxTimes("VH", message);
			} else if (code == 3003) {
				send(109, message);
			} else if (code == 3004) {
				send(110, message);
			} else if (code == 1003) {
				send(115, message);
			} else if (code == 2000) {
				activity.httpErrorHappened(requestId, new VolleyError(message));
			} else if (code == 2001) {
				activity.timeoutResponse(requestId);
			} else if (response != null) {
				activity.codeErrorRsp(requestId, response);
			} else if (resultQuery) {
				send(113, message);
			} else if (code == 1001) {
				// TransServer finds the reader under the remembered address
				String address = PreferenceStore.getInstance().init(activity).getString("deviceAddress");
				send(TextUtils.isEmpty(address) ? 103 : 101, message);
			} else if (code == 1004 || code == 1005) {
				send(105, SessionManager.getInstance().getString("posSn"));
			} else if (code == 1006) {
				// offline records are waiting: upload them, then the trade goes on
				lastServer.advanceStep();
			} else {
				send(100, message);
			}
		}
	}
}
