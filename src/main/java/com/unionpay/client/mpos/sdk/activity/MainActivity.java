/*
 * Shows the SDK's views one at a time in a single activity: BaseViewManager calls onViewChange,
 * which shows its last view, or finishes the activity when there is none. Back presses go to that
 * view, and any user interaction restarts SessionManager's lock timer. When the session's appType
 * is "C", the activity starts location polling at creation and, on each resume, can ask the user
 * to turn location on.
 */
package com.unionpay.client.mpos.sdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.unionpay.client.mpos.common.LocationManagerWrapper;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.widget.BaseView;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.widget.MposDialog;

/**
 * MPOS SDK 主窗口. 负责显示当前视图、退出应用等
 */
public class MainActivity extends Activity implements
		BaseViewManager.IViewChangeCallback {
	private MposDialog locationDialog;

	/**
	 * Does nothing when no dialog was created or it is already hidden, so callers need not check
	 * first.
	 */
	public final void dismissLocationDialog() {
		if (locationDialog != null && locationDialog.isShowing())
			locationDialog.dismiss();
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the platform's default of finishing the activity is skipped. The
		// top view decides what back does, and the activity only closes through onViewChange.
		BaseView lastView = BaseViewManager.getInstance().getLastView();
		if (lastView != null) {
			lastView.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only builds the first view when the manager has construction info pending; otherwise no
		// content is set here.
		if (BaseViewManager.getInstance().getConstructingBaseViewInfo() != null) {
			BaseViewManager.getInstance().constructFirstView(this, this);

			String appType = SessionManager.getInstance().getString(
					"appType");
			if (appType != null && appType.equals("C")) {
				LocationManagerWrapper.getInstance(this).startPolling();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		String appType = SessionManager.getInstance().getString(
				"appType");
		if (appType != null && appType.equals("C")) {
			// The dialog appears only when at least one provider exists and the wrapper reports
			// location as unavailable; every other case returns without one.
			if (!LocationManagerWrapper.getInstance(this).hasAnyProvider()
					|| !LocationManagerWrapper.getInstance(this)
							.isLocationUnavailable()) {
				return;
			}
			dismissLocationDialog();
			locationDialog = new MposDialog(MainActivity.this,
					1, "无法获取位置信息,请开启定位服务（GPS、WLAN和移动网络模式）",
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissLocationDialog();
							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					}).setConfirmText("去开启");
			locationDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
					// The back key, on press or release, is consumed and opens the location
					// settings instead of only closing the dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& (event.getAction() == KeyEvent.ACTION_UP || event
									.getAction() == KeyEvent.ACTION_DOWN)) {
						dismissLocationDialog();
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						return true;
					}
					return false;
				}
			});
			locationDialog.show();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		SessionManager.getInstance().resetLockTimer(this);
	}

	@Override
	public void onViewChange() {
		BaseView lastView = BaseViewManager.getInstance().getLastView();
		if (lastView == null) {
			finish();
		} else {
			String appType = SessionManager.getInstance().getString(
					"appType");
			// Outside appType "C", the view's own orientation applies. Under "C", only a view
			// whose class name ends in SignatureView keeps it, and every other view follows the
			// sensor.
			if (!"C".equals(appType)) {
				setRequestedOrientation(lastView.getRequestedOrientation());
			} else if (appType.equals("C")) {
				if (lastView.getClass().getName().endsWith("SignatureView")) {
					setRequestedOrientation(lastView.getRequestedOrientation());
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
			// A view can have only one parent, so it is detached first; otherwise setContentView
			// would throw IllegalStateException.
			ViewGroup parent = (ViewGroup) lastView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
			setContentView(lastView);
		}
	}
}
