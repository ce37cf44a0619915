/*
 * Queues network requests for later replay and sends them again through the session's HttpEngine.
 * Each entry is a JSON object holding the url, the request body as Base64 with tradeTime removed,
 * and either a retry count or the original trade time. When resending, the caller supplies a list
 * of trade times matched to entries by index, and each one is put back into its body before
 * sending. The constructor loads entries saved under resend_http in PreferenceStore.
 */
package com.unionpay.client.mpos.model;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.common.SignDataHelper;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.HttpErrorCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.util.Logger;

/**
 * 重发管理器
 */
public final class ResendManager {

	private static ResendManager instance;
	/**
	 * Entries stay in insertion order. Both resend methods pair entry i with times.get(i), so the
	 * times list must follow this order and length.
	 */
	private ArrayList<JSONObject> pending;				//记录上传spdh等价于tradetime不同的json格式传输

	public static interface ResendCallback {
		void callBack();
	}																	//相当于一个抽象方法，自由根据需求实现

	private ResendManager() {
		pending = new ArrayList<JSONObject>();
		loadPending();
	}

	public static final ResendManager getInstance() {
		if (null == instance) {
			instance = new ResendManager();
		}
		return instance;
	}

	/**
	 * 将一个请求中url、body封装到一个Json数据中,这里代表tradetime不同的json数据
	 * 
	 * @param request
	 * @return
	 */
	private static JSONObject buildRequestJson(NetworkRequest request) {
		// The url is always stored, but body and count only when the request has a JSON body. An
		// entry without a body decodes to an empty string on resend, the JSONObject constructor
		// throws, and the catch skips it.
		JSONObject json = new JSONObject();
		try {
			json.put("url", request.getUrl());
			if (null != request.getJsonBody()) {
				request.getJsonBody().remove("tradeTime");
				Logger.info("REQ:" + request.getJsonBody().toString());
				// 以Base64的方式存储
				json.put("body", Base64.encodeToString(request.getJsonBody().toString().getBytes(), Base64.DEFAULT));
				// Starts the retry budget at 1, so resendWithTimes sends such an entry once and
				// then drops it (1 - 1 == 0).
				json.put("count", 1);
			}
		} catch (Exception e) {
		}
		return json;
	}
	
	
	/**
	 * 将一个请求中url、body封装到一个Json数据中,这里代表tradetime不同的json数据
	 * 
	 * @param request
	 * @return
	 */
	private static JSONObject buildRequestJsonWithTime(NetworkRequest request, String oriTradeime) {
		JSONObject json = new JSONObject();
		try {
			json.put("url", request.getUrl());
			if (null != request.getJsonBody()) {
				request.getJsonBody().remove("tradeTime");
				Logger.info("REQ:" + request.getJsonBody().toString());
				// 以Base64的方式存储
				json.put("body", Base64.encodeToString(request.getJsonBody().toString().getBytes(), Base64.DEFAULT));
				// This entry stores the original trade time instead of a count. resendAll uses it
				// to delete the matching signature data after a response.
				json.put("oriTradeTime", oriTradeime);
			}
		} catch (Exception e) {
		}
		return json;
	}

	/**
	 * 装载所有操作会话
	 */
	private final void loadPending() {
		// 读取配置文件
		PreferenceStore ps = PreferenceStore.getInstance();
		// If the stored value is missing or not a JSON array, the exception is caught and pending
		// stays empty. A bad record partway through stops loading, keeping only the entries before
		// it.
		String records = ps.getString("resend_http");
		try {
			JSONArray temp = new JSONArray(records);
			for (int i = 0; i < temp.length(); i++) {
				String record = temp.getString(i);
				byte[] tempByte = Base64.decode(record, Base64.DEFAULT);
				JSONObject jo = new JSONObject(new String(tempByte));
				pending.add(jo);
			}
		} catch (Exception e) {
		}
	}

	public final ResendManager addRequest(NetworkRequest request) {
		// 接收一个网络请求
		pending.add(buildRequestJson(request));
		return this;
	}
	
	
	public final ResendManager addRequestWithTime(NetworkRequest request, String oriTradeTime) {
		// 接收一个网络请求
		pending.add(buildRequestJsonWithTime(request,oriTradeTime));
		return this;
	}

