/*
 * Builds the card-reading screen for an mPOS transaction and drives that transaction through
 * TransServer, acting as its TransCallback. getContView builds a scrolling layout whose amount
 * row, prompts and extra labels start hidden or with default text, and tags each one with an id
 * from the nested id class. onCreate fetches the MposController and calls init, which reads the
 * input map, fills extraParam, reveals and rewrites those views for the transaction type, sets the
 * title and starts server.trade. Replies arrive in notifyProcess, onSuccess and onError, which
 * open result, query or device screens, show dialogs or retry. onViewResult handles what those
 * screens return, often by calling server.trade again with the same type and extraParam, so type,
 * extraParam and server are the state shared by every step.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡界面(磁条卡和IC卡）
 * 
 */
public class SwipCardView extends BaseView implements TransCallback {
	/**
	 * Log tag used by finish, onError, onSuccess and onViewResult.
	 */
	public static final String TAG = "SwipCardView";

	/***
	 * 刷卡界面Intent.getExtras() 如果Intent设置需要的参数值, 则Intent.getExtras()需包含以下key:
	 * INTENT_INTERFACE_TYPE INTENT_INTERFACE_NAME
	 ***/
	// 交易类型
	public static final String INTENT_INTERFACE_TYPE = "type";
	// 刷卡界面显示的title
	public static final String INTENT_INTERFACE_NAME = "name";

	// 金额 用于刷卡界面显示
	public static final String INTENT_INTERFACE_AMOUNT = "amount";

	/**
	 * Same text as the "OrgTrKey" key that init reads from the input map with a string literal.
	 */
	public static final String INTENT_INTERFACE_ORGTRKEY = "OrgTrKey";

	/**
	 * Same text as the "AuthId" key that init reads and stores in extraParam under "authId".
	 */
	public static final String INTENT_INTERFACE_AUTHID = "AuthId";

	public static final String INTENT_INTERFACE_IDENTIFY = "identify";

	/**
	 * Same text as the "Server" key that init uses to take a ready TransServer from the input map
	 * instead of creating one.
	 */
	public static final String INTENT_INTERFACE_SERVER = "Server";

	/**
	 * Keeps the context in mContext, which onViewResult uses to open the preference store; the
	 * other two constructors do the same.
	 */
	public SwipCardView(Context context, int themeId, Map<String, Object> params) {
		super(context, themeId, params);
		mContext = context;
	}

	public SwipCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SwipCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Request codes for startViewForResult, matched in onViewResult: 1 marks the device screen,
	 * opened from the device button or on error 1001, and 2 marks the result-query screen.
	 */
	private final int RESQUEST_SWIPE = 1;
	private final int RESULT_QUERY_SWIPE = 2;

	/**
	 * Set from the input map in init; onError can switch it to PAYCONFIRM. Every later branch,
	 * retry and analytics call reads the current value.
	 */
	private TransactionUtils.TransactionType type;
	private Context mContext;
	private String amount;
	private String appId;

	/**
	 * Built once in init and passed unchanged to each server.trade call, including the retries in
	 * showTryAgainDialog and onViewResult. The "shelfFlag" entry also picks the analytics event
	 * name.
	 */
	private Map<String, String> extraParam = null;

	private TextView tvCurrentDevice;
	/**
	 * Taken from the input map or created in init, then reused for retries, pay confirmation,
	 * offline upload and as the "transServer" entry passed to follow-up screens.
	 */
	TransServer server;
	private PreferenceStore spHelper;
	/**
	 * Assigned in onCreate; the device button and the back key use it to disconnect Bluetooth
	 * before leaving or switching device.
	 */
	private MposController controller;

	/**
	 * Fixed view ids. getContView assigns them and init and onViewResult look views up by them, so
	 * each value must stay distinct from the others.
	 */
	public static final class id {
		public static final int layoutAmount = 0x10000000;
		public static final int tvAmount = 0x10000001;
		public static final int imgSepLine = 0x10000004;
		public static final int tvInputType = 0x10000002;
		public static final int tvInputPin = 0x10000003;
		public static final int tvCurrentDevice = 0x10000008;
		public static final int btSwitchDevice = 0x10000009;

		// for 联名转账指定交易
		public static final int tvTransfer = 0x10000006;
		public static final int tvTransferYuan = 0x10000007;
		public static final int tvTransferAcct = 0x10000005;
	}

