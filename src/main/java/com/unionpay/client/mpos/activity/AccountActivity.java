/*
 * Switches the accounting area between a today view and a history view. The two tab views share
 * one click handler, which sets isToday and then asks FragmentFactory for the matching stat
 * fragment. Server replies arrive in codeSuccessRsp, where a failed result ends the screen.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.fragment.FragmentFactory;
import com.unionpay.client.mpos.fragment.MonthFragment;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class AccountActivity extends MPOSActivity implements View.OnClickListener
{

  private View todayTab, historyTab;

  private boolean isToday;

  private FragmentManager fragmentManager;

  private Fragment currentFragment = null;

  /**
   * A new fragment is created on every call, even when the tab already shown is tapped again.
   */
  private void showRecordsFragment()
  {
    todayTab.setSelected(isToday);
    historyTab.setSelected(!isToday);
    fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    currentFragment = FragmentFactory.createStatFragment(isToday);
    // Only a MonthFragment is told this activity is its sender; other fragment types get no
    // back-reference.
    if(currentFragment instanceof  MonthFragment)
    {
      ((MonthFragment)currentFragment).setSender(this);
    }

    transaction.replace(R.id.records_content, currentFragment);
    transaction.commit();
  }

  @Override
  public void codeSuccessRsp(int requestId, Map<String, Object> data)
  {
    if (!TransactionUtils.isSuccess(data))
    { // 失败
      // The dialog shows "code,message" from the reply, and closing it finishes the activity. A
      // successful reply does nothing here.
      showInfoDialog(
          TransactionUtils.getCode(data) + ","
              + TransactionUtils.getMsg(data), new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              AccountActivity.this.finish();
            }
          });
      return;
    }
  }

  @Override
  public void onClick(View v)
  {
    // Any view other than the today tab selects history.
    isToday = v.getId() == R.id.today;
    showRecordsFragment();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_accounting);
    todayTab = findViewById(R.id.today);
    todayTab.setOnClickListener(this);
    historyTab = findViewById(R.id.history);
    historyTab.setOnClickListener(this);
    // The screen always opens on the today tab.
    isToday = true;
    showRecordsFragment();
  }

}
