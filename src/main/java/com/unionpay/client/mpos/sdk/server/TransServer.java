/*
 * Runs numbered step flows that drive a card reader and a payment server: connecting and preparing
 * the reader, card trades, result queries, pay confirmation, signature printing, coupon and
 * e-ticket reads, electronic-cash trades and parameter updates. Each entry point sets transType
 * and step, and dispatchStep runs the work for the current step. Reader and network callbacks move
 * a flow on through nextStep, which posts a message that increments step and dispatches again.
 * Most trade entry points first run the CONNECT flow with a TradeCallback as listener, and its
 * onSuccess then starts the wrapped flow at step 0. The params map carries reader output, caller
 * input and server replies between steps and between flows on one instance, while static flags
 * shared by all instances record stale reader data and the offline-trade state found at connect.
 */
package com.unionpay.client.mpos.sdk.server;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.ResendManager;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothDeviceInfo;
import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.command.result.ExtendedResponse;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.MposController.TradeType;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.DeviceInfoCollector;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the ApiCallbacks of most requests it sends, so server replies come back through
 * codeSuccessRsp, codeErrorRsp, httpErrorHappened, timeoutResponse and preProcessResponse below.
 */
public final class TransServer implements ApiCallbacks {
	/**
	 * While true, sendAfterTimeSync reports the terminal status before continuing instead of
	 * running its action at once. It is set by setParamsUpdateFlag, startUpdateParams, operCode 1,
	 * a bindFlg other than "0" and reader error code 2. Unlike the flags below it is
	 * package-visible.
	 */
	static boolean needParamsUpdate = false;
	/**
	 * Each stale flag decides whether its update step downloads through CardTransClient or is
	 * skipped. Flags are set by their setters, by an operCode in preProcessResponse, by bindFlg or
	 * by startUpdateParams, and cleared when the download completes or when CONNECT step 0 is
	 * given a device.
	 */
	private static boolean icParamsStale = false;
	private static boolean publicKeyStale = false;
	private static boolean nonBizParamsStale = false;
	private static boolean nonWhiteListStale = false;
	private static boolean blackListStale = false;
	/**
	 * Filled from the security flag 1 or 2 in fetchMposVersion; while either is set, CONNECT step
	 * 11 stops the flow with error 1006, and uploadOfflineTrans uploads only when one of them is
	 * set.
	 */
	private static boolean hasOfflineTrans = false;
	private static boolean offlineStorageFull = false;
	/**
	 * Set by reportDeviceConnected, or at CONNECT step 0 when no device and no bound service lead
	 * to the stored address. It picks the short or the long CONNECT step table and gates
	 * disconnectDevice.
	 */
	public static boolean deviceConnected = false;
	TransType transType;
	/**
	 * During a wrapped CONNECT this holds the TradeCallback; TradeCallback.onSuccess swaps the
	 * caller's listener back in before the real flow runs.
	 */
	TransCallback callback;
	TransactionUtils.TransactionType tradeType;
	Context context;
	PreferenceStore deviceStore;
	
