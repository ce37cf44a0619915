/*
 * Hosts the main tabbed screen: a RadioGroup picks which tab fragment fills the content area. The
 * user level and the business bitmap stored in SessionManager decide which tabs may be switched
 * to. selectedTab records the tab currently shown, and the listener falls back to it when a switch
 * is refused. On creation the screen also asks the server whether a newer app version exists and
 * hands any update details to AppUpdater. A second back press within 400 ms ends the process.
 */
package com.unionpay.client.mpos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.unionpay.client.mpos.activity.AttachMchntActivity;
import com.unionpay.client.mpos.common.AppUpdater;
import com.unionpay.client.mpos.fragment.BaseFragment;
import com.unionpay.client.mpos.fragment.FragmentFactory;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import org.json.JSONObject;

import java.util.Map;

public class MainActivity extends MPOSActivity
{
  // 双击返回键退出
  private long lastBackTime = 0;

  /**
   * Returns -1 rather than a layout resource id like the one Account2Activity returns.
   */
  @Override
  protected int getCustomTitleResId()
  {
    return -1;
  }

  private FragmentManager fragmentManager;

  private RadioGroup tabHost;

  private int selectedTab;

  @Override
  public void onBackPressed()
  {
    long backTime = System.currentTimeMillis();
    // Example: a press at 10000 ms stores the time and shows the toast; a second press at 10300 ms
    // is 300 ms later, not over 400, so the app exits; a press at 10500 ms would show the toast
    // again and restart the window.
    if (backTime - lastBackTime > 400)
    {
      toast("再按一次退出程序...");
      lastBackTime = backTime;
    }
    else
    {
      // XDesUtils is released before System.exit, because nothing after exit(0) runs.
      XDesUtils.getInstance().release();
      System.exit(0);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    findViewById(R.id.content).setBackgroundColor(
      getResources().getColor(R.color.white));
    fragmentManager = getSupportFragmentManager();
    tabHost = (RadioGroup)findViewById(R.id.tab_host);

    SessionManager userSession = SessionManager.getInstance();
    String level = userSession.getString("usrLvl");
    // A null level is treated as unrestricted; only the exact value "2" disables the second tab
    // button.
    boolean levelLimited = level != null && level.equals("2");
    if (levelLimited)
    {
      tabHost.getChildAt(1).setEnabled(false);
    }

    tabHost
      .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
      {
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
          // RadioGroup.check() reports its tab twice; replacing the shown fragment with itself
          // would reset it (support-v4 r7).
          if (checkedId == selectedTab)
          {
            return;
          }
          String str = SessionManager.getInstance().getString("UsrBussBmp");
          boolean ifActive = true;
          boolean flag = false;
          // Example: a bitmap of twenty '0' characters clears ifActive and sets flag, so other
          // tabs are refused and AttachMchntActivity opens; "01..." sets only flag, so the switch
          // is refused silently; "1..." or an empty bitmap allows every tab.
          if (!StringUtils.isEmpty(str)
              && str.startsWith("00000000000000000000"))
          {
            ifActive = false;
          }
          if (!StringUtils.isEmpty(str) && str.startsWith("0"))
          {
            flag = true;
          }
          // 业务位图以0开头时只有首页和设置可以切换
          if (checkedId == R.id.tab_index || checkedId == R.id.tab_setting
              || !flag)
          {
            // selectedTab is updated before the fragment is built, so the equality guard above
            // treats later reports of this same id as no-ops.
            selectedTab = checkedId;
            FragmentTransaction transaction = fragmentManager
              .beginTransaction();
            BaseFragment fragment = FragmentFactory.getTabFragment(checkedId);

            // Called on each new fragment before it is attached.
            setLogoCallback(fragment);

            transaction.replace(R.id.content, fragment);
            transaction.commit();
          }
          else
          {
            if (!ifActive)
            {
              Intent intentGotoMain = new Intent(context,
                AttachMchntActivity.class);
              context.startActivity(intentGotoMain);
            }
            // This re-checks the previous tab, and the listener fires again with checkedId equal
            // to selectedTab, so the guard returns at once instead of recursing.
            tabHost.check(selectedTab);
          }
        }
      });
    // selectedTab is still 0 here, so this first check is not swallowed by the guard and the
    // listener builds the initial fragment.
    tabHost.check(tabHost.getChildAt(0).getId());
    // selectedTab is set to the first tab's id even if the listener refused it.
    selectedTab = tabHost.getChildAt(0).getId();

    // Request id 2001 tags the version-check reply, which comes back to the callback below.
    NetworkRequest request = MposApi.getInstance().checkAppVersion("000012").setRequestId(2001);
    CodeCallback callback = new CodeCallback()
    {
      @Override
      public void codeSuccessRsp(int requestId,
                                 Map<String, Object> data)
      {
        String appUpdTpStr = (String)data.get("appUpdTp");
        // Only a present appUpdTp other than "0" leads to an update; "0" or a missing value does
        // nothing.
        if (appUpdTpStr != null && !"0".equalsIgnoreCase(appUpdTpStr) ){

          JSONObject json = new JSONObject();
          try{
            json.put("appUpdTp", (String)data.get("appUpdTp"));
            json.put("appUpdInfo", (String)data.get("appUpdInfo"));
            String downUrl = (String)data.get("appUpdUrl");
            if (downUrl != null){
              // The download URL passes through StringUtils.convertUrl before AppUpdater sees it.
              // A missing URL simply leaves the key out.
              downUrl = StringUtils.convertUrl(downUrl);
              json.put("appUpdUrl", downUrl);
            }
          }catch (Exception e){
            // If the JSON cannot be built, the update prompt is dropped for this launch.
            return;
          }
          if (json != null)
          {
            new AppUpdater(context, (byte) 0).loadUpdateInfo(json, "mPOS.apk");

          }
        }
      }

      @Override
      public void codeErrorRsp(int requestId,
                               Map<String, Object> data)
      {

      }
    };
    // Sent through the SessionManager singleton, with the anonymous callback above as the reply
    // handler.
    SessionManager.getInstance().sendRequest(request, new ApiRequest(request.getRequestId(), null, callback));
  }
}
