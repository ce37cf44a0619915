/*
 * Cordova plugin that maps JavaScript actions to server requests and to an mPOS device flow,
 * returning each result through the caller's CallbackContext. Most actions build a NetworkRequest
 * with a request id, wrap a callback in an ApiRequest and hand both to SessionManager. Opening a
 * merchant takes longer. openMerchant stores the form in fields, then device connection, device
 * time and device encryption of the card number run in turn, each step posting a message to
 * mHandler. At the end, sendopenMerchantRequest sends the stored fields together with the device
 * results.
 */
package com.unionpay.cordova;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.command.result.SequencedResponse;
import com.unionpay.client.mpos.sdk.common.PluginProcessCallback;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.utils.QueryParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPServicePlugin
  extends MPOSCordovaPlugin
{
  /**
   * The message code that showError posts; the handler shows the bundle's errMsg text in an info
   * dialog.
   */
  public static final int MESSAGE_ERROR = 1008;
  private static final String TAG = "UPServicePlugin";
  private String AcctBnkNm;
  private String AcctBnkNo;
  private String acctCardPc;
  private String acctName;
  private String acctType;
  private String cardNo;
  private String corpIDCard;
  private String corpName;
  /**
   * Filled by encryptCardNo from the device response payload and sent as acctNmNo instead of the
   * raw card number.
   */
  private String encryptData;
  private String idCardPicN;
  private String idCardPicP;
  private String ktStatus;
  private String mchntAddr;
  private String mchntNm;
  /**
   * Holds the callback from the latest openMerchant call, because the server reply arrives several
   * asynchronous steps later in sendopenMerchantRequest; a second openMerchant call before the
   * first finishes replaces it.
   */
  private CallbackContext openMerchantCallbackContext;
  /**
   * Filled by encryptCardNo from the device response sequence and sent as MACrandCd alongside the
   * encrypted card number.
   */
  private String randomNo;
  /**
   * Set by getTime from the device clock; it must be set before the request is built, which the
   * message order guarantees.
   */
  private String tradeTime;
  /**
   * True when acctType is "2". It decides whether bank number and name are read and sent, and
   * whether success returns the full response; it stays true until openMerchant runs.
   */
  private boolean isPersonalType = true;
  
  /**
   * Message codes for mHandler. Senders and the switch use literal numbers for several of them, so
   * a value must be changed at every sender and case together.
   */
  private final int MSG_SEND_OPEN = 1;
  private final int MSG_ENCRYPT_CARDNO = 2;
  private final int MSG_SHOW_CONNECT_ERROR = 12;
  private final int MSG_START_OPEN = 13;
  
  /**
   * A Handler built without a Looper argument binds to the looper of the thread that constructs
   * the plugin, so device callbacks post here and dialogs and next steps run on that thread.
   */
  Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MESSAGE_ERROR: 
        Bundle data = msg.getData();
        ((MPOSCordovaActivity)cordova).showInfoDialog(data.getString("errMsg"));
        
        break;
      // Reached after encryption succeeds; the progress dialog stays up until the success handler
      // in sendopenMerchantRequest dismisses it.
      case 1: 
        ((MPOSCordovaActivity)cordova).showProgressDialog("处理中,请稍后...");
        sendopenMerchantRequest();
        break;
      case 2: 
        encryptCardNo();
        break;
      // The alert's two buttons are told apart by view id: one finishes the activity, the other
      // retries connectDev, which can lead back here on another failure.
      case MSG_SHOW_CONNECT_ERROR: 
         ((MPOSCordovaActivity)cordova).showAlertDialog("请确保手机或MPOS设备开启蓝牙，并点确定尝试重新连接", new View.OnClickListener() {
          public void onClick(View v) {
            if (v.getId() == 268435462) {
             ((MPOSCordovaActivity)cordova).finish();
            } else if (v.getId() == 268435461) {
              connectDev();
            }
          }
        });
        break;
      // Posted by connectDev on success, so opening resumes now that the device is connected.
      case MSG_START_OPEN: 
        opencollection();
      }
    }
  };
  
  /**
   * Asks ActionDispatcher to connect to the device; success posts 13 to rerun opencollection,
   * failure posts 12 for the retry alert, and progress and cancel notifications do nothing.
   */
  private void connectDev()
  {
    SessionManager.getInstance().getString("deviceAddress");
    
    ActionDispatcher.getInstance((MPOSCordovaActivity)cordova, null).connect(new PluginProcessCallback()
    {
      public void onSuccess(Map<String, Object> data) {
        mHandler.sendEmptyMessage(13);
      }
      
      public void onError(int requestId, String error)
      {
        mHandler.sendEmptyMessage(12);
      }
      
      public void notifyProcess(String process) {}
      
      public void onCancel() {}
    });
  }
  
  /**
   * Turns a limit amount into display text: the text "-0.01" marks no limit and gives "不限制", and
   * any other value gets "元" appended, so "500" gives "500元" and null gives "null元".
   */
  private static String createString(String num)
  {
    if ("-0.01".equalsIgnoreCase(num)) {
      return "" + "不限制";
    }
    return num + "元";
  }
  
  /**
   * Third device step: the device shows the confirmation prompt and encrypts cardNo. On success it
   * keeps the sequence as randomNo and the payload as encryptData, then posts 1 so the request is
   * sent; errors go to showError.
   */
  private void encryptCardNo()
  {
    MposController.getInstance((MPOSCordovaActivity)cordova).encryptUser("确认开通收款？", cardNo, new TradeListener()
    {
      public void onEncryptUserSucc(SequencedResponse response) {
        randomNo = response.getSequence();
        encryptData = response.getPayload();
        mHandler.sendEmptyMessage(1);
      }
      
      public void onError(int reqId, String error) {
        showError(reqId, error);
      }
    });
  }
  
  /**
   * Builds HTML with three limit sections (single card, single day, single month), each listing
   * debit then credit through createString. Parameter order differs from display order: for
   * ("1000", "-0.01", ...) the first section shows debit 不限制 before credit 1000元.
   */
  public static String generateLmtInfo(String singleTxnCardCpct, String singleTxnDeCardCpct, String daySngDeCardLmt, String daySngCrCardLmt, String dayTtlDeCardCpct, String dayTtlCrCardCpct)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("商户单张转出卡限额<br>");
    sb.append("<font color=\"#9d9d9d\">").append("借记卡:" + createString(singleTxnDeCardCpct)).append("<br>").append("贷记卡:" + createString(singleTxnCardCpct)).append("<br>").append("<br>").append("</font>");
    sb.append("商户单日转出卡限额<br>").append("<font color=\"#9d9d9d\">").append("借记卡:" + createString(daySngDeCardLmt)).append("<br>").append("贷记卡:" + createString(daySngCrCardLmt)).append("<br>").append("<br>").append("</font>");
    sb.append("商户单月转出卡限额<br>").append("<font color=\"#9d9d9d\">").append("借记卡:" + createString(dayTtlDeCardCpct)).append("<br>").append("贷记卡:" + createString(dayTtlCrCardCpct)).append("</font>");
    return sb.toString();
  }
  
  /**
   * Sends the trade summary query with request id 26 and ignores args. Success resolves with
   * {"userCount": array}, and a response without that key gets an error; the value is cast to
   * JSONArray.
   */
  private void getKLine(JSONArray args, final CallbackContext callbackContext)
  {
    NetworkRequest networkRequest = MposApi.getInstance().queryTradeSummary().setRequestId(26);
    ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
    {
      public void codeSuccessRsp(int requestId, Map<String, Object> params)
      {
        if (params.containsKey("userCount"))
        {
          try
          {
            JSONArray userCount = (JSONArray)params.get("userCount");
            
            JSONObject retObj = new JSONObject();
            retObj.put("userCount", userCount);
            callbackContext.success(retObj);
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        } else
          callbackContext.error("未找到 userCount");
        return;
      }
    });
    SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
  }
  
  /**
   * Second device step: reads the device clock, stores it in tradeTime and posts 2 so encryption
   * starts on the handler thread.
   */
  private void getTime()
  {
    MposController.getInstance((MPOSCordovaActivity)cordova).getTime(new TradeListener() {
      public void onError(int reqId, String error) {
        showError(reqId, error);
      }
      
      public void onGetTimeSuc(String time)
      {
        tradeTime = time;
        mHandler.sendEmptyMessage(2);
      }
    });
  }
  
  /**
   * Needs at least one argument, parsed into phone and smsType; an empty array and an unparsable
   * one get distinct errors.
   */
  private void getSMS(JSONArray args, final CallbackContext callbackContext)
  {
    if (args.length() <= 0) {
      callbackContext.error("Missing arguments when calling 'getSMS' action.");
      return;
    }
    
    Map<String, String> paramsMap = QueryParser.parseParams(args);
    if (paramsMap != null) {
      String phone = (String)paramsMap.get("phone");
      String smsType = (String)paramsMap.get("smsType");
      // Kept in the shared MPOSCordovaData so later steps can read which SMS type was requested.
      MPOSCordovaData.SMSType = smsType;
      // Type "4" uses the logged-in session user as user id, and any other type uses the phone
      // number; smsType must be present because it is dereferenced here.
      String userId = smsType.equals("4") ? SessionManager.getInstance().getUserId() : phone;
      
      NetworkRequest networkRequest = MposApi.getInstance().sendVerifyCode(userId, phone, smsType).setRequestId(1003);
      
      ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
      {
        public void codeSuccessRsp(int requestId, Map<String, Object> params)
        {
          ((MPOSCordovaActivity)cordova).toast(TransactionUtils.isSuccess(params) ? UiMessages.SMS_SEND_SUCCESS : UiMessages.SMS_SEND_FAILURE);
          // Resolves with the response msg text after the toast, and the toast picks its text from
          // TransactionUtils.isSuccess.
          callbackContext.success(params.get("msg").toString());
        }
      });
      SessionManager.getInstance().sendRequest(networkRequest, apiRequest);

    }
    else
    {
      callbackContext.error("Invalid parameters for 'getSMS' action");
    }
  }
  
  /**
   * Queries the user list with request id 1015 and ignores args. Success resolves with a
   * one-element array whose object carries InsNm and renames ServInfo to ServiceInfo.
   */
  private void getServiceInfo(JSONArray args, final CallbackContext callbaceContext)
  {
    NetworkRequest networkRequest = MposApi.getInstance().queryUserList().setRequestId(1015);
    ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbaceContext)
    {
      public void codeSuccessRsp(int requestId, Map<String, Object> params)
      {
        try {
          JSONObject obj = new JSONObject();
          obj.put("InsNm", params.get("InsNm").toString());
          obj.put("ServiceInfo", params.get("ServInfo").toString());
          
          JSONArray arr = new JSONArray();
          arr.put(obj);
          
          callbaceContext.success(arr);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
  }
  
  /**
   * First step of opening. Form fields are copied into instance fields, then opencollection starts
   * the device steps. The card number arrives under key acctNmNo and is kept raw in cardNo,
   * because only its device-encrypted form is sent later.
   */
  private void openMerchant(JSONArray args, final CallbackContext callbackContext)
  {
    try
    {
      HashMap<String, String> paramsMap = (HashMap) QueryParser.parseParams(args);
      // Saved before the null check, so a failed parse returns silently with this callback already
      // stored.
      openMerchantCallbackContext = callbackContext;
      
      if (paramsMap == null) {
        return;
      }
      
      idCardPicP = ((String)paramsMap.get("idCardPicP"));
      idCardPicN = ((String)paramsMap.get("idCardPicN"));
      acctCardPc = StringUtils.encodeBitmap((Bitmap) null);
      mchntNm = ((String)paramsMap.get("mchntNm"));
      mchntAddr = ((String)paramsMap.get("mchntAddr"));
      corpName = ((String)paramsMap.get("corpName"));
      corpIDCard = ((String)paramsMap.get("corpIDCard"));
      cardNo = ((String)paramsMap.get("acctNmNo"));
      acctName = ((String)paramsMap.get("acctName"));
      ktStatus = ((String)paramsMap.get("ktStatus"));
      acctType = ((String)paramsMap.get("acctType"));
      // acctType must be present, since it is dereferenced; bank number and name are read only for
      // type "2".
      isPersonalType = acctType.equals("2");
      if (isPersonalType) {
        AcctBnkNo = ((String)paramsMap.get("AcctBnkNo"));
        AcctBnkNm = ((String)paramsMap.get("AcctBnkNm"));
      }
      
      opencollection();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Entry point for the device steps, also rerun after a successful connection. When connected it
   * shows a dialog asking for confirmation on the device and calls getTime; otherwise it calls
   * connectDev.
   */
  private void opencollection()
  {
    MposController.getInstance((MPOSCordovaActivity)cordova);
    if (MposController.isBluetoothConnected())
    {
      ((MPOSCordovaActivity)cordova).showProgressDialog("请在mPOS设备上确认");
      getTime();
    } else {
      connectDev();
    }
  }
  
  /**
   * Queries business type "00" with request id 1007 and a custom timeout, ignoring args. Success
   * copies every response entry into a JSON object, and a key whose put fails is left out.
   */
  private void queryMcntInfo(JSONArray args, final CallbackContext callbackContext)
  {
    NetworkRequest networkRequest = MposApi.getInstance().queryBusinessType("00").setRequestId(1007).setTimeout();
    ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
    {
      public void codeSuccessRsp(int requestId, Map<String, Object> params)
      {
        Logger.log("UPServicePlugin", "req4mcntInfo:codeSuccessRsp");
        
        Iterator<String> iter = params.keySet().iterator();
        JSONObject retObj = new JSONObject();
        while (iter.hasNext()) {
          String key = (String)iter.next();
          try {
            retObj.put(key, params.get(key));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        callbackContext.success(retObj);
      }
    });
    SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
  }
  
  /**
   * Needs at least one argument, parsed into banktp and keyWord, which go to the bank list query
   * with request id 1004.
   */
  private void searchBankBranch(JSONArray args, final CallbackContext callbackContext)
  {
    if (args.length() <= 0) {
      callbackContext.error("Missing arguments when calling 'searchBankBranch' action.");
      return;
    }
    
    Map<String, String> paramsMap = QueryParser.parseParams(args);
    if (paramsMap != null) {
      String bankType = (String)paramsMap.get("banktp");
      String keyWord = (String)paramsMap.get("keyWord");
      
      NetworkRequest networkRequest = MposApi.getInstance().queryBankList(bankType, keyWord).setRequestId(1004);
      ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
      {
        public void codeSuccessRsp(int requestId, Map<String, Object> params)
        {
          if (params.containsKey("bankList"))
          {
            try {
              Object bankListObj = params.get("bankList");
              // A null bankList returns early, and a value of any class other than JSONArray falls
              // through; in both cases this handler sends nothing to the callback.
              if (bankListObj == null) return;
              if (bankListObj.getClass().equals(JSONArray.class))
              {
                JSONArray bankList = (JSONArray)bankListObj;
                JSONObject retObj = new JSONObject();
                retObj.put("bankList", bankList);
                callbackContext.success(retObj);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else
            callbackContext.error("未找到 bankList");
          return;
        }
      });
      SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
    }
    else
    {
      callbackContext.error("Invalid parameters for 'searchBankBranch' action");
    }
  }
  
  /**
   * Final step of opening. It combines the form fields with the device time, the random sequence
   * and the encrypted card number, then sends them as a merchant update with request id 27 and
   * answers through openMerchantCallbackContext.
   */
  private void sendopenMerchantRequest()
  {
    String posid = SessionManager.getInstance().getString("posSn");
    acctCardPc = StringUtils.encodeBitmap((Bitmap) null);
    
    // LinkedHashMap keeps the fields in insertion order when iterated.
    final LinkedHashMap<String, String> map = new LinkedHashMap();
    map.put("posSn", posid);
    map.put("tradeTime", tradeTime);
    map.put("mchntNm", mchntNm);
    map.put("mchntAddr", mchntAddr);
    map.put("corpName", corpName);
    map.put("corpIDCard", corpIDCard);
    map.put("acctName", acctName);
    map.put("MACrandCd", randomNo);
    map.put("acctNmNo", encryptData);
    
    map.put("acctType", acctType);
    map.put("idCardPicP", idCardPicP);
    map.put("idCardPicN", idCardPicN);
    map.put("acctCardPc", acctCardPc);
    // Bank number and name are added only for type "2" accounts, matching what openMerchant read.
    if (isPersonalType) {
      map.put("AcctBnkNo", AcctBnkNo);
    }
    if (isPersonalType) {
      map.put("AcctBnkNm", AcctBnkNm);
    }
    map.put("ktStatus", ktStatus);
    
    // The request is sent from a new thread, away from the handler thread that called this method.
    new Thread()
    {
      public void run()
      {
        NetworkRequest networkRequest = MposApi.getInstance().updateMerchant(map).setRequestId(27);
        ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(UPServicePlugin.this, openMerchantCallbackContext)
        {
          public void codeSuccessRsp(int requestId, Map<String, Object> params)
          {
            ((MPOSCordovaActivity)cordova).dismissDialog();
            try
            {
              // Records the outcome under id 27; a failure here is only printed and does not stop
              // the session updates below.
              collectData(27, "Success", null);
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (params.containsKey("UsrBussBmp")) {
              String UsrBussBmp = (String)params.get("UsrBussBmp");
              SessionManager.getInstance().put("UsrBussBmp", UsrBussBmp);
              // The bitmap is stored as is, and any value other than the all-zero string sets the
              // check flag.
              SessionManager.getInstance().setCheckFlag(!UsrBussBmp.equals("00000000000000000000"));
            }
            if (params.get("RealPayFee") != null) {
              // Fees and the maximum amount are stored after formatting, so later readers of the
              // session get the formatted form; absent keys leave old values untouched.
              SessionManager.getInstance().put("RealPayFee", StringUtils.formatFee((String)params.get("RealPayFee")));
            }
            
            if (params.get("PrepaidFee") != null) {
              SessionManager.getInstance().put("PrepaidFee", StringUtils.formatFee((String)params.get("PrepaidFee")));
            }
            
            if (params.get("fmrMaxAt") != null) {
              SessionManager.getInstance().put("fmrMaxAt", StringUtils.formatMaxAmount((String)params.get("fmrMaxAt")));
            }
            
            // Type "2" accounts get every response entry as JSON, and other types are resolved
            // with no payload.
            if (isPersonalType) {
              Iterator<String> iter = params.keySet().iterator();
              JSONObject retObj = new JSONObject();
              while (iter.hasNext()) {
                String key = (String)iter.next();
                try {
                  retObj.put(key, params.get(key));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
              openMerchantCallbackContext.success(retObj);
            } else {
              openMerchantCallbackContext.success();
            }
          }
        });
        SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
      }
    }.start();
  }
  
  /**
   * Packs reqId and the message into a Bundle under errId and errMsg, then posts MESSAGE_ERROR so
   * device callbacks can show the error from the handler thread; the handler reads only errMsg.
   */
  private void showError(int reqId, String error)
  {
    Message msg = Message.obtain();
    msg.what = 1008;
    Bundle bundle = new Bundle();
    bundle.putInt("errId", reqId);
    bundle.putString("errMsg", error);
    msg.setData(bundle);
    mHandler.sendMessage(msg);
  }
  
  /**
   * Unlike getSMS it has no argument-length check, so an empty or unparsable argument array gets
   * the invalid-parameters error.
   */
  private void systemMessage(JSONArray args, final CallbackContext callbackContext)
  {
    Map<String, String> paramsMap = QueryParser.parseParams(args);
    if (paramsMap == null) {
      callbackContext.error("Invalid parameters for 'systemMessage' action");
      return;
    }
    
    // The default upper bound is the end of today, the current date followed by " 24:00:00"; a
    // transDtTm argument replaces it.
    String defaultTransDtTm = StringUtils.getCurrentDate() + " 24:00:00";
    String transDtTm = defaultTransDtTm;
    
    if (paramsMap.containsKey("transDtTm")) {
      transDtTm = (String)paramsMap.get("transDtTm");
    }
    
    // Uses list type "10" and request id 1004, the same id used by searchBankBranch and verifySMS.
    NetworkRequest networkRequest = MposApi.getInstance().queryTermList("10", transDtTm).setRequestId(1004);
    ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
    {
      public void codeSuccessRsp(int requestId, Map<String, Object> params)
      {
        if (params.containsKey("msgList"))
        {
          try {
            Object msgListObj = params.get("msgList");
            JSONArray msgList;
            // A null or non-array msgList becomes an empty array, so the caller always gets an
            // array when the key exists; totalCount is copied only when present.
            if ((msgListObj == null) || (!msgListObj.getClass().equals(JSONArray.class))) {
              msgList = new JSONArray();
            } else
              msgList = (JSONArray)msgListObj;
            JSONObject retObj = new JSONObject();
            retObj.put("msgList", msgList);
            if (params.containsKey("totalCount")) { retObj.put("totalCount", params.get("totalCount"));
            }
            callbackContext.success(retObj);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        else {
          callbackContext.error("未找到 msgList");
        }
      }
    });
    SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
  }
  
  /**
   * Sends the parsed arguments unchanged as a merchant update with request id 1008. Success
   * dismisses the dialog and shows "提交成功", and confirming that dialog opens MainActivity.
   */
  private void upgradeMerchantLevel(JSONArray args, final CallbackContext callbackContext)
  {
    HashMap<String, String> paramsMap = (HashMap) QueryParser.parseParams(args);
    NetworkRequest networkRequest = MposApi.getInstance().updateMerchant(paramsMap).setRequestId(1008);
    ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
    {
      public void codeSuccessRsp(int requestId, Map<String, Object> params)
      {
        ((MPOSCordovaActivity)cordova).dismissDialog();
        ((MPOSCordovaActivity)cordova).showInfoDialog("提交成功", new View.OnClickListener()
        {
          public void onClick(View v) {
            ((MPOSCordovaActivity)cordova).dismissDialog();
            Intent intent = new Intent((MPOSCordovaActivity)cordova, MainActivity.class);
            // The flags value is the literal passed to addFlags; MainActivity starts with it when
            // the dialog is confirmed.
            intent.addFlags(268468224);
            ((MPOSCordovaActivity)cordova).startActivity(intent);
          }
        });
      }
    });
    SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
  }
  
  /**
   * Needs phone, smsType and smsCode, plus three merchant fields that are only stored. Success
   * resolves with no payload.
   */
  private void verifySMS(JSONArray args, final CallbackContext callbackContext)
  {
    if (args.length() <= 0) {
      callbackContext.error("Missing arguments when calling 'verifySMS' action.");
      return;
    }
    
    Map<String, String> paramsMap = QueryParser.parseParams(args);
    if (paramsMap != null) {
      String phone = (String)paramsMap.get("phone");
      String smsType = (String)paramsMap.get("smsType");
      String smsCode = (String)paramsMap.get("smsCode");
      // These values go into the shared MPOSCordovaData before the request is sent, so they are
      // set even when verification fails.
      MPOSCordovaData.phone = phone;
      MPOSCordovaData.SMSCode = smsCode;
      MPOSCordovaData.SMSType = smsType;
      MPOSCordovaData.hasMchntCd = ((String)paramsMap.get("hasMchntCd"));
      MPOSCordovaData.rMchntCode = ((String)paramsMap.get("rMchntCode"));
      MPOSCordovaData.rCoIDCard = ((String)paramsMap.get("rCoIDCard"));
      // The phone number is passed as both the first and second argument, as getSMS does for every
      // type other than "4".
      NetworkRequest networkRequest = MposApi.getInstance().checkPhoneCode(phone, phone, smsType, smsCode).setRequestId(1004);
      ApiRequest apiRequest = new ApiRequest(networkRequest.getRequestId(), new MPOSCordovaPluginHTTPCallback(this, callbackContext)
      {
        public void codeSuccessRsp(int requestId, Map<String, Object> params)
        {
          callbackContext.success();
        }
      });
      SessionManager.getInstance().sendRequest(networkRequest, apiRequest);
    }
    else
    {
      callbackContext.error("Invalid parameters for 'verifySMS' action");
    }
  }
  
  /**
   * Dispatches by action name and returns true for the nine known actions, false otherwise, which
   * Cordova treats as an invalid action. True means only that the action was dispatched; results
   * reach callbackContext asynchronously.
   */
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
    throws JSONException
  {
    // Action names differ from method names in places, for example getSmsCode runs getSMS and
    // merchantInfo runs queryMcntInfo.
    if (action.equals("getSmsCode")) {
      getSMS(args, callbackContext);
    } else if (action.equals("verifySmsCode")) {
      verifySMS(args, callbackContext);
    } else if (action.equals("systemMessage")) {
      systemMessage(args, callbackContext);
    } else if (action.equals("getKLine")) {
      getKLine(args, callbackContext);
    } else if (action.equals("searchBankBranch")) {
      searchBankBranch(args, callbackContext);
    } else if (action.equals("openMerchant")) {
      openMerchant(args, callbackContext);
    } else if (action.equals("upgradeMerchantLevel")) {
      upgradeMerchantLevel(args, callbackContext);
    } else if (action.equals("merchantInfo")) {
      queryMcntInfo(args, callbackContext);
    } else if (action.equals("getServiceInfo")) {
      getServiceInfo(args, callbackContext);
    } else {
      return false;
    }
    return true;
  }
}
