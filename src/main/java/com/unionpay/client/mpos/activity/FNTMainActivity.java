/*
 * Main screen with a bottom RadioGroup of tabs that swaps the fragment shown in R.id.content. A
 * user who is not logged in and picks a tab other than the index or setting tab is sent to
 * DeviceActivity with stateDevice "connectDevice" instead, and no fragment change is made.
 * Pressing back twice within 400 ms ends the process.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.fragment.SettingFragment;
import com.unionpay.client.mpos.widget.MPOSActivity;

/**
 * 主界面
 *
 */
public class FNTMainActivity extends MPOSActivity {

    private RadioGroup tabHost;

    @Override
    protected int getCustomTitleResId() {
        return -1;
    }

    /**
     * Two presses within 400 ms exit. Presses at 1000 and 1300 ms differ by 300, so the second
     * calls System.exit(0); presses at 1000 and 1500 ms differ by 500, so the second shows the
     * toast again and starts a new window.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 400) {
            toast("再按一次退出程序...");
            lastBackPressTime = currentTime;
        } else {
            System.exit(0);
        }
    }

    /**
     * Zero at start, so the first back press always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fnt);
        findViewById(R.id.content).setBackgroundColor(getResources().getColor(R.color.white));
        fragmentManager = getSupportFragmentManager();
        tabHost = (RadioGroup) findViewById(R.id.tab_host);
        tabHost.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Login is checked on every tab change, so a tab that was open before logout is
                // still redirected the next time it is picked.
                boolean isLogin = getModel().isLoggedIn();
                if (checkedId != R.id.tab_index &&
                        checkedId != R.id.tab_setting &&
                        !isLogin) {
                    Intent intent = new Intent(FNTMainActivity.this.context, DeviceActivity.class);
                    intent.putExtra("stateDevice","connectDevice");
                    context.startActivity(intent);
                    return;
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                SettingFragment fragment = null;
                switch (checkedId) {
                    case R.id.tab_shop:
                        fragment = new SettingFragment();
                        break;
                    case R.id.tab_setting:
                        fragment = new SettingFragment();
                        break;
                }
                setLogoCallback(fragment);
                transaction.replace(R.id.content, fragment);
                transaction.commit();
            }
        });
        // Checking the first tab fires the listener, so the first fragment is shown at start,
        // subject to the same login check.
        tabHost.check(tabHost.getChildAt(0).getId());
    }

    private FragmentManager fragmentManager;
}
