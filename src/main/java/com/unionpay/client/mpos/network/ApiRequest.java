/*
 * Receives the raw string body of one API call, decrypts selected fields and routes the result to
 * optional callbacks. onResponse parses the JSON and runs dec_json_string to replace encrypted
 * values in place. It then wraps the object in a JsonResponse map and hands that map first to the
 * pre-process callback, which can stop dispatch. If dispatch continues, the map goes to the code
 * callback's success or error method. onErrorResponse sends Volley timeouts to the timeout
 * callback and other failures to the http-error callback, and every callback gets the request id
 * back so one handler can serve several requests.
 */
package com.unionpay.client.mpos.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.XDesUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest
  extends ResponseListener<String>
{
  private CodeCallback mCallback;
  private HttpErrorCallback mHttpErrorCallback;
  private int mID;
  private PreProcessCallback mPreCallback;
  private TimeoutCallback mTimeoutCallback;

  /**
   * With no callbacks the response is still logged and decoded, but no callback is notified.
   */
  public ApiRequest(int requestId)
  {
    this(requestId, null, null, null, null);
  }

  /**
   * One ApiCallbacks object fills all four slots, so it receives every outcome.
   */
  public ApiRequest(int requestId, ApiCallbacks callbacks)
  {
    this.mID = requestId;
    this.mPreCallback = callbacks;
    this.mCallback = callbacks;
    this.mHttpErrorCallback = callbacks;
    this.mTimeoutCallback = callbacks;
  }

  public ApiRequest(int requestId, PreProcessCallback preProcessCallback,
                    CodeCallback codeCallback) {
    this(requestId, preProcessCallback, codeCallback, null, null);
  }

  public ApiRequest(int requestId, PreProcessCallback preProcessCallback,
                    CodeCallback codeCallback, HttpErrorCallback httpErrorCallback) {
    this(requestId, preProcessCallback, codeCallback, httpErrorCallback, null);
  }

  public ApiRequest(int mID, PreProcessCallback preProcessCallback,
                    CodeCallback codeCallback, HttpErrorCallback httpErrorCallback, TimeoutCallback timeoutCallback) {
    this.mID = mID;
    this.mPreCallback = preProcessCallback;
    this.mCallback = codeCallback;
    this.mHttpErrorCallback = httpErrorCallback;
    this.mTimeoutCallback = timeoutCallback;
  }

  /**
   * Each listed key that is present and not JSON null is decrypted when non-empty. The four list
   * keys are then parsed as JSONArray, drawInfo as JSONObject, and the rest are written back as
   * strings. The try wraps the whole loop, so an exception on one key is printed and the keys
   * after it keep their raw values. For example, an empty cardList value skips decryption, fails
   * new JSONArray(""), and ends the loop there.
   */
  private void dec_json_string(JSONObject json) {
    XDesUtils xDesUtils = XDesUtils.getInstance();
    String[] keys = {"transLog",
            "qkRst",
            "drawInfo",
            "cardList",
            "usrList",
            "usrid",
            "cardNm",
            "cardNo",
            "addUsrid",
            "corpName",
            "corpIDCard",
            "acctName",
            "idCardPicP",
            "idCardPicN",
            "acctCardPc",
            "acctNo",
            "holderName",
            "cardBndNo",
            "account",
            "password",
            "oldPass",
            "newPass",
            "phoneNm",
            "rCoIDCard",
            "addUsrNm",
            "phone"};
    try {
      for (String key : keys) {
        String encodeString = null;
        if (!json.isNull(key)) {
          encodeString = json.getString(key);
          if (!StringUtils.isEmpty(encodeString)) {
            encodeString = xDesUtils.decrypt(encodeString);
          }
          if (encodeString != null) {
            if ((key.equals("cardList")) || (key.equals("usrList")) || (key.equals("transLog")) || (key.equals("qkRst"))) {
              json.put(key, new JSONArray(encodeString));
            } else if (key.equals("drawInfo")) {
              json.put(key, new JSONObject(encodeString));
            } else {
              json.put(key, encodeString);
            }
          }
        }
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps a request id to a label for log lines in this class and HttpEngine. For example, 1001
   * gives "user_login", and an id with no case, such as 0, gives "unknow".
   */
  public static String requestName(int requestId) {
    String str = "unknow";
    switch (requestId) {
      case 1001:
        str = "user_login";
        break;
      case 1005:
        str = "user_register";
        break;
      case 1002:
        str = "user_pwd_modify";
        break;
      case 1006:
        str = "user_find_pwd";
        break;
      case 1003:
        str = "user_get_sms";
        break;
      case 1007:
        str = "user_mcnt_info";
        break;
      case 1004:
        str = "user_verify_sms";
        break;
      case 1011:
        str = "user_check_version";
        break;
      case 1008:
        str = "user_mcnt_upgrade";
        break;
      case 1013:
        str = "user_sys_msg";
        break;
      case 1012:
        str = "user_query_lunbo";
        break;
      case 1009:
        str = "user attach_mchnt";
        break;
      case 2001:
        str = "client_update";
        break;
      case 6:
        str = "trans_query";
        break;
      case 3:
        str = "trans_reverse";
        break;
      case 2005:
        str = "client_bind";
        break;
      case 1:
        str = "trans_be";
        break;
      case 2:
        str = "trans_consume";
        break;
      case 7:
        str = "trans_day_history";
        break;
      case 8:
        str = "trans_month_history";
        break;
      case 9:
        str = "trans_day_history_reversable";
        break;
      case 4:
        str = "trans_send_signature";
        break;
      case 2006:
        str = "client_binded";
        break;
      case 10:
        str = "trans_verify";
        break;
      case 11:
        str = "trans_ic_cz";
        break;
      case 2003:
        str = "client_workkey_update";
        break;
      case 12:
        str = "pay_info_query";
        break;
      case 2007:
        str = "client_logo";
        break;
      case 15:
        str = "recharge";
        break;
      case 14:
        str = "pay";
        break;
    }
    return str;
  }

  private String getRequestName(int requestId)
  {
    return requestName(requestId);
  }

  public void onErrorResponse(VolleyError error) {
    // Logs first, so every failure is recorded; if neither callback is set, nothing else happens,
    // and a timeout without a timeout callback goes to the http-error callback.
    Logger.error("ERROR: REQ ID=" + getRequestName(this.mID));
    Logger.error("ERROR:=" + error.getMessage());
    // only plain timeouts go to the timeout callback (when set); everything else is an http error
    if (!(error instanceof ServerError) && !(error instanceof ParseError)
            && !(error instanceof NetworkError) && !(error instanceof AuthFailureError)
            && (error instanceof TimeoutError) && this.mTimeoutCallback != null) {
      this.mTimeoutCallback.timeoutResponse(this.mID);
    }
    else if (this.mHttpErrorCallback != null) {
      this.mHttpErrorCallback.httpErrorHappened(this.mID, error);
    }
  }

  /**
   * Handling runs in a fixed order: decode, pre-process, then success or error.
   */
  public final void onResponse(String responseString)
  {
    Logger.info("[<===] " + getRequestName(this.mID) + "\n[enc_base64]" + (responseString != null ? responseString.toString() : ""));
    try {
      // Only this parse can throw JSONException here, because dec_json_string catches its own
      // errors; a body that is not a JSON object ends up in the catch below.
      JSONObject json = new JSONObject(responseString);
      dec_json_string(json);
      Logger.info("[<===] " + getRequestName(this.mID) + "\n[dec] fields=" + json.names());
      // The map is the JsonResponse's own data, holding the decrypted values, and the same map is
      // passed to both callbacks.
      Map response = new JsonResponse(json).getData();
      boolean proceed = true;
      if (this.mPreCallback != null) {
        // Runs even when no code callback is set; returning false ends handling of this response.
        proceed = this.mPreCallback.preProcessResponse(this.mID, response);
      }
      if ((this.mCallback == null) || (!proceed)) {
        return;
      }
      // TransactionUtils.isSuccess chooses the branch from the decoded map, so a reply that parses
      // but is not judged a success goes to codeErrorRsp, not to the http-error callback.
      if (TransactionUtils.isSuccess(response)) {
        this.mCallback.codeSuccessRsp(this.mID, response);
      }
      else {
        this.mCallback.codeErrorRsp(this.mID, response);
      }
    } catch (JSONException e) {
      // A parse failure is reported like a network failure, as a VolleyError with a fixed message;
      // without an http-error callback it is dropped.
      if (this.mHttpErrorCallback != null) {
        this.mHttpErrorCallback.httpErrorHappened(this.mID, new VolleyError("json转换失败"));
      }
    }
  }

  /**
   * Replaces the code callback that onResponse uses, leaving mHttpErrorCallback as constructed;
   * returns this for chaining.
   */
  public final ApiRequest setHttpErrorCallback(CodeCallback callback) {
    this.mCallback = callback;
    return this;
  }

  /**
   * Replaces the timeout callback; when it is null, timeouts go to the http-error callback.
   */
  public final ApiRequest setHttpTimeoutErrorCallback(TimeoutCallback callback) {
    this.mTimeoutCallback = callback;
    return this;
  }
}
