/*
 * Shows an account screen with two tabs: one holds a daily summary fragment, the other a daily
 * detail fragment with a search panel that filters by the last four card digits, the amount, or
 * both. Tab clicks set showToday and call updateTabs, which swaps the fragment in records_content
 * and shows the search button only on the detail tab. Confirming a search checks the inputs,
 * closes the panel and keyboard, and pushes the conditions into the detail fragment before it
 * clears and reloads. A watcher limits the amount field, and a failed server response shows a
 * dialog that closes the activity.
 */
package com.unionpay.client.mpos.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.fragment.FNTDayDetailFragment;
import com.unionpay.client.mpos.fragment.FNTDaySummaryFragment;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.MPOSActivity;

import java.util.Map;

public class FNTAccountActivity extends MPOSActivity implements OnClickListener
{
    private View todayTab;
    private View historyTab;
    private View searchView;
    private EditText amountInput;
    private View confirmButton;
    private View searchButton;
    /**
     * Fragment most recently created by updateTabs; the confirm handler acts on it only when it is
     * a FNTDayDetailFragment.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * True selects the summary tab; set to true in onCreate so the screen opens on the summary.
     */
    private boolean showToday;

    @Override
    protected int getCustomTitleResId()
    {
        return R.layout.account_layout_title_fnt;
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        // Only the today and history views register this listener, so any id other than today
        // selects history.
        showToday = viewId == R.id.today;
        // Every tab click, even on the tab already selected, builds and commits a fresh fragment.
        updateTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounting_fnt);
        todayTab = findViewById(R.id.today);
        todayTab.setOnClickListener(this);
        historyTab = findViewById(R.id.history);
        historyTab.setOnClickListener(this);

        searchButton = findViewById(R.id.btnSearch);
        searchView = findViewById(R.id.search_view);
        confirmButton = findViewById(R.id.btn_search_confirm);
        amountInput = (EditText) findViewById(R.id.trans_amt);
        amountInput.addTextChangedListener(amountWatcher);
        // Opening the panel clears both fields so earlier conditions do not carry into a new
        // search.
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                searchView.setVisibility(View.VISIBLE);
                if (amountInput != null)
                {
                    amountInput.setText("");
                }
                TextView last4PriAcctTextView = (TextView) findViewById(R.id.last_4_priacct);
                if (last4PriAcctTextView != null)
                {
                    last4PriAcctTextView.setText("");
                }

            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                TextView last4PriAcctTextView = (TextView) findViewById(R.id.last_4_priacct);
                CharSequence last4PriAcct = last4PriAcctTextView.getText();
                Editable amt = amountInput.getText();
                // At least one condition is required; a card entry, if given, must have at least 4
                // characters ("12" is rejected, "1234" passes), while the amount relies on the
                // watcher's limits.
                if (TextUtils.isEmpty(last4PriAcct) && TextUtils.isEmpty(amt))
                {
                    toast("请输入交易卡号后4位或交易金额至少其中一项");
                    return;
                }
                if (!TextUtils.isEmpty(last4PriAcct) && last4PriAcct.length() < 4)
                {
                    toast("请输入交易卡号后4位");
                    return;
                }

                searchView.setVisibility(View.GONE);
                if (currentFragment != null)
                {
                    // Conditions go to the fragment before it is cleared and reloaded; on the
                    // summary tab the panel just closes and nothing reloads.
                    if (currentFragment instanceof FNTDayDetailFragment)
                    {
                        ((FNTDayDetailFragment) currentFragment).showSearchCondition(last4PriAcct, amt);
                        ((FNTDayDetailFragment) currentFragment).clearData();
                        ((FNTDayDetailFragment) currentFragment).loadData();

                    }
                }
                if (searchView != null)
                {
                    // Hides the soft keyboard using the search panel's window token.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // The tap-outside view is optional in the layout; tapping it closes the panel without
        // running a search.
        View tempView = findViewById(R.id.click_to_hide);
        if (tempView != null)
        {
            tempView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    searchView.setVisibility(View.GONE);
                    if (searchView != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
        }
        showToday = true;
        updateTabs();
    }

    /**
     * setText inside afterTextChanged fires the watcher again; that second pass finds nothing left
     * to trim, so the loop stops. Examples: "." becomes "", "12.345" becomes "12.34",
     * "12345678901" becomes "1234567890", and each rewrite moves the cursor to the end.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {

        public final void afterTextChanged(Editable arg0)
        {
            String changedString = arg0.toString();
            // 设置10位数字包括小数点
            if (changedString.length() == 1 && changedString.contains("."))
            {
                amountInput.setText("");
            } else if (changedString.length() <= 10 && changedString.contains("."))
            {
                // split takes a regex, so the dot is escaped; with two dots, as in "1.2.345",
                // there are three parts and nothing is trimmed.
                String[] amtArr = changedString.split("\\.");
                if (amtArr.length == 2 && amtArr[1].length() > 2)
                {
                    changedString = amtArr[0] + "." + amtArr[1].substring(0, 2);
                    amountInput.setText(changedString);
                    amountInput.setSelection(changedString.length());
                }
            } else if (changedString.length() > 10)
            {
                changedString = changedString.substring(0, 10);
                amountInput.setText(changedString);
                amountInput.setSelection(changedString.length());
            }
        }

        public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {

        }

        public final void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {

        }
    };

    private void updateTabs()
    {
        boolean selectToday = showToday;
        todayTab.setSelected(selectToday);
        historyTab.setSelected(!selectToday);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A new fragment instance, built with this activity, replaces whatever occupied
        // records_content.
        currentFragment = selectToday ? new FNTDaySummaryFragment(this) : new FNTDayDetailFragment(this);
        transaction.replace(R.id.records_content, currentFragment);
        transaction.commit();
        if (selectToday)
        {
            searchButton.setVisibility(View.GONE);
        } else
        {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void codeSuccessRsp(int reqId, Map<String, Object> rspData)
    {
        // Only failed responses are handled here; the dialog shows code and message, and its
        // button finishes the activity.
        if (!TransactionUtils.isSuccess(rspData))
        {
            showInfoDialog(TransactionUtils.getCode(rspData) + "," + TransactionUtils.getMsg(rspData),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            FNTAccountActivity.this.finish();
                        }
                    });
        }
    }

}
