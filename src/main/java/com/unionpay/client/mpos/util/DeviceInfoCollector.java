/*
 * Gathers device and network details into string maps, each value either fixed to a width or
 * GBK-encoded and then Base64-encoded. getInstance creates the single instance, stores the Context
 * and starts HeartbeatTask, which posts to handler at once and then every 30 minutes. Each message
 * refreshes dynamicInfo, and the first one registers BatteryReceiver, which keeps batteryLevel and
 * the battery entry current between heartbeats. collectInfo builds a fresh infoMap of mostly
 * static values on each call. versionTag and dirty form a separate change flag: setVersionTag
 * raises it and clearDirty lowers it.
 */
package com.unionpay.client.mpos.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfoCollector
{
  /**
   * Created once by getInstance; Context arguments passed on later calls are ignored.
   */
  private static DeviceInfoCollector instance = null;
  private Context context;
  private String versionTag = "";
  private HashMap<String, Object> infoMap;
  /**
   * Written by handler and BatteryReceiver and read through getDynamicInfo. It stays empty until
   * the first heartbeat is handled.
   */
  private HashMap<String, Object> dynamicInfo;
  private boolean dirty = false;

  private String batteryLevel = "";
  private boolean batteryReceiverRegistered = false;

  // Refreshes the dynamic device info each time the heartbeat posts a message
  Handler handler = new Handler()
  {
    // The Handler is constructed with no Looper argument, so this method runs on the looper of the
    // thread that first calls getInstance, not on the heartbeat thread.
    public final void handleMessage(Message paramMessage)
    {
      super.handleMessage(paramMessage);
      // The battery receiver is registered once, on the first heartbeat message.
      if (DeviceInfoCollector.this.dynamicInfo == null) {
        DeviceInfoCollector.this.dynamicInfo = new HashMap<>();
      }
      if (!DeviceInfoCollector.this.batteryReceiverRegistered) {
        DeviceInfoCollector.this.batteryReceiverRegistered = true;
        DeviceInfoCollector.this.context.registerReceiver(DeviceInfoCollector.this.new BatteryReceiver(), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
      }

      long availMem = DeviceInfoCollector.getAvailMemory(DeviceInfoCollector.this.context);
      // Used memory is the total from /proc/meminfo minus ActivityManager's available figure, both
      // in bytes. If either read fails, that value counts as 0.
      long usedMem = DeviceInfoCollector.getTotalMemory() - availMem;
      // Style 0 is TimeZone.SHORT, so this is the short, non-daylight name of the default zone.
      DeviceInfoCollector.this.dynamicInfo.put("timeZone", DeviceInfoCollector.toGbkBase64(TimeZone.getDefault().getDisplayName(false, 0), 40));
      DeviceInfoCollector.this.dynamicInfo.put("usedMem", StringUtils.fixLength(Formatter.formatFileSize(DeviceInfoCollector.this.context, usedMem), 12, "GBK"));

      DeviceInfoCollector.this.dynamicInfo.put("freeMem", StringUtils.fixLength(Formatter.formatFileSize(DeviceInfoCollector.this.context, availMem), 12, "GBK"));

      if (DeviceInfoCollector.this.batteryLevel != null) {
        DeviceInfoCollector.this.dynamicInfo.put("batryPower", StringUtils.fixLength(DeviceInfoCollector.this.batteryLevel, 10, "GBK"));
      }

      WifiManager localWifiManager = (WifiManager)DeviceInfoCollector.this.context.getSystemService("wifi");

      WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
      DhcpInfo localDhcpInfo = localWifiManager.getDhcpInfo();
      DeviceInfoCollector.this.dynamicInfo.put("netwkType", StringUtils.fixLength(DeviceInfoCollector.getNetworkType(DeviceInfoCollector.this.context), 5, "GBK"));

      DeviceInfoCollector.this.dynamicInfo.put("SSID", DeviceInfoCollector.toGbkBase64(localWifiInfo.getSSID(), 50));

      // DhcpInfo holds addresses as ints, and formatIpAddress turns them into dotted-quad text.
      DeviceInfoCollector.this.dynamicInfo.put("phoneIP", StringUtils.fixLength(Formatter.formatIpAddress(localDhcpInfo.ipAddress), 32, "GBK"));

      DeviceInfoCollector.this.dynamicInfo.put("phoneDNS", StringUtils.fixLength(Formatter.formatIpAddress(localDhcpInfo.dns1), 32, "GBK"));
    }
  };

  /**
   * Only the first call stores its Context and starts the heartbeat thread.
   */
  public static DeviceInfoCollector getInstance(Context paramContext)
  {
    if (instance == null) {
      instance = new DeviceInfoCollector();
      instance.context = paramContext;
      new Thread(instance.new HeartbeatTask()).start();
    }
    return instance;
  }

  /**
   * Applies StringUtils.fixLength with the given length under GBK, then Base64-encodes the GBK
   * bytes with flags 11 (URL_SAFE, NO_WRAP and NO_PADDING). Returns an empty string if GBK is
   * unsupported.
   */
  private static String toGbkBase64(String paramString, int paramInt) {
    String str = "";
    paramString = StringUtils.fixLength(paramString, paramInt, "GBK");
    try {
      str = Base64.encodeToString(paramString.getBytes("GBK"), 11);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      localUnsupportedEncodingException.printStackTrace();
    }
    return str;
  }

  /**
   * Creates an empty map on first use so callers never get null. It returns the live map that the
   * heartbeat and the battery receiver keep writing to.
   */
  public final HashMap<String, Object> getDynamicInfo() { if (this.dynamicInfo == null) {
      this.dynamicInfo = new HashMap<>();
    }
    return this.dynamicInfo; }

  public final void setVersionTag(String paramString) {
    // A null tag is reset to an empty string first so that equals can be called on it. Passing the
    // same tag again leaves dirty untouched, and only clearDirty turns it off.
    if (this.versionTag == null) {
      this.versionTag = "";
    }
    if (!this.versionTag.equals(paramString)) {
      this.versionTag = paramString;
      this.dirty = true;
    }
  }

  public final HashMap<String, Object> collectInfo() {
    // A new map is built on each call, so later calls don't change maps returned earlier.
    this.infoMap = new HashMap<>();
    // The appStrTm stamp has 14 digits, year through second, in the default time zone.
    String str = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

    this.infoMap.put("osVer", 

      StringUtils.fixLength(Build.VERSION.RELEASE.trim(), 10, "GBK"));

    // Any locale starting with zh, including zh_TW, is reported as zh_CN; all others are reported
    // as en_US.
    String language = Locale.getDefault().toString().startsWith("zh") ? "zh_CN" : "en_US";
    this.infoMap.put("osLang", toGbkBase64(language, 20));

    this.infoMap.put("basebaVer", toGbkBase64(getBasebandVersion(), 16));

    this.infoMap.put("kernelVer", toGbkBase64(getKernelVersion(), 32));

    // Screen size is written as width*height, for example 1080*1920.
    this.infoMap.put("screnRslt", 

      StringUtils.fixLength((DisplayUtil.getScreenWidth(this.context) + "*" + DisplayUtil.getScreenHeight(this.context)).trim(), 16, "GBK"));

    // Rooted device check
    this.infoMap.put("osCrkFlg", new File("/system/bin/su").exists() ? "1" : "0");

    this.infoMap.put("IMSI", 

      StringUtils.fixLength(getSubscriberId(this.context), 15, "GBK"));

    this.infoMap.put("macAddr", 

      StringUtils.fixLength(getMacAddress(this.context), 17, "GBK"));

    this.infoMap.put("appStrTm", str);

    String model = Build.MODEL.trim();
    if (model != null)
    {
      // Spaces are removed, so a model "A B 1" is sent as "AB1".
      model = model.replace(" ", "");
    }
    this.infoMap.put("phoneMod", toGbkBase64(model, 20));

    this.infoMap.put("operator", 

      StringUtils.fixLength(getOperatorName(this.context), 20, "GBK"));

    return this.infoMap;
  }

  public final String getVersionTag()
  {
    return this.versionTag;
  }

  public final boolean isDirty()
  {
    return this.dirty;
  }

  public final void clearDirty()
  {
    this.dirty = false;
  }

  /**
   * Returns an empty string when the device ID is null or empty, and null when the lookup itself
   * throws.
   */
  public static String getDeviceId2(Context paramContext)
  {
    String deviceId = null;
    try {
      deviceId = ((TelephonyManager)paramContext.getSystemService("phone")).getDeviceId();
      if ((deviceId == null) || (deviceId.length() == 0))
        deviceId = "";
    } catch (Exception localException) {
    }

    return deviceId;
  }

  /**
   * Builds "MCC MNC" from the first three digits and the rest of the network operator code;
   * parseInt drops leading zeros, so "46001" becomes "460 1". It then appends the LAC and cell ID
   * for GSM, or the network and base station IDs for CDMA, and cuts the result to 20 characters.
   * Codes of four characters or fewer, codes containing "null", and any exception all give an
   * empty string.
   */
  public static String getCellInfo(Context paramContext)
  {
    String str = "";
    try {
      TelephonyManager localTelephonyManager = (TelephonyManager)paramContext.getSystemService("phone");

      String networkOperator = localTelephonyManager.getNetworkOperator();
      if ((networkOperator != null) && (!networkOperator.contains("null")) && (networkOperator.length() > 4)) {
        str = Integer.parseInt(networkOperator.substring(0, 3)) + " " + 
          Integer.parseInt(networkOperator.substring(3));

        CellLocation localCellLocation = localTelephonyManager.getCellLocation();
        if ((localCellLocation != null) && (localCellLocation.getClass().equals(GsmCellLocation.class))) {
          GsmCellLocation localGsmCellLocation = (GsmCellLocation)localCellLocation;
          str = str + " " + localGsmCellLocation.getLac() + " " + 
            localGsmCellLocation.getCid();
        }
        else {
          CdmaCellLocation localCdmaCellLocation = (CdmaCellLocation)localCellLocation;
          if (localCellLocation != null)
            str = str + " " + localCdmaCellLocation.getNetworkId() + 
              " " + localCdmaCellLocation.getBaseStationId();
        }
      }
      else {
        str = "";
      }
      if (str.length() > 20)
        str = str.substring(0, 20);
    } catch (Exception localException) {
      str = "";
    }

    return str;
  }

  public static boolean isSdCardMounted()
  {
    // True only for the exact mounted state; read-only media report a different state string.
    return "mounted".equalsIgnoreCase(Environment.getExternalStorageState());
  }

  /**
   * Names the TelephonyManager network type codes in at most five characters, which matches the
   * width the heartbeat uses. Unknown codes and failures give an empty string.
   */
  private static String getNetworkType(Context paramContext)
  {
    String str = "";
    try {
      switch (((TelephonyManager)paramContext.getSystemService("phone")).getNetworkType())
      {
      case 1:
        str = "GPRS";
        break;
      case 2:
        str = "EDGE";
        break;
      case 13:
        str = "LTE";
        break;
      case 15:
        str = "HSPAP";
        break;
      case 8:
        str = "HSDPA";
        break;
      case 10:
        str = "HSPA";
        break;
      case 9:
        str = "HSUPA";
        break;
      case 3:
        str = "UMTS";
        break;
      case 5:
        str = "EVDO0";
        break;
      case 6:
        str = "EVDOA";
        break;
      case 12:
        str = "EVDOB";
        break;
      case 14:
        str = "EHRPD";
        break;
      case 7:
        str = "1xRTT";
        break;
      case 4:
        str = "CDMA";
        break;
      case 11:
        str = "IDEN";
        break;
      case 0:
        str = "";
      }
    }
    catch (Exception localException) {
    }
    return str;
  }

  /**
   * Compares the SIM's MCC+MNC code with five known codes and returns the matching carrier name.
   * Any other code, a null code or a failure returns 未知.
   */
  private static String getOperatorName(Context paramContext) {
    String str = "未知";
    try {
      String simOperator = ((TelephonyManager)paramContext.getSystemService("phone")).getSimOperator();

      if (simOperator != null) {
        if ((simOperator.equals("46000")) || (simOperator.equals("46002")) || (simOperator
          .equals("46007")))
        {
          return "中国移动";
        }
        if (simOperator.equals("46001")) {
          return "中国联通";
        }
        if (simOperator.equals("46003")) {
          return "中国电信";
        }
      }
      str = "未知";
    }
    catch (Exception localException) {
    }
    return str;
  }

  private static String getSubscriberId(Context paramContext) {
    String str = "";
    try {
      // A null IMSI becomes an empty string; if the call throws, the initial empty string is kept.
      str = ((TelephonyManager)paramContext.getSystemService("phone")).getSubscriberId();
      if (str == null)
        str = "";
    }
    catch (Exception localException) {
    }                     
    return str;
  }

  /**
   * Calls the hidden static SystemProperties.get(key, default) by reflection, so invoke gets a
   * null receiver. A missing property yields "no message", and a reflection failure yields an
   * empty string.
   */
  private static String getBasebandVersion()
  {
    String str = "";
    try {
      Class localClass = Class.forName("android.os.SystemProperties");
      Object localObject = null;
      Method localMethod = localClass.getMethod("get", new Class[] { String.class, String.class });

      str = (String)localMethod.invoke(localObject, new Object[] { "gsm.version.baseband", "no message" });
    }
    catch (Exception localException) {
    }
    return str;
  }

  /**
   * Joins every line of /proc/version and takes the token after "version ", so "Linux version
   * 3.4.0 #1 SMP" gives "3.4.0". Returns an empty string if the file can't be opened or the token
   * can't be cut out.
   */
  private static String getKernelVersion() {
    String version = "";
    FileInputStream localFileInputStream;
    try {
      localFileInputStream = new FileInputStream("/proc/version");
    } catch (FileNotFoundException localFileNotFoundException) {
      localFileNotFoundException.printStackTrace();
      return version;
    }

    BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localFileInputStream), 8192);

    String str = "";
    try {
      String line;
      while ((line = localBufferedReader.readLine()) != null)
        str = str + line;
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
    } finally {
      try {
        localBufferedReader.close();
        localFileInputStream.close();
      } catch (IOException localIOException3) {
        localIOException3.printStackTrace();
      }
    }
    try
    {
      if (str != "")
      {
        str = str.substring(str.indexOf("version ") + 8);
        version = str.substring(0, str.indexOf(" "));
      }
    } catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
      localIndexOutOfBoundsException.printStackTrace();
    }
    return version;
  }

  /**
   * Strips colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff. Returns an empty string when there
   * is no Wi-Fi info or the lookup throws.
   */
  private static String getMacAddress(Context paramContext) {
    try {
      WifiInfo localWifiInfo = ((WifiManager)paramContext.getSystemService("wifi")).getConnectionInfo();

      if ((localWifiInfo != null) && (localWifiInfo.getMacAddress() != null)) {
        return localWifiInfo.getMacAddress().replaceAll(":", "");
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
    return "";
  }
  private static long getAvailMemory(Context paramContext) {
    // This is the byte count the system reports as available; it stays 0 if the query throws.
    long l = 0L;
    try {
      ActivityManager localActivityManager = (ActivityManager)paramContext.getSystemService("activity");
      ActivityManager.MemoryInfo localMemoryInfo = new ActivityManager.MemoryInfo();
      localActivityManager.getMemoryInfo(localMemoryInfo);
      l = localMemoryInfo.availMem;
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return l;
  }
  // Reads MemTotal (in kB) from the first line of /proc/meminfo
  private static long getTotalMemory() {
    long l = 0L;
    try {
      FileReader localFileReader = new FileReader("/proc/meminfo");
      BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);

      String firstLine = localBufferedReader.readLine();
      String[] arrayOfString = firstLine.split("\\s+");
      // The second whitespace-separated field is the kB count, so "MemTotal: 2048000 kB" gives
      // 2048000*1024 = 2097152000 bytes. The result stays 0 on read errors.
      l = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
      localBufferedReader.close();
    } catch (IOException localIOException) {
    }
    return l;
  }

  final class BatteryReceiver extends BroadcastReceiver
  {
    BatteryReceiver()
    {
    }

    /**
     * Handles only battery-changed broadcasts. The map entry is written only once the heartbeat
     * has created dynamicInfo; before that, the value waits in batteryLevel.
     */
    public final void onReceive(Context paramContext, Intent paramIntent)
    {
      if ("android.intent.action.BATTERY_CHANGED".equals(paramIntent.getAction())) {
        int i = paramIntent.getIntExtra("level", 0);
        int j = paramIntent.getIntExtra("scale", 100);

        // Computes a percentage with integer truncation: level 45 of scale 50 gives 90%, and level
        // 1 of scale 3 gives 33%. A missing scale counts as 100.
        int k = i * 100 / j;
        DeviceInfoCollector.this.batteryLevel = (k + "%");
        if (DeviceInfoCollector.this.dynamicInfo != null)
          DeviceInfoCollector.this.dynamicInfo.put("batryPower", 
            StringUtils.fixLength(DeviceInfoCollector.this.batteryLevel, 10, "GBK"));
      }
    }
  }

  // Triggers a refresh every 30 minutes
  final class HeartbeatTask
    implements Runnable
  {
    HeartbeatTask()
    {
    }

    /**
     * Loops forever. The first message is posted at once, then one more after each 30-minute
     * sleep; an interrupt only cuts the current sleep short, and the loop then posts again.
     */
    public final void run()
    {
      while (true)
        try {
          Message localMessage = new Message();
          localMessage.what = 1;
          DeviceInfoCollector.this.handler.sendMessage(localMessage);
          Thread.sleep(1800000L);
        }
        catch (InterruptedException localInterruptedException)
        {
          localInterruptedException.printStackTrace();
        }
    }
  }
}
