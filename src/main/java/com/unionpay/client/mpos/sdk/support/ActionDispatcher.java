/*
 * Exposes the plugin's operations through one shared instance: initialization, device connection,
 * card transactions, balance and order queries, revocations and printing. Most card operations
 * first check that initialization succeeded. They then build a parameter map with constructParam,
 * register the caller's callback with BaseViewManager under the SwipCardView class name, and add
 * that view, so the view manager reports the outcome rather than this class. initPlugin sends a
 * network request whose response sets the inherited isInitialized flag and installs the session
 * key; until then every method that calls checkInitialized reports failure "01" to the listener.
 * Printing and order queries chain asynchronous steps (connect or open the device view, check
 * hasPrinter, then print locally or ask the server) and forward each outcome to the caller's
 * callback.
 */
package com.unionpay.client.mpos.sdk.support;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.common.MPOSPlugin;
import com.unionpay.client.mpos.sdk.common.PluginFinishCallback;
import com.unionpay.client.mpos.sdk.common.PluginProcessCallback;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.model.ReceiptPrinter;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.widget.BaseView;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.DeviceView;
import com.unionpay.client.mpos.sdk.widget.SwipCardView;
import com.unionpay.client.mpos.sdk.widget.TradeResultView;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TlvCodec;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.util.XDesUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 插件处理模块-入口.
 * 
 */
public final class ActionDispatcher extends MPOSPlugin {

	/**
	 * Log tag passed to Logger by startTrade, startTradeResult and QueryCallback.
	 */
	private final String tag = "UPMPOSPluginSupport";

	/**
	 * Receives initialization outcomes and the "01" not-initialized failure. create replaces it on
	 * the shared instance, so only the listener passed most recently is notified.
	 */
	private PluginInitListener pluginCallback;

	/**
	 * 回调接口
	 * 
	 */
	public interface PluginInitListener {
		/**
		 * 插件调用结果回调方法
		 * 
		 * @param success
		 *            是否成功
		 * @param respCode
		 *            返回码
		 * @param errorMsg
		 *            失败的异常描述
		 */
		public void onUPMposPluginResult(boolean success, String respCode, String errorMsg);

		/**
		 * Called once per initPlugin response: true once the key is installed, false on timeout,
		 * HTTP error, error reply or a reply without skey.
		 */
		public void onUPMposPluginInitResult(boolean success, String msg);
	}

	/**
	 * Shared instance, created lazily by create and reused for every later call.
	 */
	private static ActionDispatcher instance;

	/**
	 * The first call builds the instance. Later calls keep it, including its isInitialized state,
	 * and only swap in the new context and listener, so toasts, views and callbacks use whatever
	 * was passed last.
	 */
	public static ActionDispatcher create(Context context, PluginInitListener pluginCallback) {
		if (null == instance) {
			instance = new ActionDispatcher(context, pluginCallback);
		} else {
			instance.context = context;
			instance.pluginCallback = pluginCallback;
		}
		return instance;
	}

	// The name most callers use for create
	public static ActionDispatcher getInstance(Context context, PluginInitListener pluginCallback) {
		return create(context, pluginCallback);
	}

	/**
	 * Private so that create controls the single instance. The context also goes to
	 * MPOSPlugin.getInstance before the listener is stored.
	 */
	private ActionDispatcher(Context context, PluginInitListener pluginCallback) {
		super(context);
		MPOSPlugin.getInstance(context);
		this.pluginCallback = pluginCallback;
	}

