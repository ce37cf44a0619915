/*
 * Shows past transaction records by placing one MonthFragment in his_records_content when the
 * screen is created. The fragment is given this activity as its sender before the transaction
 * commits, so the link is in place before the fragment is attached.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.fragment.MonthFragment;
import com.unionpay.client.mpos.widget.MPOSActivity;

public class AccountHistory extends MPOSActivity
{
    private FragmentManager fragmentManager;

    private MonthFragment monthFragment  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_accounting_history);
      fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      monthFragment = new MonthFragment();
      monthFragment.setSender(this);
      transaction.replace(R.id.his_records_content, monthFragment);
      transaction.commit();
    }

}