	/**
	 * Keys in use: PARAM_MPOS_DEV, PARAM_INPUTPARAM, PARAM_TRADEOUTPUTPARAM, PARAM_TRADERESPONSE
	 * and PARAM_SECOND_PBOC_RESULT. Entries survive from one flow to the next, which is how
	 * queryTradeResult and payConfirm reuse the reader output of an earlier trade.
	 */
	Map<String, Object> params = null;
	MposController controller;
	/**
	 * Cleared at CONNECT step 0 and set when the 2008 reply carries bindFlg "0"; while set,
	 * long-path step 5 skips its time-sync handler.
	 */
	private boolean needBind = false;
	/**
	 * Once setForcePin sets it, it stays set for the instance: is2Larie and noSignFlag are turned
	 * off and gotoTradeResult reports forcePinFlag "0".
	 */
	private boolean forcePin = false;
	private boolean pinFree = false;
	/**
	 * Retry count from the reader's version reply, appended to the 1006 error text as "1:n" or
	 * "2:n".
	 */
	private int errorCode = 0;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the server must
	 * be built on a looper thread and every dispatch runs there. What 900 advances, 901 restarts
	 * at step 0, 902 repeats the current step; other values are ignored. Posting keeps a step's
	 * callback from re-entering dispatchStep before the step returns.
	 */
	private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 900:
				TransServer.this.step += 1;
				break;
			case 901:
				TransServer.this.step = 0;
				break;
			case 902:
				break;
			default:
				return;
			}
			dispatchStep();
		}
	};
	/**
	 * Index into the step table of the current transType; the same number means different work in
	 * different flows.
	 */
	private int step = 0;
	HttpEngine netClient = null;

	/**
	 * Takes the shared controller and HttpEngine instances; params starts empty and is then kept
	 * for the life of the object.
	 */
	public TransServer(Context context) {
		this.context = context;
		this.controller = MposController.getInstance(context);
		this.netClient = HttpEngine.getInstance(context);
		this.params = new HashMap<String, Object>();
	}
	
	/**
	 * Parses the two characters at index 2 and 3 of the ProgVer value that fetchMposVersion
	 * stores; a missing, short or non-numeric value counts as 0. Example: "AB04xx" gives 4, so
	 * this returns true and progVerAtLeast5 false.
	 */
	private static boolean progVerAtLeast4()
	{
		int progVer = 0;
		try
        {
        	String progVerStr = (String)SessionManager.getInstance().get("ProgVer");
			if(progVerStr != null && progVerStr.length() >= 4)
        	progVer = Integer.valueOf(progVerStr.substring(2,4));
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		return (progVer >= 4);
	}
	/**
	 * Same parse as progVerAtLeast4 with threshold 5; it gates the white and black list updates.
	 */
	private static boolean progVerAtLeast5()
	{
		int progVer = 0;
		try
        {
        	String progVerStr = (String)SessionManager.getInstance().get("ProgVer");
			if(progVerStr != null && progVerStr.length() >= 4)
        	progVer = Integer.valueOf(progVerStr.substring(2,4));
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		return (progVer >= 5);
	}

	/**
	 * Last step of both CONNECT tables. For a plain connect the caller gets onSuccess(null); for a
	 * wrapped flow the callback is a TradeCallback, whose onSuccess starts the real flow.
	 */
	private void reportDeviceConnected() {
		BluetoothDeviceInfo device = (BluetoothDeviceInfo) this.params.get("PARAM_MPOS_DEV");
		if (device != null) {
			SessionManager.getInstance().put("deviceAddress", device.getAddress());
			SessionManager.getInstance().put("deviceName", device.getName());
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("posSn", SessionManager.getInstance().get("posSn"));
		AnalyticsHelper.trackEventWithParams(this.context, "UPMDevice_Connect", "UPMDevice_Connect", map);
		deviceConnected = true;
		Logger.debug("TransServer","setDevAddr()");
		Logger.debug("TransServer",this.callback.getClass().getName());
		if (this.callback != null)
			this.callback.onSuccess(null);
	}

	/**
	 * With neither offline flag set it moves straight on. Otherwise OfflineTransUploader reports
	 * progress, and onFinished clears both flags and advances, while onFailed ends the flow with
	 * the uploader's error.
	 */
	private void uploadOfflineTrans() {
		if ((!(hasOfflineTrans)) && (!(offlineStorageFull))) {
			Logger.debug("TransServer","uploadAllOfflineTrans():false");
			nextStep();
		} else {
			if (this.callback != null)
				this.callback.notifyProcess("上送脱机交易中,请稍候...");
			OfflineTransUploader helper = new OfflineTransUploader(this, new OfflineTransUploader.TransCallback() {
				public void onFinished(int remain, int success) {
					// The storage has been uploaded; the next connect reads the reader's state again.
					hasOfflineTrans = false;
					offlineStorageFull = false;
					if (TransServer.this.callback != null) {
						TransServer.this.callback.notifyProcess(null);
					}
					// Toast text with the success count and the remaining count reported by the
					// uploader.
					String info = new StringBuilder("脱机交易记录已经全部上送\n").append("成功").append(success).append("笔").append("剩余").append(remain).append("笔").toString();
					TransServer.this.showToast(info);
					TransServer.this.nextStep();
				}

				public void onFailed(int code, String errMsg) {
					TransServer.this.notifyError(code, errMsg, null);
				}

				public void onProgress(int current, int total) {
					String info = new StringBuilder("正在上送").append(current).append("/").append(total).append("笔脱机交易记录").toString();
					if (TransServer.this.callback != null)
						TransServer.this.callback.notifyProcess(info);
				}
			});
			helper.loadOfflineSummary();
		}
	}

	/**
	 * Builds the ordered field map for the trade request from the reader output and the caller
	 * input; both params entries must be present. The reply goes to codeSuccessRsp, which stores
	 * it as PARAM_TRADERESPONSE and advances to checkMac.
	 */
	private void sendTradeRequest() {
		if (this.callback != null)
			this.callback.notifyProcess("发送交易中,请稍侯...");
		TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		Map elements = new LinkedHashMap();
		Map inParams = (Map) this.params.get("PARAM_INPUTPARAM");
		// Revocations point back at the original trade through OrgTrKey and the input imRefNo,
		// sent as OimRefNo; authId is sent only when non-empty.
		if ((this.tradeType.equals(TransactionUtils.TransactionType.REVOCATION))
				|| (this.tradeType.equals(TransactionUtils.TransactionType.UPWALLETREVOCATION))) {
			elements.put("OrgTrKey", inParams.get("OrgTrKey"));
			elements.put("OimRefNo", inParams.get("imRefNo"));
			if ((!(TextUtils.isEmpty((String) inParams.get("authId"))))) {
				elements.put("authId", inParams.get("authId"));
			}
		} else if (this.tradeType.equals(TransactionUtils.TransactionType.PAY)) {
			elements.put("CredNumNm", tradeOutParam.getCredNum());
			elements.put("PayUse", inParams.get("PayUse"));
		}
		String appId = (String) inParams.get("AppId");
		Logger.debug("TransServer","appid:" + appId);
		// UPWALLETREVOCATION sends fixed AppId and OTransid values plus its own transid; every
		// other type sends its category code as AppId.
		if (this.tradeType.equals(TransactionUtils.TransactionType.UPWALLETREVOCATION)) {
			elements.put("AppId", "018");
			elements.put("OTransid", "IMT031");
			elements.put("transid", TransactionUtils.getImtCode(this.tradeType));
		} else {
			elements.put("AppId", TransactionUtils.getCategoryCode(this.tradeType));
		}
		elements.put("CardType", tradeOutParam.getCardType());
		elements.put("posSn", SessionManager.getInstance().getString("posSn"));
		elements.put("tradeTime", tradeOutParam.getTradeTime());
		elements.put("MACrandCd", tradeOutParam.getMacRandom());
		elements.put("MAC", tradeOutParam.getMac());
		elements.put("amtInfo", tradeOutParam.getAmtInfo());
		// icFlag is sent for every type except ETICKETSCONSUME and UPWALLETREVOCATION with a
		// matching appId, and for those two it is still sent when icFlag is 0. Example:
		// ETICKETSCONSUME with icFlag 1 omits it; with icFlag 0 it sends "0".
		if (((!(this.tradeType.equals(TransactionUtils.TransactionType.ETICKETSCONSUME))) && (!(((this.tradeType
				.equals(TransactionUtils.TransactionType.UPWALLETREVOCATION)) && ("016".endsWith(appId))))))
				|| (tradeOutParam.getIcFlag() == 0)) {
			elements.put("icFlag", new StringBuilder().append("").append(tradeOutParam.getIcFlag()).toString());
		}
		if (inParams.containsKey("shelfFlag")) {
			elements.put("shelfFlag", inParams.get("shelfFlag"));
		}
		if (inParams.containsKey("transOrdId")) {
			elements.put("transOrdId", inParams.get("transOrdId"));
		}
		// icFlag 1 or 3 sends the chip data, card sequence and key tag; any other value sends the
		// track data plus KeyMAC and AmtEnc when the reader returned them.
		if ((tradeOutParam.getIcFlag() == 1) || (tradeOutParam.getIcFlag() == 3)) {
			Logger.debug("TransServer","tradeOutParam.getTransICDa():" + tradeOutParam.getTransIcData());
			Logger.debug("TransServer","tradeOutParam.getICCdSeq():" + tradeOutParam.getIcCardSeq());
			elements.put("IcDa", tradeOutParam.getTransIcData());
			elements.put("ICCdSeq", tradeOutParam.getIcCardSeq());
			elements.put("55keyTag", tradeOutParam.getKeyTag());
		} else {
			elements.put("amtTrack", tradeOutParam.getAmtTrack());
			if (tradeOutParam.getKeyMac() != null) {
				elements.put("KeyMAC", tradeOutParam.getKeyMac());
			}
			if (tradeOutParam.getAmtEnc() != null) {
				elements.put("AmtEnc", tradeOutParam.getAmtEnc());
			}
		}
		if (tradeOutParam.getPinData() != null) {
			elements.put("PINData", tradeOutParam.getPinData());
		}
		if (inParams.get("ValAddInf") != null) {
			elements.put("ValAddInf", inParams.get("ValAddInf"));
		}
		// noSignFlag goes only with a GATHERING trade in the TRANS flow on ProgVer 4 or later
		// without forced PIN, matching the case where sendTrade set is2Larie.
		if( progVerAtLeast4() && this.tradeType.equals(TransactionUtils.TransactionType.GATHERING) && transType == TransType.TRANS && !this.forcePin)
		{
			elements.put("noSignFlag", new StringBuilder().append("").append((int) tradeOutParam.getNoSignFlag()).toString());
		}
		if (this.tradeType.equals(TransactionUtils.TransactionType.TRANSFER)) {
			elements.put("inAcctEnc", tradeOutParam.getCredNum());
		}
		Logger.debug("TransServer requestHttp", elements.toString());
		// The request id comes from the trade type, so codeSuccessRsp treats the reply as a trade
		// response rather than one of the 2005, 2008 or 2009 connect replies.
		final NetworkRequest request = MposApi.getInstance().submitTrade(TransactionUtils.getImtCode(this.tradeType), elements);
		request.setRequestId(TransactionUtils.getTypeId(this.tradeType));
		this.netClient = HttpEngine.getInstance(this.context);
		this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), this));
	}

	/**
	 * Checks the server reply's MAC on the reader. The MAC text is rebuilt from the reply's String
	 * fields with the payment rules of buildMacBlock, and the reader checks it with the reply's
	 * MACrandCd and MAC.
	 */
	private void checkMac() {
		Logger.debug("TransServer","checkoutMAC");
		Map tradeResponse = (Map) this.params.get("PARAM_TRADERESPONSE");
		Map respMap = new HashMap();
		Iterator localIterator2 = tradeResponse.keySet().iterator();
		while (localIterator2.hasNext()) {
			Object key = localIterator2.next();
			Object value = tradeResponse.get(key);
			if (value instanceof String) {
				respMap.put((String) key, (String) value);
			}
		}
		String macRand = (String) tradeResponse.get("MACrandCd");

		String mac = (String) tradeResponse.get("MAC");
		String info = "";
		try {
			info = buildMacString(tradeResponse);
		} catch (UnsupportedEncodingException e) {
			// A GBK encoding failure while building the MAC text ends the flow with 3000.
			notifyError(3000, e.toString(), null);
			return;
		}
		// A missing MAC is reported with the same 3003 error as a failed check, without asking the
		// reader.
		if (StringUtils.isEmpty(mac)) {
			notifyError(3003, "终端验交易MAC失败", null);
		} else {
			this.controller.checkMac(macRand, mac, info, new TradeListener() {
				public void onCheckMacResult(boolean result) {
					Logger.info(new StringBuilder().append("MAC校验:").append(result).toString());
					if (result)
						TransServer.this.nextStep();
					else
						TransServer.this.notifyError(3003, "终端验交易MAC失败", null);
				}

				public void onError(int code, String msg) {
					TransServer.this.notifyError(code, msg, null);
				}
			});
		}
	}

	/**
	 * Set per trade by query; sendTrade turns it off when the reader says the second step is
	 * skipped, and it stays off on this instance until the next query call.
	 */
	private boolean secondPbocEnabled = true;

	/**
	 * Returns the server's chip script to the card for the second PBOC pass, then advances. It is
	 * skipped when disabled or when icFlag is not 1, so icFlag 3 also skips.
	 */
	private void execSecondPboc() {
		Logger.debug("TransServer","execSecondPboc()");
		if (!(this.secondPbocEnabled)) {
			nextStep();
			return;
		}
		Map mapRspPkg = (Map) this.params.get("PARAM_TRADERESPONSE");
		TradeIcData tradeOutputParams = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		String secondPbocScript = (String) mapRspPkg.get("IcDa");
		String cardMode = new StringBuilder().append("").append(tradeOutputParams.getIcFlag()).toString();
		Logger.debug("TransServer","execSecondPboc():mapRspPkg:" + mapRspPkg.toString());
		Logger.debug("TransServer","execSecondPboc():tradeOutputParams:" + tradeOutputParams.toString());
		if ((!(this.secondPbocEnabled)) || (TextUtils.isEmpty(cardMode)) || (!("1".equalsIgnoreCase(cardMode)))) {
			nextStep();
			return;
		}
		byte[] byteTlv;
		try {
			Map tlvMap = null;
			if (secondPbocScript == null)
				tlvMap = new HashMap();
			else {
				// With no IcDa in the reply the script starts as an empty map, so only tag 8A may
				// be sent.
				tlvMap = TlvCodec.parseHexTlv(secondPbocScript);
			}
			// Tag 8A carries the hex of the reply code's bytes. Example: code "00" becomes the
			// bytes 0x30 0x30, written as "3030".
			if ((tlvMap != null) && (mapRspPkg.get("code") != null)) {
				tlvMap.put("8A", StringUtils.toHex(TransactionUtils.getCode(mapRspPkg).getBytes()));
			}
			Logger.debug("TransServer","execSecondPboc:tlvMap:" + tlvMap.toString());
			byteTlv = TlvCodec.encodeTlv(tlvMap);
			if (byteTlv != null) {
				StringUtils.toHex(byteTlv);
			}
		} catch (Exception e) {
			notifyError(0, "脚本转换成MAP失败", null);
			Logger.debug("TransServer","errorCallback(0, 脚本转换成MAP失败, null)");
			return;
		}
		Logger.debug("TransServer","byteTlv:" + Arrays.toString(byteTlv));
		this.controller.secondPboc(byteTlv, new TradeListener() {
			// Adds tags 82, 9F1A, 9A, 9F36, 9F33 and 9F1E from the first card read to the card's
			// second-pass tags. The map is stored only when the first read had chip data that
			// parsed, and the flow advances in every case.
			public void onSecondPbocSuc(ExtendedResponse response) {
				Logger.debug("TransServer","onSecondPbocSuc:" + response.toString());
				Map resultMap = response.getTlvData();
				for (Iterator localIterator2 = resultMap.keySet().iterator(); localIterator2.hasNext();) {
					Object temp = localIterator2.next();
					Logger.debug(" == " + (String) temp);
				}
				TradeIcData tmpICdata = (TradeIcData) TransServer.this.params.get("PARAM_TRADEOUTPUTPARAM");
				String searchKey = tmpICdata.getTransIcData();
				if (searchKey != null && !searchKey.equals("")) {
					try {
						Map tlvPairs = TlvCodec.parseHexTlv(searchKey);
						TransactionUtils.putIfNotEmpty(resultMap, "82", (String) tlvPairs.get("82"));
						TransactionUtils.putIfNotEmpty(resultMap, "9F1A", (String) tlvPairs.get("9F1A"));
						TransactionUtils.putIfNotEmpty(resultMap, "9A", (String) tlvPairs.get("9A"));
						TransactionUtils.putIfNotEmpty(resultMap, "9F36", (String) tlvPairs.get("9F36"));
						TransactionUtils.putIfNotEmpty(resultMap, "9F33", (String) tlvPairs.get("9F33"));
						TransactionUtils.putIfNotEmpty(resultMap, "9F1E", (String) tlvPairs.get("9F1E"));
						TransServer.this.params.put("PARAM_SECOND_PBOC_RESULT", resultMap);
					} catch (Exception ex) {
						ex.printStackTrace();
						Logger.debug("TransServer","e.printStackTrace()" + ex.toString());
					}
				}
				TransServer.this.nextStep();
			}

			// Any reader error here is reported as 3004, whatever code the reader gave.
			public void onError(int code, String msg) {
				TransServer.this.notifyError(3004, msg, null);
			}
		});
	}

	/**
	 * Uploads the second-pass result as IMT005; it runs only when that result exists and holds
	 * DF31, and otherwise moves on.
	 */
	private void sendPbocRequest() {
		Logger.debug("TransServer","sendPBOCRequest()");
		final Map pbocRespResult = (Map) this.params.get("PARAM_SECOND_PBOC_RESULT");
		if ((pbocRespResult == null) || (pbocRespResult.get("DF31") == null)) {
			nextStep();
			return;
		}
		this.controller.getTime(new TradeListener() {
			public void onError(int code, String msg) {
				TransServer.this.notifyError(code, msg, null);
			}

			public void onGetTimeSuc(String timeStr) {
				String ICTLV2 = null;
				try {
					// Only tags named by TransServerTagList and holding a non-empty value in the
					// second-pass result go into the uploaded chip data.
					List tagList = new TransServerTagList(TransServer.this);
					Map tagMap = new HashMap();
					Iterator localIterator2 = tagList.iterator();
					while (localIterator2.hasNext()) {
						String temp = (String) localIterator2.next();
						String value = (String) pbocRespResult.get(temp);
						if (!(TextUtils.isEmpty(value))) {
							tagMap.put(temp, value);
						}
					}
					byte[] IcTLVbyte = TlvCodec.encodeTlv(tagMap);
					ICTLV2 = StringUtils.toHex(IcTLVbyte);
				} catch (Exception ex) {
					TransServer.this.notifyError(0, "MAP转换成脚本失败", null);
					return;
				}
				Map mapRspPkg = (Map) TransServer.this.params.get("PARAM_TRADERESPONSE");
				TradeIcData outPutData = (TradeIcData) TransServer.this.params.get("PARAM_TRADEOUTPUTPARAM");
				Map params = new HashMap();
				params.put("AppId", TransactionUtils.getCategoryCode(TransServer.this.tradeType));
				params.put("posSn", SessionManager.getInstance().getString("posSn"));
				params.put("tradeTime", timeStr);
				params.put("TranAmt", (String) mapRspPkg.get("TranAmt"));
				// OrgTrKey is the reader's trade time from the first read, linking this upload to
				// the original trade.
				params.put("OrgTrKey", outPutData.getTradeTime());
				params.put("IcDa", ICTLV2);
				params.put("icFlag", new StringBuilder().append("").append(outPutData.getIcFlag()).toString());
				params.put("ICCdSeq", outPutData.getIcCardSeq());
				params.put("55keyTag", outPutData.getKeyTag());
				params.put("MACrandCd", outPutData.getMacRandom());
				final NetworkRequest request = MposApi.getInstance().submitTrade("IMT005", params).setRequestId(5);

				// On timeout the request goes to ResendManager for a later retry instead of
				// failing the flow.
				TransServer.this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), TransServer.this,
						null, null, new TimeoutCallback() {
							public void timeoutResponse(int requestId) {
								ResendManager.getInstance().addRequest(
										request);
							}
						}));
				// Advances as soon as the request is handed off, without waiting for the server
				// reply.
				TransServer.this.nextStep();
			}
		});
	}

	/**
	 * Passes when there is no second-pass result, or when the first character of its tag 9F27 is
	 * 4, 5, 6 or 7. Any other value, including no 9F27, fails the trade with 1003 and, except for
	 * BALANCE, sends an IMT017 report.
	 */
	private void handleCardAuthFailure() {
		Map pbocRespResult = (Map) this.params.get("PARAM_SECOND_PBOC_RESULT");
		if (pbocRespResult == null) {
			nextStep();
			return;
		}
		String tag9F27 = (String) pbocRespResult.get("9F27");
		Logger.debug(" tag9F27: " + tag9F27);
		if ((tag9F27 != null) && ((tag9F27.substring(0, 1).equals("4")) || (tag9F27.substring(0, 1).equals("5"))
				|| (tag9F27.substring(0, 1).equals("6")) || (tag9F27.substring(0, 1).equals("7")))) {
			nextStep();
			return;
		}
		notifyError(1003, "卡片认证失败,交易失败", null);
		if (this.tradeType.equals(TransactionUtils.TransactionType.BALANCE))
			return;
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Uses the reader's clock for tradeTime; OTransid and AppId come from the transid of the
		// server reply, not from tradeType.
		this.controller.getTime(new TradeListener() {
			public void onError(int code, String msg) {
				TransServer.this.notifyError(code, msg, null);
			}

			public void onGetTimeSuc(String timeStr) {
				Map dataMap = new HashMap();
				TradeIcData outPutData = (TradeIcData) TransServer.this.params.get("PARAM_TRADEOUTPUTPARAM");
				Map mapRspPkg = (Map) TransServer.this.params.get("PARAM_TRADERESPONSE");
				Map pbocRespResult = (Map) TransServer.this.params.get("PARAM_SECOND_PBOC_RESULT");
				dataMap.put("posSn", SessionManager.getInstance().getString("posSn"));
				dataMap.put("tradeTime", timeStr);
				dataMap.put("OrgTrKey", outPutData.getTradeTime());
				String transid = (String) mapRspPkg.get("transid");
				dataMap.put("OTransid", transid);
				dataMap.put("AppId", TransactionUtils.getCategoryCode(TransactionUtils.fromImtCode(transid)));
				Map ICTLV = new HashMap();
				TransactionUtils.putIfNotEmpty(ICTLV, "95", (String) pbocRespResult.get("95"));
				TradeIcData tradeOutParam = (TradeIcData) TransServer.this.params.get("PARAM_TRADEOUTPUTPARAM");
				Map resultMap = null;
				try {
					// If the card data cannot be parsed, resultMap stays null and the next line
					// throws inside this callback.
					resultMap = TlvCodec.parseHexTlv(tradeOutParam.getCardTlvData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				TransactionUtils.putIfNotEmpty(ICTLV, "9F1E", (String) resultMap.get("9F1E"));
				TransactionUtils.putIfNotEmpty(ICTLV, "9F10", (String) resultMap.get("9F10"));
				TransactionUtils.putIfNotEmpty(ICTLV, "9F36", (String) pbocRespResult.get("9F36"));
				TransactionUtils.putIfNotEmpty(ICTLV, "DF31", (String) pbocRespResult.get("DF31"));
				String formatICDATA = null;
				try {
					formatICDATA = StringUtils.toHex(TlvCodec.encodeTlv(ICTLV));
				} catch (Exception e) {
					e.printStackTrace();
				}
				dataMap.put("IcDa", formatICDATA);
				Logger.debug("TransServer ICCZ", dataMap.toString());
				// The report is sent without a result listener, so only a timeout has an effect,
				// queuing it with ResendManager; the flow has already ended with the 1003 error.
				final NetworkRequest request = MposApi.getInstance().submitTrade("IMT017", dataMap).setRequestId(11);

				TransServer.this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), null, null, null,
						new TimeoutCallback() {
							public void timeoutResponse(int requestId) {
								ResendManager.getInstance().addRequest(
										request);
							}
						}));
			}
		});
	}

	/**
	 * Builds the map the caller gets on success from the server reply, the card data and the
	 * flow's own settings.
	 */
	private void gotoTradeResult() {
		Logger.debug("TransServer","gotoTradeResult()");
		TradeIcData outputdata = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		Map responseMap = (Map) this.params.get("PARAM_TRADERESPONSE");
		Map result = new HashMap();
		if (responseMap != null) {
			Iterator localIterator2 = responseMap.keySet().iterator();
			while (localIterator2.hasNext()) {
				Object key = localIterator2.next();
				Object value = responseMap.get(key);
				if (value instanceof String) {
					result.put((String) key, (String) value);
				}
				// ValAddInf is usually a JSON object in the reply, so it is added as its string
				// form, which the String filter above would drop.
				if (((String) key).equals("ValAddInf")) {
					result.put((String) key, value.toString());
				}
			}

			String transid = (String) responseMap.get("transid");
			// Labels only the listed IMT codes; any other transid gets a null type.
			Map tradeTypeMap = new HashMap();
			tradeTypeMap.put("IMT001", "余额查询");
			tradeTypeMap.put("IMT002", "收款");
			tradeTypeMap.put("IMT003", "退款");
			tradeTypeMap.put("IMT004", "电子签名上送");
			tradeTypeMap.put("IMT005", "PBOC处理结果上送");
			tradeTypeMap.put("IMT006", "交易结果查询");
			tradeTypeMap.put("IMT010", "开通收款");
			result.put("type", tradeTypeMap.get(transid));
		}

		if (!(TextUtils.isEmpty(new StringBuilder().append("").append(outputdata.getIcFlag()).toString()))) {
			// Card tags are added only for icFlag 1 or 3; card sequence goes in as 5F34.
			if ((1 == outputdata.getIcFlag()) || (3 == outputdata.getIcFlag())) {
				Map resultMap = null;
				try {
					resultMap = TlvCodec.parseHexTlv(outputdata.getCardTlvData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (outputdata != null) {
					TransactionUtils.putIfNotEmpty(result, "5F34", outputdata.getIcCardSeq());
				}
				if (resultMap != null) {
					TransactionUtils.putIfNotEmpty(result, "9F06", (String) resultMap.get("9F06"));
					TransactionUtils.putIfNotEmpty(result, "9F26", (String) resultMap.get("9F26"));
					TransactionUtils.putIfNotEmpty(result, "9B", (String) resultMap.get("9B"));
					TransactionUtils.putIfNotEmpty(result, "50", (String) resultMap.get("50"));
					TransactionUtils.putIfNotEmpty(result, "9F36", (String) resultMap.get("9F36"));
					TransactionUtils.putIfNotEmpty(result, "9F37", (String) resultMap.get("9F37"));
					TransactionUtils.putIfNotEmpty(result, "95", (String) resultMap.get("95"));
					TransactionUtils.putIfNotEmpty(result, "9F10", (String) resultMap.get("9F10"));
					TransactionUtils.putIfNotEmpty(result, "82", (String) resultMap.get("82"));
					TransactionUtils.putIfNotEmpty(result, "5A", (String) resultMap.get("5A"));
					TransactionUtils.putIfNotEmpty(result, "9F02", (String) resultMap.get("9F02"));
					TransactionUtils.putIfNotEmpty(result, "5F24", (String) resultMap.get("5F24"));
					TransactionUtils.putIfNotEmpty(result, "9F1A", (String) resultMap.get("9F1A"));
					TransactionUtils.putIfNotEmpty(result, "5F2A", (String) resultMap.get("5F2A"));
					TransactionUtils.putIfNotEmpty(result, "9A", (String) resultMap.get("9A"));
					TransactionUtils.putIfNotEmpty(result, "9C", (String) resultMap.get("9C"));
					TransactionUtils.putIfNotEmpty(result, "9F37", (String) resultMap.get("9F37"));
					TransactionUtils.putIfNotEmpty(result, "9F36", (String) resultMap.get("9F36"));
					TransactionUtils.putIfNotEmpty(result, "9F79", (String) resultMap.get("9F79"));
				}
				// The second-pass values are written after the first-read values for the same
				// tags, so where putIfNotEmpty writes them they win.
				Map secondPbocRespResult = (Map) this.params.get("PARAM_SECOND_PBOC_RESULT");
				if (secondPbocRespResult != null) {
					TransactionUtils.putIfNotEmpty(result, "9F06", (String) secondPbocRespResult.get("9F06"));
					TransactionUtils.putIfNotEmpty(result, "9F26", (String) secondPbocRespResult.get("9F26"));
					TransactionUtils.putIfNotEmpty(result, "9B", (String) secondPbocRespResult.get("9B"));
					TransactionUtils.putIfNotEmpty(result, "50", (String) secondPbocRespResult.get("50"));
					TransactionUtils.putIfNotEmpty(result, "9F36", (String) secondPbocRespResult.get("9F36"));
					TransactionUtils.putIfNotEmpty(result, "9F37", (String) secondPbocRespResult.get("9F37"));
					TransactionUtils.putIfNotEmpty(result, "95", (String) secondPbocRespResult.get("95"));
					TransactionUtils.putIfNotEmpty(result, "9F10", (String) secondPbocRespResult.get("9F10"));
					TransactionUtils.putIfNotEmpty(result, "82", (String) secondPbocRespResult.get("82"));
					TransactionUtils.putIfNotEmpty(result, "9F79", (String) secondPbocRespResult.get("9F79"));

				}

			}

		}

		// OrgTrKey is always replaced by the reader's trade time, even when the reply had one;
		// transid, transType, AppId and posSn are filled only when the reply lacked them.
		result.put("OrgTrKey", outputdata.getTradeTime());
		if (result.get("transid") == null) {
			result.put("transid", TransactionUtils.getImtCode(this.tradeType));
		}

		if (result.get("transType") == null) {
			TransactionUtils.TransactionType tradetype = this.tradeType;
			String description = tradetype == null ? ""
					: TransactionUtils.TransactionType.UPWALLETREVOCATION == tradetype ? "银联钱包消费撤销(VOID)"
							: TransactionUtils.TransactionType.COUPONSCONSUME == tradetype ? "优惠券消费(CP SALE)"
									: TransactionUtils.TransactionType.ETICKETSCONSUME == tradetype ? "电子票消费(ET SALE)"
											: TransactionUtils.getDescription(tradetype);
			result.put("transType", description);
		}

		if (result.get("AppId") == null) {
			result.put("AppId", TransactionUtils.getCategoryCode(this.tradeType));
		}

		if (result.get("posSn") == null) {
			result.put("posSn", SessionManager.getInstance().getString("posSn"));
		}

		// The flag is inverted: forcePin true reports "0", false reports "1".
		if (this.forcePin) {
			result.put("forcePinFlag", "0");
		} else {
			result.put("forcePinFlag", "1");
		}
		
		// noSignFlag is added only when the reader reported 1; otherwise the reply's own value, if
		// any, stays.
		if (outputdata.getNoSignFlag() == 1) {
			result.put("noSignFlag", "1");
		}

		this.callback.onSuccess(result);
	}

	/**
	 * Drops the non-String values, such as ValAddInf JSON, and builds the MAC text with the
	 * payment rules.
	 */
	public static String buildMacString(Map<String, Object> mapRspPkg) throws UnsupportedEncodingException {
		Map cleanMap = new HashMap();
		Iterator localIterator1 = mapRspPkg.keySet().iterator();
		while (localIterator1.hasNext()) {
			Object key = localIterator1.next();
			Object value = mapRspPkg.get(key);
			if (value instanceof String) {
				cleanMap.put((String) key, (String) value);
			}
		}
		return buildMacBlock(cleanMap, "p");
	}

	/**
	 * Joins the fields named by the chosen rules in rule order, skipping empty ones, with no
	 * separators. "A" fields are appended as the hex of their GBK bytes and "H" fields as they
	 * are. Example: code "00", empty msg, MACrandCd "1A2B" gives "3030" followed by "1A2B".
	 */
	private static String buildMacBlock(Map<String, String> rspMap, String queryType) throws UnsupportedEncodingException {
		Map macRules = new LinkedHashMap() {
		};
		macRules.put("OrgTrKey", "A");
		Map paymentRules = new LinkedHashMap() {
		};
		paymentRules.put("code", "A");
		paymentRules.put("msg", "A");
		paymentRules.put("operCode", "A");
		paymentRules.put("operId", "A");
		paymentRules.put("OrgTrKey", "A");
		paymentRules.put("CredNumNm", "A");
		paymentRules.put("amtInfo", "A");
		paymentRules.put("posSn", "A");
		paymentRules.put("tradeTime", "A");
		paymentRules.put("TranAmt", "A");
		paymentRules.put("Balance", "A");
		paymentRules.put("refNo", "A");
		paymentRules.put("mchntNm", "A");
		paymentRules.put("mchntCode", "A");
		paymentRules.put("cardNm", "A");
		paymentRules.put("issNo", "A");
		paymentRules.put("acqNo", "A");
		paymentRules.put("date", "A");
		paymentRules.put("Time", "A");
		paymentRules.put("MACrandCd", "H");
		paymentRules.put("amtTrack", "A");
		paymentRules.put("55keyTag", "A");
		paymentRules.put("procInf", "A");
		paymentRules.put("imRefNo", "A");
		paymentRules.put("addLimit", "A");
		paymentRules.put("payLimitAt", "A");

		// Any type other than "q" uses the payment rules; "q" uses only OrgTrKey, which is how
		// sendTrade and queryCoupon build their text from the input map.
		Map macBlockRules = queryType.equals("q") ? macRules : paymentRules;

		StringBuilder MACBLCK = new StringBuilder();
		Iterator localIterator2 = macBlockRules.keySet().iterator();
		while (localIterator2.hasNext()) {
			String macKey = (String) localIterator2.next();
			String type = (String) macBlockRules.get(macKey);
			if (!(TextUtils.isEmpty((CharSequence) rspMap.get(macKey)))) {
				MACBLCK.append("A".equals(type) ? StringUtils.toHex(rspMap.get(macKey).getBytes("GBK"))
						: (String) rspMap.get(macKey));
			}
		}

		Logger.debug(new StringBuilder().append("MACBLCK:").append(MACBLCK.toString()).toString());

		return MACBLCK.toString();
	}

	/**
	 * Request fields for a coupon read: icFlag 0 sends the track and the flag, any other value
	 * sends amtInfo. ValAddInf is a JSON string whose FFA044 value depends on whether the type is
	 * COUPONSQUERY.
	 */
	private Map<String, String> buildCouponParams(TradeIcData tradeOutParam) {
		Map params = new LinkedHashMap();
		params.put("AppId", TransactionUtils.getCategoryCode(this.tradeType));
		params.put("CardType", tradeOutParam.getCardType());
		params.put("posSn", SessionManager.getInstance().getString("posSn"));
		params.put("tradeTime", tradeOutParam.getTradeTime());
		params.put("MACrandCd", tradeOutParam.getMacRandom());
		params.put("MAC", tradeOutParam.getMac());
		if (tradeOutParam.getIcFlag() == 0) {
			params.put("amtTrack", tradeOutParam.getAmtTrack());
			params.put("icFlag", new StringBuilder().append("").append(tradeOutParam.getIcFlag()).toString());
		} else {
			params.put("amtInfo", tradeOutParam.getAmtInfo());
		}

		JSONObject elements = new JSONObject();
		try {
			if (this.tradeType == TransactionUtils.TransactionType.COUPONSQUERY)
				elements.put("FFA044", "CX");
			else {
				elements.put("FFA044", "CD");
			}
			elements.put("FF9141", "1A");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("ValAddInf", elements.toString());
		Logger.debug("TransServer:elements", params.toString());
		return params;
	}

	/**
	 * Makes the next sendAfterTimeSync report the terminal status before it continues.
	 */
	public static void setParamsUpdateFlag() {
		needParamsUpdate = true;
	}

	/**
	 * During CONNECT, any error except 1004, 1005 and 1006 first drops the Bluetooth link; all
	 * errors then go to the current callback if there is one. The flow stops, since no step is
	 * advanced.
	 */
	void notifyError(int errCode, String errMsg, Map<String, Object> addition) {
		if ((TransType.CONNECT.equals(this.transType)) && (errCode != 1005) && (errCode != 1004)
				&& (errCode != 1006)) {
			Logger.debug("TransServer","errCode:" + errCode);
			Logger.debug("TransServer","controller.stop()");
			MposController.disconnectBluetooth();
		}
		if (this.callback != null) {
			Logger.debug("TransServer",new StringBuilder().append("TransServer.this.callback.onError:errCode:").append(errCode).append("errMsg:").append(errMsg).toString());
			this.callback.onError(errCode, errMsg, addition);
		}
	}

	/**
	 * Resumes the flow after a download or status step: RESTART_FLOW goes back to step 0,
	 * RESTART_CURRENT repeats the step, COTINUE advances, NONE does nothing and FINISH reports
	 * success with a null map.
	 */
	void runRestart(RestartAction action) {
		if (RestartAction.RESTART_FLOW == action)
			this.msgHandler.sendEmptyMessage(901);
		else if (RestartAction.RESTART_CURRENT == action)
			this.msgHandler.sendEmptyMessage(902);
		else if (RestartAction.COTINUE == action)
			nextStep();
		else if (RestartAction.NONE == action) {
		}
		if (RestartAction.FINISH == action)
			if (this.callback != null)
				this.callback.onSuccess(null);
	}

	// Sends the pay confirmation request once the device time is known.
	void sendPayConfirmRequest(String tradeTime) {
		TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		Map<String, String> elements = new HashMap<String, String>();
		elements.put("AppId", TransactionUtils.getCategoryCode(TransactionUtils.TransactionType.PAYCONFIRM));
		elements.put("tradeTime", tradeTime);
		// OrgTrKey ties the confirmation to the original trade through the reader's trade time
		// stored by the earlier trade.
		elements.put("OrgTrKey", tradeOutParam.getTradeTime());
		elements.put("posSn", SessionManager.getInstance().getString("posSn"));
		NetworkRequest request = MposApi.getInstance().submitTrade("IMT013", elements).setRequestId(13);
		this.netClient = HttpEngine.getInstance(this.context);
		this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), this));
	}

	/**
	 * Card-holder text for the reader: credenNo, holderName and inAccount in that order, each as
	 * the hex of its GBK bytes and skipped when empty. Example: six spaces for credenNo give
	 * "202020202020" ahead of the name's hex.
	 */
	private String buildCardInfoMac(Map<String, String> cardMap) throws UnsupportedEncodingException {
		Map<String, String> cardRules = new LinkedHashMap<String, String>();
		cardRules.put("credenNo", "A");
		cardRules.put("holderName", "A");
		cardRules.put("inAccount", "A");

		StringBuilder cardInfo = new StringBuilder();
		for (String key : cardRules.keySet()) {
			String type = cardRules.get(key);
			if (!(TextUtils.isEmpty(cardMap.get(key)))) {
				cardInfo.append("A".equals(type) ? StringUtils.toHex(cardMap.get(key).getBytes("GBK"))
						: cardMap.get(key));
			}
		}
		return cardInfo.toString();
	}

	/**
	 * Like buildCouponParams, but FFA044 is set for both query types and both consume types, and
	 * FF9141 only for the two query types, with a different value for each.
	 */
	private Map<String, String> buildEticketParams(TradeIcData tradeOutParam) {
		Map params = new LinkedHashMap();
		params.put("AppId", TransactionUtils.getCategoryCode(this.tradeType));
		params.put("CardType", tradeOutParam.getCardType());
		params.put("posSn", SessionManager.getInstance().getString("posSn"));
		params.put("tradeTime", tradeOutParam.getTradeTime());
		params.put("MACrandCd", tradeOutParam.getMacRandom());
		params.put("MAC", tradeOutParam.getMac());
		if (tradeOutParam.getIcFlag() == 0) {
			params.put("amtTrack", tradeOutParam.getAmtTrack());
			params.put("icFlag", new StringBuilder().append("").append(tradeOutParam.getIcFlag()).toString());
		} else {
			params.put("amtInfo", tradeOutParam.getAmtInfo());
		}

		JSONObject elements = new JSONObject();
		try {
			if ((this.tradeType == TransactionUtils.TransactionType.ETICKETSQUERY)
					|| (this.tradeType == TransactionUtils.TransactionType.COUPONSQUERY))
				elements.put("FFA044", "CX");
			else if ((this.tradeType == TransactionUtils.TransactionType.ETICKETSCONSUME)
					|| (this.tradeType == TransactionUtils.TransactionType.COUPONSCONSUME))
				elements.put("FFA044", "CD");
			if (TransactionUtils.TransactionType.COUPONSQUERY == this.tradeType)
				elements.put("FF9141", "1A");
			else if (TransactionUtils.TransactionType.ETICKETSQUERY == this.tradeType)
				elements.put("FF9141", "4A");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("ValAddInf", elements.toString());
		Logger.debug("TransServer:elements", params.toString());
		return params;
	}

	public static void setIcParamsStale() {
		icParamsStale = true;
	}

	/**
	 * Without a pending update it runs the action at once. Otherwise it reads the reader's time,
	 * reports the terminal status as request 2003 and hands the action to TransServerKeyHandler.
	 */
	private void sendAfterTimeSync(final RestartAction action) {
		if ((!(needParamsUpdate)))
			runRestart(action);
		else {
			final String posSn = SessionManager.getInstance().getString("posSn");
			this.controller.getTime(new TradeListener() {
				public void onError(int code, String msg) {
					TransServer.this.notifyError(code, msg, null);
				}

				public void onGetTimeSuc(String timeStr) {
					final NetworkRequest request = MposApi.getInstance().reportTermStatus(posSn, timeStr)
							.setRequestId(2003);
					TransServerKeyHandler callback = new TransServerKeyHandler(TransServer.this, action);
					HttpEngine.getInstance(TransServer.this.context).sendRequest(request,
							new ApiRequest(request.getRequestId(), null, callback));
				}
			});
		}
	}

	// Sends the trade result query once the device time is known.
	void sendResultQueryRequest(String tradeTime) {
		// Asks the server for the order status of the trade whose reader trade time is stored in
		// PARAM_TRADEOUTPUTPARAM, stamped with the given device time.
		TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		this.params.get("PARAM_INPUTPARAM");
		String orgTrKey = tradeOutParam.getTradeTime();
		String posSn = SessionManager.getInstance().getString("posSn");
		NetworkRequest request = MposApi.getInstance()
				.queryOrderStatus(TransactionUtils.getCategoryCode(this.tradeType), posSn, orgTrKey, tradeTime)
				.setRequestId(6);
		this.netClient = HttpEngine.getInstance(this.context);
		this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), this));
	}

	public static void setPublicKeyStale() {
		publicKeyStale = true;
	}

	public static void setNonBizParamsStale() {
		nonBizParamsStale = true;
	}

	public static void setNonWhiteListStale() {
		nonWhiteListStale = true;
	}

	public static void setBlackListStale() {
		blackListStale = true;
	}

	/**
	 * Skipped while icParamsStale is false; otherwise a CardTransClient download runs, and on
	 * completion it clears the flag and resumes with the action. A failure ends the flow with the
	 * client's error.
	 */
	private void updateIcParams(final RestartAction action) {
		if (!icParamsStale)
			runRestart(action);
		else {
			if (this.callback != null)
				this.callback.notifyProcess("更新IC卡参数");
			String posSn = SessionManager.getInstance().getString("posSn");
			CardTransClient dataClient = new CardTransClient(this.context, posSn, "1",
					new CardTransClient.ResultCallback() {
						public void onComplete() {
							TransServer.icParamsStale = false;
							TransServer.this.runRestart(action);
						}

						public void onFailure(int errCode, String errMsg, Map<String, Object> result) {
							TransServer.this.notifyError(errCode, errMsg, result);
						}
					});

			dataClient.start();
		}
	}

	/**
	 * Same shape as updateIcParams with its own flag and data type string.
	 */
	private void updatePublicKey(final RestartAction action) {
		if (!publicKeyStale)
			runRestart(action);
		else {
			if (this.callback != null)
				this.callback.notifyProcess("更新公钥");
			String posSn = SessionManager.getInstance().getString("posSn");
			CardTransClient dataClient = new CardTransClient(this.context, posSn, "0",
					new CardTransClient.ResultCallback() {
						public void onComplete() {
							TransServer.publicKeyStale = false;
							TransServer.this.runRestart(action);
						}

						public void onFailure(int errCode, String errMsg, Map<String, Object> result) {
							TransServer.this.notifyError(errCode, errMsg, result);
						}
					});

			dataClient.start();
		}
	}

	/**
	 * Also skipped on ProgVer below 4; the flag then stays set, so a later run on a newer reader
	 * still downloads.
	 */
	private void updateNonBizParams(final RestartAction action) {
		if ((!(nonBizParamsStale)) || (!(progVerAtLeast4()))) {
			runRestart(action);
			return;
		}
		if (this.callback != null)
			this.callback.notifyProcess("更新非接业务参数");
		String posSn = SessionManager.getInstance().getString("posSn");
		CardTransClient dataClient = new CardTransClient(this.context, posSn, "2",
				new CardTransClient.ResultCallback() {
					public void onComplete() {
						nonBizParamsStale = false;
						TransServer.this.runRestart(action);
					}

					public void onFailure(int errCode, String errMsg, Map<String, Object> result) {
						TransServer.this.notifyError(errCode, errMsg, result);
					}
				});

		dataClient.start();
	}

	/**
	 * Skipped unless the flag is set and ProgVer is 5 or later; a skip leaves the flag set.
	 */
	private void updateWhiteList(final RestartAction action) {
		if ((!(nonWhiteListStale)) || (!(progVerAtLeast5()))) {
			runRestart(action);
			return;
		}
		if (this.callback != null)
			this.callback.notifyProcess("更新非接白名单");
		String posSn = SessionManager.getInstance().getString("posSn");
		CardTransClient dataClient = new CardTransClient(this.context, posSn, "3",
				new CardTransClient.ResultCallback() {
					public void onComplete() {
						nonWhiteListStale = false;
						TransServer.this.runRestart(action);
					}

					public void onFailure(int errCode, String errMsg, Map<String, Object> result) {
						TransServer.this.notifyError(errCode, errMsg, result);
					}
				});

		dataClient.start();
	}

	/**
	 * Same rule as updateWhiteList, for the black list.
	 */
	private void updateBlackList(final RestartAction action) {
		if ((!(blackListStale)) || (!(progVerAtLeast5()))) {
			runRestart(action);
			return;
		}
		if (this.callback != null)
			this.callback.notifyProcess("更新非接黑名单");
		String posSn = SessionManager.getInstance().getString("posSn");
		CardTransClient dataClient = new CardTransClient(this.context, posSn, "4",
				new CardTransClient.ResultCallback() {
					public void onComplete() {
						blackListStale = false;
						TransServer.this.runRestart(action);
					}

					public void onFailure(int errCode, String errMsg, Map<String, Object> result) {
						TransServer.this.notifyError(errCode, errMsg, result);
					}
				});

		dataClient.start();
	}

	private void dispatchStep() {
		// TRANS: read the card, send the trade, check the MAC, run the second pass, upload its
		// result, check card authentication, return the result.
		if (TransType.TRANS == this.transType) {
			if (this.step == 0) {
				sendTrade();
			} else if (this.step == 1) {
				sendTradeRequest();
			} else if (this.step == 2) {
				checkMac();
			} else if (this.step == 3) {
				execSecondPboc();
			} else if (this.step == 4) {
				sendPbocRequest();
			} else if (this.step == 5) {
				handleCardAuthFailure();
			} else if (this.step == 6)
				gotoTradeResult();
		} else if (TransType.QUERY == this.transType) {
			// QUERY has no card read: step 0 reads the reader time for the result query, and the
			// later steps run the TRANS tail one number lower.
			if (this.step == 0) {
				this.controller.getTime(new TransServerSendTransHandler(this));
			} else {
			if (this.step == 1) {
				checkMac();
			} else if (this.step == 2) {
				execSecondPboc();
			} else if (this.step == 3) {
				sendPbocRequest();
			} else if (this.step == 4) {
				handleCardAuthFailure();
			} else if (this.step == 5)
				gotoTradeResult();
			}
		} else if (TransType.CONNECT == this.transType) {
			// CONNECT step 0 picks the address to connect: the fixed name when the service is
			// bound, the given device, or the stored address.
			if (this.step == 0) {
				this.needBind = false;
				this.deviceStore = PreferenceStore.getInstance().init(this.context);
				BluetoothDeviceInfo device = (BluetoothDeviceInfo) this.params.get("PARAM_MPOS_DEV");
				Logger.debug("TransServer",new StringBuilder().append("connectDev() device:").append(device).toString());
				String address = null;
				String name = null;
				// With a bound service the fixed name is stored as both name and address, and no
				// progress text is shown for it.
				if (MposController.getInstance(this.context).isServiceBound()) {
					address = "UP-智能终端";
					name = "UP-智能终端";
					this.deviceStore.remove("deviceName");
					this.deviceStore.putString("deviceName", name);
					this.deviceStore.remove("deviceAddress");
					this.deviceStore.putString("deviceAddress", address);
				} else if (device != null) {
					// A newly given device resets every static flag and deviceConnected, so the
					// long table runs, and an existing link is dropped first.
					address = device.getAddress();
					name = device.getName();
					deviceConnected = false;
					needParamsUpdate = false;
					icParamsStale = false;
					publicKeyStale = false;
					nonBizParamsStale = false;
					nonWhiteListStale = false;
					blackListStale = false;
					hasOfflineTrans = false;
					offlineStorageFull = false;
					Logger.debug("TransServer","device!=null:");
					if (MposController.isBluetoothConnected()) 
						MposController.disconnectBluetooth();
				} else {
					address = this.deviceStore.getString("deviceAddress");
					name = this.deviceStore.getString("deviceName");
					Logger.debug("TransServer","address:" + address + "name:" + name);
					// A stored address counts as already connected, so the short table follows
					// without term info, binding or offline checks.
					deviceConnected = true;
				}
				if (StringUtils.isEmpty(address)) {
					notifyError(1001, "没有可连接的设备", null);
				} else {
					if ((address != null && ("UP-智能终端".equals(address))) || (address == null)) {
					} else {
						if (name != null) {
							if (this.callback != null)
								this.callback.notifyProcess(new StringBuilder().append(UiMessages.MESSAGE_38).append(name).toString());
						} else {
							if (this.callback != null)
								this.callback.notifyProcess(new StringBuilder().append("连接设备").append(address).toString());
						}
					}
					// An existing link goes straight to step 1; otherwise
					// TransServerConnectHandler receives the connection result.
					if (MposController.isBluetoothConnected()) 
						nextStep();
					else 
						this.controller.connectBluetooth(address, new TransServerConnectHandler(this));
				}
			}else{
				// Short table: version, status report, the five updates, then report connected.
				if (deviceConnected) {
					if (this.step == 1) {
						fetchMposVersion();
					} else if (this.step == 2) {
						sendAfterTimeSync(RestartAction.COTINUE);
					} else if (this.step == 3) {
						updateIcParams(RestartAction.COTINUE);
					} else if (this.step == 4) {
						updatePublicKey(RestartAction.COTINUE);
					} else if (this.step == 5) {
						updateNonBizParams(RestartAction.COTINUE);
					} else if (this.step == 6) {
						updateWhiteList(RestartAction.COTINUE);
					} else if (this.step == 7) {
						updateBlackList(RestartAction.COTINUE);
					} else if (this.step == 8) {
						reportDeviceConnected();
					}
				} else {
					// Long table: version, term info 2009, term time 2008, status report, binding,
					// the five updates, offline check, offline upload, report connected.
					if (this.step == 1) {
						fetchMposVersion();
					}
					else if (this.step == 2)
					{
						// The 2009 reply can stop the flow with 1004 or 1005 in codeSuccessRsp;
						// otherwise it advances.
						NetworkRequest request = MposApi.getInstance().uploadTermInfo().setRequestId(2009);
						HttpEngine.getInstance(this.context).sendRequest(request, new ApiRequest(request.getRequestId(), this));
					}
					else if (this.step == 3)
					{
						// Term time is sent only when a device was given to connect, using the
						// phone's clock as a 14-digit yyyyMMddHHmmss string.
						BluetoothDeviceInfo device = (BluetoothDeviceInfo)this.params.get("PARAM_MPOS_DEV");
						if (device == null) {
							nextStep();
							return;
						}
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						String deviceTime = sdf.format(Long.valueOf(System.currentTimeMillis()));
						NetworkRequest request = MposApi.getInstance().reportTermTime(SessionManager.getInstance().getString("posSn"), deviceTime).setRequestId(2008);
						this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), this));
					} 
					else if (this.step == 4)
					{
						sendAfterTimeSync(RestartAction.COTINUE);
					} 
					else if (this.step == 5)
					{
						// A bindFlg of "0" in the 2008 reply set needBind, which skips this step;
						// otherwise TransServerTimeSyncHandler runs with the reader time.
						if (this.needBind) 
							nextStep();
						else
						{
							this.callback.notifyProcess(UiMessages.MESSAGE_31);
							String deviceNo = UiMessages.MESSAGE_32;
							String userId = SessionManager.getInstance().getUserId();
							this.controller.getTime(new TransServerTimeSyncHandler(this, deviceNo, userId));
						}
					
					} 
					else if (this.step == 6) 
					{
						updateIcParams(RestartAction.COTINUE);
					} 
					else if (this.step == 7) 
					{
						updatePublicKey(RestartAction.COTINUE);
					} 
					else if (this.step == 8)
					{
						updateNonBizParams(RestartAction.COTINUE);
					} 
					else if (this.step == 9) 
					{
						updateWhiteList(RestartAction.COTINUE);
					} 
					else if (this.step == 10) 
					{
						updateBlackList(RestartAction.COTINUE);
					} 
					else if (this.step == 11) 
					{
						// Either offline flag stops the flow here with 1006 on the listener
						// directly, so the link stays up. The caller resumes with
						// resumeAfterUpdate or resumeOfflineUpload.
						if (hasOfflineTrans) 
						{
							if (this.callback != null) 
							{
								new OfflineTransUploader(this, null);
								this.callback.onError(1006, "1:"+this.errorCode, null);
							}
						}
						else if (offlineStorageFull)
						{
							if (this.callback != null)
							{
								new OfflineTransUploader(this, null);
								this.callback.onError(1006, "2:"+this.errorCode, null);
							}
						}
						else 
						{
							Logger.warn("TransServer", "chkNeedUploadOfflineTrans false");
							nextStep();
						}
					}
					else if (this.step == 12)
					{
						uploadOfflineTrans();
					}
					else if (this.step == 13) 
					{
						reportDeviceConnected();
					}
				}
			}
		} else if (TransType.PAYCONFIRM == this.transType) {
			// PAYCONFIRM reads the reader time through TransServerSetTimeHandler, then runs the
			// TRANS tail one number lower.
			if (this.step == 0) {
				if (this.callback != null)
					this.callback.notifyProcess("发送代付确认交易,请稍候......");
				this.controller.getTime(new TransServerSetTimeHandler(this));
			} else if (this.step == 1) {
				checkMac();
			} else if (this.step == 2) {
				execSecondPboc();
			} else if (this.step == 3) {
				sendPbocRequest();
			} else if (this.step == 4) {
				handleCardAuthFailure();
			} else if (this.step == 5)
				gotoTradeResult();
		} else if (TransType.PRINTSIGNATURE == this.transType) {
			// PRINTSIGNATURE reads the reader time to fetch print data for posSn and imRefNo,
			// checks the reply's MAC, then prints its printData.
			if (this.step == 0) {
				Map inputparams = (Map) this.params.get("PARAM_INPUTPARAM");
				String posSn = (String) inputparams.get("posSn");
				String imRefNo = (String) inputparams.get("imRefNo");
				this.callback.notifyProcess("获取打印数据中,请稍候...");
				this.controller.getTime(new TransServerQueryHandler(this, posSn, imRefNo));
			} else if (this.step == 1) {
				checkMac();
			} else if (this.step == 2) {
				if (this.callback != null)
					this.callback.notifyProcess("调用打印机打印中,请稍候...");
				Map responseMap = (Map) this.params.get("PARAM_TRADERESPONSE");
				String info = (String) responseMap.get("printData");
				this.controller.printData(info, new TransServerPrintHandler(this));
			}
		} else if (TransType.COUPONSQUERY == this.transType) {
			// COUPONSQUERY: read the card, send the coupon read as request 31, check the MAC,
			// return the fields.
			if (this.step == 0) {
				queryCoupon();
			} else if (this.step == 1) {
				if (this.callback != null)
					this.callback.notifyProcess("钱包优惠读取中,请稍侯...");
				Map params = buildCouponParams((TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM"));
				final NetworkRequest request = MposApi.getInstance().submitPayment(params).setRequestId(31);
				this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), this));
			} else if (this.step == 2) {
				checkMac();
			} else if (this.step == 3) {
				// The returned map holds the request fields with ValAddInf replaced by the reply's
				// JSON and TranAmt added; if the reply's ValAddInf is not a JSONObject the
				// request's own one stays.
				TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
				Map respMap = (Map) this.params.get("PARAM_TRADERESPONSE");
				Map params = buildCouponParams(tradeOutParam);
				try {
					params.put("ValAddInf", ((JSONObject) respMap.get("ValAddInf")).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("TranAmt", (String) respMap.get("TranAmt"));
				if (this.callback != null)
					this.callback.onSuccess(params);
			}
		} else if (TransType.COUNONSCONSUME == this.transType) {
			// COUNONSCONSUME reuses the card data from an earlier read on this instance; steps 1
			// to 6 match TRANS.
			if (this.step == 0) {
				Map inputparams = (Map) this.params.get("PARAM_INPUTPARAM");
				TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");

				String valInf = (String) inputparams.get("ValAddInf");
				String amount = (String) inputparams.get("amount");
				// FFA078 in ValAddInf, when present, replaces the amount. Without a ValAddInf the
				// trade falls back to GATHERING; one without a readable FFA078 ends it with an error.
				String discountAmount = null;
				JSONObject valObj = null;
				if (!(TextUtils.isEmpty(valInf)))
					try {
						valObj = new JSONObject(valInf);
						discountAmount = valObj.getString("FFA078");
					} catch (JSONException e) {
						e.printStackTrace();
						notifyError(0, "从JSON字符串中获取优惠后金额失败", null);
						return;
					}
				if (!(TextUtils.isEmpty(discountAmount))) {
					amount = discountAmount;
				}
				// Chip cards (icFlag not 0) are read again through sendTrade; icFlag 0 asks the
				// reader for a PIN on the chosen amount with the MAC random. With no stored
				// output, or icFlag 0 and no amount, the step starts nothing.
				if (valObj == null) {
					this.tradeType = TransactionUtils.TransactionType.GATHERING;
					if ((tradeOutParam != null) && (tradeOutParam.getIcFlag() != 0))
						sendTrade();
					else if ((tradeOutParam != null) && (amount != null)) {
						String pinNo = tradeOutParam.getMacRandom();
						this.controller.inputPin(pinNo, amount, new TransServerPinHandler(this, tradeOutParam));
					}
				} else if ((tradeOutParam != null) && (tradeOutParam.getIcFlag() != 0)) {
					sendTrade();
				} else if ((tradeOutParam != null) && (amount != null)) {
					String pinNo = tradeOutParam.getMacRandom();
					this.controller.inputPin(pinNo, amount, new TransServerPinHandler(this, tradeOutParam));
				}

			} else if (this.step == 1)
				sendTradeRequest();
			else if (this.step == 2)
				checkMac();
			else if (this.step == 3)
				execSecondPboc();
			else if (this.step == 4)
				sendPbocRequest();
			else if (this.step == 5)
				handleCardAuthFailure();
			else if (this.step == 6)
				gotoTradeResult();
		} else if (TransType.ELECTRONICCASH == this.transType) {
			// ELECTRONICCASH: step 0 passes, step 1 refuses with error 26 while offline storage is
			// full, step 2 reads the card, step 3 handles the offline result, step 4 returns the
			// result.
			if (this.step == 0) {
				nextStep();
			} else if (this.step == 1) {
				if (offlineStorageFull)
					this.callback.onError(26, "终端存储已满，无法继续受理电子现金交易，请保持手机网络通畅，立即上送", null);
				else
					nextStep();
			} else if (this.step == 2) {
				sendTrade();
			} else if (this.step == 3) {
				TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
				byte tc = tradeOutParam.getOfflineResult();
				// tc 0 or 3 ends with an error; 4 reports an error but still hands the data to
				// OfflineTransUploader; 1 hands it over and moves to the result; any other value
				// reports an error and stops.
				if (tc != 0 && tc != 3) {
					if (tc == 4) {
						notifyError(0, "卡片拒绝", null);
					} else if (tc != 1) {
						notifyError(0, "交易失败", null);
						return;
					}
					OfflineTransUploader helper = new OfflineTransUploader(this, new OfflineTransUploader.TransCallback() {
						public void onFailed(int code, String errMsg) {
							TransServer.this.callback.onError(code, errMsg, null);
						}

						public void onFinished(int offlineTransCount, int status) {
						}

						public void onProgress(int current, int total) {
						}
					});
					helper.beginUpload(tradeOutParam);
					if (tc == 1)
						nextStep();
				} else {
					notifyError(0, "卡片要求联机,交易拒绝", null);
				}
			} else if (this.step == 4) {
				gotoTradeResult();
			}
		} else if (TransType.UPDATEPARAMS == this.transType) {
			// UPDATEPARAMS runs the status report and the five downloads, and the last one
			// finishes with FINISH, so the caller gets onSuccess(null).
			if (this.step == 0) {
				sendAfterTimeSync(RestartAction.COTINUE);
			} else if (this.step == 1) {
				updateIcParams(RestartAction.COTINUE);
			} else if (this.step == 2) {
				updatePublicKey(RestartAction.COTINUE);
			} else if (this.step == 3) {
				updateNonBizParams(RestartAction.COTINUE);
			} else if (this.step == 4) {
				updateWhiteList(RestartAction.COTINUE);
			} else if (this.step == 5)
				updateBlackList(RestartAction.FINISH);
		} else if (TransType.ETICKETSQUERY == this.transType) {
			// ETICKETSQUERY matches COUPONSQUERY but sends buildEticketParams as request 36.
			if (this.step == 0) {
				queryCoupon();
			} else if (this.step == 1) {
				if (this.callback != null)
					this.callback.notifyProcess("电子票读取中,请稍等...");
				Map params = buildEticketParams((TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM"));
				final NetworkRequest request = MposApi.getInstance().submitPaymentParams(params).setRequestId(36);
				this.netClient.sendRequest(request, new ApiRequest(request.getRequestId(), this));
			} else if (this.step == 2) {
				checkMac();
			} else if (this.step == 3) {
				TradeIcData tradeOutParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
				Map respMap = (Map) this.params.get("PARAM_TRADERESPONSE");
				Map params = buildEticketParams(tradeOutParam);
				try {
					params.put("ValAddInf", ((JSONObject) respMap.get("ValAddInf")).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.put("TranAmt", (String) respMap.get("TranAmt"));
				if (this.callback != null)
					this.callback.onSuccess(params);
			}
		} else if (TransType.ETICKETSCONSUME == this.transType) {
			// ETICKETSCONSUME skips CONNECT and the card read, so PARAM_TRADEOUTPUTPARAM must
			// already hold data from an earlier read on this instance.
			if (this.step == 0)
				sendTradeRequest();
			else if (this.step == 1)
				checkMac();
			else if (this.step == 2)
				gotoTradeResult();
		} else if (TransType.ECASHBALANCEQUERY == this.transType) {
			// Needs ProgVer 5 or later, parsed as in progVerAtLeast5; an older reader ends the
			// flow with error 37.
			if (this.step == 0)
			{
				int progVer = 0;
				try
		        {
		        	String progVerStr = (String)SessionManager.getInstance().get("ProgVer");
					if(progVerStr != null && progVerStr.length() >= 4)
		        	progVer = Integer.valueOf(progVerStr.substring(2,4));
		        }
		        catch (Exception e)
		        {
		        	e.printStackTrace();
		        }
				if (progVer >= 5)
					nextStep();
				else
					callback.onError(37, "该终端版本暂不支持圈存功能，请升级", null);
			}
			else if (this.step == 1)
			{
				sendTrade();
			}
			else if (this.step == 2)
			{
				// The balance comes from tag 9F79 and the card number from 5A of the card data; no
				// 9F79 or no parsable data ends with the same error.
				TradeIcData tradeOutParam = (TradeIcData) this.params
						.get("PARAM_TRADEOUTPUTPARAM");
				String fields55 = tradeOutParam.getCardTlvData();
				Map<String, String> dataMap = new HashMap<String, String>();
				if(fields55 != null)
				{
					Map<String, String> tlvDataMap;
					try
					{
						tlvDataMap = TlvCodec.parseHexTlv(fields55);
						String balanceAmount = tlvDataMap.get("9F79");
						String cardNumber = tlvDataMap.get("5A");
						if(balanceAmount != null)
						{
							dataMap.put("amount", balanceAmount);
							dataMap.put("cardNo", cardNumber);
							if (this.callback != null)
								this.callback.onSuccess(dataMap);
						}
						else
						{
							notifyError(0, "电子现金余额查询返回参数校验出现异常", null);
						}
						return;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				notifyError(0, "电子现金余额查询返回参数校验出现异常", null);
			}
		} else if (TransType.ECASHASSIGNACCOUNTION == this.transType) {
			// ECASHASSIGNACCOUNTION runs the TRANS steps without the card authentication check,
			// returning the result at step 5.
			if (this.step == 0)
				sendTrade();
			else if (this.step == 1)
				sendTradeRequest();
			else if (this.step == 2)
				checkMac();
			else if (this.step == 3)
				execSecondPboc();
			else if (this.step == 4)
				sendPbocRequest();
			else if (this.step == 5)
				gotoTradeResult();
		}
	}

	/**
	 * Posts rather than dispatches, so the next step runs after the current call stack unwinds.
	 */
	final void nextStep() {
		this.msgHandler.sendEmptyMessage(900);
	}

	/**
	 * Stores the reader's version details, ProgVer and posSn in SessionManager; the progVer checks
	 * and every later request read these, so this must run before them. The security flag 1 or 2
	 * sets the offline flags and errorCode.
	 */
	private void fetchMposVersion() {
		this.controller.getMposVersion(new TradeListener() {
			public void onGetMPOSVersionSuc(DeviceVersionResponse resp) {
				SessionManager.getInstance().put("MposHVer", resp.getHardwareVersionNo());
				SessionManager.getInstance().put("MposSVer", resp.getFirmwareVersionNo());
				SessionManager.getInstance().put("MposPdt", resp.getApplicationVersionSourceNo());
				SessionManager.getInstance().put("MposDcTp", resp.getDeviceModelNo());
				SessionManager.getInstance().put("bootVer", resp.getExt1());
				SessionManager.getInstance().put("coreVer", resp.getExt2());
				SessionManager.getInstance().put("driverVer", resp.getExt3());
				SessionManager.getInstance().put("otherVer", resp.getExt4());
				DeviceInfoCollector.getInstance(context).setVersionTag(resp.getMode());
				// The network certification number is stored without its first character.
				String joinCd = resp.getNetCertificationNo();
				if(joinCd != null)
					joinCd = joinCd.substring(1);
				SessionManager.getInstance().put("JoinCd", joinCd);
				SessionManager.getInstance().put("ProgVer", resp.getApplicationVersionNo());
				SessionManager.getInstance().put("SdkVer", "05");
				SessionManager.getInstance().put("posSn", resp.getPosSn());
				if (resp.getSecurityFlag() == 1)
				{
					hasOfflineTrans = true;
					errorCode = resp.getRetryCount();
				}
				else if (resp.getSecurityFlag() == 2)
				{
					offlineStorageFull = true;
					errorCode = resp.getRetryCount();
				}
				nextStep();
			}

			public void onError(int code, String msg) {
				TransServer.this.notifyError(code, msg, null);
			}
		});
	}

	/**
	 * Reads a card for a coupon or e-ticket query with the input plus transid; the MAC text uses
	 * the "q" rules, so only OrgTrKey counts. The output is stored for the next step.
	 */
	private void queryCoupon() {
		Map inputparams = new HashMap();
		inputparams.put("transid", TransactionUtils.getImtCode(this.tradeType));
		Map<String, Object> params = (Map<String, Object>) this.params.get("PARAM_INPUTPARAM");
		if (params != null) {
			for (String key : params.keySet()) {
				inputparams.put(key, params.get(key));
			}
		}
		String amt = (String) params.get("amount");
		final String describe = TransactionUtils.getDescription(tradeType);
		TradeType type = TradeType.COUPONQUERY;
		String dataStr = null;
		String cardInfo = null;
		try {
			dataStr = buildMacBlock(inputparams, "q");
			cardInfo = buildCardInfoMac(inputparams);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.controller.startTrade(type, describe, false, amt, dataStr, cardInfo, new TradeListener() {
			public void onTradeResult(TradeIcData resp) {
				TransServer.this.params.put("PARAM_TRADEOUTPUTPARAM", resp);
				AnalyticsHelper.trackEventWithParams(
						TransServer.this.context,
						AnalyticsHelper
								.getTerminatePage(tradeType),
						AnalyticsHelper
								.getTerminatePage(tradeType),
						null);
				TransServer.this.nextStep();
			}

			public void onError(int code, String msg) {
				TransServer.this.notifyError(code, msg, null);
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("msg", msg);
				AnalyticsHelper.trackEventWithParams(TransServer.this.context, 
						AnalyticsHelper.getTerminatePage(tradeType), 
						AnalyticsHelper.getTerminatePage(tradeType),
						map);
			}
		});
	}

	/**
	 * Starts the card read on the reader for the current trade type and stores its output. The
	 * input map is copied with transid added, and the reader type and description come from the
	 * switch below.
	 */
	private void sendTrade() {
		Map inputparams = new HashMap();
		inputparams.put("transid", TransactionUtils.getImtCode(this.tradeType));
		Map<String, Object> params = (Map<String, Object>) this.params.get("PARAM_INPUTPARAM");
		if (params != null) {
			for (String key : params.keySet()) {
				inputparams.put(key, params.get(key));
			}
		}
		// Only the copy gets the prefix, so a retry with the stored map prefixes it once.
		if (params.containsKey("inAccount")) {
			inputparams.put("inAccount", "转入卡"+(String)params.get("inAccount"));
		}
		// With no amount the reader gets twelve zeros.
		String amt = (String) params.get("amount");
		if (amt == null)
			amt = "000000000000";
		TradeType type = TradeType.NORMAL;
		String describe = null;
		boolean is2Larie = false;
		// Types not listed keep NORMAL and a null description.
		switch (this.tradeType) {
		case BALANCE:
			describe = "余额查询";
			break;
		case REVOCATION:
			describe = "撤销";
			break;
		case PAY:
			type = TradeType.FNTPAY;
			describe = "代付";
			// A holder name without an ID number sends six spaces as credenNo, so the card text
			// still begins with a credenNo field.
			String holderName = (String) inputparams.get("holderName");
			String credenNo = (String) inputparams.get("credenNo");
			if ((!(TextUtils.isEmpty(holderName)))
					&& (TextUtils.isEmpty(credenNo)))
				inputparams.put("credenNo", "      ");
			break;
		case RECHARGE:
			describe = "额度充值";
			break;
		case FARMERCASH:
			describe = "助农取款";
			break;
		case GATHERING:
			// is2Larie goes to the reader for GATHERING and COUPONSCONSUME only, and only on
			// ProgVer 4 or later without forced PIN.
			is2Larie = (progVerAtLeast4() && (!this.forcePin)) ? true : false;
			if (this.transType == TransType.COUNONSCONSUME) {
				describe = "优惠券消费";
				type = TradeType.COUPONCONSUME;
			} else {
				describe = "收款";
			}
			break;
		case ELECTRONICCASH:
			type = TradeType.ELECTRONICCASH;
			describe = "脱机消费";
			break;
		case COUPONSCONSUME:
			is2Larie = (progVerAtLeast4() && (!this.forcePin)) ? true : false;
			type = TradeType.COUPONCONSUME;
			describe = "优惠券消费";
			break;
		case ETICKETSCONSUME:
			type = TradeType.COUPONCONSUME;
			describe = "电子票消费";
			break;
		// UPWALLETREVOCATION with AppId "016" reads the card as a COUPONQUERY.
		case UPWALLETREVOCATION:
			describe = "撤销";
			if ("016".equals((String) inputparams
					.get("AppId"))) {
				type = TradeType.COUPONQUERY;
				describe = "撤销";
			}
			break;
		case TRANSFER:
			describe = "转账";
			break;
		case ECASHBALANCEQUERY:
			type = TradeType.ECASHBALANCEQUERY;
			describe = "";
			break;
		case ECASHASSIGNACCOUNTION:
			type = TradeType.ECASHASSIGNACCOUNT;
			describe = "圈存";
			break;
		}

		String dataStr = null;
		String cardTp = null;
		try {
			dataStr = buildMacBlock(inputparams, "q");
			cardTp = buildCardInfoMac(inputparams);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Logger.debug("TransServer",new StringBuilder().append("金额为：").append(amt).toString());
		final Map<String, Object> inputParams = inputparams;
		this.controller.startTrade(type, describe, is2Larie, amt, dataStr, cardTp, new TradeListener() {
			public void onTradeResult(TradeIcData resp) {
				TransServer.this.params.put("PARAM_TRADEOUTPUTPARAM", resp);
				// A new card: no second PBOC result of an earlier trade on this instance is kept.
				TransServer.this.params.remove("PARAM_SECOND_PBOC_RESULT");
				Logger.debug("TransServer","onTradeResult:" + resp.toString());
				AnalyticsHelper.addExtra("PARAM_TRADEOUTPUTPARAM", resp);
				// pinFree follows the reader flag on each read: 1 sets it, any other value clears
				// it.
				if (resp.getPinFreeFlag() == 1) {
					TransServer.this.pinFree = true;
				} else {
					TransServer.this.pinFree = false;
				}
				if (resp.isSecondPbocSkipped()) 
				{
					secondPbocEnabled = false;
				}

				TransServer.this.nextStep();
			}

			public void onError(int code, String msg) {
				// Reader code 2 forces a status report and then repeats this step through
				// RESTART_CURRENT instead of failing.
				if (code == 2) {
					needParamsUpdate = true;
					sendAfterTimeSync(RestartAction.RESTART_CURRENT);
				} else {
					TransServer.this.notifyError(code, msg, null);

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("msg", msg);
					// A shelfFlag of "1" records the shelf event; every other failure records the
					// page event of the trade type.
					if ((inputParams.containsKey("shelfFlag"))
							&& (((String) inputParams.get("shelfFlag"))
									.equals("1"))) {
						AnalyticsHelper.trackEventWithParams(
								TransServer.this.context, "UPMShelf_Terminate",
								"UPMShelf_Terminate", map);
					} else {
						AnalyticsHelper
								.trackEventWithParams(
										TransServer.this.context,
										AnalyticsHelper
												.getTerminatePage(tradeType),
										AnalyticsHelper
												.getTerminatePage(tradeType),
										map);
					}
				}
			}
		});
	}

	/**
	 * Starts CONNECT with a newly chosen device, which resets the shared flags and runs the long
	 * step table.
	 */
	public final void connect(BluetoothDeviceInfo device, TransCallback listener) {
		this.transType = TransType.CONNECT;
		this.params.put("PARAM_MPOS_DEV", device);
		this.callback = listener;
		this.step = 0;
		dispatchStep();
	}

	/**
	 * Starts CONNECT with no new device; unless a device is still stored in params from an earlier
	 * call, step 0 uses the bound service or the stored address.
	 */
	public final void connect(TransCallback listener) {
		this.transType = TransType.CONNECT;
		this.callback = listener;
		this.step = 0;
		dispatchStep();
	}

	/**
	 * The second-pass switch applies to this and later trades on the instance until sendTrade or
	 * another query changes it.
	 */
	public final void query(TransactionUtils.TransactionType tradeType, TradeIcData out, boolean enableSecondPboc,
			TransCallback listener) {
		this.secondPbocEnabled = enableSecondPboc;

		connect(new TradeCallback(TransType.QUERY, tradeType, out, listener));
	}

	/**
	 * Maps the trade type to a flow; unlisted types run TRANS. All run CONNECT first, except
	 * ETICKETSCONSUME.
	 */
	public final void trade(TransactionUtils.TransactionType tradeType, Map<String, String> inputparams, TransCallback listener) {
		TransType type = null;
		if (TransactionUtils.TransactionType.COUPONSQUERY == tradeType)
			type = TransType.COUPONSQUERY;
		else if (TransactionUtils.TransactionType.COUPONSCONSUME == tradeType) {
			type = TransType.COUNONSCONSUME;
		} else if (TransactionUtils.TransactionType.ELECTRONICCASH == tradeType) {
			type = TransType.ELECTRONICCASH;
		} else if (TransactionUtils.TransactionType.ETICKETSQUERY == tradeType) {
			type = TransType.ETICKETSQUERY;
		} else if (TransactionUtils.TransactionType.ETICKETSCONSUME == tradeType) {
			// ETICKETSCONSUME skips CONNECT and starts at once with the caller as listener.
			type = TransType.ETICKETSCONSUME;
			this.transType = type;
			this.params.put("PARAM_INPUTPARAM", inputparams);
			this.callback = listener;
			this.tradeType = tradeType;
			this.step = 0;
			dispatchStep();
			return;
		} else if (TransactionUtils.TransactionType.ECASHASSIGNACCOUNTION == tradeType) {
			type = TransType.ECASHASSIGNACCOUNTION;
		} else if (TransactionUtils.TransactionType.ECASHBALANCEQUERY == tradeType) {
			type = TransType.ECASHBALANCEQUERY;
		} else {
			type = TransType.TRANS;
		}

		connect(new TradeCallback(type, tradeType, inputparams, listener));
	}

	public final void showToast(String text) {
		Toast toast = new Toast(this.context);
		View view = DialogLayoutFactory.createMessageLayout(this.context);
		toast.setView(view);
		TextView textView = (TextView) view.findViewById(268435463);
		textView.setText(text);
		// Duration 0 is Toast.LENGTH_SHORT.
		toast.setDuration(0);
		toast.show();
	}

	/**
	 * Runs PRINTSIGNATURE directly without CONNECT; the reader must already be connected.
	 */
	public final void printSignature(String posSn, String imRefNo, TransCallback listener) {
		Map inputParams = new HashMap();
		inputParams.put("posSn", posSn);
		inputParams.put("imRefNo", imRefNo);
		this.params.put("PARAM_INPUTPARAM", inputParams);
		this.transType = TransType.PRINTSIGNATURE;
		this.callback = listener;
		this.step = 0;
		dispatchStep();
	}

	/**
	 * Marks every download as due, so all update steps run even on a reader whose data was
	 * current.
	 */
	public final void startUpdateParams(TransCallback listener) {
		this.transType = TransType.UPDATEPARAMS;
		this.callback = listener;
		this.step = 0;
		needParamsUpdate = true;
		icParamsStale = true;
		publicKeyStale = true;
		nonBizParamsStale = true;
		nonWhiteListStale = true;
		blackListStale = true;
		dispatchStep();
	}

	/**
	 * Re-runs the result steps for the last card read on this instance, with the second pass on.
	 */
	public final void queryTradeResult(TransCallback listener) {
		TradeIcData outputParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		query(this.tradeType, outputParam, true, listener);
	}

	/**
	 * Reply code "98" maps to 3005, any other code to 0; the message reads "code:msg" and the full
	 * reply goes along as the addition.
	 */
	public final void codeErrorRsp(int respCmd, Map<String, Object> result) {
		int errCode = 0;
		if ("98".equalsIgnoreCase(TransactionUtils.getCode(result)))
			errCode = 3005;

		Logger.debug("TransServer","codeErrorRsp:");
		Logger.debug("TransServer","codeErrorRsp:" + result.toString());
		notifyError(errCode, new StringBuilder().append(TransactionUtils.getCode(result)).append(":")
				.append(TransactionUtils.getMsg(result)).toString(), result);
	}

	/**
	 * 2005 only logs, 2008 sets needBind or marks all data stale, 2009 can stop with 1004 or 1005,
	 * and any other id stores the reply as PARAM_TRADERESPONSE. All cases that do not return
	 * advance the flow.
	 */
	public final void codeSuccessRsp(int respCmd, Map<String, Object> result) {
		Logger.debug("TransServer","codeSuccessRsp:" + result.toString());
		if (respCmd == 2005) 
		{
			boolean success = TransactionUtils.isSuccess(result);
			Logger.debug("TransServer","bindDevice:" + success);
		} 
		else if (respCmd == 2008) 
		{
			// Only bindFlg "0" sets needBind; any other non-null value marks every download as
			// due.
			String bind = (String) result.get("bindFlg");
			if (bind != null)
			{
				if (bind.equals("0"))
					this.needBind = true;
				else
				{
					needParamsUpdate = true;
					icParamsStale = true;
					publicKeyStale = true;
					nonBizParamsStale = true;
					nonWhiteListStale = true;
					blackListStale = true;
				}
			}
		} 
		else if (respCmd == 2009) 
		{
			String updateFlag = (String)result.get("posUpdTp");
			if ("1".equals(updateFlag)) 
			{
				notifyError(1004, "终端可选更新", null);
				return;
			}
			if ("2".equals(updateFlag)) 
			{
				notifyError(1005, "终端强制更新", null);
				return;
			}
		} 
		else 
		{
			this.params.put("PARAM_TRADERESPONSE", result);
		}
		nextStep();
	}

	/**
	 * Runs CONNECT and then PAYCONFIRM with the card output of the earlier trade on this instance.
	 */
	public final void payConfirm(TransCallback listener) {
		TradeIcData outputParam = (TradeIcData) this.params.get("PARAM_TRADEOUTPUTPARAM");
		connect(new TradeCallback(TransType.PAYCONFIRM, TransactionUtils.TransactionType.PAYCONFIRM, outputParam,
				listener));
	}

	public final void setForcePin() {
		this.forcePin = true;
	}

	public final boolean isForcePin() {
		return this.forcePin;
	}

	public void httpErrorHappened(int requestId, VolleyError error) {
		notifyError(2000, "网络错误", null);
	}

	public final boolean isPinFree() {
		return this.pinFree;
	}

	/**
	 * Advances synchronously, unlike nextStep.
	 */
	public final void advanceStep() {
		this.step += 1;
		dispatchStep();
	}

	/**
	 * Clears both offline flags and moves from CONNECT step 11 to 12, whose upload is then
	 * skipped, and then to 13.
	 */
	public final void resumeAfterUpdate() {
		hasOfflineTrans = false;
		offlineStorageFull = false;
		advanceStep();
	}

	/**
	 * Ends the reader's PBOC session when a link is up; reader errors are ignored.
	 */
	public final void disconnectDevice() {
		if (deviceConnected) {
			if (MposController.isBluetoothConnected())
				this.controller.endPboc(new TradeListener() {
					public void onError(int code, String msg) {
						
					}
				});
		}
	}

	/**
	 * Trace from a 1006 stop at step 11: the flag makes uploadOfflineTrans upload, onFinished
	 * clears the flags and advances to 12, whose upload is skipped, then 13 reports connected.
	 */
	public final void resumeOfflineUpload() {
		offlineStorageFull = true;
		uploadOfflineTrans();
	}

	public final Context getContext() {
		return this.context;
	}

	/**
	 * Applies the reply's operCode first: 1 and 4 to 8 mark data as due, 2 fetches merchant info
	 * as 2007, and 3 reports status as 3001. Then code X5 or VH reports 3001 or 3002 and returns
	 * false; any other code returns true.
	 */
	public final boolean preProcessResponse(int cmd, Map<String, Object> response) {
		String code = (String) response.get("code");
		String msg = (String) response.get("msg");
		String operCode = (String) response.get("operCode");
		if ((operCode != null) && (!(operCode.equalsIgnoreCase("0")))) {
			Logger.debug("TransServer","Transver preProcessOperCode operCd:" + operCode);
			HttpEngine hg = HttpEngine.getInstance(this.context);
			if ("1".equalsIgnoreCase(operCode)) {
				needParamsUpdate = true;
			} else if ("2".equalsIgnoreCase(operCode)) {
				NetworkRequest request = MposApi.getInstance().queryMerchantInfo().setRequestId(2007);
				hg.sendRequest(request, new ApiRequest(request.getRequestId(), this, new TransServerLogoHandler(this)));
			} else if ("3".equalsIgnoreCase(operCode)) {
				NetworkRequest request = MposApi.getInstance().reportTermStatus("", "").setRequestId(3001);
				hg.sendRequest(request, new TransServerRequestCallback(this, request.getRequestId()));
			} else if ("4".equalsIgnoreCase(operCode)) {
				icParamsStale = true;
			} else if ("5".equalsIgnoreCase(operCode)) {
				publicKeyStale = true;
			} else if ("6".equalsIgnoreCase(operCode)) {
				nonBizParamsStale = true;
			} else if ("7".equalsIgnoreCase(operCode)) {
				nonWhiteListStale = true;
			} else if ("8".equalsIgnoreCase(operCode)) {
				blackListStale = true;
			}
		}
		boolean allowContinue = true;
		if ("X5".equalsIgnoreCase(code)) {
			allowContinue = false;
			notifyError(3001, msg, response);
		} else if ("VH".equalsIgnoreCase(code)) {
			allowContinue = false;
			notifyError(3002, msg, response);
		}
		return allowContinue;
	}

	/**
	 * A request timeout ends the current flow with 2001 and its looked-up message.
	 */
	public final void timeoutResponse(int cmd) {
		Logger.debug("TransServer",new StringBuilder().append("timeoutResponse:").append(cmd).toString());
		notifyError(2001, ServerException.lookupMessage(2001), null);
	}

	/**
	 * What runRestart does once a download or status step is done.
	 */
	enum RestartAction {
		RESTART_FLOW, RESTART_CURRENT, COTINUE, NONE, FINISH;
	}

	private enum TransType {
		TRANS, QUERY, CONNECT, PAYCONFIRM, PRINTSIGNATURE, COUPONSQUERY, COUNONSCONSUME, ELECTRONICCASH, UPDATEPARAMS, ETICKETSQUERY, ETICKETSCONSUME, TRANSFER, ECASHBALANCEQUERY, ECASHASSIGNACCOUNTION;
	}

	/**
	 * Listener that stands in while CONNECT runs ahead of another flow: progress and errors go to
	 * the wrapped listener, and a completed connect starts the wrapped flow.
	 */
	final class TradeCallback implements TransCallback {
		private Object param;
		private TransCallback listener;
		private TransType transType;
		private TransactionUtils.TransactionType tradeType;

		public TradeCallback(TransType type, TransactionUtils.TransactionType tradetype, Object param,
				TransCallback listener) {
			this.transType = type;
			this.tradeType = tradetype;
			this.param = param;
			this.listener = listener;
		}

		public void notifyProcess(String status) {
			this.listener.notifyProcess(status);
		}

		public void onError(int errCode, String errMsg, Map<String, Object> addition) {
			this.listener.onError(errCode, errMsg, addition);
		}

		/**
		 * Called from reportDeviceConnected at the end of CONNECT. Example: trade(GATHERING, map,
		 * l) connects, then here restores l, stores map as input and restarts as TRANS step 0,
		 * which reads the card through sendTrade. The null status is the same one the offline
		 * upload sends when it finishes.
		 */
		public void onSuccess(Map<String, String> result) {
			this.listener.notifyProcess(null);
			TransServer.this.callback = this.listener;
			TransServer.this.tradeType = this.tradeType;
			if (this.param != null) {
				// A QUERY or PAYCONFIRM carries a TradeIcData from an earlier trade and goes into
				// the output slot; every other type carries the caller's input map.
				if (TransType.QUERY.equals(this.transType) || TransType.PAYCONFIRM.equals(this.transType)) {
					TransServer.this.params.put("PARAM_TRADEOUTPUTPARAM", this.param);
				} else {
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) this.param;
					TransServer.this.params.put("PARAM_INPUTPARAM", map);
				}
			}
			TransServer.this.step = 0;
			TransServer.this.transType = this.transType;
			TransServer.this.dispatchStep();
		}
	}
}
