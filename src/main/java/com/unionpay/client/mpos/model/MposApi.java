/*
 * Builds the JSON request bodies and endpoint URLs for the mobile POS client's server calls, each
 * returned as a NetworkRequest. A lazily created single instance holds an Android context and a
 * parameter map taken from SessionManager when the instance is built. init(context) has to run
 * before the request builders, because it sets the context, the version, the IMEI and the location
 * placeholders, and reads the base and page URLs. Most builders start from buildCommonParams, add
 * their own fields, pass the object through encryptFields, then create a request for baseUrl plus
 * a fixed path. Errors during building are mostly printed or ignored, so a request can still be
 * created with a partial body.
 */
package com.unionpay.client.mpos.model;

import android.content.Context;
import android.text.TextUtils;

import com.unionpay.client.mpos.common.LocationManagerWrapper;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.DeviceInfoCollector;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.PackageInfoUtils;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.XDesUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MposApi {

	/**
	 * Prefix of every request URL and of the download URL. It is public, static and mutable, and
	 * init replaces it with the "base_url" value from the assets file.
	 */
	public static  String baseUrl =  "https://mpos.example";

	private static MposApi instance;
	/**
	 * Prefix for getPageUrl. init replaces it with the "cordova_url" value from the same assets
	 * file.
	 */
	private static String pageUrl = "https://mpos.example/mpos/HTML/MPOS/pages/";

	private Context context;
	/**
	 * Map read by getParam and buildCommonParams. init, initialize and initPackage write into it,
	 * so values stored by one call show up in the bodies of later requests.
	 */
	private HashMap<String, Object> params = null;

	/**
	 * The instance is created on the first call and then reused, so a single context and parameter
	 * map serve all callers.
	 */
	public static MposApi getInstance() {
		if (instance == null) {
			instance = new MposApi();
		}
		return instance;
	}

	/**
	 * Plain concatenation with no separator added: getPageUrl("home.html") gives pageUrl followed
	 * by "home.html", so pageUrl must already end with a slash.
	 */
	public static String getPageUrl(String page) {
		return pageUrl + page;
	}

	private MposApi() {
		// The map is fetched once, here. Changes to SessionManager's model after construction
		// reach this class only if getModel returns the same map object.
		params = SessionManager.getInstance().getModel();
	}

	// Replaces the values of sensitive fields with their encrypted form
	private static void encryptFields(JSONObject entity) {
		// For each listed key whose value is present and not JSON null, the value is replaced by
		// its encrypted string. Missing keys are skipped.
		XDesUtils xdes = XDesUtils.getInstance();

		String[] fieldsNeedEncrypt = new String[] { "usrid", "cardNm", "cardNo", "addUsrid", "corpName",
				"corpIDCard", "acctName", "idCardPicP", "idCardPicN", "acctCardPc", "acctNo", "holderName", "cardBndNo" , "account", 
				"password", "oldPass", "newPass" , "phoneNm" , "rCoIDCard" , "addUsrNm", "phone"};
		// The try wraps the whole loop, so a JSONException stops it and leaves every later key in
		// the list unencrypted.
		try {
			for (String key : fieldsNeedEncrypt) {
				if (!entity.isNull(key)) {
					String encryptedValue = xdes.encrypt(entity.getString(key));
					entity.remove(key);
					entity.put(key, encryptedValue);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every caller passes this.params, so reading the argument here and calling getParam read the
	 * same map.
	 */
	private JSONObject buildCommonParams(Map<String, Object> params) {
		JSONObject entity = new JSONObject();
		try {

			// org.json's put with a null value removes the key, so a missing longitude is left out
			// of the body rather than sent as null.
			entity.put("longitude", params.get("longitude"));
			entity.put("latitude", getParam("latitude"));
			entity.put("posiGetTm", getParam("posiGetTm"));

			// Each version field is checked through getParam, which returns "" for a non-String
			// value, so only non-empty String values are copied. The copied value is the raw map
			// entry.
			if (!StringUtils.isEmpty(getParam("MposSVer")))
				entity.put("MposSVer", params.get("MposSVer"));
			if (!StringUtils.isEmpty(getParam("MposHVer")))
				entity.put("MposHVer", params.get("MposHVer"));
			if (!StringUtils.isEmpty(getParam("MposPdt")))
				entity.put("MposPdt", params.get("MposPdt"));
			if (!StringUtils.isEmpty(getParam("MposDcTp")))
				entity.put("MposDcTp", params.get("MposDcTp"));
			if (!StringUtils.isEmpty(getParam("JoinCd")))
				entity.put("JoinCd", params.get("JoinCd"));
			if (!StringUtils.isEmpty(getParam("ProgVer")))
				entity.put("ProgVer", params.get("ProgVer"));
			if (!StringUtils.isEmpty(getParam("bootVer")))
				entity.put("bootVer", params.get("bootVer"));
			if (!StringUtils.isEmpty(getParam("coreVer")))
				entity.put("coreVer", params.get("coreVer"));
			if (!StringUtils.isEmpty(getParam("driverVer")))
				entity.put("driverVer", params.get("driverVer"));
			if (!StringUtils.isEmpty(getParam("otherVer")))
				entity.put("otherVer", params.get("otherVer"));
			
			// LogoVer is always written, whatever SessionManager returns.
			entity.put("LogoVer", SessionManager.getInstance().getLogoVersion());
			
			// Cell info is read in its own try block, so a failure only drops BasetaInf and the
			// remaining fields are still added.
			try {
				String cell = DeviceInfoCollector.getCellInfo(context);
				if( !StringUtils.isEmpty(cell)) {
				    entity.put("BasetaInf", cell);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Dynamic device entries are written after the fixed fields, so an entry with the same
			// key overwrites any value set above.
			Map<String, Object> dynamicInfo = DeviceInfoCollector.getInstance(context).getDynamicInfo();
			for (java.util.Map.Entry<String, Object> param : dynamicInfo.entrySet()) {
				entity.put(param.getKey(), param.getValue());
			}

			// mposHPara is sent only while the collector reports a change. clearDirty then resets
			// the flag, so the tag goes out once per change.
			if (DeviceInfoCollector.getInstance(context).isDirty()) {
				entity.put("mposHPara", DeviceInfoCollector.getInstance(context).getVersionTag());
				DeviceInfoCollector.getInstance(context).clearDirty();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Values are concatenated without URL encoding. For example, LogoVer "5" and posSn "A1" give
	 * baseUrl + "/mposWcg/downloadTms?LogoVer=5&posSn=A1&", trailing ampersand included.
	 */
	public static String getTmsDownloadUrl(String posSn) {
		String params = "LogoVer=" + SessionManager.getInstance().getLogoVersion() + "&";
		return baseUrl + "/mposWcg/downloadTms?" + params + "posSn=" + posSn + "&";
	}

	/**
	 * Returns "" for a missing key, a null value or a non-String value, so callers can test with
	 * isEmpty without a null check.
	 */
	private final String getParam(String key) {
		Object object = params.get(key);
		if (object != null && object instanceof String) {
			return (String) object;
		}
		return "";
	}

	/**
	 * Requests one page of 10 records starting after lastTime. Exceptions are swallowed, so a
	 * failure still produces a request with the common fields.
	 */
	private NetworkRequest requestTransList(String lastTime) {
		JSONObject entity = buildCommonParams(params);
		try {
			entity.put("pageCount", "10");
			entity.put("lastTranTm", lastTime);
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU012", entity);
	}

	/**
	 * Does not use buildCommonParams. The body is built from a full device info collection, and
	 * that collection is merged into params so that later requests built with getParam can see it.
	 */
	public final NetworkRequest initialize(String appType, String version) {
		JSONObject entity = new JSONObject();
		String skey = XDesUtils.getInstance().getCrashReport();

		params.put("SdkVer", version);
		HashMap<String, Object> deviceInfo = DeviceInfoCollector.getInstance(context).collectInfo();
		for (String key : deviceInfo.keySet()) {
			try {
				entity.put(key, deviceInfo.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Merged after copying to the entity, so keys from deviceInfo overwrite any existing
		// params entries with the same name.
		params.putAll(deviceInfo);

		try {
			// Fall back to the stored location when the session has no valid one
			if (SessionManager.getInstance().getString("longitude") == null || "0000000000".equals(SessionManager.getInstance().getString("longitude"))) {
				// Only the branch that finds a stored location writes it into params. When nothing
				// is stored, the placeholder strings go into the body only and params keeps its
				// old values.
				PreferenceStore store = PreferenceStore.getInstance().init(context);
				if (store.getString("longitude") == null) {
					entity.put("longitude", "0000000000");
					entity.put("latitude", "0000000000");
					entity.put("posiGetTm", "00000000000000");
				} else {
					params.put("longitude", store.getString("longitude"));
					params.put("latitude", store.getString("latitude"));
					params.put("posiGetTm", store.getString("posiGetTm"));
					entity.put("longitude", params.get("longitude"));
					entity.put("latitude", params.get("latitude"));
					entity.put("posiGetTm", params.get("posiGetTm"));
				}
			}else {
		        
				// A valid session location is copied straight into the body, and params is not
				// changed.
				entity.put("longitude", SessionManager.getInstance().getString("longitude"));
				entity.put("latitude", SessionManager.getInstance().getString("latitude"));
				entity.put("posiGetTm", SessionManager.getInstance().getString("posiGetTm"));
			}
			entity.put("version", "2.2.2");
			entity.put("SdkVer", version);
			entity.put("appType", appType);
			entity.put("osType", "01");
			// IMEI is read through getParam, which sees the value from init or from the merged
			// deviceInfo, and is sent only if non-empty.
			if (!StringUtils.isEmpty(getParam("IMEI")))
				entity.put("IMEI", getParam("IMEI"));
			entity.put("skey", skey);
			entity.put("LogoVer", SessionManager.getInstance().getLogoVersion());
			
			// Encryption runs last, after every field, including usrid and phone if deviceInfo
			// carries them, has been placed.
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/initialize", entity);
	}

	public final NetworkRequest queryCardTrades(String last_four, String last_time, TransactionUtils.TransactionType app_id) {
		JSONObject entity = buildCommonParams(params);
		try {
			entity.put("CardNoAft4", last_four);
			entity.put("pageCount", "10");
			entity.put("AppId", TransactionUtils.getCategoryCode(app_id));
			entity.put("lastTranTm", last_time);
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT009", entity);
	}

	public final NetworkRequest sendVerifyCode(String userid, String phone, String type) {
		JSONObject entity = buildCommonParams(params);
		try {

			entity.put("usrid", userid);
			entity.put("phoneNm", phone);
			entity.put("smType", type);
		
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU001", entity);
	}

	/**
	 * Follows the same steps as initialize, and also adds cell info, a fixed appType "C" and the
	 * package name, signature and merchant transaction id. It posts to IMU019.
	 */
	public final NetworkRequest initPackage(String pkgNm, String pkgSign, String mchTransId, String version) {
		JSONObject entity = new JSONObject();
		String skey = XDesUtils.getInstance().getCrashReport();

		params.put("SdkVer", version);
		HashMap<String, Object> deviceInfo = DeviceInfoCollector.getInstance(context).collectInfo();
		for (String key : deviceInfo.keySet()) {
			try {
				entity.put(key, deviceInfo.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		params.putAll(deviceInfo);

		try {
			// Chooses the location with the same three cases as initialize: the session value, the
			// stored value copied into params, or placeholders in the body only.
			if (SessionManager.getInstance().getString("longitude") == null || "0000000000".equals(SessionManager.getInstance().getString("longitude"))) {
				PreferenceStore store = PreferenceStore.getInstance().init(context);
				if (store.getString("longitude") == null) {
					entity.put("longitude", "0000000000");
					entity.put("latitude", "0000000000");
					entity.put("posiGetTm", "00000000000000");
				} else {
					params.put("longitude", store.getString("longitude"));
					params.put("latitude", store.getString("latitude"));
					params.put("posiGetTm", store.getString("posiGetTm"));
					entity.put("longitude", params.get("longitude"));
					entity.put("latitude", params.get("latitude"));
					entity.put("posiGetTm", params.get("posiGetTm"));
				}
			} else {
		        
				entity.put("longitude", SessionManager.getInstance().getString("longitude"));
				entity.put("latitude", SessionManager.getInstance().getString("latitude"));
				entity.put("posiGetTm", SessionManager.getInstance().getString("posiGetTm"));
			}
			try {
				String cell = DeviceInfoCollector.getCellInfo(context);
				if( !StringUtils.isEmpty(cell)) {
				    entity.put("BasetaInf", cell);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			entity.put("SdkVer", version);
			entity.put("version", "2.2.2");
			entity.put("appType", "C");
			entity.put("osType", "01");
			if (!StringUtils.isEmpty(getParam("IMEI")))
				entity.put("IMEI", getParam("IMEI"));
			entity.put("LogoVer", SessionManager.getInstance().getLogoVersion());
			entity.put("skey", skey);
			
			entity.put("pkgNm", pkgNm);
			entity.put("pkgSign", pkgSign);
			entity.put("MchTransId", mchTransId);
			
			// The session key is left out of the log
			JSONObject logged = new JSONObject(entity.toString());
			logged.remove("skey");
			Logger.log("sat", "init---> " + logged.toString());
			
			encryptFields(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU019", entity);
	}

	public final NetworkRequest queryTradeRecord(String usrid, String pageName, String time, String last_time,
			String last_type) {
		JSONObject entity = buildCommonParams(params);
		try {

			entity.put("addUsrid", usrid);
			entity.put("queryType", pageName);
			entity.put("AppId", "002");
			// queryDate is added only for a non-null time. transType and qAppId are added only
			// when both last_time and last_type are non-null, and they take last_time and
			// last_type in that order.
			if (time != null) {
				entity.put("queryDate", time);
			}
			if (last_time != null && last_type != null) {
				entity.put("transType", last_time);
				entity.put("qAppId", last_type);
			}

			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT015", entity);
	}

	public final NetworkRequest queryTradeStatus(String appId, String posSn, String tradeTime, String transOrdId,
			String tranAmt, String queTransType) {
		JSONObject entity = buildCommonParams(params);
		try {
			entity.put("AppId", appId);
			entity.put("posSn", posSn);
			entity.put("tradeTime", tradeTime);
			entity.put("transOrdId", transOrdId);
			entity.put("TranAmt", tranAmt);
			entity.put("QueTransType", queTransType);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT006", entity);
	}

	/**
	 * phoneNm is the only field of this call in the encrypted list. The other arguments are sent
	 * as given.
	 */
	public final NetworkRequest withdraw(String amount, String drawWay, String phoneNm, String orderNo, String chgDetl,
			String mobileCode, String trPriKey) {
		JSONObject entity = buildCommonParams(params);
		try {
			entity.put("TranAmt", amount);
			entity.put("drawWay", drawWay);
			entity.put("phoneNm", phoneNm);
			entity.put("orderNo", orderNo);
			entity.put("chgDetl", chgDetl);
			entity.put("mobileCode", mobileCode);
			entity.put("trPriKey", trPriKey);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT026", entity);
	}

	public final NetworkRequest registerUser(String usrid, String newPass, String mobileCode, String smType,
			boolean hasMchntCd, String rMchntCode, String rCoIDCard) {
		JSONObject entity = buildCommonParams(params);
		try {
			entity.put("usrid", usrid);
			entity.put("password", newPass);
			entity.put("mobileCode", mobileCode);
			entity.put("smType", smType);

			// The flag is always sent as "1" or "0". The two merchant fields are added only when
			// the flag is true and the value is non-empty.
			entity.put("hasMchntCd", hasMchntCd ? "1" : "0");

			if (hasMchntCd && !StringUtils.isEmpty(rMchntCode)) {
				entity.put("rMchntCode", rMchntCode);
			}

			if (hasMchntCd && !StringUtils.isEmpty(rCoIDCard)) {
				entity.put("rCoIDCard", rCoIDCard);
			}

			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU003", entity);
	}

	/**
	 * The caller's map shadows the field, so the common fields are built from this.params and the
	 * trade fields come from the parameter.
	 */
	public final NetworkRequest submitTrade(String type, Map<String, String> params) {
		JSONObject entity = buildCommonParams(this.params);

		// IMT012 only sends a fixed set of fields
		Set<String> keys = null;
		// The comparison ignores case, but type is appended to the URL unchanged. For example,
		// "imt012" applies the fixed key set and posts to ".../trade/imt012".
		if ("IMT012".equalsIgnoreCase(type)) {
			keys = new HashSet<String>(
					Arrays.asList(new String[] { "AppId", "CredNumNm", "PayUse", "posSn", "tradeTime", "MACrandCd",
							"amtInfo", "credenNo", "holderName", "MAC" }));
		}

		try {
			// For other types, every key of the caller's map is considered. Null and empty values
			// are skipped in both cases.
			keys = keys == null ? params.keySet() : keys;
			for (String key : keys) {
				if (!TextUtils.isEmpty(params.get(key))) {
					Object value = params.get(key);
					
					// ValAddInf is sent as a nested JSON object rather than a string. If it is not
					// valid JSON, the error is printed and ValAddInf is left out. Later keys and
					// encryptFields still run.
					if("ValAddInf".equals(key)) {
						try {
							value = new JSONObject((String) value);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
					}
					entity.put(key, value);
				}
			}
			encryptFields(entity);
		} catch (Exception e) {
		}

		// Exceptions in the loop are swallowed, so the request is still created with the fields
		// added up to that point.
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/" + type, entity);
	}

	public final NetworkRequest submitMerchant(HashMap<String, String> params) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			// Every entry is copied, including nulls. A null value removes that key from the body,
			// even when it was a common field.
			for (String key : params.keySet()) {
				entity.put(key, params.get(key));
			}
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/merchant/IMT010", entity);
	}

	public final NetworkRequest updateMerchant(Map<String, String> params) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			for (String key : params.keySet()) {
				// The "source" key is kept out of the body. All other entries are copied as in
				// submitMerchant.
				if (!key.equals("source")) {
					entity.put(key, params.get(key));
				}
			}
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/merchant/IMU009", entity);
	}

	public final NetworkRequest uploadAppList(JSONArray array) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("AppList", array);
			entity.put("appVerNo", "000012");
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/term/IMA013", entity);
	}

	/**
	 * Overwrites version, IMEI and the three location fields in params every time it is called, so
	 * a location stored before that call is replaced by placeholder strings.
	 */
	public final void init(Context context) {
		this.context = context;

		params.put("version", PackageInfoUtils.getAppVersionName(context));
		params.put("IMEI", DeviceInfoCollector.getDeviceId2(context));

		// The two sets of placeholder strings depend only on whether the location wrapper reports
		// any provider.
		if (LocationManagerWrapper.getInstance(context).hasAnyProvider()) {
			params.put("longitude", "0000000000");
		    params.put("latitude", "0000000000");
	        params.put("posiGetTm", "00000000000000");
		} else {
			params.put("longitude", "9999999999");
			params.put("latitude", "9999999999");
			params.put("posiGetTm", "00000000000000");
		}
		
		// getConfig returns null when the asset or the key is missing, and that null then replaces
		// the URL prefix.
		baseUrl = getConfig("base_url");
	    pageUrl = getConfig("cordova_url");
	}

	/**
	 * The common fields pass through encryptFields here, and the object passes through it again
	 * after AppId is added.
	 */
	public final NetworkRequest queryAccountInfo() {
		JSONObject entity = buildCommonParams(this.params);
		encryptFields(entity);

		try {
			entity.put("AppId", "007");
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT014", entity);
	}

	public final NetworkRequest login(String code, String pwd) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("usrid", code);
			entity.put("password", pwd);

			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU004", entity);
	}

	public final NetworkRequest queryTradeByRef(String sn, String last_time, String no) {
		JSONObject entity = buildCommonParams(params);
		try {
			entity.put("posSn", sn);
			entity.put("tradeTime", last_time);
			entity.put("imRefNo", no);
			encryptFields(entity);
		} catch (Exception e) {
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT020", entity);
	}

	public final NetworkRequest checkPhoneCode(String userid, String phone, String smType, String code) {
		JSONObject entity = buildCommonParams(params);
		try {

			entity.put("usrid", userid);
			entity.put("phoneNm", phone);
			entity.put("smType", smType);
			entity.put("mobileCode", code);
		
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU002", entity);
	}

	/**
	 * Copies the caller's non-empty entries over the common fields. ValAddInf is parsed into a
	 * nested JSON object, and the entry is dropped if parsing fails, as in submitTrade.
	 */
	public final NetworkRequest submitPayment(Map<String, String> params) {
		JSONObject entity = buildCommonParams(this.params);

		try {
			for (String key : params.keySet()) {
				if (!TextUtils.isEmpty(params.get(key))) {
					Object value = params.get(key);
					if("ValAddInf".equals(key)) {
						try {
							value = new JSONObject((String) value);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
					}
					entity.put(key, value);
				}
			}
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT030", entity);
	}

	/**
	 * Opens and parses the url.properties asset on every call. The stream is closed in finally,
	 * and null is returned on any failure or for a missing key.
	 */
	public final String getConfig(String key) {
		String value = null;
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open("url.properties");
			props.load(in);
			value = props.getProperty(key); // 值
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return value;
	}

	/**
	 * The body holds only the common fields.
	 */
	public final NetworkRequest queryMerchantInfo() {
		JSONObject entity = buildCommonParams(this.params);
		encryptFields(entity);

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMA006", entity);
	}

	public final NetworkRequest queryBusinessType(String type) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("bussType", type);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMU008", entity);
	}

	public final NetworkRequest bindMerchant(String rMchntCode, String rCoIDCard) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("rMchntCode", rMchntCode);
			entity.put("rCoIDCard", rCoIDCard);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/merchant/IMU015", entity);
	}

	public final NetworkRequest addUser(String id, String name, String rmk) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("addUsrid", id);
			entity.put("addUsrNm", name);
			if (!StringUtils.isEmpty(rmk)) {
			    entity.put("addUsrRmk", rmk);
			}

			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU014", entity);
	}

	public final NetworkRequest resetPassword(String userid, String password, String mobileCode, String type) {
		JSONObject entity = buildCommonParams(params);
		try {

			entity.put("usrid", userid);
			entity.put("newPass", password);
			entity.put("mobileCode", mobileCode);
			entity.put("smType", type);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU007", entity);
	}

	/**
	 * Builds the same body as submitPayment and posts to the same IMT030 path.
	 */
	public final NetworkRequest submitPaymentParams(Map<String, String> params) {
		JSONObject entity = buildCommonParams(this.params);

		try {
			for (String key : params.keySet()) {
				if (!TextUtils.isEmpty(params.get(key))) {
					Object value = params.get(key);
					if("ValAddInf".equals(key)) {
						try {
							value = new JSONObject((String) value);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
					}
					entity.put(key, value);
				}
			}
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT030", entity);
	}

	public final NetworkRequest queryAppInfo() {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("AppId", "003");
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU00X", entity);
	}

	public final NetworkRequest checkAppVersion(String version) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("appVerNo", version);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMA004", entity);
	}

	public final NetworkRequest changePassword(String oldPass, String newPass) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("oldPass", oldPass);
			entity.put("newPass", newPass);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU006", entity);
	}

	public final NetworkRequest reportSignResult(String sn, String sign, String result) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("posSn", sn);
			entity.put("sign", sign);
			entity.put("PosResQ", result);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMS001", entity);
	}

	public final NetworkRequest queryOrderStatus(String appId, String sn, String reTag, String tm) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("AppId", appId);
			entity.put("posSn", sn);
			entity.put("OrgTrKey", reTag);
			entity.put("tradeTime", tm);

			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT006", entity);
	}

	/**
	 * These values come from SessionManager rather than params and are added after the common
	 * fields, so a non-empty JoinCd or ProgVer here replaces the one buildCommonParams set.
	 */
	public final NetworkRequest uploadTermInfo() {
		JSONObject entity = buildCommonParams(this.params);

		try {

			String JoinCd = SessionManager.getInstance().getString("JoinCd");
			if (!StringUtils.isEmpty(JoinCd))
				entity.put("JoinCd", JoinCd);

			String ProgVer = SessionManager.getInstance().getString("ProgVer");
			if (!StringUtils.isEmpty(ProgVer))
				entity.put("ProgVer", ProgVer);

			String SdkVer = SessionManager.getInstance().getString("SdkVer");
			if (!StringUtils.isEmpty(SdkVer))
				entity.put("SdkVer", SdkVer);

			String posSn = SessionManager.getInstance().getString("posSn");
			if (!StringUtils.isEmpty(posSn))
				entity.put("posSn", posSn);

			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/term/IMA008", entity);
	}

	/**
	 * Delegates to requestTransList, so the body and the IMU012 path are the ones built there.
	 */
	public final NetworkRequest queryRecentTrades(String lastTime) {
		return requestTransList(lastTime);
	}

	public final NetworkRequest queryBankList(String type, String k) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("banktp", type);
			entity.put("keyword", k);
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/merchant/reqBankList", entity);
	}

	public final NetworkRequest reportSignResultPx(String sn, String sign, String token) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("posSn", sn);
			entity.put("sign", sign);

			// PosResPX is added only for a non-null token, and an empty string is still sent.
			if (token != null) {
				entity.put("PosResPX", token);
			}
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMS002", entity);
	}

	public final NetworkRequest queryTradeHistory(String last_time, String cardNoLast4, String quota,
			String last_app_id) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("pageCount", "10");
			entity.put("lastTranTm", last_time);
			entity.put("AppId", last_app_id);
			// TextUtils.isEmpty treats null and "" alike, so the card suffix and the amount are
			// sent only when they have content.
			if (!TextUtils.isEmpty(cardNoLast4)) {
				entity.put("CardNoAft4", cardNoLast4);
			}
			if (!TextUtils.isEmpty(quota)) {
				entity.put("TranAmt", quota);
			}
			encryptFields(entity);
		} catch (Exception e) {
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT007", entity);

	}

	/**
	 * The body holds only the common fields, with no call to encryptFields.
	 */
	public final NetworkRequest queryTermInfo() {
		JSONObject entity = buildCommonParams(this.params);

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMA010", entity);
	}

	public final NetworkRequest deleteUser(String id) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("addUsrid", id);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU011", entity);
	}

	/**
	 * Sends the same fields as queryTradeByType, but posts to IMT008 rather than IMT015.
	 */
	public final NetworkRequest queryTradeType(String id, String type) {
		JSONObject entity = buildCommonParams(this.params);
		try {

			entity.put("addUsrid", id);
			entity.put("queryType", type);
			entity.put("AppId", "002");

			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT008", entity);
	}

	public final NetworkRequest queryFee(String amount, String date, String w) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("TranAmt", amount);
			entity.put("useDay", date);
			entity.put("drawWay", w);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT025", entity);
	}

	/**
	 * The paging cursor is always sent, and the page size is fixed at 10. queryDate needs
	 * last_date to be non-null, and transType with qAppId needs both last_type and last_id to be
	 * non-null.
	 */
	public final NetworkRequest queryTradeList(String last_time, String last_date, String last_type, String last_id) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("pageCount", "10");
			entity.put("lastTranTm", last_time);
			entity.put("AppId", "002");
			if (last_date != null) {
				entity.put("queryDate", last_date);
			}
			if (last_type != null && last_id != null) {
				entity.put("transType", last_type);
				entity.put("qAppId", last_id);
			}
			encryptFields(entity);
		} catch (Exception e) {
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT007", entity);
	}

	/**
	 * The body holds only the common fields, with no call to encryptFields.
	 */
	public final NetworkRequest queryTradeSummary() {
		JSONObject entity = buildCommonParams(this.params);
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT019", entity);
	}

	public final NetworkRequest queryTradeByTime(String cardNoLast4, String last_time) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("CardNoAft4", cardNoLast4);
			entity.put("pageCount", "10");
			entity.put("AppId", "004");

			entity.put("lastTranTm", last_time);
			encryptFields(entity);
		} catch (Exception e) {
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT009", entity);
	}

	/**
	 * The card number is sent under cardNm, which is in the encrypted list.
	 */
	public final NetworkRequest queryCardTradesByDate(String posSn, String startTime, String cardNo) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("posSn", posSn);
			entity.put("tradeTime", startTime);
			entity.put("cardNm", cardNo);
			encryptFields(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT034", entity);
	}

	/**
	 * posSn and tradeTime take posSn and randStr. The other two arguments go into MACrandCd and
	 * usridPosSn.
	 */
	public final NetworkRequest reportTerm(String posSn, String sec, String info, String randStr) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("MACrandCd", sec);
			entity.put("posSn", posSn);
			entity.put("usridPosSn", info);
			entity.put("tradeTime", randStr);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/term/IMA002", entity);
	}

	public final NetworkRequest queryTradeFlow() {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("AppId", "007");
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT022", entity);
	}

	public final NetworkRequest queryStatement(String quType) {
		JSONObject entity = buildCommonParams(this.params);

		try {
			entity.put("qryType", quType);
			entity.put("AppId", "019");
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT024", entity);
	}

	public final NetworkRequest reportTermTime(String posSn, String randStr) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("posSn", posSn);
			entity.put("tradeTime", randStr);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/term/IMA007", entity);
	}

	/**
	 * smType and hasMchntCd are fixed strings. The remark is sent only when non-empty.
	 */
	public final NetworkRequest registerAccount(String usrid, String nm, String rmk, String pw) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("addUsrid", usrid);
			entity.put("addUsrNm", nm);
			if (!StringUtils.isEmpty(rmk)) {
			    entity.put("addUsrRmk", rmk);
			}
			entity.put("password", pw);
			
			entity.put("smType", "3");
			entity.put("hasMchntCd", "0");

			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU005", entity);
	}

	public final NetworkRequest queryTradeFlowByApp() {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("AppId", "021");
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT022", entity);
	}

	public final NetworkRequest queryTradeRecordPage(String lastTime) {
		JSONObject entity = buildCommonParams(params);

		try {
			entity.put("pageCount", "10");
			entity.put("lastTranTm", lastTime);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT029", entity);
	}

	public final NetworkRequest reportTermStatus(String posSn, String randStr) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("posSn", posSn);
			entity.put("tradeTime", randStr);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/term/IMA003", entity);
	}

	public final NetworkRequest queryPayment(String phone, String orderNo, String priKey, String drawWay) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("phoneNm", phone);
			entity.put("orderNo", orderNo);
			entity.put("trPriKey", priKey);
			entity.put("drawWay", drawWay);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT027", entity);
	}

	public final NetworkRequest queryUserList() {
		JSONObject entity = buildCommonParams(this.params);
		encryptFields(entity);
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU017", entity);
	}

	public final NetworkRequest queryTradeByType(String id, String type) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("addUsrid", id);
			entity.put("queryType", type);
			entity.put("AppId", "002");
			encryptFields(entity);
		} catch (Exception e) {
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT015", entity);
	}

	/**
	 * phoneNm, password and oldPass are all in the encrypted list.
	 */
	public final NetworkRequest resetPhonePassword(String phoneNm, String password, String smType, String oldPass) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("phoneNm", phoneNm);
			entity.put("password", password);
			entity.put("smType", smType);
			entity.put("oldPass", oldPass);
			encryptFields(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/user/IMU016", entity);
	}

	/**
	 * Unlike the other paged queries, the page size comes from the caller.
	 */
	public final NetworkRequest queryTermList(String pageCount, String lastTime) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("pageCount", pageCount);
			entity.put("lastTranTm", lastTime);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMA012", entity);
	}

	/**
	 * bindCard and bindCardByApp post to the same IMT021 path and differ only in the AppId they
	 * send.
	 */
	public final NetworkRequest bindCard(String cardBndFlag, String cardBndNo) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("bndFlag", cardBndFlag);
			entity.put("AppId", "007");
			entity.put("cardBndNo", cardBndNo);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT021", entity);
	}

	public final NetworkRequest bindCardByApp(String cardBndFlag, String cardBndNo) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("bndFlag", cardBndFlag);
			entity.put("AppId", "021");
			entity.put("cardBndNo", cardBndNo);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMT021", entity);
	}

	/**
	 * The body is the common fields plus the terminal serial and the signature value, with both
	 * added before encryption.
	 */
	public final NetworkRequest reportSignOff(String posSn, String sign) {
		JSONObject entity = buildCommonParams(this.params);
		try {
			entity.put("posSn", posSn); 
			entity.put("sign", sign);
			encryptFields(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return NetworkRequest.create(baseUrl + "/mposWcg/apptrans2/trade/IMS003", entity);
	}

}