	// 挨个重发，成功从列表中剔除
	public final void resendAll(final Context context, ArrayList<String> times,final ResendCallback callback) {
		// Does nothing at all when no network client exists, so in that case neither the clear nor
		// the callback below runs.
		final SessionManager sessionManager = SessionManager.getInstance();
		final HttpEngine client = sessionManager.getNetworkClient();

		if (null != client) {
			for (int i = 0; i < pending.size(); i++) {
				final JSONObject item = pending.get(i);
				final String url = item.optString("url", "");
				String body = item.optString("body", "");
				final String oriTradeTime = item.optString("oriTradeTime","");
				try {
					JSONObject content = new JSONObject(new String(
							Base64.decode(body, Base64.DEFAULT)));
					// A times list shorter than pending makes get throw IndexOutOfBoundsException,
					// which the generic catch swallows, so that entry is not sent.
					content.put("tradeTime",times.get(i));
					NetworkRequest newnr = NetworkRequest.create(url, content);
					client.sendRequest(newnr, new ApiRequest(
							newnr.getRequestId(), null, new CodeCallback() {

								@Override
								public void codeSuccessRsp(int statusCode,
										Map<String, Object> parsedResp) {
									// 成功从pending列表中删除
									pending.remove(item);
									
									//根据oriTradeTime从数据库中删除签名数据
									SignDataHelper signDataHelper = SignDataHelper.getInstance(context);
									// Signature data is keyed by the original trade time. Entries
									// added through addRequest have no oriTradeTime, so an empty
									// string is passed here.
									signDataHelper.deleteByTradeTime(oriTradeTime);
									
									Logger.tagInfo("HttpResendManager","重复上传成功删除：" + oriTradeTime);
								}

								@Override
								public void codeErrorRsp(int statusCode,
										Map<String, Object> parsedResp) {
									String code = (String) parsedResp.get("code");
									// Only error code "94" also deletes the signature data. Any
									// other error code leaves it in the database.
									if (code != null && code.equals("94")) {
										SignDataHelper signDataHelper = SignDataHelper
												.getInstance(context);
										signDataHelper
												.deleteByTradeTime(oriTradeTime);
										Logger.tagInfo("HttpResendManager","重复上传返回失败："
														+ oriTradeTime
														+ ":"
														+ parsedResp.toString());
									}
								}
							}, new HttpErrorCallback() {
								@Override
								public void httpErrorHappened(
										int requestIdentifier,
										VolleyError error) {
									
								}
							}, new TimeoutCallback() {
								@Override
								public void timeoutResponse(
										int requestIdentifier) {
									
								}
							}) {
					});
				} catch (JSONException e) {
				} catch (Exception e) {
				}
			}
			// Clears every entry, including ones that failed to build or throw before sending. The
			// callback then runs right away, without depending on how the requests turn out.
			pending.clear();
			callback.callBack();
		}

	}
	
	// 挨个重发，成功或重发次数用完时从列表中剔除
	public final void resendWithTimes(ArrayList<String> times) {
		final SessionManager sessionManager = SessionManager.getInstance();
		final HttpEngine client = sessionManager.getNetworkClient();
		
		if (null != client) {
			// a copy: spent entries leave pending inside the loop
			final ArrayList<JSONObject> items = new ArrayList<JSONObject>(pending);
			for (int i = 0; i < items.size(); i++) {
				final JSONObject item = items.get(i);
				final String url = item.optString("url", "");
				String body = item.optString("body", "");
				// optInt reads a missing count as 0.
				int count = item.optInt("count");
				try {
					JSONObject content = new JSONObject(new String(
							Base64.decode(body, Base64.DEFAULT)));
					content.put("tradeTime",times.get(i));

					NetworkRequest newnr = NetworkRequest.create(url, content);
					client.sendRequest(newnr, new ApiRequest(
							newnr.getRequestId(), null, new CodeCallback() {

								@Override
								public void codeSuccessRsp(int statusCode,
										Map<String, Object> parsedResp) {
									// 成功从pending列表中删除
									pending.remove(item);
								}

								@Override
								public void codeErrorRsp(int statusCode,
										Map<String, Object> returnedData) {
								}
							}));
					// The count is decremented right after the request is handed to the client,
					// whether or not it later succeeds. For example, an entry added with count 1
					// is removed here at once. An exception earlier in the try leaves its count
					// unchanged.
					item.put("count", count-1);
					if(count-1==0){
						Logger.debug("remove one items");
						pending.remove(item);
					}
				} catch (JSONException e) {
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Counts entries still queued. Removals made in success callbacks lower this number as
	 * responses arrive.
	 */
	public int size() {
		return pending.size();
	}

}
