/*
 * Shows the About screen: a version label, links to web and Cordova pages, a replay of the welcome
 * flow, and an update check. Each onResume asks the server for version info with request id 2001.
 * codeSuccessRsp marks whether an update exists and stores the reply as a JSON object in
 * jsonObject. A later tap on chkVersion hands that stored object to AppUpdater.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.common.AppUpdater;
import com.unionpay.client.mpos.model.EmvConfig;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.cordova.MPOSCordovaActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends MPOSActivity implements View.OnClickListener
{
  /**
   * Holds the last version reply; it stays null until the first response arrives, so a chkVersion
   * tap before then passes null to AppUpdater.
   */
  private JSONObject jsonObject;
  private TextView currentVersionTextView;

  @Override
  public void codeSuccessRsp(int requestId, Map<String, Object> data)
  {
    String appUpdTpStr = (String) data.get("appUpdTp");
    // The new-version marker is only ever made visible here, never hidden again.
    if (appUpdTpStr != null && !"0".equalsIgnoreCase(appUpdTpStr))
    {
      findViewById(R.id.about_new_version).setVisibility(View.VISIBLE);
    }


    JSONObject json = new JSONObject();
    try
    {
      String type = (String) data.get("appUpdTp");
      // If appUpdTp is missing, this equals call throws; the generic catch below swallows it, and
      // jsonObject becomes an empty object.
      if (type.equals("0")){
        currentVersionTextView.setText("已是最新版本");
        currentVersionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.text_size_medium));
      }
      else {
        currentVersionTextView.setText("");
      }
      json.put("appUpdTp", type);
      json.put("appUpdInfo", (String) data.get("appUpdInfo"));
      String downUrl = (String) data.get("appUpdUrl");
      // Unlike MainActivity, convertUrl is called even when appUpdUrl is absent.
      downUrl = StringUtils.convertUrl(downUrl);
      Logger.log("downURL="+downUrl);
      json.put("appUpdUrl", downUrl);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {

    }

    // Each reply replaces the stored object, so chkVersion always uses the newest response.
    jsonObject = json;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.chkVersion:
      // Uses the single-argument AppUpdater constructor, unlike MainActivity's.
      new AppUpdater(context).loadUpdateInfo(jsonObject, "mPOS.apk");
      break;
    case R.id.versionDes:
      startWebActivity("版本说明", EmvConfig.getInstance().getUrl("about"));
      break;
    case R.id.showFuction:
      startWebActivity("功能介绍", EmvConfig.getInstance().getUrl("func"));
      break;
    case R.id.showWelcome:
      Intent intentGotoWelcome = new Intent(this, WelcomeActivity.class);
      // Opens WelcomeActivity as if on first launch, so the intro can be viewed again.
      intentGotoWelcome.putExtra(WelcomeActivity.FROM_TYPE_KEY,
          WelcomeActivity.TYPE_FIRST_LAUNCH);
      startActivity(intentGotoWelcome);
      break;
    case R.id.serviceInfo:
      Intent sintent = new Intent(context, MPOSCordovaActivity.class);
      // The Cordova screen takes its page from the initUrl extra and its title from
      // initCordovaTitle.
      String sUrl = MposApi.getInstance().getPageUrl("Service/serviceInfo.html");
      sintent.putExtra("initUrl", sUrl);
      sintent.putExtra("initCordovaTitle", "客服信息");
      startActivity(sintent);
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    currentVersionTextView= (TextView)findViewById(R.id.about_new_version_hint);
    ((TextView)findViewById(R.id.versionNumber)).setText("V 2.2.2");
    findViewById(R.id.versionDes).setOnClickListener(this);
    findViewById(R.id.showFuction).setOnClickListener(this);
    findViewById(R.id.showWelcome).setOnClickListener(this);
    
     findViewById(R.id.chkVersion).setOnClickListener(this);
    
    findViewById(R.id.serviceInfo).setOnClickListener(this);
  }

  @Override
  protected void onPause()
  {
    // The analytics page end is recorded before super.onPause, mirroring the start call made after
    // super.onResume.
    AnalyticsHelper.endPage(context, "UPMPage_About");
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    AnalyticsHelper.startPage(context, "UPMPage_About");

    // Runs on every resume, so returning to this screen refreshes the update state; this activity
    // itself receives the reply.
    NetworkRequest request = messageFactory.checkAppVersion("000012").setRequestId(2001);
    getModel().sendRequest(request, new ApiRequest(request.getRequestId(), this));
  }
}
