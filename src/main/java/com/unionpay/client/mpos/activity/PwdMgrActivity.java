/*
 * Account and security menu. The phone-number and password rows open MPOSCordovaActivity with a
 * page URL from MposApi and a title. The gesture switch and its row start LockActivity to turn the
 * lock off when SessionManager reports it enabled, or LockResetActivity to set one up otherwise.
 * refreshSwitchState mirrors SessionManager's lock flag into the label, the switch and the
 * change-gesture row, and runs in onResume so the screen shows what the lock screens decided.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.UPSwitchButton;
import com.unionpay.cordova.MPOSCordovaActivity;

public class PwdMgrActivity extends MPOSActivity {

	private View changePwdView;
	private View switchGestureView;
	private View changeGestureView;
	private View changePhoneView;

	/**
	 * Reads the lock flag on each call; the change-gesture row stays clickable only while the lock
	 * is on.
	 */
	private void refreshSwitchState() {

		TextView switchView = (TextView) findViewById(R.id.switch_text);
		UPSwitchButton switchBtn = (UPSwitchButton) findViewById(R.id.switch_button);
		View chgGestureBtn = findViewById(R.id.chg_gesture);

		if (SessionManager.getInstance().isLockEnabled() == true) {
			switchView.setText(UiMessages.MESSAGE_GESTURE_ON_SHOW);
			switchBtn.setChecked(true);
			chgGestureBtn.setClickable(true);
		} else {
			switchView.setText(UiMessages.MESSAGE_GESTURE_OFF_SHOW);
			switchBtn.setChecked(false);
			chgGestureBtn.setClickable(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_mgr);

		updateTitle("账号与安全");

		changePhoneView = findViewById(R.id.chg_phone);
		changePhoneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MPOSCordovaActivity.class);
				intent.putExtra("initUrl", MposApi.getInstance().getPageUrl(
						"Login/loginModify.html"));
				intent.putExtra("initCordovaTitle", "修改登录手机号");
				startActivity(intent);
			}
		});

		changePwdView = findViewById(R.id.chg_pwd);
		changeGestureView = findViewById(R.id.chg_gesture);
		changePwdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MPOSCordovaActivity.class);
				intent.putExtra("initUrl", MposApi.getInstance().getPageUrl(
						"password/change.html"));
				intent.putExtra("initCordovaTitle", "修改密码");
				startActivity(intent);
			}
		});

		switchGestureView = findViewById(R.id.switch_gesture);
		if (switchGestureView != null) {
			switchGestureView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The branch uses the flag as it was before the lock screen runs, because
					// startActivity returns before that screen does anything; the refresh below
					// therefore sees the old flag, and onResume's refresh shows the outcome.
					if ((SessionManager.getInstance().isLockEnabled() == true)) {
						Intent intent = new Intent(PwdMgrActivity.this,
								LockActivity.class);
						intent.putExtra("ACTION",
								LockActivity.LockAction.ACTION_LOCK_SWITCHOFF);
						startActivity(intent);
					} else {
						startActivity(new Intent(PwdMgrActivity.this,
								LockResetActivity.class));
					}
					refreshSwitchState();
				}

			});
		}

		UPSwitchButton switchButton = (UPSwitchButton) findViewById(R.id.switch_button);
		if (switchButton != null) {
			// The switch widget's own callback takes the same two paths as the row click above.
			switchButton.setOnSwitchListener(new UPSwitchButton.OnSwitchListener() {

				@Override
				public void onSwitched() {

					Logger.log("switch button");
					if ((SessionManager.getInstance().isLockEnabled() == true)) {
						Intent intent = new Intent(PwdMgrActivity.this,
								LockActivity.class);
						intent.putExtra("ACTION",
								LockActivity.LockAction.ACTION_LOCK_SWITCHOFF);
						startActivity(intent);
					} else {
						startActivity(new Intent(PwdMgrActivity.this,
								LockResetActivity.class));
					}
					refreshSwitchState();
				}
			});
		}

		// Opens LockActivity in change mode; clicks only arrive while refreshSwitchState has left
		// the row clickable.
		changeGestureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PwdMgrActivity.this,
						LockActivity.class);
				intent.putExtra("ACTION",
						LockActivity.LockAction.ACTION_LOCK_CHG);
				startActivity(intent);
			}

		});

	}

	@Override
	protected void onPause() {
		// The page name matches the startPage call in onResume, so every visit is opened and
		// closed under the same name.
		AnalyticsHelper.endPage(context, "UPMPage_AccSecurity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.startPage(context, "UPMPage_AccSecurity");
		super.onResume();
		// Refreshes after returning from LockActivity or LockResetActivity, when the lock flag may
		// have changed.
		refreshSwitchState();
	}

}
