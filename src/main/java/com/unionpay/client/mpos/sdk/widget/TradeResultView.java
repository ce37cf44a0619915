/*
 * Shows a card transaction's result as an on-screen receipt, lets the operator attach a
 * handwritten signature, uploads receipt and signature data, and prints through the terminal.
 * onCreate reads the input map and normalises it with preProcData. It then builds one of three
 * layouts (balance notice, electronic-cash receipt or standard receipt) and fills their text views
 * through resultMap and prepareUI. A signature arrives as a bitmap in onViewResult and triggers
 * sendSign, which fetches a time and then sends an IMT004 upload. A failed upload is stored in a
 * local table and replayed by resendSign after a later success. The flags hasSigned, hasPrinted,
 * isSendSign and needSignFlag decide when printing, the done button and back navigation are
 * allowed.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.centerm.utils.Jbig;
import com.android.volley.VolleyError;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.common.SignDataHelper;
import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.LogoInfo;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.ResendManager;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.HttpErrorCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.PreProcessCallback;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.common.PluginProcessCallback;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.model.ReceiptPrinter;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.DeviceInfoCollector;
import com.unionpay.client.mpos.util.DisplayUtil;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;
import com.unionpay.client.mpos.widget.MposDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UI logical for showing transaction result.This UI will show transaction result information
 * and provide user to print or sign electronic document
*/
public class TradeResultView extends BaseView implements
		View.OnClickListener, PreProcessCallback, CodeCallback {
	/**
	 * resource identifier used in to provide resource access all over the view
	 * 
	 */
	public static final class id {

		/**
		 * View ids given to the generated widgets. prepareUI finds text views by these ids, so an
		 * id used as a resultMap key only shows data if a view in the layout that was built
		 * carries it.
		 */
		public static final int tvSignDefault = 16777217;

		/**
		 * resultTitle is the anchor that the receipt block is placed BELOW in both receipt
		 * layouts.
		 */
		public static final int resultTitle = 268435456;
		public static final int layoutSignLogo = 16777218;
		public static final int imgSignLogo = 16777219;
		public static final int tvMchntNm = 268435460;
		public static final int tvMchntNo = 268435461;
		public static final int tvTerminalNo = 268435462;
		public static final int tvPosSsn = 268435464;
		public static final int tvOperator = 268435463;

		public static final int tvRcvInfo = 268435465;
		public static final int tvRcvCardNo = 268435466;
		public static final int tvTransTp = 268435469;
		public static final int tvBatNo = 268435470;
		public static final int tvVoucherNo = 268435471;
		public static final int tvRefNo = 268435472;
		public static final int tvDate = 268435473;
		public static final int tvTime = 268435474;
		public static final int tvOrigBatNo = 268435479;
		public static final int tvOrigVoucherNo = 268435480;
		public static final int tvAmount = 268435475;
		public static final int tvRechargeAmount = 268435496;
		public static final int tvLeftAmount = 268435497;

		public static final int tvProcInfo = 268435482;
		public static final int tvIss = 268435467;
		public static final int tvAcq = 268435468;
		public static final int tvAid = 268435483;
		public static final int tvAtc = 268435484;
		public static final int tvAip = 268435485;
		public static final int tvAppLab = 268435486;
		public static final int tvTc = 268435487;
		public static final int tvTsi = 268435488;
		public static final int tvTvr = 268435489;
		public static final int tvCsn = 268435490;
		public static final int tvRandomNo = 268435491;
		public static final int tvIssData = 268435492;
		public static final int tvCashBalance = 268435481;

		public static final int layoutSign = 268435476;
		public static final int imgSign = 268435477;

		/**
		 * The original batch/voucher row starts invisible in genSignView. It is revealed there for
		 * wallet voids and in prepareUI for IMT003.
		 */
		public static final int layoutOrigBatNoAndVoucher = 268435493;
		/**
		 * The button bar carries this id so that the bottom separator line can be placed ABOVE it.
		 */
		public static final int layoutBtn = 268435494;
		public static final int btnPrint = 268435495;
		public static final int btnSign = 268435478;

		public static final int tvUnprNum = 268435510;
		public static final int tvDiscount = 268435504;
		public static final int tvCost = 268435505;
		public static final int tvExpiryDate = 268435507;
		public static final int tvState = 268435508;
		public static final int tvCurrency = 268435509;
		public static final int tvTransType = 268435512;

		public static final int tvCardNo = 268435506;
		public static final int tvECashDate = 268435523;
		public static final int tvECashTransferBalance = 268435526;
		public static final int tvECashBalance = 268435521;
		public static final int tvECashAmt = 268435520;
		public static final int tvECashTime = 268435522;
		/**
		 * addTextLable gives a label this id only when its text equals the cash-balance caption.
		 * prepareUI uses it to hide that caption together with an empty balance.
		 */
		public static final int tvECashBalanceLable = 268435524;
		public static final int tvIad = 268435513;
		public static final int tvTermCap = 268435511;
		public static final int tvAuthId = 268435525;

	}

	/**
	 * Result callbacks that carry a success flag, one for printing and one for completion of the
	 * view.
	 */
	public interface TradeResultListener {
		/**
		 * print finished callback
		 * @param isSuccess: true or false
		 */
		void onPrintFinish(boolean isSuccess);

		/**
		 * finish callback
		 * @param isSuccess: true or false
		 */
		void onFinish(boolean isSuccess);

	}

	/**
	 * Signature image decoded in onViewResult. Its presence selects the signature progress text
	 * and toasts, and bmpConvert turns it into the signPic field. Error responses, HTTP errors and
	 * timeouts set it to null, and finish recycles it.
	 */
	private Bitmap signBitmap;
	private MposController controller;
	/**
	 * True once an upload succeeds in codeSuccessRsp, or when the input carries signIn=1. It
	 * disables the sign button and makes the print button print directly instead of uploading
	 * first.
	 */
	private boolean hasSigned = false;
	/**
	 * Set only when printTrade succeeds. It lets back navigation and the done button proceed
	 * without a signature.
	 */
	private boolean hasPrinted = false;
	/**
	 * When false, the view may be left without signing. It is cleared for coupon or gathering
	 * trades that carry noSignFlag and for electronic-cash load trades. Its value at build time
	 * adds the no-signature notice to the receipt.
	 */
	private boolean needSignFlag = true;
	/**
	 * Cleared when the input has showSign=1. Upload responses only continue into printing while
	 * this is true.
	 */
	private boolean showSign = true;
	/**
	 * Set when print is pressed. Upload responses then go on to printTrade if no signature had
	 * been recorded yet.
	 */
	private boolean isClickPrint = false;
	/**
	 * Set after the first upload request has been handed to HttpEngine. It lets the done button
	 * and the failure callbacks offer completion.
	 */
	private boolean isSendSign = false;
	/**
	 * Limits saveSign to one stored record per view instance.
	 */
	private boolean isSavedSign = false;
	/**
	 * Request fields for the IMT004 upload. The same map is reused across sendSignRequest calls
	 * and is what saveSign stores, so later calls overwrite its keys in place.
	 */
	private final Map<String, String> sendSignMap = new HashMap<String, String>();
	/**
	 * Trade time of the record stored by saveSign, used as the key to delete that record once an
	 * upload succeeds. It stays null until something is saved.
	 */
	private String oriTradeTime;
	public static final String TAG = "TradeResultView";
	/**
	 * Key under which the input params carry the receipt data map.
	 */
	public static final String PARAM_SHOWINFO = "PARAM_SHOWINFO";
	/**
	 * RCV_INFO through ECASH_BALANCE are keys for derived values that preProcData writes into
	 * mData. resultMap refers to them exactly like raw keys.
	 */
	public static final String RCV_INFO = "RCVINFO";
	public static final String STR_TRANSID = "STR_TRANSID";
	public static final String APP_ERR_STR = "APP_ERR_STR";
	public static final String NEW_DATA = "NEW_DATE";
	public static final String NEW_TIME = "NEW_TIME";
	public static final String STRTAG50 = "strTag50";
	public static final String IAD = "IAD";
	public static final String EXPIRY_DATE = "EXPIRY_DATE";
	public static final String ECASH_DATE = "ECASH_DATE";
	public static final String ECASH_TIME = "ECASH_TIME";
	public static final String ECASH_BALANCE = "ECASH_BALANCE";
	/**
	 * Transaction type from the input params. It selects the layout, the analytics page names and
	 * the special cases in onCreate and preProcData.
	 */
	private TransactionUtils.TransactionType type;
	/**
	 * Receipt data taken from the input params. preProcData adds derived keys to this same map
	 * object, and every later step reads from it.
	 */
	private Map<String, String> mData;
	/**
	 * Maps each view id to the mData key whose value that view displays. It is built in onCreate
	 * for both receipt layouts.
	 */
	private Map<Integer, String> resultMap;
	private Context context;

	/**
	 * constructor
	 * @param context: Context of application
	 * @param layoutRes: resource layout ID
	 * @param params: input params of the view
	 */
	public TradeResultView(Context context, int layoutRes,
			Map<String, Object> params) {
		super(context, layoutRes, params);
		this.context = context;
		// Every constructor stores the context and calls init, which fetches the shared controller
		// used for time, print-capability and display requests.
		init();
	}

	public TradeResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public TradeResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * add button to view
	 * @param context: context of application
	 * @param parent: the parent view group for button to be added to
	 * @param text: button text info
	 * @param id: the resource identifier
	 * @param colorNormal: normal color to be represented
	 * @return: the button instance
	 */
	private Button addButton(Context context, ViewGroup parent, String text,
			int id, int colorNormal) {
		Button result = new Button(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 gives each button added to the row an equal share, so print and
		// sign split it in half.
		layoutParams.weight = 1;
		// Gray used by the disabled entries of both state lists below.
		int colorDispable = Color.argb(0xff, 0x9d, 0x9d, 0x9d);
		result.setText(text);
		result.setTextSize(Dimens.GAP_SMALL);
		// The text color follows the same state order as the background from getButtonBG, so text
		// and border change color together.
		result.setTextColor(getButtonTextColor(colorNormal, colorDispable));
		DialogLayoutFactory.applyMarginBackgroundPadding(result, layoutParams,
				0, null, new int[] { Dimens.SPACING_MEDIUM,
						Dimens.SPACING_XXS, Dimens.SPACING_MEDIUM,
						Dimens.SPACING_XXS });
		// Pressed and normal use the same color, so pressing does not change the look.
		result.setBackgroundDrawable(getButtonBG(colorNormal, colorNormal,
				colorDispable));
		result.setId(id);
		parent.addView(result);
		return result;
	}

	/**
	 * construct two text view pair to be shown in the UI
	 * @param context: context of application
	 * @param parent: parent view group for the linearlayout to be added
	 * @param title: the title value for the two text view pair
	 * @param id0: resource id for the first text field
	 * @param title1: title value for the second text field
	 * @param id1: resource id for the second text field
	 * @return: layout combined with two text view
	 */
	private LinearLayout addPairLinearLayout(Context context,
			ViewGroup parent, String title, int id0, String title1, int id1) {
		LinearLayout result = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(result, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		result.setOrientation(LinearLayout.HORIZONTAL);
		parent.addView(result);

		LinearLayout pl0 = addPairView(context, result, LinearLayout.HORIZONTAL,
				title, id0);
		LinearLayout pl1 = addPairView(context, result, LinearLayout.HORIZONTAL,
				title1, id1);
		// Both halves are switched to zero width and weight 1 after creation. This overrides the
		// MATCH_PARENT width that addViewList gives them, so the two label/value pairs share the
		// row equally.
		pl0.getLayoutParams().width = 0;
		pl1.getLayoutParams().width = 0;
		((LinearLayout.LayoutParams) pl0.getLayoutParams()).weight = 1;
		((LinearLayout.LayoutParams) pl1.getLayoutParams()).weight = 1;

		return result;
	}

	/**
	 * construct text view pair to be shown in the UI
	 * @param context: context of application
	 * @param parent: parent view group for the pair view to be added
	 * @param orientation: orientation of the pair view
	 * @param title: the title value for the pair views
	 * @param id0: resource id for the value text field
	 * @return
	 */
	private LinearLayout addPairView(Context context, ViewGroup parent,
			int orientation, String title, int id0) {
		// A pair view is a list view with one value id: a label followed by a single empty value
		// view.
		return addViewList(context, parent, orientation, title,
				new int[] { id0 });
	}

	/**
	 * construct line to shown between the two properties in the view
	 * @param context: context of application
	 * @param parent: parent view group of the line to be added
	 * @return: the line ImageView instance
	 */
	private ImageView addSeperateLine(Context context, ViewGroup parent) {
		ImageView result = new ImageView(context);
		DialogLayoutFactory.createMarginLayoutParams(result,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0,
				new int[] { 0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL },
				null);
		// The line drawable comes from the shared resource loader and is stretched with FIT_XY
		// across the row. genBalanceView resets the scale type to CENTER for its own line.
		result.setImageDrawable(ResourceLoader.getInstance(context).getDrawable(1030));
		result.setScaleType(ImageView.ScaleType.FIT_XY);
		parent.addView(result);
		return result;
	}
	
	/**
	 * construct the text field to be shown in the UI
	 * @param context: context of application
	 * @param parent: parent view group for the text field to be added
	 * @param value: value of the text field
	 * @return: the text view 
	 */
	private TextView addTextLable(Context context, ViewGroup parent, String value) {
		TextView result = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(result, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		result.setText(value);
		result.setTextSize(Dimens.MARGIN_TINY);
		result.setSingleLine(false);
		// The id is attached by matching the exact caption text. If the caption in
		// genECashSignView changed without this string, prepareUI could no longer hide the label.
		if (value != null && value.equals("电子现金余额(CASH BALANCE):")) {
			result.setId(id.tvECashBalanceLable);
		}
		// The no-signature notice is the only label drawn in red. genSignView adds it when
		// needSignFlag is false.
		if (value != null && value.equals("(本笔交易可以免签名)")) {
			result.setTextColor(getResources().getColor(android.R.color.holo_red_light));
		}
		parent.addView(result);
		return result;
	}

	/**
	 * construct the text field to be shown in the UI
	 * @param context: context of application
	 * @param parent: parent view group for the text field to be added
	 * @param id: resource id for the text field
	 * @return: the text view 
	 */
	private TextView addTextValue(Context context, ViewGroup parent, int id) {
		TextView result = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(result,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		// Value views start empty. prepareUI fills them from mData, and onCreate fills the coupon
		// rows.
		result.setTextSize(Dimens.MARGIN_TINY);
		result.setSingleLine(false);
		result.setId(id);
		parent.addView(result);
		return result;
	}

	
	/**
	 * construct the text field to be shown in the UI
	 * @param context: context of application
	 * @param parent: parent view group for the text field to be added
	 * @param orientation: orientation for the views
	 * @param title: value for the text field
	 * @param ids: resource id for the text fields
	 * @return: the list view 
	 */
	private LinearLayout addViewList(Context context, ViewGroup parent,
			int orientation, String title, int[] ids) {
		LinearLayout result = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(result, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		result.setOrientation(orientation);
		parent.addView(result);
		// The label comes first, then one value view per id in order. The date/time row therefore
		// reads label, date, time on one line.
		addTextLable(context, result, title);
		for (int i = 0; i < ids.length; i++) {
			TextView tv = addTextValue(context, result, ids[i]);
			// Only horizontal rows give each value a small left gap from the label. Vertical rows,
			// such as the merchant name, stack without it.
			if (orientation == LinearLayout.HORIZONTAL && tv != null) {
				setMargin(tv, new int[] { Dimens.SPACING_XXS, 0, 0, 0 });
			}
		}
		return result;
	}

	/**
	 * convert bitmap to data in bytes
	 * @param bmp: bitmap instance to be converted
	 * @return: byte array data
	 */
	private byte[] bmpConvert(Bitmap bmp) {

		// Returns null when the bitmap is null or recycled, when the conversion does not return 0,
		// or when reading the output throws. The caller then sends no signPic field.
		byte[] byteToPOS = null;

		if (bmp != null && !bmp.isRecycled()) {
			// rotate bitmap to display
			bmp = rotate(bmp);

			// get app private storage path
			Context ctx = getContext();
			// All three intermediate files have fixed names in app-private storage, so each
			// conversion overwrites the previous signature's files.
			String bitmapPath = ctx.getFilesDir().getPath();
			// pbm path
			String pbm = bitmapPath + "/UPSig.pbm";
			// jbig path
			String jbig = bitmapPath + "/UPJbig.jbig";

			// bmp path
			String bmpPath = bitmapPath + "/UPSignature.bmp";
			Logger.log("signature path:" + bmpPath);
			BitmapToBMP.saveBmp(bmp, bmpPath);

			// Reads the BMP just written, produces the PBM and then the JBIG file, and returns 0
			// on success.
			int ret = XSignatureUtils.getInstance().bmp2jbig(bmpPath, pbm, jbig);
			Logger.log("ret:" + ret);
			if (ret == 0) {
				try {
					byteToPOS = Jbig.readFile2ByteArray(jbig);
				} catch (IOException e) {
				}
			}
		}
		return byteToPOS;
	}

	private void deleteSaveSign(String refNo) {
		// A null or empty reference skips the delete entirely.
		if (!StringUtils.isEmpty(refNo)) {
			SignDataHelper.getInstance(context).deleteByTradeTime(refNo);
		}
	}
	
	/**
	 * construct the UI for balance query value
	 * @param context: context of application
	 * @return: view for balance query
	 */
	private View genBalanceView(Context context) {
		// Stretches this host view to fill its parent, because the balance screen has no scrolling
		// receipt.
		getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		LinearLayout parent = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(parent,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0,
				new int[] { 0, Dimens.SPACING_MEDIUM, 0, 0 }, null);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView title = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(title,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		DialogLayoutFactory.applyTextStyle(title,
				"查询成功",
				ThemeColors.BLACK_TEXT, Dimens.TEXT_SIZE_SUBTITLE, false);
		parent.addView(title);

		ImageView seperateLine = addSeperateLine(context, parent);
		seperateLine.setScaleType(ImageView.ScaleType.CENTER);
		setMargin(seperateLine, new int[] { 0, Dimens.TEXT_SIZE_BODY, 0,
				Dimens.TEXT_SIZE_BODY });

		TextView tip = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(tip,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		// The amount itself is not shown on screen. This text sends the user to the terminal,
		// where onCreate pushes the balance through displayBalance.
		DialogLayoutFactory.applyTextStyle(tip,
				"请在mPOS上查看余额",
				ThemeColors.BLACK_TEXT, Dimens.TEXT_SIZE_SUBTITLE, false);
		parent.addView(tip);

		return parent;
	}

	/**
	 * construct the UI for electronic cash transaction
	 * @return: the electronic cash transaction view
	 */
	private View genECashSignView() {
		Context context = getContext();
		RelativeLayout widgetFrame = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(widgetFrame,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, ThemeColors.GRAY_LIGHT,
				null, null);
		widgetFrame.setGravity(Gravity.CENTER_HORIZONTAL);

		// =============================== scrollview for
		// information===============================//
		ScrollView infoLayout = new ScrollView(context);
		DialogLayoutFactory.createMarginLayoutParams(
				infoLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, 0, new int[] {
						Dimens.SPACING_MEDIUM, 0, Dimens.SPACING_MEDIUM, 0 },
				null);
		widgetFrame.addView(infoLayout);

		RelativeLayout resultLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(resultLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, -1, new int[] {
						Dimens.SPACING_MEDIUM, Dimens.SPACING_MEDIUM,
						Dimens.SPACING_MEDIUM, Dimens.ITEM_HEIGHT_SMALL }, null);
		// The scroll content keeps a bottom margin of ITEM_HEIGHT_SMALL, the same height as the
		// button bar pinned to the bottom of widgetFrame, so the last row can scroll clear of the
		// buttons.
		infoLayout.addView(resultLayout);

		// =============================== title
		// layout===============================//
		RelativeLayout titleLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(titleLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 0, new int[] { 0,
						Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL }, null);
		titleLayout.setId(id.resultTitle);
		resultLayout.addView(titleLayout);

		TextView tvSignDefault = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(tvSignDefault,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		DialogLayoutFactory.applyTextStyle(tvSignDefault,
				"中国银联mPOS签购单",
				Color.BLACK, Dimens.TEXT_SIZE_SUBTITLE, true);
		tvSignDefault.setId(id.tvSignDefault);
		tvSignDefault.setGravity(Gravity.CENTER);
		titleLayout.addView(tvSignDefault);

		// layout of signature logo start
		ImageView signimageLogo = new ImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The logo is centered over the default title text in the same RelativeLayout. Once a logo
		// drawable exists, signLogoUpdated fills the logo and hides the text.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		DialogLayoutFactory.applyMarginBackgroundPadding(signimageLogo, params,
				0, null, null);
		signimageLogo.setMinimumHeight(DisplayUtil.dip2px(getContext(), 36));
		signimageLogo
				.setMinimumWidth(DisplayUtil.dip2px(getContext(), 256));
		signimageLogo.setScaleType(ImageView.ScaleType.FIT_XY);
		signimageLogo.setId(id.imgSignLogo);
		titleLayout.addView(signimageLogo);
		// layout of signature logo end

		// =============================== receipt
		// info===============================//
		LinearLayout receiptLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams receiptLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Placing this block below resultTitle only works because titleLayout received that id
		// before it was added.
		receiptLayoutParams.addRule(RelativeLayout.BELOW, id.resultTitle);
		DialogLayoutFactory.applyMarginBackgroundPadding(receiptLayout,
				receiptLayoutParams, 0, null, new int[] { 0, 15, 0, 0 });
		receiptLayout.setOrientation(LinearLayout.VERTICAL);
		resultLayout.addView(receiptLayout);

		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"终端序列号(TERM ID):", id.tvPosSsn);

		addSeperateLine(context, receiptLayout);
		// ------------------卡号------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"卡号(CARD NO.):", id.tvCardNo);
		// setTextViewAttr searches from widgetFrame because the value view is nested several
		// levels down. It must run after the row is added, or the lookup finds nothing.
		setTextViewAttr(widgetFrame, id.tvCardNo, Dimens.TEXT_SIZE_CAPTION,
				true);

		// ------------------交易类型------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"交易类型(TRANS TYPE):", id.tvTransTp);
		setTextViewAttr(widgetFrame, id.tvTransTp, Dimens.TEXT_SIZE_CAPTION,
				true);

		// ------------------交易时间------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL, 
				"终端交易时间(TIME):", id.tvECashTime);

		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"金额(AMOUNT):", id.tvECashAmt);
		setTextViewAttr(widgetFrame, id.tvECashAmt, Dimens.TEXT_SIZE_CAPTION,
				true);
		
		// This caption must stay identical to the string addTextLable matches, so prepareUI can
		// hide it when no balance was parsed from the IAD.
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"电子现金余额(CASH BALANCE):",
				id.tvECashBalance);
		
		addSeperateLine(context, receiptLayout);
		// ------------------有效期/终端国家代码------------------//
		addPairLinearLayout(context, receiptLayout, 
				"有效期:",
				id.tvExpiryDate, "终端国家代码:",
				id.tvState);
		
		// ------------------交易货币代码/交易日期------------------//
		addPairLinearLayout(context, receiptLayout, 
				"交易货币代码:",
				id.tvCurrency, "交易日期:",
				id.tvECashDate);
		
		// This row's type value reads tag 9C, while the upper TRANS TYPE row shows the description
		// text built in preProcData.
		addPairLinearLayout(context, receiptLayout, 
				"交易类型:",
				id.tvTransType, "卡片序列号(CSN):",
				id.tvCsn);
		
		// ------------------unpr num/atc------------------//
		addPairLinearLayout(context, receiptLayout, "UNPR NUM:", id.tvUnprNum,
				"ATC:", id.tvAtc);

		// ------------------tvr/aip------------------//
		addPairLinearLayout(context, receiptLayout, "TVR:", id.tvTvr, "AIP:",
				id.tvAip);

		// ------------------termCap------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL, "TermCap:",
				id.tvTermCap);

		// The TC, IAD and TermCap rows read 9F26, the IAD key and the fixed TermCap entry that
		// preProcData adds.
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL, "TC:", id.tvTc);

		// ------------------IAD------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL, "IAD:", id.tvIad);



		// =============================== button
		// layout===============================//
		LinearLayout btnLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Dimens.ITEM_HEIGHT_SMALL);
		// The button row is pinned to the bottom of widgetFrame, outside the ScrollView, so it
		// stays visible while the receipt scrolls.
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		DialogLayoutFactory.applyMarginBackgroundPadding(btnLayout,
				btnLayoutParams, -1, null, null);
		btnLayout.setId(id.layoutBtn);
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		widgetFrame.addView(btnLayout);

		// -------------button------------//
		addButton(context, btnLayout, "打印", id.btnPrint, Color.argb(0xff, 0x22,
				0xac, 0x38));
		
		// The sign button is created on this layout too; onCreate looks it up and wires it for
		// every non-balance receipt.
		addButton(context, btnLayout, "签名", id.btnSign, Color.argb(0xff, 0x47,
				0xae, 0xeb));

		ImageView bottomLine = new ImageView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bottom line sits directly above the button row through its id, so btnLayout must be
		// given id.layoutBtn before this rule is resolved.
		layoutParams.addRule(RelativeLayout.ABOVE, id.layoutBtn);
		DialogLayoutFactory.applyMarginBackgroundPadding(bottomLine,
				layoutParams, 0, null, null);
		bottomLine.setScaleType(ImageView.ScaleType.FIT_XY);
		bottomLine.setBackgroundDrawable(ResourceLoader.getInstance(context).getDrawable(1005));
		widgetFrame.addView(bottomLine);
		return widgetFrame;
	}
	
	private View genSignView(boolean isPayVoucher, boolean isCoupon) {
		Context context = getContext();
		// transid selects the recharge-limit rows below. isPayVoucher is true for the
		// IMT012/IMT013 receive-card trades chosen in onCreate, and it swaps in the payee row and
		// the voucher wording.
		String transid = mData.get("transid");
		
		RelativeLayout widgetFrame = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(widgetFrame,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, ThemeColors.GRAY_LIGHT,
				null, null);
		widgetFrame.setGravity(Gravity.CENTER_HORIZONTAL);

		// =============================== scrollview for
		// information===============================//
		ScrollView infoLayout = new ScrollView(context);
		DialogLayoutFactory.createMarginLayoutParams(
				infoLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, 0, new int[] {
						Dimens.SPACING_MEDIUM, 0, Dimens.SPACING_MEDIUM, 0 },
				null);
		widgetFrame.addView(infoLayout);

		RelativeLayout resultLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(resultLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT, -1, new int[] {
						Dimens.SPACING_MEDIUM, Dimens.SPACING_MEDIUM,
						Dimens.SPACING_MEDIUM, Dimens.ITEM_HEIGHT_SMALL }, null);
		infoLayout.addView(resultLayout);

		// =============================== title
		// layout===============================//
		RelativeLayout titleLayout = new RelativeLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(titleLayout,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 0, new int[] { 0,
						Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL }, null);
		titleLayout.setId(id.resultTitle);
		resultLayout.addView(titleLayout);

		TextView tvSignDefault = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(tvSignDefault,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, null);
		DialogLayoutFactory.applyTextStyle(tvSignDefault,
				"中国银联mPOS签购单",
				Color.BLACK, Dimens.TEXT_SIZE_SUBTITLE, true);
		tvSignDefault.setId(id.tvSignDefault);
		tvSignDefault.setGravity(Gravity.CENTER);
		titleLayout.addView(tvSignDefault);

		// layout of signature logo start
		ImageView signimageLogo = new ImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		DialogLayoutFactory.applyMarginBackgroundPadding(signimageLogo, params,
				0, null, null);
		signimageLogo.setMinimumHeight(DisplayUtil.dip2px(getContext(), 36));
		signimageLogo
				.setMinimumWidth(DisplayUtil.dip2px(getContext(), 256));
		signimageLogo.setScaleType(ImageView.ScaleType.FIT_XY);
		signimageLogo.setId(id.imgSignLogo);
		titleLayout.addView(signimageLogo);
		// layout of signature logo end

		// =============================== merchant
		// info===============================//
		LinearLayout receiptLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams receiptLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		receiptLayoutParams.addRule(RelativeLayout.BELOW, id.resultTitle);
		DialogLayoutFactory.applyMarginBackgroundPadding(receiptLayout,
				receiptLayoutParams, 0, null, new int[] { 0, 15, 0, 0 });
		receiptLayout.setOrientation(LinearLayout.VERTICAL);
		resultLayout.addView(receiptLayout);
		// ------------------line------------------//
		addSeperateLine(context, receiptLayout);
		// ------------------商户名称------------------//
		setMargin(
				addPairView(context, receiptLayout, LinearLayout.VERTICAL,
						"商户名称(MERCHANT NAME):",
						id.tvMchntNm), new int[] { 0, 15, 0, 0 });
		// The merchant name uses a vertical pair with larger, bold text, so a long name wraps
		// under its label.
		setTextViewAttr(widgetFrame, id.tvMchntNm, Dimens.MARGIN_MEDIUM, true);

		// ------------------商户号------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL, 
				"商户号(MERCHANT NO.):", id.tvMchntNo);

		// ------------------终端号------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"终端号(TERMINAL NO.):", id.tvTerminalNo);

		// ------------------终端序列号------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL, 
				"终端序列号(TERM ID):", id.tvPosSsn);

		addSeperateLine(context, receiptLayout);

		// The payee identity row shows RCV_INFO, which preProcData assembles from holderName and
		// credenNo.
		if (isPayVoucher) {
			// ------------------收款人身份信息------------------//
			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"收款人身份信息:", id.tvRcvInfo);
			setTextViewAttr(widgetFrame, id.tvRcvInfo, Dimens.TEXT_SIZE_CAPTION,
					true);
		}

		// ------------------卡号------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"卡号(CARD NO.):", id.tvRcvCardNo);
		setTextViewAttr(widgetFrame, id.tvRcvCardNo, Dimens.TEXT_SIZE_CAPTION,
				true);
		// ------------------发卡行/收单行------------------//
		addPairLinearLayout(context, receiptLayout, "发卡行(ISS):",
				id.tvIss, "收单行(ACQ):", id.tvAcq);

		// ------------------交易类型------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"交易类型(TRANS TYPE):", id.tvTransTp);
		setTextViewAttr(widgetFrame, id.tvTransTp, Dimens.TEXT_SIZE_CAPTION,
				true);

		// ------------------批次号/凭证号------------------//
		addPairLinearLayout(context, receiptLayout, 
				"批次号(BATCH NO.):",
				id.tvBatNo, "凭证号(VOUCHER NO.):",
				id.tvVoucherNo);

		// ------------------交易参考号------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"交易参考号(REFER NO.):", id.tvRefNo);

		// ------------------日期/时间------------------//
		addViewList(context, receiptLayout, LinearLayout.HORIZONTAL,
				"日期/时间(DATE/TIME):", new int[] { id.tvDate, id.tvTime });

		// ------------------原批次号/原凭证号------------------//
		if (!isPayVoucher) {
			// For non-voucher receipts, the original batch/voucher row is always created but kept
			// INVISIBLE, which still reserves its space. It becomes visible here for wallet voids
			// and in prepareUI for IMT003.
			LinearLayout origBatNoLayout = addPairLinearLayout(context,
					receiptLayout, 
					"原批次号(BATCH NO.):", 
					id.tvOrigBatNo,  
					"原凭证号(VOUCHER NO.):",
					id.tvOrigVoucherNo);
			origBatNoLayout.setId(id.layoutOrigBatNoAndVoucher);
			origBatNoLayout.setVisibility(View.INVISIBLE);

			// Reads STR_TRANSID, which preProcData writes only when transid is non-empty. For that
			// reason onCreate calls preProcData before building this view.
			if (mData.get(STR_TRANSID).equals("银联钱包消费撤销(VOID)")) {
				origBatNoLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// ------------------授权码------------------//
		if (!StringUtils.isEmpty(mData.get("authId"))) {
			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"授权码(AUTH NO):", id.tvAuthId);
			setTextViewAttr(widgetFrame, id.tvAuthId, Dimens.TEXT_SIZE_CAPTION,
					true);
		}
		
		// ------------------金额------------------//
		addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
				"金额(AMOUNT):", id.tvAmount);
		setTextViewAttr(widgetFrame, id.tvAmount, Dimens.TEXT_SIZE_CAPTION, true);
		// Electronic-cash load trades add a post-load balance row that resultMap fills from tag
		// 9F79 as an amount.
		if (TransactionUtils.TransactionType.ECASHASSIGNACCOUNTION
				.equals(type)) {
			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"充值后卡片余额(CASH BALANCE):",
					id.tvECashTransferBalance);
			
			addSeperateLine(context, receiptLayout);
		}

		// ------------------优惠额------------------//

		if (isCoupon) {
			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"优惠额(DISCOUNT):",
					id.tvDiscount);
			setTextViewAttr(widgetFrame, id.tvDiscount, Dimens.TEXT_SIZE_CAPTION,
					true);

			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"卡付额(COST):", id.tvCost);
			setTextViewAttr(widgetFrame, id.tvCost, Dimens.TEXT_SIZE_CAPTION,
					true);
		}

		// The remark and the block of chip data rows appear only on non-voucher receipts.
		if (!isPayVoucher) {
			// ------------------本次充值额度:------------------//
			if ("IMT011".equalsIgnoreCase(transid)) {
				addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
						"本次充值额度:",
						id.tvRechargeAmount);

				// ------------------当前可用额度:------------------//
				addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
						"当前可用额度:", id.tvLeftAmount);

			}

			// ------------------line------------------//
			addSeperateLine(context, receiptLayout);

			// ------------------处理信息------------------//
			setMargin(addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"备注:", id.tvProcInfo),
					new int[] { 0, Dimens.SPACING_XXS, 0, 0 });

			addPairLinearLayout(context, receiptLayout, "AID:", id.tvAid, "ATC:",
					id.tvAtc);

			addPairLinearLayout(context, receiptLayout, "AIP:", id.tvAip,
					"APPLAB:", id.tvAppLab);

			addPairLinearLayout(context, receiptLayout, "TC:", id.tvTc, "TSI:",
					id.tvTsi);

			addPairLinearLayout(context, receiptLayout, "TVR:", id.tvTvr,
					"卡片序列号:", id.tvCsn);

			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"不可预知数:", id.tvRandomNo);

			addPairView(context, receiptLayout, LinearLayout.HORIZONTAL,
					"发卡行应用数据:", id.tvIssData);
		}


		// ------------------签名图片------------------//
		LinearLayout signImg = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(signImg,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[] { 0,
						Dimens.SPACING_XXS, 0, 0 });
		signImg.setOrientation(LinearLayout.VERTICAL);
		// The signature block starts GONE and is shown by setSignPic once a signature arrives. Its
		// image uses a fixed height value of 65 passed straight to the layout params.
		signImg.setVisibility(View.GONE);
		signImg.setGravity(Gravity.CENTER_HORIZONTAL);
		signImg.setId(id.layoutSign);
		receiptLayout.addView(signImg);
		addSeperateLine(context, signImg);
		ImageView img = new ImageView(context);
		DialogLayoutFactory.createMarginLayoutParams(img,
				ViewGroup.LayoutParams.MATCH_PARENT, 65, 0, null,
				new int[] { 0, 10, 0, 0 });
		img.setId(id.imgSign);
		signImg.addView(img);

		// ------------------提示------------------//
		LinearLayout tipLayout = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(tipLayout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[] { 0,
						Dimens.SPACING_XS, 0, 0 });
		tipLayout.setOrientation(LinearLayout.VERTICAL);
		tipLayout.setGravity(Gravity.LEFT);
		receiptLayout.addView(tipLayout);
		addSeperateLine(context, tipLayout);
		// Voucher receipts show confirmation and photo tips. Other receipts center their tips and
		// may start with the red no-signature notice.
		if (isPayVoucher) {
			addTextLable(context, tipLayout, "本人确认以上款项已记入本卡账户");
			addTextLable(context, tipLayout, "您可以通过\"余额查询\"确认资金是否已经到帐");
			addTextLable(context, tipLayout, "如需留存签购单请拍照");
		} else {
			tipLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			// The notice depends on needSignFlag at build time. onCreate clears the flag for
			// coupon or gathering trades before building, but clears it for electronic-cash load
			// trades only afterwards, so those receipts carry no notice.
			if (!this.needSignFlag) {
				addTextLable(context, tipLayout, "(本笔交易可以免签名)");
			}

			addTextLable(context, tipLayout, "本人确认以上交易同意计入本卡账户");
			addTextLable(context, tipLayout, "如需留存签购单请拍照");
			
			
		}

		// =============================== button
		// layout===============================//
		LinearLayout btnLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Dimens.ITEM_HEIGHT_SMALL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		DialogLayoutFactory.applyMarginBackgroundPadding(btnLayout,
				btnLayoutParams, -1, null, null);
		btnLayout.setId(id.layoutBtn);
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		widgetFrame.addView(btnLayout);

		// -------------button------------//
		addButton(context, btnLayout, 
				"打印",
				id.btnPrint, Color.argb(0xff, 0x22, 0xac, 0x38));
		

		addButton(context, btnLayout,
				"签名", 
				id.btnSign, Color.argb(0xff, 0x47, 0xae, 0xeb));

		ImageView bottomLine = new ImageView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ABOVE, id.layoutBtn);
		DialogLayoutFactory.applyMarginBackgroundPadding(bottomLine,
				layoutParams, 0, null, null);
		bottomLine.setScaleType(ImageView.ScaleType.FIT_XY);
		bottomLine.setBackgroundDrawable(ResourceLoader.getInstance(context).getDrawable(1005));
		widgetFrame.addView(bottomLine);
		return widgetFrame;
	}

	/**
	 * get the background state of the button
	 * @param normal: color for normal button state
	 * @param pressed: color for button pressed state
	 * @param disabled: color for button disabled state
	 * @return: state drawable instance for the the button background drawable
	 */
	private StateListDrawable getButtonBG(int normal, int pressed, int disabled) {
		// A StateListDrawable uses the first entry whose required states are all present, so order
		// matters. A disabled button whose window has focus matches only the window_focused entry
		// and gets the gray drawable. Without window focus it falls through to the empty entry and
		// looks normal.
		StateListDrawable result = new StateListDrawable();
		GradientDrawable n = getButtonDraw(normal);
		GradientDrawable p = getButtonDraw(pressed);
		// The focused drawable is built from the normal color, so focus looks the same as normal.
		GradientDrawable f = getButtonDraw(normal);
		GradientDrawable w = getButtonDraw(disabled);

		result.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, p);
		result.addState(
				new int[] { android.R.attr.state_enabled,
						android.R.attr.state_focused }, f);
		result.addState(new int[] { android.R.attr.state_enabled }, n);
		result.addState(new int[] { android.R.attr.state_focused }, f);
		result.addState(new int[] { android.R.attr.state_window_focused }, w);
		result.addState(new int[] {}, n);
		return result;
	}

	private GradientDrawable getButtonDraw(int color) {
		GradientDrawable result = new GradientDrawable();
		// White fill with a colored border, so the button color shows only in the stroke and the
		// text.
		result.setColor(0xffffffff);
		result.setCornerRadius(Dimens.ICON_SIZE_TINY);
		result.setStroke(Dimens.STROKE_WIDTH, color);
		return result;
	}

	private ColorStateList getButtonTextColor(int normal, int disabled) {
		// Colors match the states below index by index. Only the fifth entry, window_focused, uses
		// the disabled color, which mirrors the drawable order in getButtonBG.
		int[] colors = { normal, normal, normal, normal, disabled, normal, };

		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled },
				new int[] { android.R.attr.state_enabled,
						android.R.attr.state_focused },
				new int[] { android.R.attr.state_enabled },
				new int[] { android.R.attr.state_focused },
				new int[] { android.R.attr.state_window_focused }, new int[] {}, };

		ColorStateList cslResult = new ColorStateList(states, colors);
		return cslResult;
	}

	private void init() {
		// The controller is shared and fetched once. print, time, printer-capability and display
		// calls all go through it.
		controller = MposController.getInstance(getContext());

	}
	
	/**
	 * preoprocess transaction data
	 * mainly convert fields in map to other value
	 * @param transData: map to represent transaction data
	 */
	private void preProcData(Map<String, String> transData) {
		// A null map is left untouched. Every derived key is only written when its source values
		// pass the length checks, so a missing source leaves its view blank.
		if (transData != null) {
			String imtCode = transData.get("transid");
			if (!TextUtils.isEmpty(imtCode)) {
				// There are three ways to build the displayed type: a fixed label for wallet
				// voids, the server-sent transType for IMT031, and otherwise the type description
				// plus its print label.
				if (TransactionUtils.TransactionType.UPWALLETREVOCATION.equals(type)) {
					transData.put(STR_TRANSID, "银联钱包消费撤销(VOID)");
				} else if ("IMT031".equalsIgnoreCase(imtCode)) {
					transData.put(STR_TRANSID, transData.get("transType"));
				} else {
					String transType = TransactionUtils
							.getDescription(TransactionUtils.fromImtCode(imtCode))
							+ TransactionUtils.getPrintLabel(imtCode);
					transData.put(STR_TRANSID, transType);
				}
			}

			String imRefNo = transData.get("imRefNo");
			if (!TextUtils.isEmpty(imRefNo)) {
				// imRefNo is split at index 6. For example, 123456789012 gives TermBt 123456 and
				// TermSsn 789012. A non-empty value must be at least six characters long. The
				// original reference below is split only when it is exactly 12 characters.
				transData.put("TermBt", imRefNo.substring(0, 6));
				transData.put("TermSsn", imRefNo.substring(6));
			}

			String oriRefNo = transData.get("OimRefNo");
			if (!TextUtils.isEmpty(oriRefNo)) {
				if (oriRefNo.length() == 12) {
					transData.put("OTermBt", oriRefNo.substring(0, 6));
					transData.put("OTermSsn", oriRefNo.substring(6));
				}
			}

			String tradeTime = transData.get("tradeTime");

			String transDate = transData.get("date");

			// NEW_DATA joins the first four characters of tradeTime with the month-day part of
			// date. tradeTime beginning yyyy and date MMDD give yyyy/MM/DD. If either value is
			// shorter than four characters, the key stays unset.
			if (tradeTime != null && tradeTime.length() >= 4
					&& transDate != null && transDate.length() >= 4) {
				transData.put(
						NEW_DATA,
						tradeTime.substring(0, 4) + "/"
								+ transDate.substring(0, 2) + "/"
								+ transDate.substring(2, 4));
			}

			String transTime = transData.get("Time");
			// Time hhmmss becomes hh:mm:ss, so 093015 gives 09:30:15. Fewer than six characters
			// leaves NEW_TIME unset.
			if (transTime != null && transTime.length() >= 6) {
				transData.put(
						NEW_TIME,
						transTime.substring(0, 2) + ":"
								+ transTime.substring(2, 4) + ":"
								+ transTime.substring(4, 6));
			}

			//电子现金日期
			String orgTrKey = transData.get("OrgTrKey");
			String tag9A = transData.get("9A");
			// ECASH_DATE takes the first four characters of OrgTrKey and characters 2 to 5 of tag
			// 9A, skipping the first two. OrgTrKey starting yyyy and 9A of the form xxMMDD give
			// yyyy/MM/DD.
			if (orgTrKey != null && orgTrKey.length() >= 4 && tag9A != null && tag9A.length() >= 6) {
				transData.put(
						ECASH_DATE,
						orgTrKey.substring(0, 4) + "/"
								+ tag9A.substring(2, 4) + "/"
								+ tag9A.substring(4, 6));
			}
			
			// ECASH_TIME reads characters 8 to 13 of OrgTrKey as hh, mm and ss, so it needs at
			// least 14 characters. sendSignRequest likewise takes OrgTrKey's first four characters
			// as the year in FF06.
			if (orgTrKey != null && orgTrKey.length() >= 14) {
				transData.put(
						ECASH_TIME,
						orgTrKey.substring(8, 10) + ":"
								+ orgTrKey.substring(10, 12) + ":"
								+ orgTrKey.substring(12, 14));
			}
			
			String effectiveTime = transData.get("5F24");
			// EXPIRY_DATE puts the first two characters of OrgTrKey in front of the six-character
			// 5F24 value and adds slashes. OrgTrKey starting ab and 5F24 xxyyzz give abxx/yy/zz.
			if (orgTrKey != null && orgTrKey.length() >= 4 && effectiveTime != null && effectiveTime.length() >= 6) {
				transData.put(
						EXPIRY_DATE,
						orgTrKey.substring(0, 2) + effectiveTime.substring(0, 2) + "/"
								+ effectiveTime.substring(2, 4) + "/"
								+ effectiveTime.substring(4, 6));
			}
			
			String payName = transData.get("holderName");
			String payID = transData.get("credenNo");

			// For name A and id B the result is A/B. Only B gives B, only A keeps A, and neither
			// leaves RCV_INFO unset, which leaves the payee row blank.
			if (!TextUtils.isEmpty(payName) && !TextUtils.isEmpty(payID)) {
				payName += "/" + payID;
			} else if (TextUtils.isEmpty(payName)) {
				
				payName = !TextUtils.isEmpty(payID) ? payID : null;
			}

			if (!TextUtils.isEmpty(payName)) {
				transData.put(RCV_INFO, payName.toString());
			}

			String tag50 = transData.get("50");
			if (!TextUtils.isEmpty(tag50)) {
				// The decoded text is only for display under STRTAG50. The raw tag 50 is still
				// what sendSignRequest uploads as FF30.
				transData.put(STRTAG50, StringUtils.decodeTag(tag50));
			}
			
			String iad = transData.get("9F10");
			// The cash balance comes from the tail of tag 9F10. If the two characters starting 20
			// from the end read 01, the next ten characters are the balance. For a 64-character
			// IAD, indices 44 and 45 must read 01, and indices 46 to 55 go to formatAmount.
			// Otherwise ECASH_BALANCE is not set and prepareUI hides the balance row.
			if (iad != null && iad.length() >= 20) {
				int lenIad = iad.length();
				String substr = iad.substring(lenIad - 20, lenIad - 18);	
				if (substr != null && substr.equalsIgnoreCase("01")) {
					String balance = iad.substring(lenIad - 18, lenIad - 8);
					transData.put(ECASH_BALANCE, StringUtils.formatAmount(balance));
				}
			}
	
			// The full IAD is copied for display whenever present, whatever its length.
			if (iad != null) {
				transData.put(IAD, iad);
			}
			
			// TermCap is always the same fixed value, whatever the card data.
			transData.put("TermCap", "e0e1c8");
		}
	}
	
	/**
	 * prepare the UI for the data fields in result
	 * @param resultMap: the result map for the showing
	 */
	private void prepareUI(Map<Integer, String> resultMap) {
		if (resultMap != null) {
			// Each id is looked up in the current layout. Ids that belong to the other layout
			// return null and are skipped, as are entries with an empty key such as
			// tvCashBalance's.
			for (Integer key : resultMap.keySet()) {
				TextView tvDainamic = (TextView) findViewById(key);
				String value = resultMap.get(key);
				if (tvDainamic != null && !StringUtils.isEmpty(value)) {
					String valueDisplay = mData.get(value);
					
					// An empty ECASH_BALANCE hides both the value and its caption. The caption
					// carries an id only on the electronic-cash layout, hence the null check.
					if (ECASH_BALANCE.equalsIgnoreCase(value) && StringUtils.isEmpty(valueDisplay)) {
						tvDainamic.setVisibility(View.GONE);
						if (findViewById(id.tvECashBalanceLable) != null) {
							TextView tvECashBalanceLable = (TextView) findViewById(id.tvECashBalanceLable);
							tvECashBalanceLable.setVisibility(View.GONE);
						}
					}
										
					if (!StringUtils.isEmpty(valueDisplay)) {
						// The raw cardNm is masked for display only. mData keeps the unmasked
						// value, which sendSignRequest uploads.
						if ("cardNm".equalsIgnoreCase(value)) {
							valueDisplay = StringUtils.maskCardNo(valueDisplay);
						}
						// Amount-like keys go through formatAmount: any key ending in TranAmt, the
						// two limit keys, and tags 9F02 and 9F79.
						if (value.endsWith("TranAmt") || "addLimit".equals(value) || 
								"payLimitAt".equals(value) || "9F02".equalsIgnoreCase(value)) {
							valueDisplay = StringUtils.formatAmount(valueDisplay);
						}
						
						if ("9F79".equalsIgnoreCase(value)) {
							valueDisplay = StringUtils.formatAmount(valueDisplay);
						}

						if ("5A".equalsIgnoreCase(value)) {
							// Tag 5A may end with one F pad character, upper or lower case, which
							// is dropped before formatPan; a value of digits followed by F loses
							// only that F.
							if (valueDisplay.endsWith("F") ||valueDisplay.endsWith("f")) {
								valueDisplay = valueDisplay.substring(0, valueDisplay.length() - 1);
							}
							valueDisplay = StringUtils.formatPan(valueDisplay);
						}
						tvDainamic.setText(valueDisplay);
					}
				}
			}

			// IMT003 receipts reveal the original batch/voucher row, even when genSignView left it
			// invisible.
			if ("IMT003".equalsIgnoreCase(mData.get("transid"))) {
				View layout = (View) findViewById(id.layoutOrigBatNoAndVoucher);
				if (layout != null) {
					layout.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * submit print request
	 */
	private void printTrade() {
		// The print request sends the terminal serial and the reference number from mData.
		// Progress, success and errors come back through the callback below.
		String strRandom = mData.get("posSn");
		String refNo = mData.get("imRefNo");
		TransCallback transCallback = new TransCallback() {

			@Override
			public void notifyProcess(String message) {
				showProgressDialog(message);
			}

			@Override
			public void onSuccess(Map<String, String> resultData) {
				showInfoDialog("打印成功");
				// Success sets hasPrinted, disables the sign button and offers the done button.
				// onBackPressed and the done button then accept the view.
				hasPrinted = true;
				Button btnSign = (Button) findViewById(id.btnSign);
				if (btnSign != null) {
					btnSign.setEnabled(false);
				}
				TradeResultView.this.setTitleRightBtn("完成", TradeResultView.this);
				AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getSignPrintPage(type), AnalyticsHelper.getSignPrintPage(type),
						constructTData("Success", null));
			}

			@Override
			public void onError(int code, String message, Map<String, Object> data) {
				AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getSignPrintPage(type), AnalyticsHelper.getSignPrintPage(type),
						constructTData("Fail", message));
				// Code 3001 goes to onSessionInvalid with the response data. Any other code shows
				// the message without closing the view.
				if (code == 3001) {
					onSessionInvalid(data);
				} else {
					showError(message, false);
				}
			}
		};

		TransServer server = new TransServer(getContext());
		server.printSignature(strRandom, refNo, transCallback);
	}

	private void resendSign() {
		AnalyticsHelper.trackEventWithParams(getContext(), "UPMResendSinger", "UPMResendSinger", null);
		// Walks the stored records of the current user. Column 0 is the trade-time key, column 1
		// the stored field map as text and column 2 the resend count.
		Cursor cursor = SignDataHelper.getInstance(context).queryByAccount(
				SessionManager.getInstance().getUserId());
		while (cursor.moveToNext()) {
			String key = cursor.getString(0);
			String tempData = cursor.getString(1);
			String resend_count = cursor.getString(2);
			cursor.getString(3);
			int count = 0;
			if (resend_count != null) {
				count = Integer.valueOf(resend_count);
			}
			Logger.log("TradeResultView", "tradeTime：resendCount:" + count);
			if (tempData != null) {
				// The stored text is turned back into a map, which mirrors saveSign storing
				// signData.toString().
				Map<String, String> mapTransData = StringUtils
						.parseFields(tempData);
				// Each record is queued at most five times in total. saveSign starts the count at
				// 0, and each queuing writes it back incremented, so a record that has reached 5
				// is only logged.
				if (count < 5) {
					NetworkRequest request = MposApi.getInstance()
							.submitTrade("IMT004", mapTransData)
							.setRequestId(4);
					ResendManager.getInstance().addRequestWithTime(request, key);
					count++;
					SignDataHelper.getInstance(context).updateResendCount(key,
							SessionManager.getInstance().getUserId(),
							String.valueOf(count));
					Logger.log("TradeResultView", "上送之前交易：tradeTime:" + key);
				} else {
					Logger.log("TradeResultView", "超过5次不上传：tradeTime:" + key);
				}
			}
		}
		cursor.close();

		Map<String, Object> params = new HashMap<>();
		params.put("count", ResendManager.getInstance().size());
		AnalyticsHelper.trackEventWithParams(getContext(), "UPMStoredSinger", "UPMStoredSinger", params);
		// Queued requests are sent only after a terminal time has been fetched and split into one
		// time per queued request. With nothing queued, the progress dialog is just dismissed.
		if (ResendManager.getInstance().size() > 0) {
			Map<String, Object> params1 = new HashMap<>();
			params1.put("count", ResendManager.getInstance().size());
			AnalyticsHelper.trackEventWithParams(getContext(), "UPMStoredSinger", "UPMStoredSinger", params1);
			controller.getTime(new TradeListener() {

				@Override
				public void onError(int errorCode, String msg) {
					dismissDialog();
				}

				@Override
				public void onGetTimeSuc(String time) {

					ArrayList<String> timeList = StringUtils.splitTimeList(time,
							ResendManager.getInstance().size());

					if (timeList != null && timeList.size() > 0) {

						// After the batch is resent, the callback dismisses the dialog and logs
						// every row still in the table.
						ResendManager.getInstance().resendAll(context, timeList,
								new ResendManager.ResendCallback() {

									@Override
									public void callBack() {
										dismissDialog();
										Logger.log("TradeResultView", "上送成功：");
										Cursor cursor = SignDataHelper.getInstance(
												context).queryAll();
										while (cursor.moveToNext()) {
											String key = cursor.getString(0);
											Logger.log("TradeResultView", "tradeTime:"
													+ key);
											String tempData = cursor.getString(1);
											Logger.log("TradeResultView", "tradeData:"
													+ tempData);
										}
										cursor.close();
									}
								});
					}
				}
			});
		} else {
			dismissDialog();
		}
	}


	private Bitmap rotate(Bitmap bmp) {
		Matrix matrix = new Matrix();
		// crop the left 30 pixels, scale to 300x100 and turn upside down
		float scaleX = 300f / (bmp.getWidth() - 30);
		float scaleY = 100f / bmp.getHeight();
		matrix.postScale(scaleX, scaleY);
		matrix.postRotate(180);
		return Bitmap.createBitmap(bmp, 30, 0, bmp.getWidth() - 30,
				bmp.getHeight(), matrix, false);
	}

	private void saveSign(Map<String, String> signData) {
		// Only the first failed upload of this view is stored; later failures in the same view add
		// nothing.
		if (!isSavedSign) {
			ContentValues values = new ContentValues();
			// cardNm is removed from the map passed in, which is sendSignMap itself, so the stored
			// record has no card number. sendSignRequest puts the number back on its next run.
			signData.remove("cardNm");
			values.put("tradetime", signData.get("tradeTime"));
			// This toString form is the text that resendSign later parses with parseFields.
			values.put("data", signData.toString());
			values.put("resendCount", "0");
			values.put("account", SessionManager.getInstance().getUserId());
			SignDataHelper.getInstance(context).insertRecord(values);
			isSavedSign = true;
			// The key is remembered so a later successful upload can delete this record.
			oriTradeTime = signData.get("tradeTime");
			Logger.log(
					"TradeResultView",
					"超时保存tradeTime:" + signData.get("tradeTime"));
		}
	}

	private void sendSign() {
		// Fetches a time from the controller first. The same time string is split across pending
		// resend requests and also becomes the tradeTime of the new upload.
		controller.getTime(new TradeListener() {

			@Override
			public void onError(int errorCode, String msg) {
				showError(msg, false);
			}

			@Override
			public void onGetTimeSuc(String time) {

				ArrayList<String> timeList = StringUtils.splitTimeList(time,
						ResendManager.getInstance().size());

				if (timeList != null && timeList.size() > 0) {
					// Requests still pending in ResendManager are sent with their share of the
					// time list before the new upload.
					ResendManager.getInstance().resendWithTimes(timeList);
				}
				if (signBitmap != null) {
					showProgressDialog("上送签名");
				} else {
					showProgressDialog("请求数据");
				}
				sendSignRequest(time);
				// The success result is reported once the upload has been handed off, before any
				// response arrives.
				setViewResultSuccess();
			}
		});
	}


	private void sendSignRequest(String time) {
		String tradeTime = time;
		// refNo and imRefNo are different fields. refNo is the host reference shown on the
		// receipt, and imRefNo is the value preProcData split into batch and voucher.
		String refNo = mData.get("refNo");

		String cardNm = mData.get("cardNm");
		String orgTrKey = mData.get("OrgTrKey");
		String transDate = mData.get("date");
		String transTimeStr = mData.get("Time");

		String mchntNm = mData.get("mchntNm");
		String tranAmt = mData.get("TranAmt");
		String refNoCard = mData.get("imRefNo");
		String imtCode = mData.get("transid");

		Map<String, String> map = new HashMap<String, String>();
		
		// FF00 商户名称
		try {
			// FF00 and FF01 are GBK-encoded and then Base64-encoded. If the encoding is
			// unsupported, the remaining fields in this block are skipped, but the request is
			// still built and sent.
			map.put("FF00", StringUtils.encodeBase64(mchntNm.getBytes("GBK")));

			// FF01 交易类型
			String strTransType = TransactionUtils.getDescription(TransactionUtils
					.fromImtCode(imtCode)) + TransactionUtils.getPrintLabel(imtCode);
			map.put("FF01",
					StringUtils.encodeBase64(strTransType.getBytes("GBK")));
			// FF02 联数
			map.put("FF02", "01");

			// FF06 交易时间 yyyyMMddHHmmss
			map.put("FF06", orgTrKey.substring(0, 4) + transDate + transTimeStr);

			// Each chip tag is copied under its FF key only when present, so a magnetic-stripe
			// trade sends only FF00 to FF06.
			if (!TextUtils.isEmpty(mData.get("9F06"))) {
				// FF22 String AID
				map.put("FF22", mData.get("9F06"));
			}

			if (!TextUtils.isEmpty(mData.get("9F36"))) {
				// FF2A String ATC
				map.put("FF2A", mData.get("9F36"));
			}

			if (!TextUtils.isEmpty(mData.get("82"))) {
				// FF27 String AIP
				map.put("FF27", mData.get("82"));
			}

			if (!TextUtils.isEmpty(mData.get("50"))) {
				// FF30 String 应用标识
				map.put("FF30", mData.get("50"));
			}

			if (!TextUtils.isEmpty(mData.get("9F26"))) {
				// FF23 String TC
				map.put("FF23", mData.get("9F26"));
			}

			if (!TextUtils.isEmpty(mData.get("9B"))) {
				// FF29 String TSI
				map.put("FF29", mData.get("9B"));
			}

			if (!TextUtils.isEmpty(mData.get("95"))) {
				// FF28 String TVR
				map.put("FF28", mData.get("95"));
			}

			if (!TextUtils.isEmpty(mData.get("9F37"))) {
				// FF26 String not predetermined number
				map.put("FF26", mData.get("9F37"));
			}

			if (!TextUtils.isEmpty(mData.get("9F10"))) {
				// FF2B String IAD
				map.put("FF2B", mData.get("9F10"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] source = null;
		try {
			// A TLV encoding failure is printed and the request goes on with whatever source
			// holds.
			source = TlvCodec.encodeTlv(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String icData = StringUtils.encodeBase64(source);

		String operator = SessionManager.getInstance().getString("posSn");
		String imSysNo = mData.get("AppId");

		// A non-empty AppId from the data wins. Otherwise a category code is looked up, the last
		// branch deriving it from the transid.
		if (imSysNo != null && !imSysNo.equals("")) {
			sendSignMap.put("AppId", imSysNo);
		} else if (type != null && type.equals("")) {
			sendSignMap.put("AppId", TransactionUtils.getCategoryCode(type));
		} else if (imtCode != null && !imtCode.equals("")) {
			sendSignMap.put("AppId", TransactionUtils.getCategoryCode(TransactionUtils
					.fromImtCode(imtCode)));
		}
		// posSn comes from the session, not from mData, and is sent as the operator field.
		sendSignMap.put("posSn", operator);
		sendSignMap.put("tradeTime", tradeTime);
		sendSignMap.put("OrgTrKey", orgTrKey);
		sendSignMap.put("refNo", refNo);

		sendSignMap.put("cardNm", cardNm);

		sendSignMap.put("TranAmt", tranAmt);
		// signPic is only put when bmpConvert returns bytes. Without a signature the upload
		// carries the receipt data alone.
		byte[] signPic = bmpConvert(signBitmap);
		if (signPic != null) {
			sendSignMap.put("signPic", StringUtils.encodeBase64(signPic));
		}
		sendSignMap.put("IcDa", icData);

		sendSignMap.put("imRefNo", refNoCard);
		// Request id 4 is what codeSuccessRsp and codeErrorRsp check to recognise this upload.
		NetworkRequest request = MposApi.getInstance()
				.submitTrade("IMT004", sendSignMap).setRequestId(4);

		HttpEngine engine = HttpEngine.getInstance(getContext());
		// The view itself is registered twice, matching its PreProcessCallback and CodeCallback
		// roles, and separate handlers deal with HTTP errors and timeouts.
		engine.sendRequest(request, new ApiRequest(request.getRequestId(),
				this, this,
				new HttpErrorCallback() {

					@Override
					public void httpErrorHappened(int errorCode, VolleyError error) {
						dismissDialog();
						// on timeout or network failure the request is saved instead of being resent
						if (signBitmap != null) {
							toast("网络错误");
						}
						signBitmap = null;
						saveSign(sendSignMap);
						if (isSendSign) {
							setTitleRightBtn("完成", TradeResultView.this);
						}
						AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getReSignPage(type),AnalyticsHelper.getReSignPage(type),
								constructTData("Fail", "网络错误"));
					}
				}, new TimeoutCallback() {

					@Override
					public void timeoutResponse(int requestId) {
						dismissDialog();
						// on timeout or network failure the request is saved instead of being resent
						if (signBitmap != null) {
							toast("网络超时");
						}
						signBitmap = null;
						saveSign(sendSignMap);
						if (isSendSign) {
							setTitleRightBtn("完成", TradeResultView.this);
						}
						AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getReSignPage(type),AnalyticsHelper.getReSignPage(type),
								constructTData("Fail", "网络超时"));
					}
				}));
		// Set only after the request has been handed to the engine.
		isSendSign = true;
	}

	private void setMargin(View target, int[] margins) {
		// Needs at least four margins. The cast assumes the view's layout params are
		// MarginLayoutParams, so it must be called after those params are set.
		if (target != null && margins != null && margins.length >= 4) {
			ViewGroup.MarginLayoutParams tempParams = ((ViewGroup.MarginLayoutParams) target
					.getLayoutParams());
			tempParams.setMargins(margins[0], margins[1], margins[2],
					margins[3]);
		}
	}

	private void setTextViewAttr(View parent, int id, int textSize,
			boolean isBold) {
		// The id must exist under parent. A textSize of zero or less keeps the current size.
		TextView tvText = (TextView) parent.findViewById(id);
		if (textSize > 0) {
			tvText.setTextSize(textSize);
		}
		if (isBold) {
			tvText.getPaint().setFakeBoldText(true);
		}
	}
	
	@TargetApi(16)
	private void showInputAlertDialog() {
		
		// Does nothing once the view has finished, and dismisses any dialog already held in
		// mDialog before reusing that field.
		if (isFinish())
			return;
		if (mDialog != null && mDialog.isShowing() ) 
			mDialog.dismiss();
		
		int colorBlack = Color.parseColor("#FFEEEEEE");
		int colorWhite = Color.parseColor("#ffffff");

		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(colorWhite);
		drawable.setStroke(4, colorBlack);
		
		mDialog = new MposDialog(getContext(), 5, null, null);
		
		// The phone field and both buttons are looked up by fixed ids inside the dialog's own
		// layout.
		EditText edtxtPhone = (EditText) mDialog.findViewById(268435459);
		edtxtPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtxtPhone.setBackground(drawable);
		View btnSure = mDialog.findViewById(268435461);
		View btnCancel = mDialog.findViewById(268435462);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();

			}
		});
		btnSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strNum = edtxtPhone.getText().toString();
				if (TextUtils.isEmpty(strNum)) {
					toast("请输入持卡人手机号码");
				} else if (strNum.length() != 11 || !strNum.startsWith("1")) {
					toast("请输入正确的11位手机号码");
				} else {
					toast("待开发");
				}
			}
		});
		// Touching outside does not close the dialog; only the back key or the cancel button does.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
		mDialog.show();

	}
	
	/**
	 * construct QRCode view
	 * @param context: application context
	 * @param parent: parent view group
	 */
	private void showQRCodeView(Context context, ViewGroup parent) {
		// Adds a separator, a centered caption and another separator to the parent.
		addSeperateLine(context, parent);
		// QR code view
		LinearLayout qrCodeLayout = new LinearLayout(context);
		qrCodeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		qrCodeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		qrCodeLayout.setOrientation(LinearLayout.VERTICAL);
		parent.addView(qrCodeLayout);
		
		TextView tvShopping = new TextView(context);
		DialogLayoutFactory.createMarginLayoutParams(tvShopping, 
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, null, new int[]{0,Dimens.SPACING_SMALL,0,0});
		tvShopping.setText("扫描二维码，获取更多优惠！");
		tvShopping.setTextSize(Dimens.MARGIN_TINY);
		tvShopping.setSingleLine(false);
		qrCodeLayout.addView(tvShopping);
		
		addSeperateLine(context, parent);
	}
	
	/**
	 * refresh sign logo
	 */
	private void signLogoUpdated(){
		// Uses the session logo when one is set. The logo then replaces the default title text,
		// which is hidden.
		Drawable signDrawable = SessionManager.getInstance().getResultLogo();
		if (signDrawable != null){
			View view = findViewById(id.imgSignLogo);
			if(view != null) {
				ImageView imgSignLogo = (ImageView) view;
				imgSignLogo.setImageDrawable(signDrawable);
				imgSignLogo.setBackgroundColor(ThemeColors.GRAY_MEDIUM);
				view = findViewById(id.tvSignDefault);
				if(view != null) 
					view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void codeErrorRsp(int requestId, Map<String, Object> data) {
		// Only the upload error, request 4, is handled here. Any non-null code except 94 stores
		// the upload for resend, and a null code stores nothing.
		if (requestId == 4) {
			dismissDialog();
			String code = (String) data.get("code");
			if (code != null && !code.equals("94")) {
				saveSign(sendSignMap);
			}
			if (signBitmap != null) {
				toast("上送签名失败");
			}

			if (isSendSign) {
				setTitleRightBtn("完成", TradeResultView.this);
			}
			AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getReSignPage(type),AnalyticsHelper.getReSignPage(type),
					constructTData("Fail", TransactionUtils.getMsg(data)));
		}

		// The signature is dropped for any request id, so a retry needs a fresh signature.
		signBitmap = null;

		// If print was pressed before signing, printing goes ahead right away even though the
		// upload failed.
		if (isClickPrint && !hasSigned && showSign) {
			printTrade();
		}
	}
	
	
	@Override
	public void codeSuccessRsp(int requestId, Map<String, Object> data) {
		if (requestId == 4) {
			// Deletes the record this view saved, if any, then replays the other stored uploads.
			SignDataHelper.getInstance(context)
					.deleteByTradeTime(oriTradeTime);
			resendSign();
			if (signBitmap != null) {
				toast("上送签名成功");
				deleteSaveSign(oriTradeTime);
			}
			setTitleRightBtn("完成", this);
			Button btnSign = (Button) findViewById(id.btnSign);
			if (btnSign != null) {
				btnSign.setEnabled(false);
			}
			AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getReSignPage(type),AnalyticsHelper.getReSignPage(type),
					constructTData("Success", null));

			// When the upload was started by print, printing follows one second later through
			// mHandler. hasSigned is set first, so a second response cannot schedule another
			// print.
			if (isClickPrint && !hasSigned && showSign) {
				hasSigned = true;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							mHandler.sendEmptyMessage(0);
						} catch (InterruptedException e) {
						}
					}
				}).start();
			}
			
			hasSigned = true;
		}
	}

	public void displayBalance(String title, String value) {
		// spaceNum centres the value on a 20-column line, so a 6-character value gives 10 - 3 = 7.
		// Values of 22 characters or more give a negative count. The display result is ignored.
		int spaceNum = 10 - value.length() / 2;

		controller.sendCommandWithData(title, "", spaceNum, value,
				new TradeListener() {

					@Override
					public void onDisplaySuc() {
					}

					@Override
					public void onError(int errCode, String msg) {
					}
				});
	}

	@Override
	public void finish() {
		try {
			// Recycles the signature before closing. Any exception from recycling is ignored, so
			// finish always continues.
			if (signBitmap != null && !signBitmap.isRecycled()) {
				signBitmap.recycle();
				signBitmap = null;
			}

		} catch (Exception e) {
		}
		
		AnalyticsHelper.endPage(getContext(), AnalyticsHelper.getShowSignPage(type));
		super.finish();
	}

	@Override
	public View getContView() {
		// Content is set through setContView in onCreate instead.
		return null;
	}

	@Override
	public String getTitle() {
		return "成功";
	}

	@Override
	public void onBackPressed() {
		String transid = (String) mData.get("transid");
		// Balance (IMT001), receive-card (IMT012, IMT013) and IMT028 screens always go back. Other
		// screens are blocked while signing is required and neither a signature nor a print
		// exists. After a signature or print, the filtered data is reported as the result before
		// leaving.
		if ("IMT001".equals(transid) || "IMT012".equals(transid)
				|| "IMT013".equals(transid) || "IMT028".equals(transid)) {

		} else {
			if (!hasSigned && !hasPrinted) {
				if (needSignFlag) {
					toast("请签名或打印");
					return;
				}
			} else {
				setViewResultSuccess(TransactionUtils.filterFields(mData));
			}
		}
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {
		String refNo = this.mData.get("refNo");
		String transid = this.mData.get("transid");
		switch (v.getId()) {
		// title right button
		case 150994946:
			if (!"IMT001".equals(transid) && !"IMT012".equals(transid)
					&& !"IMT013".equals(transid) && !"IMT028".equals(transid)) {
				if (needSignFlag && !hasSigned) {
					if (!hasPrinted && !isSendSign) {
						toast("请先签名或打印");
						break;
					}
				} else {
					setViewResultSuccess(TransactionUtils.filterFields(mData));
				}
			}
			finish();
			break;
		case id.btnPrint:
			isClickPrint = true;
			// Electronic-cash receipts print locally from the receipt built from mData. They do
			// not use the server print path and do not set hasPrinted.
			if (TransactionUtils.TransactionType.ELECTRONICCASH.equals(type)) {
				ReceiptPrinter printer = new ReceiptPrinter(mData);
				ActionDispatcher dispatcher = ActionDispatcher.getInstance(
						getContext(), null);
				PluginProcessCallback dispatchCallback = new PluginProcessCallback() {

					@Override
					public void onSuccess(Map<String, Object> message) {
						showInfoDialog("打印成功");
						AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getSignPrintPage(type),AnalyticsHelper.getSignPrintPage(type),
								constructTData("Success", null));
					}

					@Override
					public void onError(int errorCode, String msgCn) {
						AnalyticsHelper.trackEventWithParams(getContext(), AnalyticsHelper.getSignPrintPage(type),AnalyticsHelper.getSignPrintPage(type),
								constructTData("Fail", msgCn));
						if (errorCode == 3001) {
							onSessionInvalid(null);
						} else {
							showError(msgCn, false);
						}
					}

					@Override
					public void notifyProcess(String message) {
						showProgressDialog(message);
					}

					@Override
					public void onCancel() {

					}
				};

				dispatcher.printData(printer.buildReceipt(), dispatchCallback);
			} else {
				// Unsigned trades are uploaded first. The upload response then calls printTrade
				// because isClickPrint is set.
				if (!hasSigned) {
					sendSign();
				} else {
					printTrade();
				}
			}

			break;
		case id.btnSign:

			Map<String, Object> params = new HashMap<>();
			params.put("refNo", refNo);
			params.put("type", type);
			// Opens the signature screen with the reference and the type. The drawn signature
			// comes back through onViewResult.
			BaseViewManager.getInstance().addView(this, SignatureView.class, 1, params);
			AnalyticsHelper.trackSimpleEvent(getContext(), AnalyticsHelper.getSignTransactionPage(type));
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate() {
		Map<String, Object> params = getInputParam();
		if (params != null) {
			Map<String, String> showData = (Map<String, String>) params.get(PARAM_SHOWINFO);
			type = (TransactionUtils.TransactionType) params.get("type");
			// Balance queries open no analytics page. finish still ends the page named for the
			// type.
			if (!TransactionUtils.TransactionType.BALANCE.equals(type)) {
				AnalyticsHelper.startPage(getContext(), AnalyticsHelper.getShowSignPage(type));
			}
			mData = showData;
			if (showData != null) {
				// signIn=1 means a signature already exists, so the sign button is disabled and
				// the done button is offered.
				if (showData.containsKey("signIn") && "1".equals(showData.get("signIn"))) {
					this.hasSigned = true;
				}
				
				// noSignFlag is honoured only for coupon and gathering trades, and only its
				// presence is checked, not its value.
				if (TransactionUtils.TransactionType.COUPONSCONSUME.equals(this.type) ||
						TransactionUtils.TransactionType.GATHERING.equals(this.type)) {
					 if (showData.containsKey("noSignFlag")) {
						 this.needSignFlag = false;
					 }
				}
				
				String imtCode = showData.get("transid");

				if (imtCode != null) {
					// Balance queries use the plain notice view and push the formatted balance to
					// the terminal display.
					if ("IMT001".equalsIgnoreCase(imtCode)) {
						View view = genBalanceView(getContext());
						String balance = showData.get("Balance");
						if (balance != null) {
							displayBalance(UiMessages.MESSAGE_41,
									 StringUtils.formatBalanceText(balance));
						}
						setContView(view);
						String transType = TransactionUtils
								.getDescription(TransactionUtils
										.fromImtCode(imtCode))
								+ TransactionUtils.getPrintLabel(imtCode);
						setTitle(transType);

					} else {

						// Derived keys must exist before any layout is built or filled.
						preProcData(mData);
						// With showSign=1 nothing is shown. The view reports success and finishes
						// at once, and one second later mHideSignHandler runs sendSign to upload
						// the data without a signature.
						if (showData.get("showSign") != null && showData.get("showSign").equals("1")) {
							showSign = false;
							
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										Thread.sleep(1000);
										mHideSignHandler.sendEmptyMessage(1);
									} catch (InterruptedException e) {
									}
								}
							}).start();
							
							
							setViewResultSuccess(TransactionUtils.filterFields(showData));
							finish();
						} else {
							boolean isReceiveCard = "IMT012".equalsIgnoreCase(imtCode) || "IMT013".equalsIgnoreCase(imtCode);
							boolean isCoupon = TransactionUtils.TransactionType.COUPONSCONSUME.equals(this.type);
							// Electronic-cash trades get the cash receipt, and all others get the
							// standard one.
							View view = TransactionUtils.TransactionType.ELECTRONICCASH.equals(type)? genECashSignView():genSignView(isReceiveCard, isCoupon);
							setContView(view);
								// One map serves both layouts. Ids missing from the built layout
								// are skipped by prepareUI.
								this.resultMap = new HashMap<Integer, String>() {
									{
										put(id.tvRcvInfo, RCV_INFO);
										put(id.tvMchntNm, "mchntNm");
										put(id.tvMchntNo, "mchntCode");
										put(id.tvTerminalNo, "termId");
										put(id.tvPosSsn, "posSn");
										put(id.tvIss, "issNo");
										put(id.tvAcq, "acqNo");
										put(id.tvRcvCardNo, "cardNm");
										put(id.tvBatNo, "TermBt");
										put(id.tvVoucherNo, "TermSsn");
										put(id.tvTransTp, STR_TRANSID);
										put(id.tvRefNo, "refNo");
										put(id.tvDate, NEW_DATA);
										put(id.tvTime, NEW_TIME);
										put(id.tvOrigBatNo, "OTermBt");
										put(id.tvOrigVoucherNo, "OTermSsn");
										put(id.tvAmount, "TranAmt");
										put(id.tvRechargeAmount, "addLimit");
										put(id.tvLeftAmount, "payLimitAt");
										// The empty key makes prepareUI skip this entry.
										put(id.tvCashBalance, "");

										put(id.tvAid, "9F06");
										put(id.tvAtc, "9F36");
										put(id.tvAip, "82");
										put(id.tvAppLab, STRTAG50);
										put(id.tvTc, "9F26");
										put(id.tvTsi, "9B");
										put(id.tvTvr, "95");
										put(id.tvCsn, "5F34");
										put(id.tvRandomNo,
												"9F37");
										put(id.tvIssData,
												"9F10");
										put(id.tvProcInfo, "procInf");

										// 下面是电子现金相关
										// 卡号
										put(id.tvCardNo, "5A");
										// 金额
										put(id.tvECashAmt, "9F02");
										// 有效期
										put(id.tvExpiryDate, EXPIRY_DATE);
										// 国家代码
										put(id.tvState, "9F1A");
										// 交易货币代码
										put(id.tvCurrency, "5F2A");
										// 交易日期
										put(id.tvECashDate, ECASH_DATE);
										// 交易时间
										put(id.tvECashTime, ECASH_TIME);
										// 交易类型
										put(id.tvTransType, "9C");
										// 不可预知数
										put(id.tvUnprNum, "9F37");
										// 应用交易计数器
										put(id.tvAtc, "9F36");
										// 电子现金余额
										put(id.tvECashBalance, ECASH_BALANCE);
										// iad
										put(id.tvIad, IAD);
										// termCap
										put(id.tvTermCap, "TermCap");
										// 授权码
										put(id.tvAuthId, "authId");
										// A repeated id replaces the earlier entry: tvAtc maps to
										// 9F36 both times. The unpredictable-number views of the
										// two layouts both read 9F37.
										put(id.tvECashTransferBalance, "9F79");
									}
								};

								if (isCoupon) {
									TextView tvDiscount = (TextView) findViewById(id.tvDiscount);
									TextView tvCost = (TextView) findViewById(id.tvCost);
									String valAdd = showData.get("ValAddInf");
									try {
										// ValAddInf must be JSON holding both keys. A missing key
										// or invalid JSON is printed, and both coupon views stay
										// blank.
										JSONObject object = new JSONObject(valAdd);
										String discount = object.getString("FFA077");
										String cost = object.getString("FFA078");
										if (tvDiscount != null) {
											tvDiscount.setText(StringUtils.formatAmount(discount));
										}
										if (tvCost != null) {
											tvCost.setText(StringUtils.formatAmount(cost));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// Fills every mapped view, then applies the session logo if
								// present.
								prepareUI(resultMap);

								signLogoUpdated();


							String transType = showData.get("transType");
							// IMT031 and IMT033 titles use the server-sent transType. All other
							// titles use the type description plus its print label.
							if ("IMT031".equalsIgnoreCase(imtCode) || "IMT033".equalsIgnoreCase(imtCode)) {
								setTitle(transType);
							} else {
								String title = TransactionUtils.getDescription(TransactionUtils.fromImtCode(imtCode))
										+ TransactionUtils.getPrintLabel(imtCode);
								setTitle(title);
							}
							// Both receipt layouts create btnSign, so this lookup finds it on
							// either one.
							Button btnSign = (Button) findViewById(id.btnSign);
							btnSign.setOnClickListener(this);
							
							// IMT028 receipts can never be signed.
							if ("IMT028".equals(imtCode)) {
								btnSign.setEnabled(false);
							}

							
						Button btnPrint = (Button) findViewById(id.btnPrint);
						btnPrint.setOnClickListener(this);
							// Without a printer, print stays disabled, so an unsigned trade can
							// only be signed.
							if (!this.controller.hasPrinter()) {
								btnPrint.setEnabled(false);
							}

							if (hasSigned) {
								btnSign.setEnabled(false);
							}


							// Electronic-cash load receipts need no signature and allow no print
							// or sign. The title is set again with the generic description.
							if (TransactionUtils.TransactionType.ECASHASSIGNACCOUNTION.equals(type)) {
								this.needSignFlag = false;
								btnPrint.setEnabled(false);
								btnSign.setEnabled(false);
								
								String title = TransactionUtils.getDescription(TransactionUtils.fromImtCode(imtCode))
										+ TransactionUtils.getPrintLabel(imtCode);
								setTitle(title);  
							}

							// The done button is shown up front when signing is not required or
							// already happened.
							if (!this.needSignFlag || hasSigned) {
								this.setTitleRightBtn("完成", this);
							}
						}
					}
				}
			}
		}
	}


	@Override
	public void onViewResult(int requestCode, int resultCode, Map<String, Object> data) {
		switch (requestCode) {
		// Only request 0 with result 1 is handled. The resultBMP bytes are decoded, previewed on
		// the receipt and uploaded at once.
		case 0: 
				if (resultCode == 1) {
					byte[] sigByte = (byte[]) data.get("resultBMP");
					signBitmap = BitmapFactory.decodeByteArray(sigByte, 0,
							sigByte.length);
					setSignPic(signBitmap);
					sendSign();
				}
				break;
		default:
			break;
		}
	}

	protected final void preProcessOperCode(String operCd) {
		// Null or 0 means there is nothing to do. Codes 1 and 4 to 8 set update or stale flags on
		// TransServer, 2 fetches merchant logo info and 3 reports terminal status.
		if (operCd == null || operCd.equalsIgnoreCase("0")) {
			return;
		}


		Logger.log(TAG, "MPOSActivity operCd:" + operCd);
		HttpEngine httpEngine = HttpEngine.getInstance(context);

		if ("1".equalsIgnoreCase(operCd)) {
			TransServer.setParamsUpdateFlag();
		// 下载设备logo
		} else if ("2".equalsIgnoreCase(operCd)) {
			NetworkRequest request = MposApi.getInstance().queryMerchantInfo().setRequestId(2007);
			httpEngine.sendRequest(request, new ApiRequest(request.getRequestId(), this, new CodeCallback(){

				@Override
				public void codeSuccessRsp(int requestId,
						Map<String, Object> data) {
					LogoInfo logo = new LogoInfo();
					logo.setMainImage((String) data.get("logoPicMain"));
					logo.setWelcomeImage((String) data.get("logoPicStart"));
					logo.setResultImage((String) data.get("logoPicSign"));
					logo.setRgb((String) data.get("logoRGB"));
					logo.setVersion((String) data.get("logoVer"));
					// The new logo info is stored both persistently and in the session.
					PreferenceStore.getInstance().putString("logoData", logo.toJsonString());
					SessionManager.getInstance().put("logoNew", logo);
				}

				@Override
				public void codeErrorRsp(int requestId,
						Map<String, Object> data) {
					
				}
				
			}));
		} else if ("3".equalsIgnoreCase(operCd)) {
			NetworkRequest request = MposApi.getInstance().reportTermStatus("", "").setRequestId(3001);
			httpEngine.sendRequest(request, new ApiRequest(request.getRequestId()) {});
		} else if ("4".equalsIgnoreCase(operCd)) {
			TransServer.setIcParamsStale();
		} else if ("5".equalsIgnoreCase(operCd)) {
			TransServer.setPublicKeyStale();
		} else if ("6".equalsIgnoreCase(operCd)) {
			TransServer.setNonBizParamsStale();
		} else if ("7".equalsIgnoreCase(operCd)) {
			TransServer.setNonWhiteListStale();
		} else if ("8".equalsIgnoreCase(operCd)) {
			TransServer.setBlackListStale();
		} 
	}

	@Override
	public boolean preProcessResponse(int requestId, Map<String, Object> data) {
		String code = (String) data.get("code");
		String msg = (String) data.get("msg");
		String operCode = (String) data.get("operCode");
		// The operation code is handled for every response, including the ones rejected just
		// below.
		preProcessOperCode(operCode);
		// X5 ends the session and VH shows the message. Both return false, and every other code
		// returns true.
		if ("X5".equalsIgnoreCase(code)) {
			onSessionInvalid(null);
			return false;
		}
		
		if ("VH".equalsIgnoreCase(code)) {
			showError(msg, false);
			return false;
		}

		return true;
	}

	public void setSignPic(Bitmap bitMap) {
		// A null or recycled bitmap is ignored. Otherwise the hidden signature block is shown with
		// the image as its background.
		if (bitMap != null && !bitMap.isRecycled()) {
			View signLayout = findViewById(id.layoutSign);
			if (signLayout != null) {
				signLayout.setVisibility(View.VISIBLE);
			}
			ImageView img = (ImageView) findViewById(id.imgSign);
			if (img != null) {
				img.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}
		}
	}

    /**
     * Created with the no-argument constructor, so it is bound to the thread that constructs the
     * view. The one-second delay thread posts message 0 here, so printTrade runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                	printTrade();
                	break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Message 1 comes from the showSign=1 path in onCreate, one second after the view has
     * finished, and runs sendSign on the view's thread.
     */
    private Handler mHideSignHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                	sendSign();
                	break;
            }
        }
    };
}
