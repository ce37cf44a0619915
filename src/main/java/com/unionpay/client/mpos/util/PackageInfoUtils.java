/*
 * Reads this app's own manifest data from PackageManager: the label resource of a running activity
 * and the app's version name. Each returns a fallback value when the package lookup fails.
 */
package com.unionpay.client.mpos.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class PackageInfoUtils
{
  /**
   * Returns -1 when the activity isn't found; an activity without its own label resource reports
   * 0.
   */
  public static int getActivityLabelRes(Activity paramActivity)
  {
    int i = -1;
    PackageManager localPackageManager = paramActivity.getPackageManager();
    try
    {
      ActivityInfo localActivityInfo = localPackageManager.getActivityInfo(paramActivity.getComponentName(), 0);

      i = localActivityInfo.labelRes;
    } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
      localNameNotFoundException.printStackTrace();
    }
    return i;
  }

  /**
   * Returns an empty string when the package isn't found.
   */
  public static String getAppVersionName(Context paramContext) {
    PackageManager localPackageManager = paramContext.getPackageManager();
    String str = "";
    try {
      str = localPackageManager.getPackageInfo(paramContext.getPackageName(), 4160).versionName;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      localNameNotFoundException.printStackTrace();
    }
    return str;
  }
}
