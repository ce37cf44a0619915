/*
 * Runs an in-app update from a server reply: loadUpdateInfo copies the update fields into
 * updateInfo and, for an optional or forced update, shows a dialog whose confirm path starts a
 * background DownloadThread. The thread saves the file under the external storage download folder
 * and reports to progressHandler by message code: 1 for each chunk, 2 when the stream ends, 3 on
 * an exception and 4 when storage is not mounted. The handler runs on the thread that created this
 * object, so it can dismiss dialogs, post notifications and launch the installer through
 * installApk. updateType, chosen in loadUpdateInfo, decides whether failures show a blocking
 * dialog or only a notification, and the shared dialog field is reassigned to whichever dialog is
 * current.
 */
package com.unionpay.client.mpos.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.MposDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public final class AppUpdater
{
  /**
   * Checked after each written chunk; while it stays false the download loop keeps reading.
   */
  private boolean cancelled = false;
  Context context;
  private boolean isPlugin = false;
  /**
   * Folder for the downloaded file, set by DownloadThread to the storage root plus "download";
   * installApk and the finish case join it with updateInfo's appName.
   */
  private String savePath;
  MposDialog dialog;
  /**
   * Receives outcome codes when non-null: 2 once the installer is launched, 3 after a
   * forced-update error dialog is closed, 1 after an optional-update error notification.
   */
  private Handler resultHandler;
  Notification notification;
  PendingIntent pendingIntent;
  NotificationManager notificationManager;
  /**
   * Holds appUpdTp, appUpdInfo, appName and appUpdUrl from the server JSON; the download thread
   * reads the URL and name, and installApk reads the name.
   */
  HashMap<String, String> updateInfo;
  /**
   * Notification icon; it stays zero unless the two-argument constructor is used.
   */
  int iconRes;
  /**
   * Title shown on each notification this class posts.
   */
  String appContext = "示例钱包";
  /**
   * Null until loadUpdateInfo sees type 1 or 2; the failure cases compare it with FORCEUPDATE and
   * the finish case with CHOOSEUPDATE.
   */
  private UpdateType updateType = null;
  private int progress;
  private Handler progressHandler = new Handler()
  {
    @Override
    public final void handleMessage(Message paramMessage)
    {
      switch (paramMessage.what)
      {
      // Stream ended: dismiss the updating dialog and, only if the file is on disk, offer it for
      // install.
      case 2:
      {
        if ((AppUpdater.this.dialog != null) && (AppUpdater.this.dialog.isShowing()))
          AppUpdater.this.dialog.dismiss();
        File localFile = new File(AppUpdater.this.savePath, AppUpdater.this.updateInfo.get("appName"));
        if (localFile.exists())
        {
          // An optional update also gets a notification carrying the same install intent, so the
          // user can install later by tapping it.
          if (UpdateType.CHOOSEUPDATE.equals(AppUpdater.this.updateType))
          {
            AppUpdater.this.notificationManager = (NotificationManager)AppUpdater.this.context.getSystemService("notification");
            AppUpdater.this.notification = new Notification();
            AppUpdater.this.notification.tickerText = "下载完成";
            AppUpdater.this.notification.icon = AppUpdater.this.iconRes;
            Intent localIntent = new Intent("android.intent.action.VIEW");
            localIntent.setDataAndType(Uri.parse("file://" + localFile.toString()), "application/vnd.android.package-archive");
            AppUpdater.this.pendingIntent = PendingIntent.getActivity(AppUpdater.this.context, 0, localIntent, 0);
            Notification localNotification4 = AppUpdater.this.notification;
            int j = localNotification4.flags;
            Notification localNotification5 = AppUpdater.this.notification;
            localNotification4.flags = (j | 0x10);
            AppUpdater.this.notification.setLatestEventInfo(AppUpdater.this.context, AppUpdater.this.appContext, "下载完成，点击安装", AppUpdater.this.pendingIntent);
            // Id 1048577 is shared with the failure notifications below, so a later notify under
            // it replaces this one instead of adding another.
            AppUpdater.this.notificationManager.notify(1048577, AppUpdater.this.notification);
          }
          // Called for both update types; it checks again that the file exists before launching
          // the installer.
          AppUpdater.installApk(AppUpdater.this);
        }
        break;
      }
      // Download error. A forced update shows a one-button error dialog whose button or key code 4
      // reports 3; otherwise only a notification is posted and 1 is reported.
      case 3:
      {
        if ((AppUpdater.this.dialog != null) && (AppUpdater.this.dialog.isShowing()))
          AppUpdater.this.dialog.dismiss();
        if (AppUpdater.this.updateType == AppUpdater.UpdateType.FORCEUPDATE)
        {
          AppUpdater.this.dialog = new MposDialog(AppUpdater.this.context, 1, "下载失败", new View.OnClickListener()
          {
            @Override
            public final void onClick(View paramView)
            {
              AppUpdater.this.dialog.dismiss();
              if (AppUpdater.this.resultHandler != null)
              {
                Message localMessage = new Message();
                localMessage.what = 3;
                AppUpdater.this.resultHandler.sendMessage(localMessage);
              }
            }
          });
          AppUpdater.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
          {
            @Override
            public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
            {
              boolean bool = true;
              // Key code 4 is handled on either action 0 or 1; returning false for other keys
              // leaves them unconsumed for the dialog.
              if ((paramInt == 4) && ((paramKeyEvent.getAction() == 1) || (paramKeyEvent.getAction() == 0)))
              {
                AppUpdater.this.dialog.dismiss();
                if (AppUpdater.this.resultHandler != null)
                {
                  Message localMessage = new Message();
                  localMessage.what = 3;
                  AppUpdater.this.resultHandler.sendMessage(localMessage);
                }
              }
              else
              {
                bool = false;
              }
              return bool;
            }
          });
          AppUpdater.this.dialog.setCancelable(true);
          AppUpdater.this.dialog.show();
          // Leaving the switch here means the forced path posts no notification and sends no code
          // until the dialog is closed.
          break;
        }
        AppUpdater.this.notificationManager = (NotificationManager)AppUpdater.this.context.getSystemService("notification");
        AppUpdater.this.notification = new Notification();
        AppUpdater.this.notification.tickerText = "下载失败";
        AppUpdater.this.notification.icon = AppUpdater.this.iconRes;
        Notification localNotification1 = AppUpdater.this.notification;
        int k = localNotification1.flags;
        Notification localNotification2 = AppUpdater.this.notification;
        localNotification1.flags = (k | 0x10);
        // No new intent is built here, unlike case 4; the pendingIntent field's current value is
        // attached as it stands.
        AppUpdater.this.notification.setLatestEventInfo(AppUpdater.this.context, AppUpdater.this.appContext, "下载失败", AppUpdater.this.pendingIntent);
        AppUpdater.this.notificationManager.notify(1048577, AppUpdater.this.notification);
        if (AppUpdater.this.resultHandler != null)
        {
          Message localMessage2 = new Message();
          localMessage2.what = 1;
          AppUpdater.this.resultHandler.sendMessage(localMessage2);
        }
        break;
      }
      // External storage was not mounted; the same forced or optional split as case 3, with its
      // own message text and a fresh empty-intent PendingIntent.
      case 4:
      {
        if ((AppUpdater.this.dialog != null) && (AppUpdater.this.dialog.isShowing()))
          AppUpdater.this.dialog.dismiss();
        if (AppUpdater.this.updateType == AppUpdater.UpdateType.FORCEUPDATE)
        {
          AppUpdater.this.dialog = new MposDialog(AppUpdater.this.context, 1, "未找到存储", new View.OnClickListener()
          {
            @Override
            public final void onClick(View paramView)
            {
              AppUpdater.this.dialog.dismiss();
              if (AppUpdater.this.resultHandler != null)
              {
                Message localMessage = new Message();
                localMessage.what = 3;
                AppUpdater.this.resultHandler.sendMessage(localMessage);
              }
            }
          });
          AppUpdater.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
          {
            @Override
            public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
            {
              boolean bool = true;
              if ((paramInt == 4) && ((paramKeyEvent.getAction() == 1) || (paramKeyEvent.getAction() == 0)))
              {
                AppUpdater.this.dialog.dismiss();
                if (AppUpdater.this.resultHandler != null)
                {
                  Message localMessage = new Message();
                  localMessage.what = 3;
                  AppUpdater.this.resultHandler.sendMessage(localMessage);
                }
              }
              else
              {
                bool = false;
              }
              return bool;
            }
          });
          AppUpdater.this.dialog.setCancelable(true);
          AppUpdater.this.dialog.show();
          break;
        }
        AppUpdater.this.notificationManager = (NotificationManager)AppUpdater.this.context.getSystemService("notification");
        AppUpdater.this.notification = new Notification();
        AppUpdater.this.notification.tickerText = "下载失败";
        AppUpdater.this.notification.icon = AppUpdater.this.iconRes;
        AppUpdater.this.pendingIntent = PendingIntent.getActivity(AppUpdater.this.context, 0, new Intent(), 0);
        Notification localNotification1 = AppUpdater.this.notification;
        int k = localNotification1.flags;
        Notification localNotification2 = AppUpdater.this.notification;
        localNotification1.flags = (k | 0x10);
        AppUpdater.this.notification.setLatestEventInfo(AppUpdater.this.context, AppUpdater.this.appContext, "未找到存储", AppUpdater.this.pendingIntent);
        AppUpdater.this.notificationManager.notify(1048577, AppUpdater.this.notification);
        if (AppUpdater.this.resultHandler != null)
        {
          Message localMessage4 = new Message();
          localMessage4.what = 1;
          AppUpdater.this.resultHandler.sendMessage(localMessage4);
        }
        break;
      }
      default:
        break;
      }
    }
  };

  /**
   * Leaves iconRes at zero; updateInfo starts empty until loadUpdateInfo fills it.
   */
  public AppUpdater(Context paramContext)
  {
    this.context = paramContext;
    this.updateInfo = new HashMap();
  }

  /**
   * Same as the one-argument constructor but also sets the notification icon to the launcher
   * drawable.
   */
  public AppUpdater(Context paramContext, byte paramByte)
  {
    this.context = paramContext;
    this.iconRes = R.drawable.ic_launcher;
    this.updateInfo = new HashMap();
  }

  /**
   * Returns at once; every outcome arrives later on progressHandler from the new thread.
   */
  final void startDownload()
  {
    Logger.log("===> start downloading...");
    new DownloadThread().start();
  }

  /**
   * Opens the saved file with a VIEW intent typed as an Android package so the system installer
   * handles it; a missing file means nothing happens and no code is sent.
   */
  static void installApk(AppUpdater paramUpdater)
  {
    File localFile = new File(paramUpdater.savePath, paramUpdater.updateInfo.get("appName"));
    if (localFile.exists())
    {
      Intent localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setDataAndType(Uri.parse("file://" + localFile.toString()), "application/vnd.android.package-archive");
      paramUpdater.context.startActivity(localIntent);
      if (paramUpdater.resultHandler != null)
      {
        Message localMessage1 = new Message();
        localMessage1.what = 2;
        paramUpdater.resultHandler.sendMessage(localMessage1);
      }
    }
  }

  /**
   * Reached from the forced-update dialog: shows a style-0 dialog that stays up until
   * progressHandler dismisses it in case 2, 3 or 4, then starts the download.
   */
  static void showUpdatingDialog(AppUpdater paramUpdater)
  {
    paramUpdater.dialog = new MposDialog(paramUpdater.context, 0, "更新中...", null);
    paramUpdater.dialog.show();
    paramUpdater.startDownload();
  }

  /**
   * appName falls back to paramString when the key is absent. A null object, or a type other than
   * 0, 1 or 2, returns without building or showing anything. Example: appUpdTp "2" with appUpdUrl
   * set shows a one-button dialog whose button or key code 4 starts the download.
   */
  public final void loadUpdateInfo(JSONObject paramJSONObject, String paramString)
  {
    String str1;
    if (paramJSONObject != null)
    {
      str1 = paramJSONObject.optString("appUpdTp");
      this.updateInfo.put("appUpdTp", str1);
      this.updateInfo.put("appUpdInfo", paramJSONObject.optString("appUpdInfo"));
      this.updateInfo.put("appName", paramJSONObject.optString("appName", paramString));
      this.updateInfo.put("appUpdUrl", paramJSONObject.optString("appUpdUrl"));
    }
    else
    {
      str1 = null;
    }
    // The match ignores case; type 0 passes this check but builds no dialog in either branch
    // below.
    if ((str1 != null) && (("2".equalsIgnoreCase(str1)) || ("1".equalsIgnoreCase(str1)) || ("0".equalsIgnoreCase(str1))))
    {
      this.isPlugin = false;
      this.resultHandler = null;
      if (this.isPlugin)
        this.appContext = "示例钱包插件";
      // the choose-update dialog reports a dismissal to no handler
      final Handler callbackHandler = null;
      String str3 = this.updateInfo.get("appUpdTp");
      String str4 = this.updateInfo.get("appUpdInfo");
      // Type 1, optional update: a style-2 dialog with the server text, where only the view with
      // id 268435461 starts the download and any other click or key code 4 declines.
      if (str3.equalsIgnoreCase("1"))
      {
        this.updateType = UpdateType.CHOOSEUPDATE;
        this.dialog = new MposDialog(this.context, 2, str4, new View.OnClickListener()
        {
          @Override
          public final void onClick(View paramView)
          {
            int i = paramView.getId();
            AppUpdater.this.dialog.dismiss();
            // the dialog's confirm button starts the download
            if (i == 268435461)
            {
              // The start notification uses id 1001, separate from the 1048577 id of the finish
              // and failure notifications, so it is not replaced by them; this pendingIntent also
              // stays in the field for case 3.
              AppUpdater.this.notificationManager = (NotificationManager)AppUpdater.this.context.getSystemService("notification");
              AppUpdater.this.notification = new Notification();
              AppUpdater.this.notification.tickerText = "开始下载";
              AppUpdater.this.notification.icon = AppUpdater.this.iconRes;
              AppUpdater.this.pendingIntent = PendingIntent.getActivity(AppUpdater.this.context, 0, new Intent(), 0);
              Notification localNotification1 = AppUpdater.this.notification;
              int j = localNotification1.flags;
              Notification localNotification2 = AppUpdater.this.notification;
              localNotification1.flags = (j | 0x10);
              AppUpdater.this.notification.setLatestEventInfo(AppUpdater.this.context, AppUpdater.this.appContext, "开始下载", AppUpdater.this.pendingIntent);
              AppUpdater.this.notificationManager.notify(1001, AppUpdater.this.notification);
              AppUpdater.this.startDownload();
            }
            else
            {
              // Decline path: a code-1 message is built but sent only if a handler is present.
              Message localMessage = new Message();
              localMessage.what = 1;
              if (callbackHandler != null)
                callbackHandler.sendMessage(localMessage);
            }
          }
        });
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
          @Override
          public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
          {
            boolean bool = true;
            if ((paramInt == 4) && ((paramKeyEvent.getAction() == 1) || (paramKeyEvent.getAction() == 0)))
            {
              AppUpdater.this.dialog.dismiss();
              Message localMessage = new Message();
              localMessage.what = 1;
              if (callbackHandler != null)
                callbackHandler.sendMessage(localMessage);
            }
            else
            {
              bool = false;
            }
            return bool;
          }
        });
      }
      else if (str3.equalsIgnoreCase("2"))
      {
        // Type 2, forced update: the dialog's button and key code 4 both lead to
        // showUpdatingDialog, so neither closes it without starting the download.
        this.updateType = UpdateType.FORCEUPDATE;
        this.dialog = new MposDialog(this.context, 1, str4, new View.OnClickListener()
        {
          @Override
          public final void onClick(View paramView)
          {
            AppUpdater.this.dialog.dismiss();
            AppUpdater.showUpdatingDialog(AppUpdater.this);
          }
        });
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
          @Override
          public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
          {
            boolean bool = true;
            if ((paramInt == 4) && ((paramKeyEvent.getAction() == 1) || (paramKeyEvent.getAction() == 0)))
            {
              AppUpdater.this.dialog.dismiss();
              AppUpdater.showUpdatingDialog(AppUpdater.this);
            }
            else
            {
              bool = false;
            }
            return bool;
          }
        });
      }
      // Shown for type 1 or 2; the key listeners above consume key code 4, so that key runs their
      // handling rather than a plain cancel.
      if (this.dialog != null)
      {
        this.dialog.setCancelable(true);
        this.dialog.show();
      }
    }
  }

  /**
   * Chosen in loadUpdateInfo from appUpdTp: "1" gives CHOOSEUPDATE and "2" gives FORCEUPDATE.
   */
  public static enum UpdateType
  {
    CHOOSEUPDATE,
    FORCEUPDATE
  }

  /**
   * Runs off the UI thread and reaches the UI only by sending codes to progressHandler.
   */
  private final class DownloadThread extends Thread
  {
    private DownloadThread()
    {
    }

    @Override
    public final void run()
    {
      try
      {
        // Storage that is not mounted skips the download and falls through to code 4.
        if (Environment.getExternalStorageState().equals("mounted"))
        {
          String str1 = Environment.getExternalStorageDirectory() + "/";
          AppUpdater.this.savePath = (str1 + "download");
          // The connection is opened before the inner try, so a malformed URL goes to the outer
          // catch and is reported as code 3.
          HttpURLConnection localHttpURLConnection = (HttpURLConnection)new URL(AppUpdater.this.updateInfo.get("appUpdUrl")).openConnection();
          InputStream localInputStream = null;
          FileOutputStream localFileOutputStream = null;
          try
          {
          localHttpURLConnection.connect();
          // Content length drives the percentage; for 2048 bytes read as two full 1024-byte
          // chunks, progress becomes 50 and then 100.
          int i = localHttpURLConnection.getContentLength();
          localInputStream = localHttpURLConnection.getInputStream();
          File localFile1 = new File(AppUpdater.this.savePath);
          // mkdir creates only the last folder level, under the storage root.
          if (!localFile1.exists())
            localFile1.mkdir();
          File localFile2 = new File(AppUpdater.this.savePath, AppUpdater.this.updateInfo.get("appName"));
          // Opening the stream truncates any earlier file with the same name.
          localFileOutputStream = new FileOutputStream(localFile2);
          byte[] arrayOfByte = new byte[1024];
          int j = 0;
          do
          {
            int k = localInputStream.read(arrayOfByte);
            j += k;
            AppUpdater.this.progress = (int)((float)j / i * 100.0F);
            AppUpdater.this.progressHandler.sendEmptyMessage(1);
            // A read of zero or fewer bytes is taken as end of stream and reported as code 2
            // before leaving the loop.
            if (k <= 0)
            {
              AppUpdater.this.progressHandler.sendEmptyMessage(2);
              break;
            }
            localFileOutputStream.write(arrayOfByte, 0, k);
          }
          while (!AppUpdater.this.cancelled);
          }
          finally
          {
            // Nested finally blocks close the output, then the input, then disconnect, so a
            // failing close still lets the later steps run; its exception then reaches the catches
            // below.
            try
            {
              if (localFileOutputStream != null)
                localFileOutputStream.close();
            }
            finally
            {
              try
              {
                if (localInputStream != null)
                  localInputStream.close();
              }
              finally
              {
                localHttpURLConnection.disconnect();
              }
            }
          }
          // Returning here keeps a finished or failed download from also sending code 4.
          return;
        }
        AppUpdater.this.progressHandler.sendEmptyMessage(4);
      }
      catch (MalformedURLException localMalformedURLException)
      {
        // All three catches behave alike: print the trace and send code 3 so the handler shows the
        // failure.
        localMalformedURLException.printStackTrace();
        AppUpdater.this.progressHandler.sendEmptyMessage(3);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        AppUpdater.this.progressHandler.sendEmptyMessage(3);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        AppUpdater.this.progressHandler.sendEmptyMessage(3);
      }
    }
  }
}