	/**
	 * Must run after the views from getContView exist, because it finds them by id to show, hide
	 * or reword them. It ends by starting the trade.
	 */
	private void init() {
		// 获取界面参数,设置界面的元素状态(显隐、大小、等)
		Map<String, Object> inParam = getInputParam();
		// A fresh map is created even when there is no input map, so the containsKey checks in
		// onError and onSuccess never see a null extraParam.
		extraParam = new HashMap<String, String>();
		if (inParam != null) {
			// Plain casts: a value of another type under these keys throws ClassCastException
			// here.
			type = (TransactionUtils.TransactionType) inParam.get("type");
			amount = (String) inParam.get("amount");
			appId = (String) inParam.get("AppId");

			// These keys are stored even when the input lacks them; HashMap accepts the resulting
			// null values.
			extraParam.put("amount", amount);
			extraParam.put("OrgTrKey", (String) inParam.get("OrgTrKey"));
			extraParam.put("holderName", (String) inParam.get("holderName"));
			extraParam.put("credenNo", (String) inParam.get("credenNo"));
			extraParam.put("PayUse", (String) inParam.get("PayUse"));
			extraParam.put("authId", (String) inParam.get("AuthId"));
			extraParam.put("imRefNo", (String) inParam.get("imRefNo"));
			extraParam.put("ValAddInf", (String) inParam.get("ValAddInf"));
			extraParam.put("AppId", (String) inParam.get("AppId"));
			server = (TransServer) inParam.get("Server");
			
			// These optional keys are copied only when present, so a later
			// containsKey("shelfFlag") is true only if the caller supplied it.
			if(inParam.containsKey("shelfFlag")){
				extraParam.put("shelfFlag",(String) inParam.get("shelfFlag")); 
			}
			if(inParam.containsKey("transOrdId")) {
				extraParam.put("transOrdId",(String) inParam.get("transOrdId")); 
			}
			if (inParam.containsKey("inAccount")) {
				extraParam.put("inAccount", (String) inParam.get("inAccount"));
			}
		}
		
		//自建统计方案：进入等待刷卡界面
		AnalyticsHelper.startPage(getContext(),AnalyticsHelper.getWaitPage(type));
		

		// GATHERING shows the amount row only for a non-empty amount; the other typed branches
		// below show or hide it regardless of the amount.
		if (type == TransactionUtils.TransactionType.GATHERING
				&& !StringUtils.isEmpty(amount)) {
			findViewById(id.layoutAmount).setVisibility(View.VISIBLE);

			TextView tvAmount = (TextView) findViewById(id.tvAmount);
			if (tvAmount != null) {
				tvAmount.setText(StringUtils.formatAmount(amount));
			}
		} else if (type == TransactionUtils.TransactionType.PAY) {
			findViewById(id.layoutAmount).setVisibility(View.VISIBLE);

			TextView tvAmount = (TextView) findViewById(id.tvAmount);
			if (tvAmount != null) {
				tvAmount.setText("付款金额: " + StringUtils.formatAmount(amount));
			}

			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			tvInputType.setText("请在mPOS上挥卡/插卡/刷卡/输入卡号");

			TextView tvInputPin = (TextView) findViewById(id.tvInputPin);
			tvInputPin.setVisibility(View.GONE);

		} else if (type == TransactionUtils.TransactionType.RECHARGE) {
			findViewById(id.layoutAmount).setVisibility(View.VISIBLE);

			TextView tvAmount = (TextView) findViewById(id.tvAmount);
			if (tvAmount != null) {
				tvAmount.setText("充值金额: " + StringUtils.formatAmount(amount));
			}

			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			tvInputType.setText("请在mPOS上挥卡/插卡/刷卡");
		} else if (type == TransactionUtils.TransactionType.COUPONSQUERY) {
			findViewById(id.layoutAmount).setVisibility(View.VISIBLE);

			TextView tvAmount = (TextView) findViewById(id.tvAmount);
			if (tvAmount != null) {
				tvAmount.setText(StringUtils.formatAmount(amount));
			}

			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			if (tvInputType != null) {
				tvInputType.setText("请在mPOS上挥卡/插卡/刷卡");
			}
			TextView tvInputPin = (TextView) findViewById(id.tvInputPin);
			tvInputPin.setVisibility(View.INVISIBLE);
		} else if (type == TransactionUtils.TransactionType.ETICKETSQUERY
				|| ("016".equalsIgnoreCase(appId) && type == TransactionUtils.TransactionType.UPWALLETREVOCATION)) {
			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			if (tvInputType != null) {
				tvInputType.setText("请在mPOS上挥卡/插卡/刷卡");
			}
			TextView tvInputPin = (TextView) findViewById(id.tvInputPin);
			tvInputPin.setVisibility(View.INVISIBLE);
		} else if (type == TransactionUtils.TransactionType.ELECTRONICCASH) {
			findViewById(id.layoutAmount).setVisibility(View.VISIBLE);

			TextView tvAmount = (TextView) findViewById(id.tvAmount);
			if (tvAmount != null) {
				tvAmount.setText(StringUtils.formatAmount(amount));
			}
			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			if (tvInputType != null) {
				tvInputType.setText("请在mPOS上挥卡/插卡");
			}
			TextView tvInputPin = (TextView) findViewById(id.tvInputPin);
			tvInputPin.setVisibility(View.INVISIBLE);

		} else if (type == TransactionUtils.TransactionType.TRANSFER) {
			findViewById(id.layoutAmount).setVisibility(View.VISIBLE);
			findViewById(id.tvTransfer).setVisibility(View.VISIBLE);
			findViewById(id.tvTransferYuan).setVisibility(View.VISIBLE);

			TextView tvAmount = (TextView) findViewById(id.tvAmount);
			if (tvAmount != null) {
				tvAmount.setSingleLine(false);
				tvAmount.setTextSize(Dimens.ROW_HEIGHT);
				tvAmount.setText(StringUtils.formatYuanAmount(amount));
			}
			
			TextView tvInAccount = (TextView) findViewById(id.tvTransferAcct);
			if (tvInAccount != null) {
				tvInAccount.setVisibility(View.VISIBLE);
				tvInAccount.setSingleLine(false);
				// Reads "inAccount" straight from the input map and shows it masked by maskCardNo.
				tvInAccount.setText("转入卡卡号：" + StringUtils.maskCardNo((String) inParam.get("inAccount")));
			}
			
			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			if (tvInputType != null) {
				tvInputType.setText("请在mPOS上挥卡/插卡/刷卡");
			}

		} else if (TransactionUtils.TransactionType.ECASHBALANCEQUERY
				.equals(type)) {
			findViewById(id.layoutAmount).setVisibility(View.INVISIBLE);
			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			tvInputType.setVisibility(View.VISIBLE);
			if (tvInputType != null) {
				tvInputType.setText("请在mPOS终端上插卡");
			}
			TextView tvInputPin = (TextView) findViewById(id.tvInputPin);
			tvInputPin.setVisibility(View.VISIBLE);
			if (tvInputPin != null) {
				tvInputPin.setText("圈存成功前请勿拔卡");
			}
			setTitle("指定账户圈存");
		} else if (TransactionUtils.TransactionType.ECASHASSIGNACCOUNTION
				.equals(type)) {
			findViewById(id.layoutAmount).setVisibility(View.INVISIBLE);
			TextView tvInputType = (TextView) findViewById(id.tvInputType);
			tvInputType.setVisibility(View.VISIBLE);
			if (tvInputType != null) {
				tvInputType.setText("请在mPOS上输入密码");
			}
			TextView tvInputPin = (TextView) findViewById(id.tvInputPin);
			tvInputPin.setVisibility(View.INVISIBLE);
			setTitle("指定账户圈存");
		}

		/*** 设置标题等UI ***/
		if (TransactionUtils.TransactionType.ELECTRONICCASH.equals(type)) {
			setTitle("电子现金");
		} else if (TransactionUtils.TransactionType.GATHERING.equals(type)) {
			setTitle("我要收款");
		} else {
			setTitle(TransactionUtils.getDescription(type));
		}
		// Without a server from the input map, a new one is built. The trade then starts at once
		// with this view as its callback, so results come back through notifyProcess, onSuccess
		// and onError.
		if (server == null) {
			server = new TransServer(getContext());
		}
		server.trade(type, extraParam, this);
	}

