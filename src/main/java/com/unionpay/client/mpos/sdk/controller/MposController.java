/*
 * Drives a card-payment terminal through one shared `MposCommand`, with a `CentermCommand`
 * fallback for devices that answer only the older protocol. `getInstance` stores the application
 * context before the constructor runs, because the constructor uses it. The constructor then
 * either binds a service (through `resolveService`) or falls back to a serial command set and
 * `BluetoothController`. Most public operations run one device command on a new thread and post
 * the outcome through `notifyResult` to `CallbackHandler`. The handler calls the matching
 * `TradeListener` method, and failures become error bundles in `notifyError`. `getMposVersion`
 * sets the protocol, printer and DF79 flags that `startTrade`, `hasPrinter` and the
 * `upgradeFirmware`/`processUpgradeBlock` state machine read later.
 */
package com.unionpay.client.mpos.sdk.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothManager;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController.StateListener;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController.SearchCallback;
import com.unionpay.client.mpos.sdk.bluetooth.ConnectionController;
import com.unionpay.client.mpos.sdk.command.BluetoothCommand;
import com.unionpay.client.mpos.sdk.command.CentermCommand;
import com.unionpay.client.mpos.sdk.command.MposCommand;
import com.unionpay.client.mpos.sdk.command.SerialCommand;
import com.unionpay.client.mpos.sdk.command.result.BitmapResponse;
import com.unionpay.client.mpos.sdk.command.result.DetailedResult;
import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.command.result.EmptyResult;
import com.unionpay.client.mpos.sdk.command.result.ExtendedResponse;
import com.unionpay.client.mpos.sdk.command.result.IcCardDetectResult;
import com.unionpay.client.mpos.sdk.command.result.KeyInfoResponse;
import com.unionpay.client.mpos.sdk.command.result.LengthPrefixedResult;
import com.unionpay.client.mpos.sdk.command.result.PlaceholderResult;
import com.unionpay.client.mpos.sdk.command.result.SequenceResult;
import com.unionpay.client.mpos.sdk.command.result.SequencedResponse;
import com.unionpay.client.mpos.sdk.command.result.StatusKeysResult;
import com.unionpay.client.mpos.sdk.command.result.TlvResult;
import com.unionpay.client.mpos.sdk.command.result.TransactionResponse;
import com.unionpay.client.mpos.sdk.device.TradeIcData;
import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public final class MposController
{
  /**
   * The single instance created lazily by `getInstance`; no locking is done around its creation.
   */
  private static MposController instance;
  /**
   * The command set every operation uses. It is static and is replaced by `BluetoothCommand` when
   * the bound service connects, or set to `SerialCommand` on the fallback path only if it is still
   * null.
   */
  static MposCommand command;
  /**
   * Created only on the constructor's unbound path. `getMposVersion` uses it when the main query
   * fails, and firmware upgrade uses it while `newProtocol` is false.
   */
  static CentermCommand fallbackCommand;
  private static Context appContext;
  /**
   * True after a successful `getMposVersion` through `command`, false after the heartbeat fallback
   * answered. Selects the upgrade command path and a block size of 1024 versus 1000.
   */
  boolean newProtocol = true;
  private boolean printerPresent = false;
  /**
   * Set to true only when the terminal's application version is 4 or more. `startTrade` forwards
   * the caller's flag only while this is set and passes false otherwise.
   */
  boolean df79Enabled = false;
  private boolean serviceBound = false;
  private final String logTag = "UPMPOSController";
  /**
   * Created with the no-argument `Handler` constructor, so it binds to the looper of the thread
   * that first calls `getInstance`. All listener callbacks run on that thread.
   */
  private CallbackHandler handler = new CallbackHandler();
  private static ConnectionController bluetooth;
  /**
   * Firmware upgrade state shared between `upgradeFirmware` and `processUpgradeBlock`: `offset` is
   * the byte position the device asked for next, and `step` is the phase (0 start, 1 blocks, 2
   * finish, 3 done).
   */
  int offset;
  int step;
  int blockSize = 1024;
  /**
   * `lastProgress` keeps percent reports rising only, and `aborted` stops the upgrade loop.
   * `running` makes a second upgrade request while one is active return without starting.
   */
  int lastProgress = 0;
  boolean aborted = false;
  boolean running = false;

  /**
   * Turns an implicit service intent into an explicit one. The copy gets its component only when
   * exactly one installed service matches; zero or several matches return null.
   */
  public static Intent resolveService(Context paramContext, Intent paramIntent)
  {
    Intent localObject = null;
    List localList = paramContext.getPackageManager().queryIntentServices(paramIntent, 0);
    if ((localList != null) && (localList.size() == 1))
    {
      ResolveInfo localResolveInfo = (ResolveInfo)localList.get(0);
      String str1 = localResolveInfo.serviceInfo.packageName;
      String str2 = localResolveInfo.serviceInfo.name;
      ComponentName localComponentName = new ComponentName(str1, str2);
      Intent localIntent = new Intent(paramIntent);
      localIntent.setComponent(localComponentName);
      localObject = localIntent;
    }
    return localObject;
  }

  /**
   * Expands a key given as 0, 8, 12, 16 or 20 bytes into a 16-byte key and a 4-byte tail; null
   * counts as length 0 and yields all-zero arrays. Eight bytes are written into both halves of the
   * key. For 12 bytes k0..k7 t0..t3 the key becomes k0..k7 k0..k7 and the tail t0..t3. Any other
   * length throws `MposException` with code 4.
   */
  private KeyBlock buildKeyBlock(byte[] paramArrayOfByte)
    throws Exception
  {
    KeyBlock result = new KeyBlock();
    result.key = new byte[16];
    result.tail = new byte[4];
    int length = paramArrayOfByte == null ? 0 : paramArrayOfByte.length;
    switch (length)
    {
    default:
      throw new MposException((byte)4, "参数错误");
    case 0:
      return result;
    case 16:
      System.arraycopy(paramArrayOfByte, 0, result.key, 0, 16);
      return result;
    case 8:
      System.arraycopy(paramArrayOfByte, 0, result.key, 0, 8);
      System.arraycopy(paramArrayOfByte, 0, result.key, 8, 8);
      return result;
    case 20:
      System.arraycopy(paramArrayOfByte, 0, result.key, 0, 16);
      System.arraycopy(paramArrayOfByte, 16, result.tail, 0, 4);
      return result;
    case 12:
      System.arraycopy(paramArrayOfByte, 0, result.key, 0, 8);
      System.arraycopy(paramArrayOfByte, 0, result.key, 8, 8);
      System.arraycopy(paramArrayOfByte, 8, result.tail, 0, 4);
      return result;
    }
  }

  public static MposController getInstance(Context paramContext)
  {
    // The context is stored on every call and before the null check, so the constructor below
    // always sees a non-null `appContext`.
    appContext = paramContext.getApplicationContext();
    if (instance == null)
      instance = new MposController();
    return instance;
  }

  public static void disconnectBluetooth()
  {
    if (bluetooth != null)
      bluetooth.stop();
  }

  public static void scanBluetooth(SearchCallback searchCallback)
  {
    // Uses the static `bluetooth` controller, which is assigned in the constructor's fallback path
    // or when the service connects. It is null before either has happened.
    bluetooth.startSearch(appContext, 12, searchCallback);
  }

  // One step of the firmware upgrade: 0 = start, 1 = send next block, 2 = finish
  private void processUpgradeBlock(byte[] fileData, boolean paramBoolean, TradeListener tradeListener)
    throws Exception
  {
    // Both command paths must return a `SequenceResult`; the cast below fails otherwise. The new
    // protocol passes the total file length with each request, and the fallback passes only phase,
    // offset and data.
    Object localObject = null;
    switch (step)
    {
    case 0:
      if (paramBoolean)
        localObject = command.buildAmountRequest((byte)1, fileData.length, 0L, null);
      else
        localObject = fallbackCommand.sendData((byte)1, 0L, null);
      break;
    case 1:
      // The offset comes from the device's previous reply, so any value outside 0..length aborts
      // with an exception rather than reading outside the file.
      if ((offset < 0) || (offset > fileData.length))
        throw new MposException((byte)0, "期望下一次接收的数据的偏移超过了升级包的长度");
      // The last block is shortened to the bytes that remain. Example: length 2500, block 1024,
      // offset 2048 gives a 452-byte slice.
      if (offset + blockSize > fileData.length)
      {
        byte[] arrayOfByte = new byte[fileData.length - offset];
        System.arraycopy(fileData, offset, arrayOfByte, 0, fileData.length - offset);
        if (paramBoolean)
          localObject = command.buildAmountRequest((byte)2, fileData.length, offset, arrayOfByte);
        else
          localObject = fallbackCommand.sendData((byte)2, offset, arrayOfByte);
      }
      else
      {
        byte[] data = new byte[blockSize];
        System.arraycopy(fileData, offset, data, 0, blockSize);
        if (paramBoolean)
          localObject = command.buildAmountRequest((byte)2, fileData.length, offset, data);
        else
          localObject = fallbackCommand.sendData((byte)2, offset, data);
      }
      break;
    case 2:
      if (paramBoolean)
        localObject = command.buildAmountRequest((byte)3, fileData.length, 0L, null);
      else
        localObject = fallbackCommand.sendData((byte)3, 0L, null);
      break;
    default:
      break;
    }
    // No reply counts as failure: a progress message with `suc` false is posted and `aborted` ends
    // the loop in `upgradeFirmware`.
    if (localObject == null)
    {
      int i = offset / fileData.length;
      Bundle localBundle1 = new Bundle();
      localBundle1.putBoolean("suc", false);
      localBundle1.putInt("pro", i);
      notifyResult(3, localBundle1, tradeListener);
      aborted = true;
    }
    else
    {
      // A reply is accepted only when its code is "00" and its status echoes the phase byte sent,
      // which is step + 1.
      int j = ((SequenceResult)localObject).getStatus();
      if ("00".equals(((SequenceResult)localObject).getCode()))
      {
        if (j != 1 + step)
        {
          int k = offset / fileData.length;
          Bundle localBundle2 = new Bundle();
          localBundle2.putBoolean("suc", false);
          localBundle2.putInt("pro", k);
          notifyResult(3, localBundle2, tradeListener);
          aborted = true;
        }
        else
        {
          // The device decides where the next block starts, and step 0 also takes its starting
          // offset from the reply.
          offset = (int)((SequenceResult)localObject).getValue();
          // While blocks remain, the phase stays at 1 and progress is posted only when the
          // percentage rises. Example: offset 1024 of 2500 gives 1024*100/2500 = 40. When offset
          // reaches the length, or after phases 0 and 2, the step advances.
          if ((step == 1) && (offset != fileData.length))
          {
            int m = offset * 100 / fileData.length;
            if (m > lastProgress)
            {
              Bundle localBundle3 = new Bundle();
              localBundle3.putBoolean("suc", true);
              localBundle3.putInt("pro", m);
              notifyResult(3, localBundle3, tradeListener);
              lastProgress = m;
            }
          }
          else
          {
            step = (1 + step);
          }
          // 100 percent is reported as soon as the last block is acknowledged, before the finish
          // request of phase 2 is sent. Phase 2's own success moves step to 3 without another
          // report.
          if (step == 2)
          {
            Bundle localBundle4 = new Bundle();
            localBundle4.putBoolean("suc", true);
            localBundle4.putInt("pro", 100);
            notifyResult(3, localBundle4, tradeListener);
          }
        }
      }
      else
      {
        int i = offset / fileData.length;
        Bundle localBundle5 = new Bundle();
        localBundle5.putBoolean("suc", false);
        localBundle5.putInt("pro", i);
        notifyResult(3, localBundle5, tradeListener);
        aborted = true;
      }
    }
  }

  /**
   * Maps the exception's exact class, so subclasses fall to the generic branch, to an
   * `errCode`/`errMsg` bundle posted as message 0, which becomes `onError`. Null pointer and array
   * index errors give 33, unsupported encoding gives 35, an `MposException` keeps its own code and
   * message, and anything else gives 36 with the class name.
   */
  private void notifyError(Exception e, TradeListener listener)
  {
    Logger.error("UPMPOSController", "异常" + e);
    Bundle bundle = new Bundle();
    if (e != null)
    {
      if (e.getClass().equals(NullPointerException.class))
      {
        bundle.putInt("errCode", 33);
        bundle.putString("errMsg", "空指针异常");
      }
      else if (e.getClass().equals(ArrayIndexOutOfBoundsException.class))
      {
        bundle.putInt("errCode", 33);
        bundle.putString("errMsg", "数组越界异常");
      }
      else if (e.getClass().equals(UnsupportedEncodingException.class))
      {
        bundle.putInt("errCode", 35);
        bundle.putString("errMsg", "不支持编码格式异常");
      }
      else if (e.getClass().equals(MposException.class))
      {
        MposException mposEx = (MposException)e;
        // An `MposException` with a null message leaves the bundle empty, so `onError` receives
        // `Bundle`'s defaults, 0 and null. The same happens when `e` is null.
        if ((mposEx != null) && (mposEx.getMessage() != null))
        {
          bundle.putInt("errCode", mposEx.getErrorCode());
          bundle.putString("errMsg", mposEx.getMessage());
        }
      }
      else
      {
         bundle.putInt("errCode", 36);
         bundle.putString("errMsg", new StringBuilder().append("其他执行异常：").append(e.getClass()).toString());
      }
    }
    notifyResult(0, bundle, listener);
  }

  public static boolean isBluetoothConnected() {
    // State 3 is the same value `connectBluetooth` treats as a successful connection.
    return (bluetooth != null) && (bluetooth.getState() == 3);
  }

  /**
   * The buffer is sized by available(), which for a FileInputStream is the remaining file length,
   * and is filled 1024 bytes at a time until end of stream. On IOException the trace is printed,
   * the stream is closed and null is returned.
   */
  private static byte[] readAllBytes(InputStream paramInputStream)
  {
    byte[] buff = null;
      try
      {
        int available = paramInputStream.available();
        buff = new byte[available];
        int total = 0;
        int len = 0;
          // `read` returns -1 only at end of stream, so the loop keeps copying chunks at the
          // running total until then. The normal path also closes the stream.
          while (len != -1) {
              byte[] b = new byte[1024];
              len = paramInputStream.read(b, 0, 1024);
              if (len > 0) {
                  System.arraycopy(b, 0, buff, total, len);
                  total += len;
              }
          }
        paramInputStream.close();

      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        buff = null;
        closeStream(paramInputStream);
      }
      return buff;
  }

  /**
   * Close failures are ignored, because the callers are already on an error or rejection path.
   */
  private static void closeStream(InputStream paramInputStream)
  {
    try
    {
      paramInputStream.close();
    }
    catch (IOException ignored)
    {
    }
  }

  /**
   * Needs `appContext`, which `getInstance` sets first. The service connection callbacks run later
   * on the main thread. On connect they switch `command` to `BluetoothCommand` and `bluetooth` to
   * `BluetoothManager` and pass it the binder.
   */
  private MposController()
  {
      ServiceConnection connection = new ServiceConnection()
      {
          public void onServiceConnected(ComponentName name, IBinder service)
          {
              Logger.log("jdoe connected");
              com.unionpay.aidl.IMposDevice.Stub.asInterface(service);
              command = new BluetoothCommand();
              bluetooth = BluetoothManager.getInstance();
              BluetoothManager.getInstance().onServiceConnected(name, service);
          }

          public void onServiceDisconnected(ComponentName name)
          {
              Logger.log("jdoe disconnected");
              BluetoothManager.getInstance().onServiceDisconnected(name);
          }
      };
    Intent service = new Intent();
    service.setAction("com.unionpay.aidl.IMposDevice");
      Intent intent = resolveService(appContext, service);
      if (intent != null) {
          Intent tmp = new Intent(intent);
          // Flag 1 is `Context.BIND_AUTO_CREATE`. `serviceBound` records only whether the bind
          // request was accepted, not whether the connection has arrived yet.
          serviceBound = appContext.bindService(tmp, connection, 1);
      }
    // Without a bound service, the serial commands and the plain Bluetooth controller are used.
    // Each static is filled only if it is still unset, so values from an earlier instance or
    // connection are kept.
    if (!serviceBound)
    {
      if (command == null)
      {
        command = new SerialCommand();
        fallbackCommand = new CentermCommand();
      }
      if (bluetooth == null)
      {
        bluetooth = BluetoothController.getInstance();
      }
    }
  }

  /**
   * Reads detail record `index` on a worker thread and posts it as message 27, which becomes
   * `onReadPBOCOfflineTransDetailSuc`.
   */
  public final void readOfflineTransDetail(final int index, final TradeListener tradeListener)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          KeyInfoResponse olTransDetail = command.readDetailRecord(index);
          notifyResult(27, olTransDetail, tradeListener);
          return;
        }
        catch (Exception localException)
        {
          notifyError(localException, tradeListener);
        }
      }
    }).start();
  }

  /**
   * A `Message` carries one object, so the payload and its listener travel together in a
   * two-element array. `CallbackHandler` unpacks them in that order on its looper thread.
   */
  public final void notifyResult(int paramInt1, Object paramObject, TradeListener tradeListener)
  {
    Message localMessage = Message.obtain();
    localMessage.what = paramInt1;
    localMessage.obj = new Object[] { paramObject, tradeListener };
    handler.sendMessage(localMessage);
  }

  /**
   * The first string is sent as platform-default-charset bytes and the second is hex-decoded.
   * Success posts message 28 with no payload, which becomes `onDelPBOCOfflineTransDetailSuc`.
   */
  public final void sendDataBlock(final int paramInt, final String paramString1, final String paramString2, final TradeListener tradeListener)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          byte[] arrayOfByte1 = paramString1.getBytes();
          byte[] arrayOfByte2 = StringUtils.hexToBytes(paramString2);
          command.checkResult((byte)0, paramInt, arrayOfByte1, arrayOfByte2);
          notifyResult(28, null, tradeListener);
          return;
        }
        catch (Exception localException)
        {
          notifyError(localException, tradeListener);
        }
      }
    }).start();
  }

  /**
   * Picks a trade controller, a flag byte and a UnionPay flag from the trade type, then runs one
   * trade on a worker thread and posts the result as message 32, `onTradeResult`.
   */
  public final void startTrade(final TradeType paramTradeType, final String paramString1, final boolean paramBoolean, final String paramString2, final String paramString3, final String paramString4, final TradeListener paramTradeListener)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
          try
          {
            Object localObject;
            // The defaults apply to `COUPONCONSUME`: flag 96 (0x60), base controller, UnionPay
            // false. `NORMAL` and any type without its own branch use -32 (0xE0) with UnionPay
            // true on the base controller.
            byte tradeFlag = 96;
            localObject = new BaseTradeController(command);
            boolean isUnionPay = false;
            if (paramTradeType == TradeType.FNTPAY)
            {
              tradeFlag = -16;
              localObject = new ReadCardController(command);
            }
            else if (paramTradeType == TradeType.ELECTRONICCASH)
            {
              localObject = new EmvTradeController(command);
            }
            else if (paramTradeType == TradeType.COUPONQUERY)
            {
              tradeFlag = -32;
              isUnionPay = true;
              localObject = new MagneticTradeController(command);
            }
            else if (paramTradeType == TradeType.COUPONCONSUME)
            {
              isUnionPay = false;
            }
            else if (paramTradeType == TradeType.ECASHBALANCEQUERY)
            {
              tradeFlag = 64;
              localObject = new IcCardController(command);
            }
            else if (paramTradeType == TradeType.ECASHASSIGNACCOUNT)
            {
              tradeFlag = 64;
              isUnionPay = true;
              localObject = new QuickPassController(command);
            }
            else
            {
              tradeFlag = -32;
              isUnionPay = true;
            }
            // Every branch is run through `BaseTradeController.startTrade`. Note that
            // `paramString2` is passed before `paramString1`, and the card flag of the returned
            // data is forced to 0 before posting.
            TradeIcData result = ((BaseTradeController)localObject).startTrade(isUnionPay, tradeFlag, df79Enabled ? paramBoolean : false, paramString2, paramString1, (byte)0, paramString3, paramString4, null);
            result.setCardFlag((byte)0);
            notifyResult(32, result, paramTradeListener);
            Logger.log("UPMPOSController", "sendMsg(MSG_TRADE_RESULT, tradeOutParam, callback)");
          }
          catch (Exception e)
          {
            Logger.log("UPMPOSController", "endError(e, callback);:" + e.toString());
            notifyError(e, paramTradeListener);
          }
      }
    }).start();
  }

  /**
   * Each string must be non-null and is sent as GBK bytes; a null raises code 4 naming the
   * argument's position. Success posts message 11, which reaches `onDisplaySuc`.
   */
  public final void sendCommandWithData(final String str1, final String str2, final int i, final String str3, final TradeListener l)
  {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  if (str1 == null)
                      throw new MposException((byte) 4, "非法参数：二");
                  if (str2 == null)
                      throw new MposException((byte) 4, "非法参数：三");
                  if (str3 == null)
                      throw new MposException((byte) 4, "非法参数：四");
                  command.calcMac(0, str1.getBytes("GBK"), 0, str2.getBytes("GBK"), i, str3.getBytes("GBK"), 20);
                  notifyResult(11, null, l);
              } catch (Exception e) {
                  notifyError(e, l);
              }
          }
      });
      t.start();
  }

  public final void getMposVersion(final TradeListener paramTradeListener)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          DeviceVersionResponse localDeviceVersionResponse = command.getTerminalInfo();

          // Characters 2 and 3 of the version string are read as a decimal number, so "0104..."
          // gives 4. A string shorter than 4 characters counts as 0. A non-numeric pair throws and
          // falls through to the heartbeat path below.
          String str1 = localDeviceVersionResponse.getApplicationVersionSourceNo();
          Integer localInteger1 = Integer.valueOf(0);
          if ((str1 != null) && (str1.length() >= 4))
            localInteger1 = Integer.valueOf(str1.substring(2, 4));
          Integer localInteger2 = Integer.valueOf("05");
          // A version above 5 is reported as an error at once; no further queries run and the
          // flags keep their earlier values.
          if (localInteger1.intValue() > localInteger2.intValue()) {
              MposException versionException = new MposException((byte) 0, "终端程序版本高于APP版本，不能匹配。建议升级APP或者更换低版本的终端。");
              notifyError(versionException, paramTradeListener);
              return;
          }
          // For security flag 1 or 2, the retry count is taken as the number of fields in the
          // status bitmap, which costs one extra device query.
          if ((localDeviceVersionResponse.getSecurityFlag() == 1) || (localDeviceVersionResponse.getSecurityFlag() == 2))
            localDeviceVersionResponse.setRetryCount(command.queryStatus().getFieldNumbers().size());
          MposController.this.newProtocol = true;
          MposController.this.printerPresent = false;
          String str2 = "DF60DF61DF62DF64DF65DF66DF67DF68DF69DF70DF72DF73DF74DF75DF76DF77DF78";
          // The DF79 tag is requested only from version 4 upward. This is also the only place
          // `df79Enabled` is set, and it is never cleared here.
          if (localInteger1.intValue() >= 4)
          {
            str2 = str2 + "DF79";
            MposController.this.df79Enabled = true;
          }
          byte[] arrayOfByte = StringUtils.hexToBytes(str2);
          TlvResult localTlvResult = command.queryHardwareTag(arrayOfByte);

          localDeviceVersionResponse.setMode(localTlvResult.getHexData());
          // Any DF70 value other than "00", case ignored, marks a printer present;
          // hasPrinter returns this flag.
          if ((localTlvResult != null) && (localTlvResult.getTlvValue("DF70") != null) && (!"00".equalsIgnoreCase(localTlvResult.getTlvValue("DF70"))))
            MposController.this.printerPresent = true;
          // DF79 is parsed as hexadecimal, so "0200" gives 512. A positive value becomes the
          // Bluetooth packet size.
          if ((localTlvResult != null) && (!StringUtils.isEmpty(localTlvResult.getTlvValue("DF79"))))
          {
            int i = Integer.parseInt(localTlvResult.getTlvValue("DF79"), 16);
            if (i > 0)
                BluetoothController.setPacketSize(i);
          }
          notifyResult(8, localDeviceVersionResponse, paramTradeListener);
        }
        catch (Exception localException1)
        {
          // Any failure above, including a command error, retries with the older protocol's
          // heartbeat. Success marks `newProtocol` false, which switches firmware upgrade to
          // `fallbackCommand` and 1000-byte blocks.
          localException1.printStackTrace();
          try
          {
            DeviceVersionResponse localDeviceVersionResponse2 = fallbackCommand.heartbeate();

            MposController.this.newProtocol = false;
            MposController.this.printerPresent = false;

            notifyResult(8, localDeviceVersionResponse2, paramTradeListener);
          }
          catch (Exception localException2)
          {
            localException2.printStackTrace();
            // Only when both protocols fail is a code-0 `MposException` reported.
            MposException localMposException = new MposException((byte)0, "获取设备信息失败，请求超时");
            notifyError(localMposException, paramTradeListener);
          }
        }
      }
    }).start();
  }

  /**
   * Rejects a null time with code 4, sends it as GBK bytes, and posts message 13 (`onSetTimeSuc`).
   */
  public final void setTime(final String paramString, final TradeListener paramTradeListener)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          if (paramString == null)
            throw new MposException((byte)4, "非法参数：时间");
          byte[] arrayOfByte = paramString.getBytes("GBK");
          Logger.log(getClass(), arrayOfByte.length + "");
          command.setTime(arrayOfByte);
          notifyResult(13, null, paramTradeListener);
          return;
        }
        catch (Exception localException)
        {
          notifyError(localException, paramTradeListener);
        }
      }
    }).start();
  }

  /**
   * Both strings are hex-decoded and passed to `authAmount`. The resulting keys are posted as
   * message 4, which becomes `onInputPinSuc`.
   */
  public final void inputPin(final String string1, final String string2, final TradeListener listener)
  {
      Thread th = new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  StatusKeysResult result = command.authAmount(StringUtils.hexToBytes(string1), StringUtils.hexToBytes(string2));
                  notifyResult(4, result, listener);
              } catch (Exception e) {
                  notifyError(e, listener);
              }
          }
      });
      th.start();
  }

  /**
   * All three arguments are hex-decoded, and the check result travels as a `Boolean` in message 25
   * to `onCheckMacResult`.
   */
  public final void checkMac(final String paramBytes, final String paramString, final String paramString2, final TradeListener paramTradeListener)
  {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  boolean macCheckResult = command.verifyMac(StringUtils.hexToBytes(paramBytes), StringUtils.hexToBytes(paramString), StringUtils.hexToBytes(paramString2));
                  if (macCheckResult) {
                      notifyResult(25, Boolean.valueOf(true), paramTradeListener);
                  } else {
                      notifyResult(25, Boolean.valueOf(false), paramTradeListener);
                  }
              } catch (Exception e) {
                  notifyError(e, paramTradeListener);
              }
          }
      });
      t.start();
  }

  public final void secondPboc(final byte[] paramArrayOfByte, final TradeListener paramTradeListener)
  {
    // The length is logged null-safely here on the caller's thread; the exchange itself runs on
    // the worker.
    Logger.log("UPMPOSController", "secondPBOC:tlvData length:" + (paramArrayOfByte == null ? 0 : paramArrayOfByte.length));
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          ExtendedResponse localExtendedResponse = command.readData(paramArrayOfByte);
          notifyResult(7, localExtendedResponse, paramTradeListener);
        }
        catch (Exception localException) {
            Logger.log("UPMPOSController", "sendError(e, callback):" + localException.toString());
            notifyError(localException, paramTradeListener);
        }
      }
    }).start();
  }

  /**
   * The device's reply string is posted as message 12, which becomes `onGetTimeSuc`.
   */
  public final void getTime(final TradeListener tradeListener)
  {
      Thread t = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String str = command.getString();

          notifyResult(12, str, tradeListener);
          return;
        }
        catch (Exception e)
        {
          notifyError(e, tradeListener);
        }
      }
    });
      t.start();
  }

  /**
   * Runs on the caller's thread, unlike the threaded operations. The hex-decoded bytes go to
   * `printText`, and success posts message 15 with null, so `onUpCASuc` receives null.
   */
  public final void upgradeCA(String fileData, TradeListener tradeListener)
  {
    try
    {
      byte[] bytes = StringUtils.hexToBytes(fileData);
      command.printText(bytes);
      notifyResult(15, null, tradeListener);
    }
    catch (Exception e)
    {
        notifyError(e, tradeListener);
    }
  }

  /**
   * Both strings are sent as GBK bytes to `showDisplay`. The reply is posted as message 26,
   * `onEncryptUserSucc`.
   */
  public final void encryptUser(final String string1, final String string2, final TradeListener listener)
  {
      Thread t = new Thread(new Runnable()
      {
          @Override
          public void run()
          {
              try {
                  byte[] b1 = string1.getBytes("GBK");
                  byte[] b2 = string2.getBytes("GBK");
                  SequencedResponse result = command.showDisplay(b1, b2);
                  notifyResult(26, result, listener);
              } catch (Exception e) {
                  notifyError(e, listener);
              }
          }
      });
      t.start();
  }

  public final void disperseWorkingKey(final String string1, final String string2, final String string3, final TradeListener listener)
  {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run()
          {
              try {
                  // The call is rejected only when all three keys are null. Each key is then
                  // hex-decoded and expanded by `buildKeyBlock`, whose length check can also raise
                  // code 4.
                  if (string1 == null && string2 == null && string3 == null)
                      throw new MposException((byte) 4, "参数错误");
                  KeyBlock kb1 = buildKeyBlock(StringUtils.hexToBytes(string1));
                  byte[] wk1_tail = kb1.tail;
                  byte[] wk1_key = kb1.key;

                  KeyBlock kb2 = buildKeyBlock(StringUtils.hexToBytes(string2));
                  byte[] wk2_tail = kb2.tail;
                  byte[] wk2_key = kb2.key;

                  KeyBlock kb3 = buildKeyBlock(StringUtils.hexToBytes(string3));
                  byte[] wk3_tail = kb3.tail;
                  byte[] wk3_key = kb3.key;
                  // The three 16-byte keys and 4-byte tails are sent in one command. Success posts
                  // message 10, which becomes `onDisperseWKSuc`.
                  command.uploadData(wk1_key, wk1_tail, wk2_key, wk2_tail, wk3_key, wk3_tail);
                  notifyResult(10, null, listener);
              } catch (Exception e) {
                  notifyError(e, listener);
              }
          }
      });
      t.start();
  }

  public final void endPboc(final TradeListener listener)
  {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run()
          {
              try {
                  // Sends cancel with argument 0, then posts message 17 (`onEndPBOCSuc`).
                  command.cancel((byte) 0);
                  notifyResult(17, null, listener);
              } catch (Exception e) {
                  notifyError(e, listener);
              }
          }
      });
      t.start();
  }

  /**
   * Reflects the last `getMposVersion` that reached the tag query; before that, and after a
   * fallback heartbeat, it is false.
   */
  public final boolean hasPrinter()
  {
    return printerPresent;
  }

  /**
   * The status bitmap is posted as message 29, which becomes `onReadOfflineTransSummary`.
   */
  public final void readOfflineSummary(final TradeListener listenr)
  {
      Thread t = new Thread(new Runnable() {
          @Override
          public void run()
          {
              try {
                  BitmapResponse result = command.queryStatus();
                  notifyResult(29, result, listenr);
              } catch (Exception e) {
                  notifyError(e, listenr);
              }
          }
      });
      t.start();
  }

  /**
   * Runs on the caller's thread and sends the string as platform-default-charset bytes. Success
   * posts message 18, `onUpdNoTouchParaSuc`.
   */
  public final void updateNoTouchPara(String string, TradeListener listener)
  {
      try {
          byte[] b = string.getBytes();
          command.setParam(b);
          notifyResult(18, null, listener);
      } catch (Exception e) {
          notifyError(e, listener);
      }
  }

  /**
   * Returns the constructor's bind result and is not updated when the service later disconnects.
   */
  public final boolean isServiceBound()
  {
    return serviceBound;
  }

  /**
   * The file is opened on the caller's thread. An open failure calls `listener.onError` directly
   * on that thread with code 0 instead of going through the handler.
   */
  public final void upgradeFirmware(String fileName, final TradeListener listener)
  {
      FileNotFoundException e;
      FileInputStream stream = null;
      try {
          stream = new FileInputStream(fileName);
      } catch (FileNotFoundException e2) {
          e = e2;
          e.printStackTrace();
          listener.onError(0, new StringBuilder().append("无法打开文件").append(fileName).toString());
          return;
      }
      if (listener == null) {
          closeStream(stream);
          throw new RuntimeException("无效回调对象");
      }
      // The block size follows the protocol chosen by the last `getMposVersion`, so that call
      // should come before an upgrade.
      if (newProtocol) {
          blockSize = 1024;
      } else {
          blockSize = 1000;
      }
      // `running` is set before the worker starts, so a second call while an upgrade is active
      // only closes its own stream and returns.
      if (!running) {
          running = true;
          final FileInputStream finalStream1 = stream;
          new Thread() {
              public void run() {
                  try {
                      if (finalStream1 == null) {
                          throw new MposException((byte) 4, "非法参数");
                      }
                      byte[] data = readAllBytes(finalStream1);
                      if (data == null) {
                          throw new MposException((byte) 0, "读取文件失败");
                      }
                      // The state is reset only after the file has been read in full. Then
                      // `processUpgradeBlock` repeats until phase 2 has succeeded, which makes
                      // step 3, or a failure sets `aborted`.
                      aborted = false;
                      step = 0;
                      lastProgress = 0;
                      offset = 0;
                      running = true;
                      do {
                          processUpgradeBlock(data, newProtocol, listener);
                      } while (step <= 2 && !aborted);
                      running = false;
                  } catch (Exception e) {
                      e.printStackTrace();
                      // Clearing `running` here lets a new upgrade start after a read or command
                      // error.
                      running = false;
                      notifyError(e, listener);
                  }
              }
          }.start();
      } else {
          closeStream(stream);
      }
  }

  /**
   * Encoding runs on the caller's thread, so an encoding error is reported without starting the
   * worker. Success posts message 30 (`onPrintDataSuc`).
   */
  public final void printData(String text, final TradeListener listener)
  {
      byte[] data = null;
      try {
          data = text.getBytes("GBK");
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          notifyError(e, listener);
          return;
      }
      final byte[] finalData = data;
      new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  command.printData(finalData);
                  notifyResult(30, null, listener);
              } catch (Exception e) {
                  notifyError(e, listener);
              }
          }
      }).start();
  }

  public final void connectBluetooth(String address, final TradeListener listener)
  {
      // Only statuses 3, 4 and 5 are acted on. The plain `Exception` used for 4 and 5 falls to
      // `notifyError`'s generic branch, giving code 36.
      bluetooth.connect(appContext, address, new StateListener()
      {
          public void onStateChanged(int status)
          {
              switch (status) {
                  case 3:
                      notifyResult(33, null, listener);
                      break;
                  case 4:
                      notifyError(new Exception("连接蓝牙设备出错"), listener);
                      break;
                  case 5:
                      notifyError(new Exception("连接蓝牙设备出错"), listener);
                      break;
              }
          }
      });
  }

  /**
   * Synchronous like `upgradeCA`: the hex-decoded bytes go to `printLine`, and message 16 calls
   * `onUpAIDSuc` with null.
   */
  public final void upgradeAid(String paramString, TradeListener paramTradeListener)
  {
    try
    {
      byte[] arrayOfByte = StringUtils.hexToBytes(paramString);
      command.printLine(arrayOfByte);
      notifyResult(16, null, paramTradeListener);
    }
    catch (Exception localException)
    {
      notifyError(localException, paramTradeListener);
    }
  }

  /**
   * Read only by `startTrade`, where `NORMAL` takes the final else branch.
   */
  public static enum TradeType
  {
    NORMAL, FNTPAY, ELECTRONICCASH, COUPONQUERY, COUPONCONSUME, ECASHBALANCEQUERY, ECASHASSIGNACCOUNT;
  }

  /**
   * Dispatches each message code to one listener method on the handler's thread. The listener must
   * be non-null, and the payload must have the type the case casts to; a mismatch throws on that
   * thread. Unknown codes are ignored.
   */
  final class CallbackHandler extends Handler
  {
    CallbackHandler()
    {
    }

    public final void handleMessage(Message paramMessage)
    {
      Object[] arrayOfObject = (Object[])paramMessage.obj;
      Object data = arrayOfObject[0];
      TradeListener tradeListener = (TradeListener)arrayOfObject[1];
      int msgType=paramMessage.what;
      switch (msgType)
      {
      default:
        break;
      case 1:
        tradeListener.onReadTrackSucc((DetailedResult)data);
        break;
      case 0:
        Bundle localBundle3 = (Bundle)data;
        tradeListener.onError(localBundle3.getInt("errCode"), localBundle3.getString("errMsg"));
        break;
      case 32:
        tradeListener.onTradeResult((TradeIcData)data);
        break;
      case 33:
        tradeListener.onConnectSuc();

        break;
      case 31:
        tradeListener.onOfflineTransPrintSuc();
        break;
      case 30:
        tradeListener.onPrintDataSuc();
        break;
      case 29:
        tradeListener.onReadOfflineTransSummary((BitmapResponse)data);
        break;
      case 28:
        tradeListener.onDelPBOCOfflineTransDetailSuc();
        break;
      case 27:
        KeyInfoResponse localKeyInfoResponse = (KeyInfoResponse)data;
        tradeListener.onReadPBOCOfflineTransDetailSuc(localKeyInfoResponse);
        break;
      case 26:
        tradeListener.onEncryptUserSucc((SequencedResponse)data);
        break;
      case 25:
        tradeListener.onCheckMacResult((Boolean)data);
        break;
      case 24:
        tradeListener.onDetectIC_Card(((IcCardDetectResult)data).getCardStatus());
        break;
      case 18:
        tradeListener.onUpdNoTouchParaSuc();

        break;
      case 17:
        tradeListener.onEndPBOCSuc();

        break;
      case 16:
        tradeListener.onUpAIDSuc(data != null ? (EmptyResult)data : null);

        break;
      case 15:
        tradeListener.onUpCASuc(data != null ? (PlaceholderResult)data : null);

        break;
      case 14:
        tradeListener.onResetSuc();

        break;
      case 13:
        tradeListener.onSetTimeSuc();

        break;
      case 12:
        tradeListener.onGetTimeSuc((String)data);

        break;
      case 11:
        tradeListener.onDisplaySuc();

        break;
      case 10:
        tradeListener.onDisperseWKSuc();

        break;
      case 8:
        tradeListener.onGetMPOSVersionSuc((DeviceVersionResponse)data);

        break;
      case 7:
        tradeListener.onSecondPbocSuc((ExtendedResponse)data);

        break;
      case 6:
        tradeListener.onStartPbocSuc((TransactionResponse)data);

        break;
      case 5:
        tradeListener.onReadHardwareParaSuc((TlvResult)data);

        break;
      case 4:
        tradeListener.onInputPinSuc((StatusKeysResult)data);

        break;
      // Firmware upgrade progress: `pro` is a percentage, and `suc` false means the upgrade has
      // been aborted.
      case 3:
        Bundle localBundle2 = (Bundle)data;
        int i = localBundle2.getInt("pro");
        boolean bool = localBundle2.getBoolean("suc");
        tradeListener.onUpdateResult(i, bool);

        break;
      case 2:
        tradeListener.onReadCardNoSucc((LengthPrefixedResult)data);
      }
    }
  }

  /**
   * Holder filled by `buildKeyBlock`: `key` is always 16 bytes and `tail` always 4.
   */
  final class KeyBlock
  {
    byte[] key;
    byte[] tail;

    KeyBlock()
    {
    }
  }
}
