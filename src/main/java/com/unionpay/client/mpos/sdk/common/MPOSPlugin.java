/*
 * Connects an app to a card terminal: it initializes the plugin and then starts balance, consume,
 * revocation, order status query, device selection and custom printing. One shared instance holds
 * the current context, a static device controller and a single progress dialog. Start methods
 * validate the order id and amount first and report failures to a ResultCallback as a
 * two-character code with a message. Valid requests either open a widget view through
 * BaseViewManager, with the callback registered for that view, or go to the device controller and
 * HttpEngine. Network replies pass through preProcessResponse, where an X5 code clears
 * isInitialized and is reported at once.
 */
package com.unionpay.client.mpos.sdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.DeviceView;
import com.unionpay.client.mpos.sdk.widget.SwipCardView;
import com.unionpay.client.mpos.sdk.widget.TradeResultView;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.TlvCodec;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.client.mpos.widget.MposDialog;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MPOSPlugin
{
  /**
   * Result codes given to ResultCallback; "00" is also the literal that startOrdQuery and
   * startPrintCustom compare against after device selection.
   */
  public static final String K_UMPOS_PLUGIN_FAILED = "01";
  public static final String K_UMPOS_PLUGIN_SUCCEED = "00";
  protected static final String V_BADAMOUNT = "金额应为最多两位小数的纯数字";
  protected static final String V_BEYONDMAXAMOUNT = "金额超过最大处理限制";
  protected static final String V_UMPOS_PLUGIN_FAILED = "连接设备失败";
  protected static final String V_UMPOS_PLUGIN_INIT_FAILED_MSG = "初始化失败，请重试";
  protected static final String V_UMPOS_PLUGIN_INIT_SUCCEED_MSG = "初始化成功";
  protected static final String V_UMPOS_PLUGIN_LINK_FAILED_MSG = "关联终端失败，请重试或联系收单机构";
  protected static final String V_UMPOS_PLUGIN_LINK_SUCCEED_MSG = "关联终端成功";
  protected static final String V_UMPOS_PLUGIN_NETWORK_ERROR_MSG = "网络错误，请确认网络连接状态";
  protected static final String V_UMPOS_PLUGIN_NETWORK_TIMEOUT_MSG = "网络超时，请确认网络连接状态";
  protected static final String V_UMPOS_PLUGIN_NOT_INIT_MSG = "终端尚未初始化";
  protected static final String V_UMPOS_PLUGIN_NOT_LINK_MSG = "尚未关联终端";
  protected static final String V_UMPOS_PLUGIN_SUCCEED = "连接mPOS成功";
  /**
   * Created only by the first getInstance(Context) call, with that first context; later calls do
   * not replace it.
   */
  private static MposController controller;
  private static MPOSPlugin instance;
  protected Context context;
  /**
   * The one tracked progress dialog; showProgressDialog replaces it and dismissDialog closes it.
   */
  private MposDialog mDialog;
  /**
   * Set true only when initialize gets a success response holding skey; cleared by every
   * initialize failure path and by an X5 response code.
   */
  protected boolean isInitialized = false;

  protected MPOSPlugin(Context context)
  {
    // The context is given to the shared Dimens, SessionManager, MposApi and PreferenceStore
    // before any request is built through them.
    this.context = context;
    Dimens.initDimens(this.context);
    SessionManager.getInstance().init(context);
    MposApi.getInstance().init(context);
    PreferenceStore.getInstance().init(this.context);
  }

  public static MPOSPlugin getInstance()
  {
    // Null until getInstance(Context) has run at least once.
    return instance;
  }

  public static MPOSPlugin getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new MPOSPlugin(context);
      controller = MposController.getInstance(context);
    }
    else
    {
      // Later calls only swap the context, so dialogs and views use the newest context while the
      // controller keeps the first one.
      instance.context = context;
    }
    return instance;
  }

  // True when the amount is not positive or lies above the upper limit
  private boolean isBeyondMaxAmount(String amount)
  {
    // Both bounds are compared as doubles against the formatAmount output, not against the
    // caller's original string.
    String formatted = StringUtils.formatAmount(amount);
    return (Double.parseDouble(formatted) <= Double.parseDouble("000000000000"))
        || (Double.parseDouble(formatted) > Double.parseDouble("999999999999"));
  }

  private boolean isNumberStr(String value)
  {
    return Pattern.compile("[0-9]*").matcher(value).matches();
  }

  // A response code of X5 resets the initialized state and is passed on to the callback
  private boolean isSessionInvalidate(int requestId, Map<String, Object> response, ResultCallback callback)
  {
    String code = (String)response.get("code");
    String message = (String)response.get("msg");
    boolean invalid = false;
    // The comparison ignores case, so x5 counts too; returning true makes preProcessResponse
    // return false.
    if ("X5".equalsIgnoreCase(code))
    {
      this.isInitialized = false;
      if (callback != null)
        callback.onResult(code, message);
      invalid = true;
    }
    return invalid;
  }

  private boolean isValidAmount(String amount)
  {
    // The integer part is a single 0 or digits not starting with 0, with an optional one or two
    // decimal places: 12.5 and 0.05 pass, while 012, .5 and 1.234 fail.
    return (amount != null) && (!amount.equals("")) && (Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,2})?$").matcher(amount).matches());
  }

  private boolean isValidTransOrdId(String orderId)
  {
    // Exactly 35 ASCII letters or digits; a 34- or 36-character id, or one containing a hyphen, is
    // rejected.
    return (orderId != null) && (!orderId.equals("")) && (Pattern.compile("^[A-Za-z0-9]{35}$").matcher(orderId).matches());
  }

  // Copies selected tags of the IC data TLV into the map
  private void prepareICData(Map<String, Object> data)
  {
    // A map without IcDa is left untouched, including its card sequence number.
    if ((data == null) || (!data.containsKey("IcDa")))
      return;
    try
    {
      String icData = (String)data.get("IcDa");
      String cardSeq = (String)data.get("ICCdSeq");
      // The card sequence number is copied under tag 5F34 before parsing, so it stays even if the
      // TLV parse below fails.
      if (!TextUtils.isEmpty(cardSeq))
        data.put("5F34", cardSeq);
      if (icData != null)
      {
        Map tags = TlvCodec.parseHexTlv(icData);
        if (tags != null)
        {
          // Each listed tag is put whether or not the TLV held it, so a missing tag becomes a null
          // value in the map.
          data.put("9F06", tags.get("9F06"));
          data.put("9F26", tags.get("9F26"));
          data.put("9B", tags.get("9B"));
          data.put("50", tags.get("50"));
          data.put("9F36", tags.get("9F36"));
          data.put("9F37", tags.get("9F37"));
          data.put("95", tags.get("95"));
          data.put("9F10", tags.get("9F10"));
          data.put("82", tags.get("82"));
        }
      }
    }
    catch (Exception e)
    {
      // Any parse or cast failure is printed and swallowed; entries already put stay in the map.
      e.printStackTrace();
    }
  }

  private void sendPluginQuery(String orderId, String amount, String type, ResultCallback callback)
  {
    // The device time is fetched first; the query request is built only inside onGetTimeSuc, which
    // passes that time along.
    controller.getTime(new TradeListener()
    {
      @Override
      public final void onError(int code, String message)
      {
        if (callback != null)
          callback.onResult("" + code, message);
      }

      @Override
      public final void onGetTimeSuc(String time)
      {
        TransactionUtils.TransactionType transactionType;
        // Only Sale and Void are accepted, case-sensitively; any other type ends here with code 08
        // and no network request.
        if ("Sale".equals(type))
        {
          transactionType = TransactionUtils.TransactionType.GATHERING;
        }
        else
        {
          if (!"Void".equals(type))
          {
            if (callback != null)
              callback.onResult("08", "查询类型不支持");
            return;
          }
          transactionType = TransactionUtils.TransactionType.REVOCATION;
        }
        String posSn = SessionManager.getInstance().getString("posSn");
        MPOSPlugin.this.showProgressDialog("正在查询结果");
        // Request id 6 is set on the request and also given to ApiRequest along with the callbacks
        // below.
        NetworkRequest request = MposApi.getInstance().queryTradeStatus(TransactionUtils.getCategoryCode(transactionType), posSn, time, orderId, amount, type).setRequestId(6);
        HttpEngine.getInstance(MPOSPlugin.this.context).sendRequest(request, new ApiRequest(6, new ApiCallbacks()
        {
          @Override
          public final void codeErrorRsp(int requestId, Map<String, Object> response)
          {
            MPOSPlugin.this.dismissDialog();
            if (callback != null)
            {
              ResultCallback resultCallback = callback;
              String code = (String)response.get("code");
              String message = (String)response.get("msg");
              TransactionUtils.filterFields(TransactionUtils.toStringMap(response));
              resultCallback.onResult(code, message);
            }
          }

          @Override
          public final void codeSuccessRsp(int requestId, Map<String, Object> response)
          {
            MPOSPlugin.this.dismissDialog();
            Map<String, Object> params = new HashMap<>();
            // The response map itself is stored, so the IC tags that prepareICData adds afterwards
            // are also visible to TradeResultView.
            params.put("PARAM_SHOWINFO", response);
            if ("Sale".equals(type))
              params.put("type", TransactionUtils.TransactionType.GATHERING);
            else if ("Void".equals(type))
              params.put("type", TransactionUtils.TransactionType.REVOCATION);
            MPOSPlugin.this.prepareICData(response);
            // When showSign is "1" the callback gets 00 at once and TradeResultView is not opened;
            // otherwise the view is shown and the callback is registered for it.
            if ((response.get("showSign") != null) && (response.get("showSign").equals("1")))
            {
              Map<String, String> result = new HashMap<>();
              for (String key : response.keySet())
                result.put(key, (String)response.get(key));
              if (callback != null)
              {
                ResultCallback resultCallback = callback;
                TransactionUtils.filterFields(result);
                resultCallback.onResult(MPOSPlugin.K_UMPOS_PLUGIN_SUCCEED, "成功");
              }
            }
            else
            {
              BaseViewManager.getInstance().setPluginViewFinishCallback(TradeResultView.class.getName(), callback);
              BaseViewManager.getInstance(MPOSPlugin.this.context).addView(null, TradeResultView.class, -1, params);
            }
          }

          @Override
          public final void httpErrorHappened(int requestId, VolleyError error)
          {
            MPOSPlugin.this.dismissDialog();
            if (callback != null)
              callback.onResult("14", "网络错误，请确认网络连接状态");
          }

          @Override
          public final boolean preProcessResponse(int requestId, Map<String, Object> response)
          {
            MPOSPlugin.this.dismissDialog();
            // The dialog is closed before the X5 check, so it does not stay open when the session
            // is rejected.
            return !MPOSPlugin.this.isSessionInvalidate(requestId, response, callback);
          }

          @Override
          public final void timeoutResponse(int requestId)
          {
            MPOSPlugin.this.dismissDialog();
            if (callback != null)
              callback.onResult("15", "网络超时，请确认网络连接状态");
          }
        }));
      }
    });
  }

  private void toast(Context context, String message)
  {
    // Duration 0 is Toast.LENGTH_SHORT; a null context shows nothing.
    if (context != null)
      Toast.makeText(context, message, 0).show();
  }

  protected TradeIcData constructFromMap(Map<String, String> data)
  {
    TradeIcData tradeData;
    // A null map gives a null result rather than an empty TradeIcData.
    if (data == null)
    {
      tradeData = null;
    }
    else
    {
      tradeData = new TradeIcData();
      tradeData.setTransCode(data.get("tradeTime"));
      String cardType = data.get("CardType");
      // CardType is parsed only when non-empty; a non-numeric value throws NumberFormatException
      // out of this method.
      if (!TextUtils.isEmpty(cardType))
        tradeData.setCardTypeCode(Integer.parseInt(cardType));
      tradeData.setIcData(data.get("IcDa"));
      tradeData.setIcCdSeq(data.get("ICCdSeq"));
      tradeData.setTransCurrency(data.get("MACrandCd"));
      tradeData.setIcExpiry(data.get("amtTrack"));
      tradeData.setIcEncryptedData(data.get("55keyTag"));
      tradeData.setTransDate(data.get("MAC"));
      tradeData.setIcRefNo(data.get("AmtEnc"));
      tradeData.setIcAuthCode(data.get("KeyMAC"));
    }
    return tradeData;
  }

  protected Map<String, Object> constructParam(TransactionUtils.TransactionType transactionType, String amount)
  {
    Map<String, Object> params = new HashMap<>();
    // Views read the transaction type under type and the amount under amount.
    params.put("type", transactionType);
    params.put("amount", amount);
    return params;
  }

  protected Map<String, Object> constructParam(TransactionUtils.TransactionType transactionType, String amount, String credenNo, String holderName, String payUse)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("type", transactionType);
    params.put("amount", amount);
    params.put("credenNo", credenNo);
    params.put("holderName", holderName);
    // The key PayUse starts with a capital letter, unlike the other keys in this map.
    params.put("PayUse", payUse);
    return params;
  }

  public final void dismissDialog()
  {
    // Does nothing when no dialog exists or it is already hidden.
    if ((this.mDialog != null) && (this.mDialog.isShowing()))
      this.mDialog.dismiss();
  }

  public void initialize(String packageName, String packageSignature, String merchantCode, ResultCallback callback)
  {
    // Arguments are checked in order and only the first missing one is reported: package name 12,
    // signature 13, merchant code 02.
    if (StringUtils.isEmpty(packageName))
    {
      if (callback != null)
        callback.onResult("12", "无法获取包名");
    }
    else if (StringUtils.isEmpty(packageSignature))
    {
      if (callback != null)
        callback.onResult("13", "无法获取包签名");
    }
    else if (StringUtils.isEmpty(merchantCode))
    {
      if (callback != null)
        callback.onResult("02", "商户唯一码不能为空");
    }
    else
    {
      // The app type is stored in the session before the init request is built and sent through
      // SessionManager.
      SessionManager.getInstance().put("appType", "C");
      NetworkRequest request = MposApi.getInstance().initPackage(packageName, packageSignature, merchantCode, "05").setRequestId(3004);
      SessionManager.getInstance().sendRequest(request, new ApiRequest(request.getRequestId(), new ApiCallbacks()
      {
        @Override
        public final void codeErrorRsp(int requestId, Map<String, Object> response)
        {
          MPOSPlugin.this.isInitialized = false;
          if (callback != null)
          {
            ResultCallback resultCallback = callback;
            String code = (String)response.get("code");
            String message = (String)response.get("msg");
            TransactionUtils.filterFields(TransactionUtils.toStringMap(response));
            resultCallback.onResult(code, message);
          }
        }

        @Override
        public final void codeSuccessRsp(int requestId, Map<String, Object> response)
        {
          // Success needs skey in the response, not only a success code; without it the result is
          // code 03.
          if (response.containsKey("skey"))
          {
            String encryptedKey = response.get("skey").toString();
            // The received skey is decrypted with the current XDesUtils key and then installed as
            // the new key for later XDesUtils calls.
            XDesUtils.getInstance().setKey(XDesUtils.getInstance().decrypt(encryptedKey));
            // Analytics are turned on only when probeIn is exactly the string "1"; any other
            // value, or its absence, turns them off.
            if ((response.containsKey("probeIn")) && ("1".equals(response.get("probeIn"))))
              AnalyticsHelper.setEnabled(true);
            else
              AnalyticsHelper.setEnabled(false);
            MPOSPlugin.this.isInitialized = true;
            if (callback != null)
              callback.onResult(MPOSPlugin.K_UMPOS_PLUGIN_SUCCEED, "初始化成功");
          }
          else
          {
            MPOSPlugin.this.isInitialized = false;
            if (callback != null)
              callback.onResult("03", "初始化失败，请重试");
          }
        }

        @Override
        public final void httpErrorHappened(int requestId, VolleyError error)
        {
          MPOSPlugin.this.isInitialized = false;
          // Code 14 is used for HTTP errors and 15 for timeouts, both here and in the order query.
          if (callback != null)
            callback.onResult("14", "网络错误，请确认网络连接状态");
        }

        @Override
        public final boolean preProcessResponse(int requestId, Map<String, Object> response)
        {
          return !MPOSPlugin.this.isSessionInvalidate(requestId, response, callback);
        }

        @Override
        public final void timeoutResponse(int requestId)
        {
          MPOSPlugin.this.isInitialized = false;
          if (callback != null)
            callback.onResult("15", "网络超时，请确认网络连接状态");
        }
      }));
    }
  }

  public final void showProgressDialog(String message)
  {
    // Any earlier dialog is closed first so only one is tracked; a null or empty message just
    // closes it.
    dismissDialog();
    if (!TextUtils.isEmpty(message))
    {
      this.mDialog = new MposDialog(this.context, 0, message, null);
      this.mDialog.show();
    }
  }

  public void startBalance(ResultCallback callback)
  {
    if (validateStart(callback))
    {
      // Balance takes no amount from the caller; the fixed value FFFFFFFFFFFF is passed in the
      // amount slot.
      Map<String, Object> params = constructParam(TransactionUtils.TransactionType.BALANCE, "FFFFFFFFFFFF");
      // The callback is registered under the view's class name before the view is added.
      BaseViewManager.getInstance().setPluginViewFinishCallback(SwipCardView.class.getName(), callback);
      BaseViewManager.getInstance(this.context).addView(null, SwipCardView.class, -1, params);
    }
  }

  public void startConsume(String amount, String orderId, ResultCallback callback)
  {
    // Unlike startRevocation, the start gate runs before the order id and amount checks.
    if (!validateStart(callback))
      return;
    if (!isValidTransOrdId(orderId))
    {
      if (callback != null)
        callback.onResult("05", "订单号非法或为空");
    }
    else if (!isValidAmount(amount))
    {
      if (callback != null)
        callback.onResult("06", "金额应为最多两位小数的纯数字");
    }
    else if (isBeyondMaxAmount(amount))
    {
      if (callback != null)
        callback.onResult("06", "金额超过最大处理限制");
    }
    else
    {
      String formatted = StringUtils.formatAmount(amount);
      Map<String, Object> params = constructParam(TransactionUtils.TransactionType.GATHERING, formatted);
      if (orderId != null)
        params.put("transOrdId", orderId);
      BaseViewManager.getInstance().setPluginViewFinishCallback(SwipCardView.class.getName(), callback);
      BaseViewManager.getInstance(this.context).addView(null, SwipCardView.class, -1, params);
    }
  }

  public void startDevChoose(ResultCallback callback)
  {
    if (validateStart(callback))
    {
      // This registration passes viewFinish timing, unlike the trade views, which use the
      // two-argument form.
      BaseViewManager.getInstance().setPluginViewFinishCallback(DeviceView.class.getName(), callback, BaseViewManager.ViewCallbackTime.viewFinish);
      BaseViewManager.getInstance(this.context).addView(null, DeviceView.class, -1, null);
    }
  }

  public void startOrdQuery(String orderId, String amount, String type, ResultCallback callback)
  {
    // Queries apply no start gate; valid arguments and a connected device are the only
    // requirements.
    if (!isValidTransOrdId(orderId))
    {
      if (callback != null)
        callback.onResult("05", "订单号非法或为空");
    }
    else if (!isValidAmount(amount))
    {
      if (callback != null)
        callback.onResult("06", "金额应为最多两位小数的纯数字");
    }
    else if (isBeyondMaxAmount(amount))
    {
      if (callback != null)
        callback.onResult("06", "金额超过最大处理限制");
    }
    else if (!MposController.isBluetoothConnected())
    {
      // Without a Bluetooth connection the device chooser runs first, and the query proceeds only
      // when it reports 00; any other code goes to the caller unchanged.
      startDevChoose(new ResultCallback()
      {
        @Override
        public final void onResult(String code, String message)
        {
          if ("00".equals(code))
            MPOSPlugin.this.sendPluginQuery(orderId, StringUtils.formatAmount(amount), type, callback);
          else if (callback != null)
            callback.onResult(code, message);
        }
      });
    }
    else
    {
      // The amount is formatted here, so sendPluginQuery always receives formatAmount output.
      sendPluginQuery(orderId, StringUtils.formatAmount(amount), type, callback);
    }
  }

  public void startPrintCustom(String data, ResultCallback callback)
  {
    // Null or empty print data is rejected with code 09 before any device access.
    if ((data == null) || (data.equals("")))
    {
      if (callback != null)
        callback.onResult("09", "打印数据为空");
      return;
    }
    // One listener serves both print paths; device errors reach the caller as 99 with the device's
    // message.
    TradeListener printListener = new TradeListener()
    {
      @Override
      public final void onError(int code, String message)
      {
        MPOSPlugin.this.dismissDialog();
        if (callback != null)
          callback.onResult("99", message);
      }

      @Override
      public final void onPrintDataSuc()
      {
        MPOSPlugin.this.dismissDialog();
        if (callback != null)
          callback.onResult(MPOSPlugin.K_UMPOS_PLUGIN_SUCCEED, "打印成功");
      }
    };
    MposController.getInstance(this.context);
    // Printing goes straight to the device only when it is connected and has a printer; otherwise
    // the simple chooser runs first and the printer check repeats after it.
    if ((MposController.isBluetoothConnected()) && (MposController.getInstance(this.context).hasPrinter()))
    {
      showProgressDialog("调用打印机打印中,请稍候...");
      MposController.getInstance(this.context).printData(data, printListener);
    }
    else
    {
      startSimpleDevChoose(new ResultCallback()
      {
        @Override
        public final void onResult(String code, String message)
        {
          if ("00".equals(code))
          {
            if (!MposController.getInstance(MPOSPlugin.this.context).hasPrinter())
            {
              // A device chosen without a printer ends the call with code 11.
              if (callback != null)
                callback.onResult("11", "设备不支持打印");
            }
            else
            {
              MPOSPlugin.this.showProgressDialog("调用打印机打印中,请稍候...");
              MposController.getInstance(MPOSPlugin.this.context).printData(data, printListener);
            }
          }
          else if (callback != null)
          {
            callback.onResult(code, message);
          }
        }
      });
    }
  }

  public void startRevocation(String orderId, String amount, ResultCallback callback)
  {
    if (!isValidTransOrdId(orderId))
    {
      if (callback != null)
        callback.onResult("05", "订单号非法或为空");
    }
    else if (!isValidAmount(amount))
    {
      if (callback != null)
        callback.onResult("06", "金额应为最多两位小数的纯数字");
    }
    else if (isBeyondMaxAmount(amount))
    {
      if (callback != null)
        callback.onResult("06", "金额超过最大处理限制");
    }
    else if (validateStart(callback))
    {
      String formatted = StringUtils.formatAmount(amount);
      Map<String, Object> params = constructParam(TransactionUtils.TransactionType.REVOCATION, formatted);
      params.put("transOrdId", orderId);
      BaseViewManager.getInstance().setPluginViewFinishCallback(SwipCardView.class.getName(), callback);
      BaseViewManager.getInstance(this.context).addView(null, SwipCardView.class, -1, params);
    }
  }

  public void startSimpleDevChoose(ResultCallback callback)
  {
    // Skips validateStart and passes simpleConnect set to 1 to DeviceView, unlike startDevChoose,
    // which passes no parameters.
    Map<String, Object> params = new HashMap<>();
    params.put("simpleConnect", "1");
    BaseViewManager.getInstance().setPluginViewFinishCallback(DeviceView.class.getName(), callback, BaseViewManager.ViewCallbackTime.viewFinish);
    BaseViewManager.getInstance(this.context).addView(null, DeviceView.class, -1, params);
  }

  protected boolean validateStart(ResultCallback callback)
  {
    // Always true here, so every start method proceeds; a subclass can override it to stop them.
    return true;
  }
}
