/*
 * Holds a single wrapper around the upxdes native library, which the static block loads when the
 * class initializes. Either getInstance or initInstance creates the instance and stores the handle
 * returned by native initialization, unless that value is -1, in which case nativePtr stays 0.
 * Every later native call receives nativePtr. encrypt and getCrashReport turn a hex result into
 * no-wrap Base64, and decrypt turns Base64 input into hex before its native call.
 */
package com.unionpay.client.mpos.util;

import android.app.Activity;
import android.util.Base64;

public class XDesUtils
{
  private static XDesUtils instance = null;
  private long nativePtr = 0L;
  private boolean loaded = false;

  public static synchronized final XDesUtils getInstance()
  {
    if (instance == null) {
      instance = new XDesUtils();
      long l = instance.initJNIEnv();
      if (l != -1L)
      {
        instance.nativePtr = l;
      }
    }

    return instance;
  }

  // Returns -2 when the instance already exists
  public static synchronized final Long initInstance(Activity paramActivity)
  {
    Long localLong = Long.valueOf(-2L);
    if (instance == null)
    {
      instance = new XDesUtils();
      localLong = Long.valueOf(instance.j(paramActivity, false));
      if (localLong.longValue() != -1L)
      {
        instance.nativePtr = localLong.longValue();
      }
    }

    return localLong;
  }

  private native long initJNIEnv();

  private native long j(Activity paramActivity, boolean paramBoolean);

  private native String k(long paramLong);

  private native void l(long paramLong, String paramString);

  private native String m(long paramLong, String paramString);

  private native String n(long paramLong, String paramString);

  private native void o();

  public final void setKey(String paramString)
  {
    // After passing the string to l, this sets loaded, and isLoaded reports only that flag.
    l(this.nativePtr, paramString);
    this.loaded = true;
  }

  public final String getCrashReport()
  {
    Logger.d("crash", "mNativePtr: " + this.nativePtr);

    String str = k(this.nativePtr);
    // A null native result is returned as null; otherwise the hex text is logged before
    // conversion.
    if (str != null)
    {
      Logger.d("crash", "hexStr: " + str);
      str = Base64.encodeToString(StringUtils.hexToBytes(str), 2);
    }
    return str;
  }

  public final String encrypt(String paramString)
  {
    String str = m(this.nativePtr, paramString);
    return Base64.encodeToString(StringUtils.hexToBytes(str), 2);
  }

  public final String decrypt(String paramString)
  {
    paramString = StringUtils.bytesToHex(Base64.decode(paramString, 2));
    return n(this.nativePtr, paramString);
  }

  public final boolean isLoaded()
  {
    return this.loaded;
  }

  public final void release()
  {
    // Calls o without clearing instance or nativePtr, so getInstance keeps returning this same
    // object afterwards.
    o();
  }

  static
  {
    System.loadLibrary("upxdes");
  }
}
