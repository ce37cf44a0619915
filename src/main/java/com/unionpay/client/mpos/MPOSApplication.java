/*
 * Runs once at process start. It sets up the shared singletons (EMV configuration, device info,
 * screen dimensions and the MposController) before any screen runs, then routes session lock
 * events into a local broadcast.
 */
package com.unionpay.client.mpos;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.model.EmvConfig;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.utils.DeviceUtils;

public class MPOSApplication extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The EmvConfig singleton is obtained before initialize(this) gives it the application
    // context.
    EmvConfig.getInstance();
    DeviceUtils.init(this);
    EmvConfig.initialize(this);
    Dimens.initDimens(this);
    MposController.getInstance(this);
    // Lock intents from the session are rebroadcast through LocalBroadcastManager, so only
    // receivers registered with it in this process see them.
    SessionManager.getInstance().setLockListener(new SessionManager.LockListener()
    {
      @Override
      public void onLockIntent(Intent intent)
      {
        LocalBroadcastManager.getInstance(MPOSApplication.this)
          .sendBroadcast(intent);
      }
    });
  }
}