	/**
	 * Turns a server order-status reply into receipt text. Selected reply fields are copied under
	 * the keys ReceiptPrinter reads, tags taken from the hex TLV in IcDa are added, and
	 * buildReceipt returns the string that queryTrade hands to printData. Reply keys are matched
	 * ignoring case, and every value is cast to String.
	 */
	private static String buildParams(Map<String, Object> mapValue) {
		Map<String, String> paramMap = new HashMap<String, String>();
		if (mapValue != null) {
			Iterator<String> it = mapValue.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object value = mapValue.get(key);
				// Amount and card number are copied unchanged under tag-style keys.
				if ("TranAmt".equalsIgnoreCase(key)) {
					paramMap.put("9F02", (String) value);
				}
				if ("cardNm".equalsIgnoreCase(key)) {
					paramMap.put("5A", (String) value);
				}
				// Needs tradeTime of at least 14 characters and date of at least 4. The first four
				// characters of tradeTime are joined with the two halves of date: tradeTime
				// starting "ABCD" with date "EFGH" gives "ABCD/EF/GH". Shorter or missing values
				// leave ECASH_DATE out.
				if ("date".equalsIgnoreCase(key)) {
					String day = (String) value;
					String month = (String) mapValue.get("tradeTime");
					if (month != null && month.length() >= 14 && day != null && day.length() >= 4) {
						day = month.substring(0, 4) + "/" + day.substring(0, 2) + "/" + day.substring(2, 4);
						paramMap.put("ECASH_DATE", day);
					}
				}
				// Six or more characters are cut into pairs, so "123045" becomes "12:30:45".
				// Shorter values add no ECASH_TIME.
				if ("Time".equalsIgnoreCase(key)) {
					String time = (String) value;
					if (time != null && time.length() >= 6) {
						time = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
						paramMap.put("ECASH_TIME", time);
					}
				}
				// Only the first two characters of tradeTime are used as a prefix: tradeTime
				// starting "AB" with ExpiDt "CDEF" gives "ABCD/EF". The length checks are the same
				// as in the date case.
				if ("ExpiDt".equalsIgnoreCase(key)) {
					String day = (String) value;
					String month = (String) mapValue.get("tradeTime");
					if (month != null && month.length() >= 14 && day != null && day.length() >= 4) {
						day = month.substring(0, 2) + day.substring(0, 2) + "/" + day.substring(2, 4);
						paramMap.put("EXPIRY_DATE", day);
					}
				}

				if ("ICCdSeq".equalsIgnoreCase(key)) {

					paramMap.put("5F34", (String) value);
				}

				// posSn keeps the key spelling found in the reply rather than a fixed spelling.
				if ("posSn".equalsIgnoreCase(key)) {
					paramMap.put(key, (String) value);
				}
			}

		}
		// An exception from parsing is printed and swallowed, which leaves tlvMap null, so the
		// receipt is then built from the plain fields alone.
		String IcDa = (String) mapValue.get("IcDa");
		Map<String, String> tlvMap = null;
		try {
			tlvMap = TlvCodec.parseHexTlv(IcDa);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (tlvMap != null) {
			// 从IC卡数据中取出打印所需的标签
			TransactionUtils.putIfNotEmpty(paramMap, "9F06", tlvMap.get("9F06"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F26", tlvMap.get("9F26"));
			TransactionUtils.putIfNotEmpty(paramMap, "9B", tlvMap.get("9B"));
			TransactionUtils.putIfNotEmpty(paramMap, "50", tlvMap.get("50"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F36", tlvMap.get("9F36"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F37", tlvMap.get("9F37"));
			TransactionUtils.putIfNotEmpty(paramMap, "95", tlvMap.get("95"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F10", tlvMap.get("9F10"));
			TransactionUtils.putIfNotEmpty(paramMap, "82", tlvMap.get("82"));
			TransactionUtils.putIfNotEmpty(paramMap, "5F24", tlvMap.get("5F24"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F1A", tlvMap.get("9F1A"));
			TransactionUtils.putIfNotEmpty(paramMap, "5F2A", tlvMap.get("5F2A"));
			TransactionUtils.putIfNotEmpty(paramMap, "9A", tlvMap.get("9A"));
			TransactionUtils.putIfNotEmpty(paramMap, "9C", tlvMap.get("9C"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F37", tlvMap.get("9F37"));
			TransactionUtils.putIfNotEmpty(paramMap, "9F36", tlvMap.get("9F36"));
		}
		ReceiptPrinter printer = new ReceiptPrinter(paramMap);
		return printer.buildReceipt();
	}

	/**
	 * Does nothing when no context is set, so a message can be lost without any error.
	 */
	private static void showToast(Context context, String msg) {
		if (null != context) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the inherited isInitialized flag. When the flag is false it also reports code "01"
	 * to the listener, so a caller only has to stop.
	 */
	private boolean checkInitialized() {
		boolean flag = false;
		if (!this.isInitialized) {
			if (null != this.pluginCallback) {
				this.pluginCallback.onUPMposPluginResult(false, "01", "终端尚未初始化");
			}

		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 查询账户余额
	 * 
	 * @param callback
	 *            回调接口
	 */
	public void queryBalance(final PluginFinishCallback callback) {
		if (checkInitialized()) {
			if (null == callback) {
				showToast(context, "callback参数不能为空");
			}
			// A balance query has no caller amount, so a fixed twelve-character value takes its
			// place.
			Map<String, Object> viewParam = constructParam(TransactionType.BALANCE, "FFFFFFFFFFFF");

			// The callback is keyed by the SwipCardView class name and is set before addView, so
			// it is in place when the card view starts.
			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
		}
	}

	/**
	 * 终端外设连接
	 * 
	 * @param callback
	 *            回调接口
	 */
	public void connect(final PluginProcessCallback callback) {

		// Each call creates a new TransServer. Its three outcomes are mapped onto the caller's
		// process callback.
		TransServer server = new TransServer(context);
		server.connect(new TransCallback() {

			@Override
			public void onSuccess(Map<String, String> rspData) {
				if (null != callback) {
					// Success carries no data to the caller; rspData is dropped.
					callback.onSuccess(null);
				}

			}

			@Override
			public void onError(final int code, final String description, Map<String, Object> data) {
				// Only error code 1001 opens the device view for a manual connection. The caller's
				// callback is then bound to that view's finish; every other code goes straight to
				// onError.
				if (code == 1001) {
					BaseViewManager.getInstance(context).setViewFinishCallback(DeviceView.class.getName(), new BaseViewManager.IViewFinishCallback() {

						@Override
						public void onSuccess(Map<String, Object> result) {
							if (null != callback) {
								callback.onSuccess(result);
							}
						}

						@Override
						public void onError(int code, String errorMsg) {
							if (null != callback) {
								callback.onError(code, errorMsg);
							}
						}

						@Override
						public void onCancel() {
							if (null != callback) {
								callback.onCancel();
							}
						}

					}, BaseViewManager.ViewCallbackTime.viewFinish);
					// Added with null params, so the view gets no connectedSuccessFinishFlag,
					// unlike openDevice(false).
					BaseViewManager.getInstance(context).addView(null, DeviceView.class, -1, null);
				} else if (null != callback) {

					callback.onError(code, description);

				}
			}

			@Override
			public void notifyProcess(String message) {
				if (null != callback) {
					callback.notifyProcess(message);
				}

			}
		});

	}

	/**
	 * 插件初始化
	 * 
	 * @param appId
	 *            应用模式
	 */

	public void initPlugin(final String appId) {
		// A null appId, or any value other than "B" or "C", only shows a toast. No request is sent
		// and the listener is not called.
		if (null == appId) {
			showToast(context, "初始化参数为空，请检查");
		} else {
			boolean checkOut = false;
			if (appId.equals("B") || appId.equals("C")) {
				checkOut = true;
			} else {
				checkOut = false;
			}
			if (!checkOut) {
				showToast(context, "初始化参数不正确，请检查");
			} else {
				// The stored appType is read again by revokeWithView, which skips the init check
				// when it is "C".
				SessionManager.getInstance().put("appType", appId);
				String type = "05";
				// Sent with the fixed type "05" and request id 3004; the same id is given to the
				// ApiRequest wrapper.
				NetworkRequest request = MposApi.getInstance().initialize(appId, type)
						.setRequestId(3004);
				SessionManager.getInstance().sendRequest(request,
						new ApiRequest(request.getRequestId(), new ApiCallbacks() {

							@Override
							public void timeoutResponse(int requestId) {
								// Timeout, HTTP error and error replies all clear isInitialized,
								// so a failed retry also disables the gated methods.
								isInitialized = false;
								if (null != pluginCallback) {
									pluginCallback.onUPMposPluginInitResult(false, "初始化失败，请重试");
								}
							}

							@Override
							public void httpErrorHappened(int requestId, VolleyError error) {
								isInitialized = false;
								if (null != pluginCallback) {
									pluginCallback.onUPMposPluginInitResult(false, "初始化失败，请重试");
								}
							}

							@Override
							public void codeSuccessRsp(int requestId, Map<String, Object> receivedMap) {

								// Success requires skey. It is decrypted with XDesUtils and the
								// result is set as XDesUtils' key. probeIn equal to "1" turns
								// AnalyticsHelper on; any other or missing value turns it off.
								// Only after these steps is isInitialized set true.
								if (receivedMap.containsKey("skey")) {
									String enKey = receivedMap.get("skey").toString();
									String k = XDesUtils.getInstance().decrypt(enKey);
									XDesUtils.getInstance().setKey(k);

									if (receivedMap.containsKey("probeIn") && "1".equals(receivedMap.get("probeIn"))) {
										AnalyticsHelper.setEnabled(true);
									} else {
										AnalyticsHelper.setEnabled(false);
									}

									isInitialized = true;
									if (null != pluginCallback) {
										pluginCallback.onUPMposPluginInitResult(true, "初始化成功");
									}
								} else {
									isInitialized = false;
									if (null != pluginCallback) {
										pluginCallback.onUPMposPluginInitResult(false, "初始化失败，请重试");
									}
								}
							}

							@Override
							public boolean preProcessResponse(int requestId, Map<String, Object> receivedMap) {
								boolean abortSuccProcess = false;
								String code = (String) receivedMap.get("code");
								String msg = (String) receivedMap.get("msg");
								if ("X5".equalsIgnoreCase(code)) {
									isInitialized = false;
									abortSuccProcess = true;
									if (null != pluginCallback) {
										pluginCallback.onUPMposPluginResult(false, code, msg);
									}
								}
								return !abortSuccProcess;
							}

							@Override
							public void codeErrorRsp(int requestId, Map<String, Object> receivedMap) {
								isInitialized = false;
								if (null != pluginCallback) {
									pluginCallback.onUPMposPluginInitResult(false, "初始化失败，请重试");
								}
							}
						}));
			}
		}
	}

	/**
	 * 农信通
	 * 
	 * @param amount
	 *            交易金额
	 * @param callback
	 *            回调接口
	 */
	public void farmerCash(final String amount, final PluginFinishCallback callback) {
		// The amount is passed to the card view as given, with no format check, unlike gathering.
		if (checkInitialized()) {
			Map<String, Object> viewParam = constructParam(TransactionType.FARMERCASH, amount);

			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
		}
	}

	/**
	 * 终端外设连接和打印，直接传入打印数据即可
	 * 
	 * @param data
	 *            打印数据
	 * @param callback
	 *            回调接口
	 */
	public void printData(final String data, final PluginProcessCallback callback) {
		// Null or empty data only shows a toast; the callback is never called.
		if (data == null) {
			showToast(context, "个性化打印数据为空");
		} else if (data.equals("")) {
			showToast(context, "个性化打印数据为空");
		} else {
			// One listener serves both the direct print and the print after the device view,
			// forwarding print success and errors.
			TradeListener listener = new TradeListener() {

				@Override
				public void onPrintDataSuc() {
					if (null != callback) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onError(int errCode, final String errMessage) {
					if (null != callback) {
						callback.onError(errCode, errMessage);
					}
				}
			};
			// 确保控制器已创建
			MposController.getInstance(context);
			// Prints at once only when Bluetooth is connected and hasPrinter() is true.
			// Otherwise the device view is opened first, and the same check is repeated after it
			// finishes.
			if (MposController.isBluetoothConnected() && MposController.getInstance(context).hasPrinter()) {
				if (null != callback) {
					callback.notifyProcess("调用打印机打印中,请稍候...");
				}
				MposController.getInstance(context).printData(data, listener);
			} else {
				// 外设连接
				openDevice(true, new PluginFinishCallback() {

					@Override
					public void onSuccess(Map<String, Object> result) {
						// hasPrinter is checked again after the device view finishes; if it is
						// still false, code 0 is reported and nothing is printed.
						if (!MposController.getInstance(context).hasPrinter()) {
							if (null != callback) {
								callback.onError(0, "设备不支持打印");
							}
						} else {
							if (null != callback) {
								callback.notifyProcess("调用打印机打印中,请稍候...");
							}
							MposController.getInstance(context).printData(data, listener);
						}
					}

					@Override
					public void onError(int code, final String errorMsg) {
						if (null != callback) {
							callback.onError(code, errorMsg);
						}
					}

					@Override
					public void onCancel() {
						// Cancelling the device view reaches the caller as an error with code 0,
						// not as onCancel.
						if (null != callback) {
							callback.onError(0, "取消连接设备");
						}
					}

				});
			}
		}

	}

	/**
	 * 电子现金
	 * 
	 * @param amount
	 *            交易金额
	 * @param callback
	 *            回调接口
	 */
	public void electronicCash(final String amount, final PluginFinishCallback callback) {
		if (checkInitialized()) {
			// The amount is passed unchecked, as in farmerCash.
			Map<String, Object> viewParam = constructParam(TransactionType.ELECTRONICCASH, amount);

			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
		}
	}

	/**
	 * 收款
	 * 
	 * @param appoint
	 *            收款金额(用户支付金额)
	 * @param callback
	 *            回调接口
	 */
	public void gathering(String appoint, PluginFinishCallback callback, String shelfFlag) {
		// Each rejection only shows a toast and calls no callback. The amount must be exactly 12
		// digits: "000000001000" passes, while "1000" or "12.00" gets the format message.
		if (checkInitialized()) {
			if (null == appoint) {
				showToast(context, "金额不能为空");

			} else if (appoint.equals("")) {
				showToast(context, "金额不能为空");
			} else if (appoint.length() != 12 || !Pattern.compile("[0-9]*").matcher(appoint).matches()) {
				showToast(context, "金额格式错误");
			} else {
				Map<String, Object> viewParam = constructParam(TransactionType.GATHERING, appoint);
				// shelfFlag is added to the view parameters only when non-null.
				if (shelfFlag != null) {
					viewParam.put("shelfFlag", shelfFlag);
				}
				BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
				BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
			}
		}
	}

	/**
	 * 转账
	 * 
	 * @param appoint
	 *            转账金额(用户支付金额)
	 * @param callback
	 *            回调接口
	 * @param inAccountNumber
	 *            转入卡号
	 */
	public void transfer(String inAccountNumber, String appoint, PluginFinishCallback callback) {
		if (checkInitialized()) {

			// The transfer amount is not validated; inAccount is added only when non-empty.
			Map<String, Object> viewParam = constructParam(TransactionType.TRANSFER, appoint);

			if (!TextUtils.isEmpty(inAccountNumber)) {
				viewParam.put("inAccount", inAccountNumber);
			}

			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
		}
	}

	/**
	 * 查询交易
	 * 
	 * @param hostTraceId
	 * @param rrn
	 * @param callback
	 */
	public void queryTrade(final String hostTraceId, final String rrn, final PluginProcessCallback callback) {
		if (checkInitialized()) {
			// One controller reference is captured here and reused for getTime in both branches.
			final MposController mposController = MposController.getInstance(context);
			// When hasPrinter() is false, the device view is opened first. Both branches then
			// read the device time and send the same order status query.
			if (!mposController.hasPrinter()) {
				openDevice(true, new PluginFinishCallback() {

					@Override
					public void onSuccess(Map<String, Object> result) {
						if (!MposController.getInstance(context).hasPrinter()) {
							if (null != callback) {
								callback.onError(0, "设备不支持打印");
							}
						} else {
							// The time read from the device goes into the order-status query
							// together with the fixed "020" and request id 6.
							mposController.getTime(new TradeListener() {

								@Override
								public void onGetTimeSuc(String time) {

									if (null != callback) {
										callback.notifyProcess("查询交易中 ,请稍候...");
									}
									NetworkRequest request = MposApi.getInstance()
											.queryOrderStatus("020", hostTraceId, rrn, time).setRequestId(6);
									HttpEngine.getInstance(context);
									HttpEngine.getInstance(context).sendRequest(request, new ApiRequest(request.getRequestId(), new ApiCallbacks() {

										@Override
										public void timeoutResponse(int requestId) {
											if (null != callback) {
												// A timeout is reported with code 2001; an HTTP
												// error with code 0.
												callback.onError(2001, "交易超时");
											}
										}

										@Override
										public void httpErrorHappened(int requestId, VolleyError error) {
											if (null != callback) {
												callback.onError(0, "网络错误");
											}
										}

										@Override
										public void codeSuccessRsp(int requestId, Map<String, Object> receivedMap) {
											// A successful reply is turned into receipt text by
											// buildParams and printed through printData, so the
											// same callback then receives the print progress and
											// outcome.
											String strParam = buildParams(receivedMap);
											printData(strParam, callback);
										}

										@Override
										public boolean preProcessResponse(int requestId, Map<String, Object> receivedMap) {
											return true;
										}

										@Override
										public void codeErrorRsp(int requestId, Map<String, Object> receivedMap) {
											if (null != callback) {
												// An error reply reaches the caller as code 0 with
												// text of the form "code,msg".
												String code = TransactionUtils.getCode(receivedMap);
												String msg = TransactionUtils.getMsg(receivedMap);
												callback.onError(0, code + "," + msg);
											}
										}
									}));
								}

								@Override
								public void onError(int errCode, final String errMessage) {
									if (null != callback) {
										callback.onError(errCode, errMessage);
									}
								}
							});
						}
					}

					@Override
					public void onError(int code, final String errorMsg) {
						if (null != callback) {
							callback.onError(code, errorMsg);
						}
					}

					@Override
					public void onCancel() {
						if (null != callback) {
							callback.onError(0, "取消连接设备");
						}
					}

				});
			} else {
				// This is the same time read and query as the other branch, without opening the
				// device view first.
				mposController.getTime(new TradeListener() {

					@Override
					public void onGetTimeSuc(String time) {

						if (null != callback) {
							callback.notifyProcess("查询交易中 ,请稍候...");
						}
						NetworkRequest request = MposApi.getInstance()
								.queryOrderStatus("020", hostTraceId, rrn, time).setRequestId(6);
						HttpEngine.getInstance(context);
						HttpEngine.getInstance(context).sendRequest(request, new ApiRequest(request.getRequestId(), new ApiCallbacks() {

							@Override
							public void timeoutResponse(int requestId) {
								if (null != callback) {
									callback.onError(2001, "交易超时");
								}
							}

							@Override
							public void httpErrorHappened(int requestId, VolleyError error) {
								if (null != callback) {
									callback.onError(0, "网络错误");
								}
							}

							@Override
							public void codeSuccessRsp(int requestId, Map<String, Object> receivedMap) {
								String strParam = buildParams(receivedMap);
								printData(strParam, callback);
							}

							@Override
							public boolean preProcessResponse(int requestId, Map<String, Object> receivedMap) {
								return true;
							}

							@Override
							public void codeErrorRsp(int requestId, Map<String, Object> receivedMap) {
								if (null != callback) {
									String code = TransactionUtils.getCode(receivedMap);
									String msg = TransactionUtils.getMsg(receivedMap);
									callback.onError(0, code + "," + msg);
								}
							}
						}));
					}

					@Override
					public void onError(int errCode, final String errMessage) {
						if (null != callback) {
							callback.onError(errCode, errMessage);
						}
					}
				});
			}
		}
	}

	/**
	 * 支付
	 * 
	 * @param userAmount
	 *            支付金额
	 * @param applicationCurrencyCode
	 *            应用货币代码
	 * @param cardSeq
	 *            IC卡序列号
	 * @param tag54
	 *            场景ID
	 */
	public void pay(String userAmount, String applicationCurrencyCode, String cardSeq, String tag54) {
		if (checkInitialized()) {
			// The currency code, card sequence and tag54 are passed to constructParam along with
			// the amount.
			Map<String, Object> viewParam = constructParam(TransactionType.PAY, userAmount, applicationCurrencyCode, cardSeq, tag54);
			// A null finish callback is registered, so this class passes no outcome back to a
			// caller of pay.
			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), null);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
		}

	}

	/**
	 * 充值
	 * 
	 * @param amount
	 *            充值金额
	 */
	public void recharge(final String amount) {
		if (checkInitialized()) {
			Map<String, Object> viewParam = constructParam(TransactionType.RECHARGE, amount);
			// As in pay, no finish callback is registered for a recharge.
			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), null);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, viewParam);
		}
	}

	/**
	 * 打印签购单或回单
	 * 
	 * @param handlerId
	 *            MPAS检索参考号
	 * @param callback
	 *            回调接口
	 */
	public void queryOrder(final String handlerId, final PluginProcessCallback callback) {
		if (checkInitialized()) {
			// An empty handlerId is reported as code 0, with the received value appended to the
			// text.
			if (TextUtils.isEmpty(handlerId)) {
				if (null != callback) {
					callback.onError(0, "参数错误.MPAS检索参考号为" + handlerId);
				}
			} else {
				// Chain of steps: connect first, then open the device view if hasPrinter() is
				// false, then ask the server to print using the posSn stored in the session.
				PluginProcessCallback listener = new PluginProcessCallback() {

					@Override
					public void onSuccess(Map<String, Object> result) {
						// This runs only after connect has succeeded.
						if (!MposController.getInstance(context).hasPrinter()) {
							// 外设连接
							connectDevice(new PluginFinishCallback() {

								@Override
								public void onSuccess(Map<String, Object> result) {
									if (!MposController.getInstance(context).hasPrinter()) {
										if (null != callback) {
											callback.onError(0, "设备不支持打印");
										}
									} else {
										TransServer server = new TransServer(context);
										// The session's posSn is sent as the merId argument of
										// printSignature.
										String merId = SessionManager.getInstance().getString("posSn");

										server.printSignature(merId, handlerId, new ServerCallback(callback));
									}

								}

								@Override
								public void onError(int code, final String errorMsg) {
									if (null != callback) {
										callback.onError(code, errorMsg);
									}
								}

								@Override
								public void onCancel() {
									if (null != callback) {
										callback.onError(0, "取消连接设备");
									}
								}

							});
						} else {
							TransServer server = new TransServer(context);
							String merId = SessionManager.getInstance().getString("posSn");

							// The printer is already known here, so the server is asked to print
							// at once.
							server.printSignature(merId, handlerId, new ServerCallback(callback));
						}
					}

					@Override
					public void onError(int code, final String errorMsg) {
						if (null != callback) {
							callback.onError(code, errorMsg);
						}
					}

					@Override
					public void onCancel() {
						// A cancel from connect is forwarded as onCancel, while a cancel in the
						// device view becomes an error.
						if (null != callback) {
							callback.onCancel();
						}
					}

					@Override
					public void notifyProcess(String message) {
						if (null != callback) {
							callback.notifyProcess(message);
						}
					}
				};
				// Starts the chain; no further step runs until connect reports back.
				connect(listener);
			}
		}
	}

	/**
	 * 电子现金余额查询
	 * 
	 * @param callback
	 *            回调接口
	 */
	public void queryECashBalance(final PluginFinishCallback callback) {
		if (checkInitialized()) {
			// The map is built directly with only the type entry, and no amount is set.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("type", TransactionType.ECASHBALANCEQUERY);

			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);

			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, param);
		}
	}

	/**
	 * 指定电子现金账户
	 * 
	 * @param account
	 *            指定银联账户
	 * @param callback
	 *            回调接口
	 */
	public void assignECashAccount(String account, PluginFinishCallback callback) {
		if (checkInitialized()) {
			// The account is passed in the amount position of constructParam.
			Map<String, Object> param = constructParam(TransactionUtils.TransactionType.ECASHASSIGNACCOUNTION, account);
			BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
			BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, param);
		}
	}

	/**
	 * 电子券查询
	 * 
	 * @param callback
	 */
	public void queryETickets(PluginFinishCallback callback) {
		if (!checkInitialized()) {
			return;
		}
		// A fixed all-zero twelve-digit value fills the amount position.
		Map<String, Object> param = constructParam(TransactionUtils.TransactionType.ETICKETSQUERY, "000000000000");
		BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
		BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, param);

	}

	/**
	 * 开始交易
	 * 
	 * @param inputParam
	 *            交易参数
	 * @param callback
	 *            回调
	 */
	public void startTrade(Map<String, String> inputParam, final PluginProcessCallback callback) {
		// A null inputParam ends the call silently. A failed init check still reports "01" to the
		// listener.
		if (checkInitialized() && inputParam != null) {
			Logger.log(tag, "reqData:" + inputParam.toString());
			final Map<String, String> reqData = inputParam;
			// If constructFromMap returns null, the call ends without notifying the callback.
			final TradeIcData tradeOutputParam = constructFromMap(reqData);
			if (tradeOutputParam != null) {
				Logger.log(tag, "tradeOutputParam:" + reqData.toString());
				final TransServer transServer = new TransServer(this.context);
				Logger.log(tag, "transId:" + inputParam.get("transid") + "appId:" + inputParam.get("AppId"));
				String transId = inputParam.get("transid");
				String appId = inputParam.get("AppId");
				TransactionUtils.TransactionType type = null;
				// Maps transid, ignoring case, to a transaction type. A null or unlisted transid
				// leaves type null, and the query still runs with that null.
				if (null != transId) {
					if (transId.equalsIgnoreCase("IMT001")) {
						type = TransactionUtils.TransactionType.BALANCE;
					} else if (transId.equalsIgnoreCase("IMT002")) {
						type = TransactionUtils.TransactionType.GATHERING;
					} else if (transId.equalsIgnoreCase("IMT003")) {
						type = TransactionUtils.TransactionType.REVOCATION;
					} else if (transId.equalsIgnoreCase("IMT012")) {
						type = TransactionUtils.TransactionType.PAY;
					} else if (transId.equalsIgnoreCase("IMT011")) {
						type = TransactionUtils.TransactionType.RECHARGE;
					} else if (transId.equalsIgnoreCase("IMT013")) {
						type = TransactionUtils.TransactionType.PAYCONFIRM;
					} else if (transId.equalsIgnoreCase("IMT018")) {
						type = TransactionUtils.TransactionType.FARMERCASH;
					} else if (transId.equalsIgnoreCase("IMT028")) {
						type = TransactionUtils.TransactionType.ELECTRONICCASH;
					} else if (transId.equalsIgnoreCase("IMT031")) {
						// For IMT031, AppId "015" selects coupon consumption and any other
						// non-null AppId selects e-ticket consumption. A null AppId leaves type
						// null.
						if (null != appId) {
							if (appId.equals("015")) {
								type = TransactionUtils.TransactionType.COUPONSCONSUME;
							} else if (appId.equals("016")) {
								type = TransactionUtils.TransactionType.ETICKETSCONSUME;
							} else {
								type = TransactionUtils.TransactionType.ETICKETSCONSUME;
							}

						}
					} else if (transId.equalsIgnoreCase("IMT033")) {
						type = TransactionUtils.TransactionType.UPWALLETREVOCATION;
					} else if (transId.equalsIgnoreCase("IMT035")) {
						type = TransactionUtils.TransactionType.TRANSFER;
					}
				}
				Logger.log(tag, "startQuery::type:" + type);
				final TransactionType typeF = type;
				// This local variable shadows the listener field. The query starts only after
				// connect succeeds, and its result passes through QueryCallback to the trade
				// result view.
				final PluginProcessCallback pluginCallback = new PluginProcessCallback() {

					@Override
					public void onSuccess(Map<String, Object> result) {
						transServer.query(typeF, tradeOutputParam, false, new QueryCallback(callback));
					}

					@Override
					public void onError(int code, final String errorMsg) {
						if (null != callback) {
							callback.onError(code, errorMsg);
						}
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void notifyProcess(String message) {
						if (null != callback) {
							callback.notifyProcess(message);
						}
					}
				};
				connect(pluginCallback);
			}
		}
	}

	/**
	 * 外设连接
	 * 
	 * @param autoBookService
	 *            连接成功后是否结束连接界面
	 * @param callback
	 *            回调接口
	 */
	public void openDevice(boolean autoBookService, PluginFinishCallback callback) {
		// When initialization has not succeeded, the callback is never called; only the listener
		// gets "01".
		if (checkInitialized()) {
			BaseViewManager.getInstance().setViewFinishCallback(DeviceView.class.getName(), callback, BaseViewManager.ViewCallbackTime.viewFinish);
			Map<String, Object> param = null;
			// true sends no params; false tells the device view not to finish on a successful
			// connection.
			if (!autoBookService) {
				param = new HashMap<String, Object>();
				param.put("connectedSuccessFinishFlag", false);
			}
			BaseViewManager.getInstance(context).addView(null, DeviceView.class, -1, param);
		}
	}

	/**
	 * 外设连接
	 * 
	 * @param callback
	 *            回调接口
	 */
	public void connectDevice(PluginFinishCallback callback) {
		// This always uses the auto-finishing form of openDevice.
		openDevice(true, callback);
	}

	/**
	 * 优惠券预查询
	 * 
	 * @param couponCount
	 *            优惠券张数
	 * @param callback
	 *            回调接口
	 */
	public void queryCoupons(String couponCount, PluginFinishCallback callback) {
		if (!checkInitialized()) {
			return;
		}
		// The coupon count is passed in the amount position of constructParam.
		Map<String, Object> param = constructParam(TransactionUtils.TransactionType.COUPONSQUERY, couponCount);
		BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
		BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, param);
	}

	/**
	 * 交易撤销
	 * 
	 * @param amount
	 *            撤销金额
	 * @param hostTraceId
	 *            系统跟踪号
	 * @param dateTime
	 *            客户端系统交易时间
	 * @param rrn
	 *            检索参考号
	 * @param callback
	 *            回调接口
	 */
	public void revoke(String amount, String hostTraceId, String dateTime, String rrn, PluginFinishCallback callback) {
		if (!checkInitialized()) {
			return;
		}
		// The revocation amount is passed to constructParam without validation.
		Map<String, Object> param = constructParam(TransactionUtils.TransactionType.REVOCATION, amount);
		// hostTraceId is stored even when null or empty. dateTime and rrn are stored under AuthId
		// and imRefNo, and only when non-empty.
		param.put("OrgTrKey", hostTraceId);
		if (!TextUtils.isEmpty(dateTime)) {
			param.put("AuthId", dateTime);
		}
		if (!TextUtils.isEmpty(rrn)) {
			param.put("imRefNo", rrn);
		}
		BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
		BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, param);
	}

	public void revokeWithView(String amount, String hostTraceId, String dateTime, String rrn, PluginFinishCallback callback, BaseView view) {
		// A session with appType "C" skips the init check, so the revocation view opens even
		// before initialization succeeds.
		if (!"C".equals(SessionManager.getInstance().getString("appType"))) {
			if (!checkInitialized()) {
				return;
			}
		}
		Map<String, Object> param = constructParam(TransactionUtils.TransactionType.REVOCATION, amount);
		param.put("OrgTrKey", hostTraceId);
		if (!TextUtils.isEmpty(dateTime)) {
			param.put("AuthId", dateTime);
		}
		if (!TextUtils.isEmpty(rrn)) {
			param.put("imRefNo", rrn);
		}
		BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
		// Unlike revoke, the caller's view is passed as the first addView argument.
		BaseViewManager.getInstance(context).addView(view, SwipCardView.class, -1, param);
	}

	/**
	 * 银联钱包交易撤销
	 * 
	 * @param amount
	 *            撤销金额
	 * @param hostTraceId
	 *            系统跟踪号
	 * @param dateTime
	 *            客户端系统交易时间
	 * @param rrn
	 *            检索参考号
	 * @param callback
	 *            回调接口
	 */
	public void upWalletRevoke(String amount, String hostTraceId, String dateTime, String rrn, String appId, PluginFinishCallback callback) {
		if (!checkInitialized()) {
			return;
		}
		// The parameters match revoke, plus AppId when it is non-empty.
		Map<String, Object> param = constructParam(TransactionUtils.TransactionType.UPWALLETREVOCATION, amount);
		param.put("OrgTrKey", hostTraceId);
		if (!TextUtils.isEmpty(dateTime)) {
			param.put("AuthId", dateTime);
		}
		if (!TextUtils.isEmpty(rrn)) {
			param.put("imRefNo", rrn);
		}
		if (!TextUtils.isEmpty(appId)) {
			param.put("AppId", appId);
		}
		BaseViewManager.getInstance().setViewFinishCallback(SwipCardView.class.getName(), callback);
		BaseViewManager.getInstance(context).addView(null, SwipCardView.class, -1, param);
	}

	/**
	 * 启动渠道回调接口
	 * 
	 * @param inputParam
	 *            渠道统一配置参数
	 * @param callback
	 *            回调接口
	 */
	public void startTradeResult(Map<String, String> inputParam, PluginFinishCallback callback) {
		// The caller's map is not read here; it is nested whole under PARAM_SHOWINFO for
		// TradeResultView.
		if (checkInitialized()) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("PARAM_SHOWINFO", inputParam);

			Logger.log(tag, "startTradeResult::inputParam:" + param.toString());
			BaseViewManager.getInstance().setViewFinishCallback(TradeResultView.class.getName(), callback);
			BaseViewManager.getInstance(context).addView(null, TradeResultView.class, -1, param);
		}
	}

	/**
	 * 交易查询回调接口
	 * 
	 * 
	 */
	final class QueryCallback implements TransCallback {

		/**
		 * The caller's callback; it may be null, and each method checks for that before
		 * forwarding.
		 */
		private PluginProcessCallback callback;

		public QueryCallback(PluginProcessCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(Map<String, String> rspData) {
			// The server response is shown through startTradeResult, which runs the init check
			// again before adding TradeResultView.
			startTradeResult(rspData, (PluginFinishCallback) callback);
			Logger.log(tag, "QueryCallback:" + rspData.toString());
		}

		@Override
		public void onError(int code, String description, Map<String, Object> data) {
			if (null != callback) {
				callback.onError(code, description);
			}
		}

		@Override
		public void notifyProcess(String message) {
			if (null != callback) {
				callback.notifyProcess(message);
			}
		}
	}

	/**
	 * 服务器回调接口
	 * 
	 * 
	 */
	final class ServerCallback implements TransCallback {
		/**
		 * The caller's callback for the server print request.
		 */
		private PluginProcessCallback callback;

		public ServerCallback(PluginProcessCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(Map<String, String> rspData) {
			if (null != callback) {
				// Success reaches the caller with no data; rspData is dropped.
				callback.onSuccess(null);
			}
		}

		@Override
		public void onError(int code, String description, Map<String, Object> data) {
			if (null != callback) {
				callback.onError(code, description);
			}

		}

		@Override
		public void notifyProcess(String message) {
			if (null != callback) {
				callback.notifyProcess(message);
			}
		}
	}

}