	/**
	 * Shown by onError only while server.isForcePin() is false. The retry path calls setForcePin
	 * before trading again with the same type and extraParam.
	 */
	private void showTryAgainDialog(final int errCode, final String errMsg,
			final Map<String, Object> mapRspPkg) {
		showCustomAlertDialog("提示", errMsg + "\n免密交易失败，请重试", "再试一次", "退出",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 再试一次按钮
						if (v.getId() == 268435461) {
							server.setForcePin();
							server.trade(type, extraParam, SwipCardView.this);
							dismissDialog();
						} else {
							// Exit: records the failure, passing the response converted to a
							// string map and filtered, then closes the screen.
							setViewResultError(errCode, errMsg,
									TransactionUtils
											.filterFields(TransactionUtils
													.toStringMap(mapRspPkg)));
							finish();
						}
					}

				}, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean handled = false;
						// The back key, on either down or up, does the same as exit and returns
						// true so the dialog takes no further action.
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& (event.getAction() == KeyEvent.ACTION_UP || event
										.getAction() == KeyEvent.ACTION_DOWN)) {
							setViewResultError(errCode, errMsg,
									TransactionUtils
											.filterFields(TransactionUtils
													.toStringMap(mapRspPkg)));
							finish();
							handled = true;
						}

						return handled;
					}
				});
	}
	

	/**
	 * Adds card details to the base analytics data, but only when AnalyticsHelper's extras hold a
	 * TradeIcData under "PARAM_TRADEOUTPUTPARAM".
	 */
	@Override
	protected Map<String, Object> constructTData(String eventResult,
			String errMsg) {
		Map<String, Object> tData = super.constructTData(eventResult, errMsg);
		if (AnalyticsHelper.getExtras() != null && AnalyticsHelper.getExtras().get("PARAM_TRADEOUTPUTPARAM")!=null
				&& AnalyticsHelper.getExtras().get("PARAM_TRADEOUTPUTPARAM") instanceof TradeIcData) {
			TradeIcData data = (TradeIcData) AnalyticsHelper.getExtras().get("PARAM_TRADEOUTPUTPARAM");
			
			// ELECTRONICCASH results carry no "card_type".
			if (type != TransactionUtils.TransactionType.ELECTRONICCASH) {
				tData.put("card_type", data.getIcFlag());
			}
			
			if (type == TransactionUtils.TransactionType.GATHERING
					|| type == TransactionUtils.TransactionType.COUPONSCONSUME) {
				// The two flags are joined as text: for a pin-free flag of 1 and a no-sign flag of
				// 0, "no_pwd_sign" becomes "10".
				String tmpStr = data.getPinFreeFlag() + "";
				tmpStr += data.getNoSignFlag();
				tData.put("no_pwd_sign", tmpStr);
			}
		}
		
		return tData;
	}

	/**
	 * Ends the waiting-page statistics that init started, except for BALANCE, whose page end is
	 * not recorded here.
	 */
	@Override
	public void finish() {
		super.finish();
		Logger.log(TAG, "finish()");
		if(!TransactionUtils.TransactionType.BALANCE.equals(type)){
			//自建统计方案：结束等待刷卡界面
			AnalyticsHelper.endPage(getContext(),AnalyticsHelper.getWaitPage(type));
		}
	}

	/**
	 * Builds the whole view tree in code. Elements that only some transaction types need start
	 * hidden, and init reveals them by id.
	 */
	@Override
	public View getContView() {
		Context ctx = getContext();
		ScrollView scrollView = new ScrollView(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(scrollView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT), 0, null);
		scrollView.setVerticalScrollBarEnabled(true);

		LinearLayout layoutRoot = new LinearLayout(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(layoutRoot,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT), 0, null);
		layoutRoot.setOrientation(LinearLayout.VERTICAL);
		layoutRoot.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout layoutAmount = new LinearLayout(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(layoutAmount,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, new int[] { 0,
						Dimens.SPACING_MEDIUM, 0, 0 });
		layoutAmount.setOrientation(LinearLayout.VERTICAL);
		layoutAmount.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutAmount.setId(id.layoutAmount);
		// Stays GONE until init makes it visible for a type that shows an amount.
		layoutAmount.setVisibility(View.GONE);
		layoutRoot.addView(layoutAmount);

		// row
		LinearLayout layoutRow = new LinearLayout(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(layoutRow,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, new int[] { 0, 0, 0, 0 });
		layoutRow.setOrientation(LinearLayout.HORIZONTAL);
		layoutRow.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutAmount.addView(layoutRow);

		TextView tvTransfer = new TextView(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(tvTransfer,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, null);

		DialogLayoutFactory.applyTextStyle(tvTransfer, "转账",
				ThemeColors.GRAY_MEDIUM, Dimens.TEXT_SIZE_SUBTITLE, false);
		tvTransfer.setVisibility(View.GONE);
		tvTransfer.setGravity(Gravity.CENTER);
		tvTransfer.setId(id.tvTransfer);
		layoutRow.addView(tvTransfer);

		TextView tvAmount = new TextView(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(tvAmount,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, null);
		DialogLayoutFactory.applyTextStyle(tvAmount, "", Color.BLACK,
				Dimens.ICON_SIZE_MEDIUM, false);
		tvAmount.setGravity(Gravity.CENTER);
		tvAmount.setId(id.tvAmount);
		layoutRow.addView(tvAmount);

		TextView tvTransferYuan = new TextView(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(tvTransferYuan,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, null);

		DialogLayoutFactory.applyTextStyle(tvTransferYuan, "元",
				ThemeColors.GRAY_MEDIUM, Dimens.TEXT_SIZE_SUBTITLE, false);
		tvTransferYuan.setVisibility(View.GONE);
		tvTransferYuan.setGravity(Gravity.CENTER);
		tvTransferYuan.setId(id.tvTransferYuan);
		layoutRow.addView(tvTransferYuan);
		
		//金额下面显示的转入卡卡号
		TextView tvTransferAcct = new TextView(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(tvTransferAcct,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, null);

		DialogLayoutFactory.applyTextStyle(tvTransferAcct, "",
				ThemeColors.GRAY_MEDIUM, Dimens.TEXT_SIZE_SUBTITLE, false);
		tvTransferAcct.setGravity(Gravity.CENTER);
		tvTransferAcct.setId(id.tvTransferAcct);
		tvTransferAcct.setVisibility(View.GONE);
		layoutAmount.addView(tvTransferAcct);

		ImageView imgSepLine = new ImageView(ctx);
		DialogLayoutFactory
				.applyBackgroundAndPadding(imgSepLine,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT), 0, new int[] { 0,
								Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL });
		// The separator image comes from ResourceLoader by its numeric resource id.
		imgSepLine.setImageDrawable(ResourceLoader.getInstance(ctx)
				.getDrawable(1030));
		imgSepLine.setScaleType(ImageView.ScaleType.FIT_XY);
		imgSepLine.setId(id.imgSepLine);
		layoutAmount.addView(imgSepLine);

		LinearLayout layoutInput = new LinearLayout(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(layoutInput,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT), 0, new int[] { 0,
						Dimens.SPACING_MEDIUM, 0, 0 });
		layoutInput.setOrientation(LinearLayout.VERTICAL);
		layoutInput.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutRoot.addView(layoutInput);
		
		TextView tvInputType = new TextView(ctx);
		DialogLayoutFactory.applyBackgroundAndPadding(tvInputType,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT), 0, new int[] { 0,
						Dimens.SPACING_MEDIUM, 0, 0 });
		DialogLayoutFactory.applyTextStyle(tvInputType,
				"请在mPOS上挥卡/插卡/刷卡", ThemeColors.GRAY_MEDIUM,
				Dimens.TEXT_SIZE_SUBTITLE, false);
		tvInputType.setGravity(Gravity.CENTER);
		tvInputType.setId(id.tvInputType);
		layoutInput.addView(tvInputType);

		// Default second prompt; init hides or rewrites it for several types.
		TextView tvInputPin = new TextView(ctx);
		DialogLayoutFactory.createMarginLayoutParams(tvInputPin,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0,
				new int[] { 0, 0, 0, Dimens.SPACING_MEDIUM }, null);
		DialogLayoutFactory.applyTextStyle(tvInputPin, "并输入密码",
				ThemeColors.GRAY_MEDIUM, Dimens.TEXT_SIZE_SUBTITLE, false);
		tvInputPin.setGravity(Gravity.CENTER);
		tvInputPin.setId(id.tvInputPin);
		layoutInput.addView(tvInputPin);

		LinearLayout layoutImg = new LinearLayout(ctx);
		DialogLayoutFactory.createMarginLayoutParams(layoutImg,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0,
				new int[] { 0, Dimens.BUTTON_HEIGHT, 0, 0 }, null);
		layoutImg.setOrientation(LinearLayout.VERTICAL);
		layoutImg.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		layoutInput.addView(layoutImg);

		// mPOS刷卡动画
		ImageView imgMposMachine = new ImageView(ctx);
		DialogLayoutFactory.createMarginLayoutParams(imgMposMachine,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null,
				null);

		// Looping animation (setOneShot(false)). Four frames of 200 ms, one of 500 ms and one of
		// 2000 ms make a 3300 ms cycle.
		AnimationDrawable aniDrawable = new AnimationDrawable();
		aniDrawable.setOneShot(false);

		aniDrawable.addFrame(ResourceLoader.getInstance(ctx).getDrawable(1036), 200);
		aniDrawable.addFrame(ResourceLoader.getInstance(ctx).getDrawable(1037), 200);
		aniDrawable.addFrame(ResourceLoader.getInstance(ctx).getDrawable(1038), 200);
		aniDrawable.addFrame(ResourceLoader.getInstance(ctx).getDrawable(1039), 200);
		aniDrawable.addFrame(ResourceLoader.getInstance(ctx).getDrawable(1040), 500);
		aniDrawable.addFrame(ResourceLoader.getInstance(ctx).getDrawable(1041), 2000);
		
		imgMposMachine.setBackgroundDrawable(aniDrawable);

		// Started here so the animation runs for as long as the screen waits for a card.
		aniDrawable.start();
		layoutImg.addView(imgMposMachine);
		
		// 显示"当前连接设备"
		spHelper = PreferenceStore.getInstance().init(ctx);
		
		String deviceName = spHelper.getString("deviceName");
		String appType = (String) SessionManager.getInstance().get("appType");
		if(deviceName == null) {
			deviceName = "";
		}
		// The device row and its button are added only when the session's appType is "C" and the
		// stored device name is not "UP-智能终端".
		if (appType != null && appType.equals("C")
				&& !deviceName.equals("UP-智能终端")) {
			LinearLayout layoutDevice = new LinearLayout(ctx);
			
			DialogLayoutFactory.applyBackgroundAndPadding(layoutDevice,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT), 0, new int[] { 0,
							Dimens.SPACING_MEDIUM, 0, 0 });
			layoutDevice.setOrientation(LinearLayout.VERTICAL);
			layoutDevice.setGravity(Gravity.CENTER_HORIZONTAL);
			layoutRoot.addView(layoutDevice);
			spHelper = PreferenceStore.getInstance().init(ctx);
			String tmp = spHelper.getString("deviceName");
			if(tmp==null){
				tmp="";
			}
			tvCurrentDevice = new TextView(ctx);
			DialogLayoutFactory.applyBackgroundAndPadding(tvCurrentDevice,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT), 0, new int[] { 0,
							Dimens.SPACING_MEDIUM, 0, 0 });
			DialogLayoutFactory.applyTextStyle(tvCurrentDevice,
					"当前连接设备：" + tmp, ThemeColors.GRAY_MEDIUM,
					Dimens.TEXT_SIZE_SUBTITLE, false);
			tvCurrentDevice.setGravity(Gravity.CENTER);
			tvCurrentDevice.setId(id.tvCurrentDevice);
			layoutDevice.addView(tvCurrentDevice);

			Button btSwitchDevice = new Button(ctx);
			
			btSwitchDevice.setText("设备管理");
			btSwitchDevice.setTextColor(ThemeColors.BLUE_PRIMARY);
			DialogLayoutFactory.applyMarginBackgroundPadding(btSwitchDevice,
					new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT), 0, new int[] { 0,
							Dimens.SPACING_MEDIUM, 0, 0 }, new int[] { 0,
							Dimens.SPACING_LARGE, 0, 0 });
			btSwitchDevice.setId(id.btSwitchDevice);
			layoutDevice.addView(btSwitchDevice);
			// Disconnects Bluetooth, then opens DeviceView under RESQUEST_SWIPE. When it returns
			// 0, onViewResult restarts the trade and refreshes the device label.
			btSwitchDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					controller.disconnectBluetooth();
					startViewForResult(DeviceView.class, RESQUEST_SWIPE, null);
				}
			});
			if (tmp.equals("UP-智能终端")) {
				layoutDevice.setVisibility(View.INVISIBLE);
			}
		}
		scrollView.addView(layoutRoot);

		return scrollView;
	}

	/**
	 * Each progress message from the server is shown through showProgressDialog.
	 */
	@Override
	public void notifyProcess(String process) {
		showProgressDialog(process);
	}

	/**
	 * Disconnects Bluetooth before closing so the device link is not left open.
	 */
	@Override
	public void onBackPressed() {
		controller.disconnectBluetooth();
		finish();
	}

	/**
	 * The controller is fetched before init so the device button and back key can use it once the
	 * trade starts.
	 */
	@Override
	public void onCreate() {
		controller = MposController.getInstance(getContext());
		init();

	}

	/**
	 * Only the first matching branch runs, so order matters. For example, PAY with 2001 reaches
	 * payConfirm and never the generic status-query branch, while COUPONSQUERY with 2001 opens
	 * CouponsQueryView.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onError(int errCode, String errMsg,
			Map<String, Object> mapRspPkg) {
		String code=null;
		Logger.log(TAG, "errCode:" + errCode+"errMsg:" + errMsg);
		// Error 3001 is handed to onSessionInvalid with the response map.
		if (errCode == 3001) {
			onSessionInvalid(mapRspPkg);
		} else if (errCode == 1001) {
			Logger.log(TAG, "ServerException.DEV_EXCEPTION_NO_DEV");
			toast(errMsg);
			dismissDialog();
			startViewForResult(DeviceView.class, RESQUEST_SWIPE, null);
		} else if (errCode == 26) {
			showCustomInfoDialog(errMsg, "", "立即上送", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SwipCardView.this.dismissDialog();
					server.resumeOfflineUpload();
				}
			}, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean handled = false;
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& (event.getAction() == KeyEvent.ACTION_UP || event
									.getAction() == KeyEvent.ACTION_DOWN)) {
						SwipCardView.this.dismissDialog();
						server.resumeOfflineUpload();
						handled = true;
					}

					return handled;
				}
			});
		} else if (TransactionUtils.TransactionType.ECASHBALANCEQUERY
				.equals(type)
				&& errCode == 37) {// app不支持圈存功能
			showInfoDialog("您的mPOS终端程序版本不支持圈存功能，请升级",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SwipCardView.this.dismissDialog();
							finish();
						}
					}, new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean handled = false;
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& (event.getAction() == KeyEvent.ACTION_UP || event
											.getAction() == KeyEvent.ACTION_DOWN)) {
								SwipCardView.this.dismissDialog();
								finish();
								handled = true;
							}

							return handled;
						}
					});
		} else if (TransactionUtils.TransactionType.PAY.equals(type)
				&& (errCode == 2001 || errCode == 3003 || errCode == 3005)) {
			// 消费条码查询网络问题或未登录，尝试支付确认
			dismissDialog();
			// The type is switched before payConfirm, so its callbacks, result screens and
			// analytics all see PAYCONFIRM.
			type = TransactionUtils.TransactionType.PAYCONFIRM;
			server.payConfirm(this);
		} else if (TransactionUtils.TransactionType.COUPONSQUERY.equals(type)
				&& errCode == 2001) {
			// Opens CouponsQueryView flagged with queryTimeout=true and the amount, instead of
			// showing the error.
			dismissDialog();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", type);
			map.put("queryTimeout", true);
			map.put("TranAmt", amount);
			map.put("transServer", server);
			startView(CouponsQueryView.class, map);
			finish();
		} else if (!TransactionUtils.TransactionType.BALANCE.equals(type)
				&& !TransactionUtils.TransactionType.COUPONSQUERY.equals(type)
				&& !TransactionUtils.TransactionType.ETICKETSQUERY.equals(type)
				&& (errCode == 2001 || errCode == 3003 || errCode == 3005)) {
			// 网络问题或未登录，尝试交易状态查询
			dismissDialog();
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("transServer", server);
			map1.put("type", type);
					
			startViewForResult(ResultQueryView.class, RESULT_QUERY_SWIPE, map1);
		} else if (TransactionUtils.TransactionType.TRANSFER.equals(type)) {
			if(null != mapRspPkg)
			{
				code = (String) mapRspPkg.get("code");
				Logger.log(TAG, "mapRspPkg:" + mapRspPkg.toString());
			}
			if (null != code && code.equals("N7")) {
				showInfoDialog("该账户绑定的转出卡超过5张，请解绑", new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dismissDialog();
						Map<String, Object> map2 = new HashMap<String, Object>();
						map2.put("transServer", server);
						map2.put("type", type);
						startView(TransferCardManageView.class, map2);
						finish();
					}
				}, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean handled = false;
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& (event.getAction() == KeyEvent.ACTION_UP || event
										.getAction() == KeyEvent.ACTION_DOWN)) {
							SwipCardView.this.dismissDialog();
							finish();
							handled = true;
						}
						return handled;
					}
				});
				
			}else {
				setViewResultError(errCode, errMsg,
						TransactionUtils.filterFields(TransactionUtils
								.toStringMap(mapRspPkg)));
				showError(errMsg, true);
				Logger.log(TAG, "showError(errMsg, true);");
			}
		} else if (!"A0".equals(mapRspPkg != null ? ((String) mapRspPkg
				.get("code")) : code)
				&& server.isPinFree() && !server.isForcePin()) {
			showTryAgainDialog(errCode, errMsg, mapRspPkg);
		}else if(errCode == 81){
			// A "shelfFlag" of "1" selects the "UPMShelf_Result" event; otherwise the event name
			// comes from getPaymentResultPage(type).
			if(extraParam.containsKey("shelfFlag") && extraParam.get("shelfFlag").equals("1")){
				AnalyticsHelper.trackEventWithParams(getContext(),
						"UPMShelf_Result", "UPMShelf_Result",
						constructTData("Fail", errMsg));
			}else{
				AnalyticsHelper.trackEventWithParams(getContext(),
						AnalyticsHelper.getPaymentResultPage(type),
						AnalyticsHelper.getPaymentResultPage(type),
						constructTData("Fail", errMsg));
			}
			Logger.log(TAG, "showError(errMsg, true);");
		}else {
			// Default path: record the failure, show it with showError, then send the analytics
			// event chosen by the shelfFlag rule above.
			setViewResultError(errCode, errMsg,
					TransactionUtils.filterFields(TransactionUtils
							.toStringMap(mapRspPkg)));
			showError(errMsg, true);
			Logger.log(TAG, "showError(errMsg, true);");
			
			if(extraParam.containsKey("shelfFlag") && extraParam.get("shelfFlag").equals("1")){
				AnalyticsHelper.trackEventWithParams(getContext(),
						"UPMShelf_Result", "UPMShelf_Result",
						constructTData("Fail", errMsg));
			}else{
				AnalyticsHelper.trackEventWithParams(getContext(),
						AnalyticsHelper.getPaymentResultPage(type),
						AnalyticsHelper.getPaymentResultPage(type),
						constructTData("Fail", errMsg));
			}
		}

	}

	/**
	 * Routes the result to the screen for the current type, then finishes. The one exception is
	 * ETICKETSQUERY with no usable tickets, which returns early after showing an error.
	 */
	@Override
	public void onSuccess(Map<String, String> result) {
		dismissDialog();
		Map<String, Object> map = new HashMap<String, Object>();
		if(TransactionUtils.TransactionType.COUPONSQUERY == type){
			map.put("type", type);
			map.put("swipCardResult", result);
			map.put("transServer", server);
			startView(CouponsQueryView.class, map);
		}else if(TransactionUtils.TransactionType.ETICKETSQUERY == type){
			// The count defaults to "0" and stays so if the JSON fails to parse. optString gives
			// "" for a missing key, so both "" and "0" mean no tickets.
			String value ="0";
			if(result != null){
				String valAddInf = result.get("ValAddInf");
				JSONObject obj;
				try {
					obj = new JSONObject(valAddInf);
					value = obj.optString("FFA056");//有效应付卷张数
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(StringUtils.isEmpty(value) || value.equalsIgnoreCase("0")){
				showError("没有可使用的电子票", true);
				return;
			}
			map.put("type", type);
			map.put("swipCardResult", result);
			map.put("transServer", server);
			startView(ETicketView.class, map);
		}else if(TransactionUtils.TransactionType.ECASHBALANCEQUERY == type){
			// The formatted balance is only logged. EcashTransferView receives the raw amount and
			// card number, and the card number is masked in the log.
			String showAmt = StringUtils.formatYuanAmount(result.get("amount"));
			map.put("amount", result.get("amount"));
			map.put("cardNo", result.get("cardNo"));
			Logger.log(TAG,"TradeType.ECASHBALANCEQUERY余额："+showAmt);
			Logger.log(TAG, "卡号："+StringUtils.maskCardNo(result.get("cardNo")));
			startView(EcashTransferView.class, map);
		}else if(TransactionUtils.TransactionType.ECASHASSIGNACCOUNTION == type){
			map.put("type", type);
			map.put("PARAM_SHOWINFO", result);
			
			Logger.log(TAG,"TradeType.ECASHASSIGNACCOUNTION ："+result.toString());
			startView(TradeResultView.class, map);
			setViewResultSuccess(TransactionUtils.filterFields(result));
		}else { //原交易界面
			// Default success path: show TradeResultView, record the filtered result as this
			// view's result, then send the success event using the same shelfFlag rule as onError.
			map.put("type", type);
			map.put("PARAM_SHOWINFO", result);
			startView(TradeResultView.class, map);
			setViewResultSuccess(TransactionUtils.filterFields(result));
			
			if(extraParam.containsKey("shelfFlag") && extraParam.get("shelfFlag").equals("1")){
				AnalyticsHelper.trackEventWithParams(getContext(),
						"UPMShelf_Result", "UPMShelf_Result",
						constructTData("Success", null));
			}else{
				AnalyticsHelper.trackEventWithParams(getContext(),
						AnalyticsHelper.getPaymentResultPage(type),
						AnalyticsHelper.getPaymentResultPage(type),
						constructTData("Success", null));
			}
		}
		// Reached by every branch except the early return for an empty ticket count.
		finish();
	}

	/**
	 * Refreshes the "当前连接设备" label from preferences first, since DeviceView may have changed the
	 * device, then handles the returned request code.
	 */
	@Override
	public void onViewResult(int resultCode, int requestCode,
			Map<String, Object> data) {
		Logger.log(TAG, "onViewResult:requestCode: "+requestCode);
		String appType = (String) SessionManager.getInstance().get("appType");
		spHelper = PreferenceStore.getInstance().init(mContext);
		String tmp = spHelper.getString("deviceName");
		if(tmp== null){
			tmp  = "";
		}
		if (appType != null && appType.equals("C")
				&& !tmp.equals("UP-智能终端")) {
			TextView tvname = (TextView) findViewById(id.tvCurrentDevice);
			if (tvname != null) {
				DialogLayoutFactory.applyTextStyle(tvname,
						"当前连接设备：" + tmp, ThemeColors.GRAY_MEDIUM,
						Dimens.TEXT_SIZE_SUBTITLE, false);
			}
		}
		// From the device screen, any non-zero result closes this screen; 0 restarts the trade
		// with the unchanged type and extraParam.
		if (requestCode == RESQUEST_SWIPE) {
			if (resultCode != 0) {
				finish();
			} else {
				Logger.log(TAG, "onViewResult ");
				Logger.log(TAG, "server.startTrans(type, extraParam, this) type:"+type);
				server.trade(type, extraParam, this);
			}
		} else if (requestCode == RESULT_QUERY_SWIPE) {
			// From the result query, 0 passes its data on as success and 3 forces a PIN and trades
			// again. Result 2 and any other value close the screen.
			if (resultCode == 0) {
				setViewResultSuccess(data);
				finish();
			} else if (resultCode == 2) {
				finish();
			} else if (resultCode == 3) {
				// 重新刷卡
				server.setForcePin();
				server.trade(type, extraParam, this);
			} else {
				finish();
			}
		}
	}

	/**
	 * Key names; "amount" and "OrgTrKey" match strings that init reads from the input map.
	 */
	public static final class IntentParam {
		public static final String tradeType = "tradeType";
		public static final String amount = "amount";
		public static final String orgTrKey = "OrgTrKey";
	}

}
